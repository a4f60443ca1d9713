/*
 * Holds one device parameter: its value, its limits and its byte layout, and converts that value
 * between entered text, the stored scaled integer and the raw bytes described by its blocks.
 * Entered numbers are multiplied by normTo and rounded. They are then checked against the min/max
 * bounds and the intervals, both of which getMinValue, getMaxValue and getIntervals divide by
 * ratio. setCurrentValueFromBytes and getCurrentValueInBytes reorder bytes through the block
 * addresses, so the data type and blocks must be set before they are used. The display helpers
 * reverse the normTo scaling and format the text per normTo.
 */
package com.zalrovex.smartmotorapp.models;

import com.zalrovex.smartmotorapp.R;
import com.zalrovex.smartmotorapp.enums.DataType;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;

public class Parameter {

	private int parameterId = 0;
	private int resIdName;
	private int resIdUnit;
	private int resIdExplain = 0;

	private Object currentValue = null;
	private Object defaultValue = null;
	private int minValue;
	private int maxValue;

	/**
	 * Multiplier from entered or displayed numbers to the stored integer, e.g. 10 turns "2.5" into
	 * 25.
	 */
	private int normTo = 1;
	/**
	 * Divisor applied to min, max and interval bounds before comparison; min and max treat 0 the
	 * same as 1 (no scaling).
	 */
	private double ratio = 1;

	/**
	 * Only read by checkValue, for the mechanically connected choice parameter.
	 */
	private boolean correctDataFormat = true;

	private int pageNumber;
	private int orderNumber;

	private DataType dataType = null;
	private boolean isVisible = true;
	private boolean editable = false;
	private boolean isGroup = false;
	private boolean isExpert = false;

	private ArrayList<Block> blockList = new ArrayList<Block>();

	private ArrayList<Interval> intervalList = new ArrayList<Interval>();

	private Hashtable<Integer, Integer> choiceValues = new Hashtable<Integer, Integer>();

	/**
	 * ISO-8859-1 encodes one byte per character, so a string's length equals its byte count in the
	 * block layout.
	 */
	private final Charset CHARSET = Charset.forName("ISO-8859-1");

	public Parameter(int resIdName) {
		this.resIdName = resIdName;
		// -1 marks a parameter built without a page or order position.
		this.pageNumber = -1;
		this.orderNumber = -1;
	}

	public Parameter(int resIdName, int pageNumber, int orderNumber) {
		this.resIdName = resIdName;
		this.pageNumber = pageNumber;
		this.orderNumber = orderNumber;
	}

	public void setParameterId(int parameterId) {
		this.parameterId = parameterId;
	}

	public int getParameterId() {
		return parameterId;
	}

	public int getResIdName() {return this.resIdName;}

	public void SetResIdExplain(int resIdExplanation) {
		this.resIdExplain = resIdExplanation;
	}

	public int getResIdExplain() {
		return this.resIdExplain;
	}

	public void resetCurrentValue() {
		this.currentValue = null;
	}

	public boolean setCurrentValue(Object value, boolean finalValue) {
		boolean correctValue = true;

		// Only interactive edits of editable parameters are validated; final values such as those
		// decoded from bytes, and any value of a non-editable parameter, are stored as given.
		if (!finalValue && getEditable()) {
			if (getDataType() != DataType.string) {
				String tempStringValue = value.toString();

				if (!tempStringValue.contentEquals("")) {
					try {
						// Example: normTo 10 and input "2,5" give 25, which is compared with the
						// ratio-scaled bounds. A NumberFormatException from parsing makes the
						// value invalid.
						int newValueAsInt = (int) Math.round(getCorrectDoubleFromString(tempStringValue) * getNormTo());
                        if (newValueAsInt < getMinValue()
                                || newValueAsInt > getMaxValue())
                            correctValue = false;
                        else if (getIntervals().size() > 0 && ratio != 0) {
                            // Zero always passes the interval check; any other value must lie
                            // inside at least one interval.
                            if (newValueAsInt != 0) {
                                correctValue = false;
                                for (Interval i : getIntervals())
                                    if (newValueAsInt >= i.getLowerBound()
                                            && newValueAsInt <= i.getUpperBound()) {
                                        correctValue = true;
                                        break;
                                    }
                            }

                            // On success the stored value becomes the scaled Integer rather than
                            // the entered text.
                            if (correctValue)
                                value = newValueAsInt;
                        } else
                            value = newValueAsInt;
					} catch (NumberFormatException nfe) {
						correctValue = false;
					}
				} else
					correctValue = false;
			} else if (value.toString().length() >= getMinValue()
					&& value.toString().length() <= getMaxValue())
				correctValue = true;
			else
				correctValue = false;
		} else
			correctValue = true;

		if (correctValue) {
			currentValue = value;
			// For this parameter the stored value must parse as an int, and a 0 is replaced by the
			// default value, which may be null.
			if (getResIdName() == R.string.desc_mechanically_connected
					&& Integer.parseInt(currentValue.toString()) == 0) {
				currentValue = getDefaultValue();
			}
		}

		return correctValue;
	}

	public void setCurrentValueFromBytes(byte[] value) {
		// Bytes are first rearranged into value order, a 4-byte big-endian int for a single
		// numeric block.
		byte[] bytes = getDataBytesFromRawToValue(value);
		if (getDataType() != null) {
			switch (getDataType()) {
				case unsignedInt:
				case unsignedDeci:
				case choice:
					setCurrentValue(String.valueOf(ByteBuffer.wrap(bytes).getInt()), true);
					break;
				case signedInt16:
				case signedDeci:
					// Signed types use only the low two bytes as a 16-bit short, e.g. 0xFF 0xFE
					// reads as -2.
					byte[] shortHelp = {bytes[2], bytes[3]};
					setCurrentValue(String.valueOf(ByteBuffer.wrap(shortHelp).getShort()), true);
					break;
				case string:
					setCurrentValue(new String(bytes, CHARSET), true);
					break;
				default:
			}
		}
	}

	public Object getCurrentValue() {
		// Fills the current value lazily from the default; this still returns null when the
		// default is null or empty.
		if (this.currentValue == null)
			this.currentValue = getDefaultValue();
		return this.currentValue;
	}

	public byte[] getCurrentValueInBytes() {
		byte[] bytes = null;
		switch (getDataType()) {
			case unsignedInt:
			case unsignedDeci:
			case choice:
			case signedInt16:
			case signedDeci:
				ByteBuffer buffer = ByteBuffer.allocate(4);
				try {
                    // A value that does not parse as an int is written as 0 instead of failing.
                    buffer.putInt(Integer.parseInt(getCurrentValue().toString()));
				} catch (Exception e) {
					buffer.putInt(0);
				}
				bytes = getDataBytesFromValueToRaw(buffer.array());
				break;
			case string:
				bytes = getDataBytesFromValueToRaw(getCurrentValue().toString().getBytes(CHARSET));
				break;
			default:
				break;
		}
		// Types not listed in the switch yield null.
		return bytes;
	}

	/**
	 * Stores the text form, so getDefaultValue returns a String; an empty string later reads as
	 * null.
	 */
	public void setDefaultValue(Object defaultValue) { this.defaultValue = defaultValue.toString();}

	public Object getDefaultValue() {
		if(this.defaultValue == null || this.defaultValue.equals(""))
			return null;
		return this.defaultValue;
	}

	public void setResIdUnit(int unitResId) {
		this.resIdUnit = unitResId;
	}

	public int getResIdUnit() {
		return this.resIdUnit;
	}

	public void setNormTo(int normTo) {
		this.normTo = normTo;
	}

	public int getNormTo() {
		return this.normTo;
	}

	public void setMinValue(int minValue) {
		this.minValue = minValue;
	}

	public int getMinValue() {
		int min;
        if (ratio == 0 || ratio == 1)
            min = minValue;
        else {
            // Rounds up so the bound never falls below minValue/ratio: with minValue 4 and ratio
            // 3, 1.33 rounds to 1, which is below, so min is 2.
            double d = minValue / ratio;
            int helpInt = (int) Math.round(d);
            min = helpInt < d ? helpInt + 1 : helpInt;
        }
		return min;
	}

	public void setMaxValue(int maxValue) {
		this.maxValue = maxValue;
	}

	public int getMaxValue() {
        int max;
        if (ratio == 0 || ratio == 1)
            max = maxValue;
        else {
            // Rounds down symmetrically: with maxValue 5 and ratio 3, 1.67 rounds to 2, which is
            // above, so max is 1.
            double d = maxValue / ratio;
            int helpInt = (int) Math.round(d);
            max = helpInt > d ? helpInt - 1 : helpInt;
        }
        return max;
	}

	public void setRatio(double ratio) {
		this.ratio = ratio;
	}

	public void setDataType(DataType dataType) {
		this.dataType = dataType;
	}

	public DataType getDataType() {return this.dataType;}

	public int getPageNumber() {
		return pageNumber;
	}

	public int getOrderNumber(){
		return orderNumber;
	}

	public void setIsVisible(boolean value) {
		this.isVisible = value;
	}

	public boolean getIsVisible() {
		return this.isVisible;
	}

	public void setEditable(boolean value) {
		this.editable = value;
	}

	public boolean getEditable() {return this.editable;}

	public void setIsGroup(boolean value) {
		this.isGroup = value;
	}

	public boolean getIsGroup() {
		return this.isGroup;
	}

	public void setIsExpert(boolean value) {
		this.isExpert = value;
	}

	public boolean getIsExpert() {
		return this.isExpert;
	}

	/**
	 * Motor.UNUSED marks an unused address slot; for a single numeric block this count equals the length
	 * getCurrentValueInBytes returns.
	 */
	public int getByteLength() {
		int byteCount = 0;

		// Counts used address slots across every block, not just the first.
		for (Block b : getBlocks()) {
			if (b.getAdress0() != Motor.UNUSED)
				++byteCount;
			if (b.getAdress1() != Motor.UNUSED)
				++byteCount;
			if (b.getAdress2() != Motor.UNUSED)
				++byteCount;
			if (b.getAdress3() != Motor.UNUSED)
				++byteCount;
		}

		return byteCount;
	}

	public double getRatio() {
		return ratio;
	}

	public void setCorrectDataFormat(boolean correctFormat) {
		correctDataFormat = correctFormat;
	}

	public ArrayList<Block> getBlocks() {
		return blockList;
	}

	public boolean addBlock(Block b) {
		// A block already in the list by equals is not added again, and false is returned.
		if (!blockList.contains(b)) {
			blockList.add(b);
			return true;
		}
		return false;
	}

	public ArrayList<Interval> getIntervals(){
		// With ratio 1 the stored list itself is returned, so callers must not modify it;
		// otherwise a new scaled list is built.
		if(ratio == 1)
			return intervalList;
		ArrayList<Interval> tempIntervals = new ArrayList<Interval>();
		for (Interval i : intervalList) {
			// Bounds shrink inward like getMinValue and getMaxValue: interval [5,10] with ratio 2
			// becomes [3,5].
			double lowerDouble = i.getLowerBound() / ratio;
			int lowerInt = (int) Math.round(lowerDouble);
			if(lowerInt < lowerDouble)
				lowerInt += 1;
			double upperDouble = i.getUpperBound() / ratio;
			int upperInt = (int) Math.round(upperDouble);
			if(upperInt > upperDouble)
				upperInt -= 1;
			tempIntervals.add(new Interval(lowerInt, upperInt));
		}
		return tempIntervals;
	}

	public void addInterval(int lowerBound, int upperBound) {
		intervalList.add(new Interval(lowerBound, upperBound));
	}

	public Hashtable<Integer, Integer> getChoiceValues() {
		return choiceValues;
	}

	public void addChoiceValue(int key, int resValue) {
		// The first value added for a key wins.
		if (!choiceValues.containsKey(key))
			choiceValues.put(key, resValue);
	}

	public void setToNextValue() {
		// Only choice parameters advance; the current value must parse as an int.
		String currentValueString = getCurrentValue().toString();
		if (getDataType() == DataType.choice) {
			int currentValueId = Integer.parseInt(currentValueString);

			// Order is the Hashtable key set's iteration order, not insertion order.
			Set<Integer> choiceKeys = getChoiceValues().keySet();
			int listIdCount = choiceKeys.size();

			// count is the 1-based position of the current key; if it is absent, count ends at
			// size+1 and neither branch below fires, leaving the value unchanged.
			int count = 1;
			for (int id : choiceKeys) {
				if (id == currentValueId)
					break;
				++count;
			}

			int idCount = 1;
			for (int id : choiceKeys) {
				// From the last key, the cycle wraps to the first key. Example: keys iterating
				// 3,1,2 with current 1 give count 2, so key 2 is chosen.
				if (count == listIdCount && idCount == 1) {
					setCurrentValue(id, true);
					break;
				}
				if (idCount == count + 1) {
					setCurrentValue(id, true);
					break;
				}
				++idCount;
			}
		}
	}

	private byte[] getDataBytesFromRawToValue(byte[] raw) {
		// A single numeric block maps each used raw slot to a position in a big-endian int; unused
		// positions stay zero. A null data type also takes this branch.
		if (blockList.size() == 1 && getDataType() != DataType.string) {
			byte[] result = new byte[4];
			if (blockList.get(0).getAdress0() != Motor.UNUSED)
				result[mappedIndexFor(blockList.get(0).getAdress0())] = raw[0];
			if (blockList.get(0).getAdress1() != Motor.UNUSED)
				result[mappedIndexFor(blockList.get(0).getAdress1())] = raw[1];
			if (blockList.get(0).getAdress2() != Motor.UNUSED)
				result[mappedIndexFor(blockList.get(0).getAdress2())] = raw[2];
			if (blockList.get(0).getAdress3() != Motor.UNUSED)
				result[mappedIndexFor(blockList.get(0).getAdress3())] = raw[3];
			return result;
		} else if (getDataType() == DataType.string) {
			int blockSize = blockList.size();
			byte[] correctedBytes = new byte[blockSize * 4];
			int undeclaredByteCount = 0;

			for (int i = 0; i < blockSize; i++) {
				if (blockList.get(i).getAdress0() != Motor.UNUSED)
					correctedBytes[blockList.get(i).getAdress0() - 1] = raw[i * 4];
				else
					undeclaredByteCount++;
				if (blockList.get(i).getAdress1() != Motor.UNUSED)
					correctedBytes[blockList.get(i).getAdress1() - 1] = raw[i * 4 + 1];
				else
					undeclaredByteCount++;
				if (blockList.get(i).getAdress2() != Motor.UNUSED)
					correctedBytes[blockList.get(i).getAdress2() - 1] = raw[i * 4 + 2];
				else
					undeclaredByteCount++;
				if (blockList.get(i).getAdress3() != Motor.UNUSED)
					correctedBytes[blockList.get(i).getAdress3() - 1] = raw[i * 4 + 3];
				else
					undeclaredByteCount++;
			}
			// Keeps the leading characters in their slot order, four per block minus unused slots:
			// two blocks with three unused slots give 5 bytes.
			return Arrays.copyOf(correctedBytes, correctedBytes.length - undeclaredByteCount);
		}
		// Several numeric blocks pass the raw bytes through unchanged.
		return raw;
	}

	private byte[] getDataBytesFromValueToRaw(byte[] value) {
		// Inverse of getDataBytesFromRawToValue: each used slot takes its byte from the big-endian
		// int, and the result is packed in slot order. Example: 258 is 00 00 01 02, and slots
		// LOW_BYTE then HIGH_BYTE give 02 01.
		if (blockList.size() == 1 && getDataType() != DataType.string) {
			boolean[] containsByte = {false, false, false, false};
			byte[] result = new byte[4];
			int countedBytes = 0;
			if (blockList.get(0).getAdress0() != Motor.UNUSED) {
				result[0] = value[mappedIndexFor(blockList.get(0).getAdress0())];
				containsByte[0] = true;
				++countedBytes;
			}
			if (blockList.get(0).getAdress1() != Motor.UNUSED) {
				result[1] = value[mappedIndexFor(blockList.get(0).getAdress1())];
				containsByte[1] = true;
				++countedBytes;
			}
			if (blockList.get(0).getAdress2() != Motor.UNUSED) {
				result[2] = value[mappedIndexFor(blockList.get(0).getAdress2())];
				containsByte[2] = true;
				++countedBytes;
			}
			if (blockList.get(0).getAdress3() != Motor.UNUSED) {
				result[3] = value[mappedIndexFor(blockList.get(0).getAdress3())];
				containsByte[3] = true;
				++countedBytes;
			}
			byte[] resultCleaned = new byte[countedBytes];
			int count = 0;
			for (int i = 0; i < 4; i++) {
				if (containsByte[i]) {
					resultCleaned[count] = result[i];
					++count;
				}
			}
			return resultCleaned;
		} else if (getDataType() == DataType.string) {
			int blockSize = blockList.size();
			byte[] correctedBytes = new byte[blockSize * 4];

			for (int i = 0; i < blockSize; i++) {
				if (blockList.get(i).getAdress0() != Motor.UNUSED) {
					if (value.length > blockList.get(i).getAdress0() - 1)
						correctedBytes[i * 4] = value[blockList.get(i).getAdress0() - 1];
				}
				if (blockList.get(i).getAdress1() != Motor.UNUSED) {
					if (value.length > blockList.get(i).getAdress1() - 1)
						correctedBytes[i * 4 + 1] = value[blockList.get(i).getAdress1() - 1];
				}
				if (blockList.get(i).getAdress2() != Motor.UNUSED) {
					if (value.length > blockList.get(i).getAdress2() - 1)
						correctedBytes[i * 4 + 2] = value[blockList.get(i).getAdress2() - 1];
				}
				if (blockList.get(i).getAdress3() != Motor.UNUSED) {
					if (value.length > blockList.get(i).getAdress3() - 1)
						correctedBytes[i * 4 + 3] = value[blockList.get(i).getAdress3() - 1];
				}
			}
			return correctedBytes;
		}
		// Several numeric blocks pass the bytes through unchanged.
		return value;
	}

	/**
	 * Index into a big-endian 4-byte int: LOW_BYTE and LOW_BYTE_WORD1 select the lowest byte,
	 * HIGH_BYTE and HIGH_BYTE_WORD1 the next, LOW_BYTE_WORD2 the third, and anything else the
	 * highest.
	 */
	private static int mappedIndexFor(int blockAddress) {
		switch (blockAddress) {
			case Motor.LOW_BYTE:
			case Motor.LOW_BYTE_WORD1:
				return 3;
			case Motor.HIGH_BYTE:
			case Motor.HIGH_BYTE_WORD1:
				return 2;
			case Motor.LOW_BYTE_WORD2:
				return 1;
			default:
				return 0;
		}
	}

	/**
	 * Reverses the normTo scaling for numeric types, e.g. 25 with normTo 10 gives 2.5; normTo 1111
	 * is left undivided, and choice and string values pass unchanged.
	 */
	public double getValueNormedForDisplay(int pValueInt) {
		double normedValueDouble = pValueInt;
		if (getDataType() != null) {
			switch (getDataType()) {
				case unsignedInt:
				case unsignedDeci:
				case signedInt16:
				case signedDeci:
					if (getNormTo() != 1 && getNormTo() != 1111)
						normedValueDouble /= getNormTo();
					break;
				default:
					break;
			}
		}
		return normedValueDouble;
	}

	public String getValueFormattedForDisplay(String parameterValue) {
		int decimalPointIndex;

		// The default locale may print ',' as the decimal separator; getCorrectDoubleFromString
		// accepts that back.
		Locale locale = Locale.getDefault();

		if (getDataType() != DataType.string && getDataType() != DataType.choice) {
			if (getNormTo() == 1) {
				// Truncates rather than rounds; a '.' at index 0 is not stripped, so parseInt then
				// throws.
				decimalPointIndex = parameterValue.indexOf('.');
				if (decimalPointIndex > 0)
					parameterValue = parameterValue.substring(0, decimalPointIndex);
				parameterValue = "" + Integer.parseInt(parameterValue);
			} else if (getNormTo() == 10)
				parameterValue = String.format(locale, "%1.1f", Double.parseDouble(parameterValue));
			else if (getNormTo() == 100)
				parameterValue = String.format(locale, "%1.2f", Double.parseDouble(parameterValue));
			else if (getNormTo() == 1000) {
				// These two parameters show one decimal place even though they are stored in
				// thousandths.
				if (getResIdName() == R.string.desc_accel_time
						|| getResIdName() == R.string.desc_decel_time)
					parameterValue = String.format(locale, "%1.1f", Double.parseDouble(parameterValue));
				else
					parameterValue = String.format(locale, "%1.3f", Double.parseDouble(parameterValue));
			} else if (getNormTo() == 1111) {
				// Example: "42.0" becomes "0042". Any normTo not matched here returns the text
				// unchanged.
				decimalPointIndex = parameterValue.indexOf('.');
				if (decimalPointIndex > 0)
					parameterValue = parameterValue.substring(0, decimalPointIndex);
				parameterValue = String.format(locale, "%04d", Integer.parseInt(parameterValue));
			}
		}

		return parameterValue;
	}

	/**
	 * Validates like setCurrentValue without storing anything; non-editable parameters always
	 * pass, and empty numeric text fails because result stays false.
	 */
	public boolean checkValue(Object value) {
		boolean result = false;

		if (getEditable()) {
			if (getDataType() != DataType.choice) {
				if (getDataType() != DataType.string) {
					String tempStringValue = value.toString();

					if (!tempStringValue.contentEquals("")) {
						try {
							double newDoubleValue = getCorrectDoubleFromString(tempStringValue);
							newDoubleValue *= getNormTo();
							// Rejects values beyond the int range before rounding, since the cast
							// would otherwise clamp them into range.
							if ((newDoubleValue < Integer.MIN_VALUE)
									|| (newDoubleValue > Integer.MAX_VALUE)) {
								return false;
							}
							int newValue = (int) Math.round(newDoubleValue);

							if (newValue >= getMinValue() && newValue <= getMaxValue()) {
								result = true;

								// The loop resets result for each interval, so it ends true only
								// if some interval contains the value; zero skips the check.
								if (getIntervals().size() > 0 && ratio != 0 && newValue != 0) {
									for (Interval i : getIntervals()) {
										result = false;
										if (newValue >= i.getLowerBound()
												&& newValue <= i.getUpperBound()) {
											result = true;
											break;
										}
									}
								}
							}
						} catch (NumberFormatException nfe) {
							result = false;
						}
					}
				} else {
					String tempStringValue = value.toString();
					// Strings need 1 to maxValue characters, only letters, digits and underscore;
					// minValue is not checked here.
					if (!tempStringValue.contentEquals("") && value.toString().length() <= getMaxValue()) {
						if (tempStringValue.matches("[a-zA-Z_0-9]*"))
							result = true;
					}
				}
			} else {
				// Choices are valid unless this parameter's data format was flagged incorrect.
				if (getResIdName() == R.string.desc_mechanically_connected && !correctDataFormat)
					result = false;
				else
					result = true;
			}
		} else
			result = true;
		return result;
	}

	/**
	 * Returns display-formatted text for a corrected value, or the input text unchanged when no
	 * correction applies or it does not parse.
	 */
	public String getNextCorrectValue(Object value, boolean preferZero, boolean preferBound) {
		String correctValue = value.toString();

		if (!correctValue.contentEquals("")) {
			try {
				int newValue = (int) Math.round(getCorrectDoubleFromString(correctValue) * getNormTo());
				// Out-of-range input is clamped to the nearer bound, converted back to display
				// units.
				if (newValue < getMinValue() || newValue > getMaxValue())
					correctValue = newValue < getMinValue() ? getValueFormattedForDisplay(Double.toString(getValueNormedForDisplay(getMinValue())))
							: newValue > getMaxValue() ? getValueFormattedForDisplay(Double.toString(getValueNormedForDisplay(getMaxValue())))
							: value.toString();
				else if (getIntervals().size() > 0 && ratio != 0 && newValue != 0) {
					for (Interval i : getIntervals()) {
						// Acts on the first interval, in list order, whose lower bound is above a
						// positive value. Without a preference it rounds to the closer end: with
						// lower bound 100, an input of 40 gives 0 and 60 gives 100.
						if (newValue < i.getLowerBound() && newValue > 0) {
							if (preferZero || preferBound) {
								if (preferZero)
									correctValue = getValueFormattedForDisplay(Double.toString(getValueNormedForDisplay(0)));
								else if (preferBound)
									correctValue = getValueFormattedForDisplay(Double.toString(getValueNormedForDisplay(i.getLowerBound())));
								break;
							} else {
								correctValue = newValue <= i.getLowerBound() / 2 ? getValueFormattedForDisplay(Double.toString(getValueNormedForDisplay(0)))
										: getValueFormattedForDisplay(Double.toString(getValueNormedForDisplay(i.getLowerBound())));
								break;
							}
						} else if (newValue > i.getUpperBound() && newValue < 0) {
							if (preferZero || preferBound) {
								if (preferZero)
									correctValue = getValueFormattedForDisplay(Double.toString(getValueNormedForDisplay(i.getUpperBound())));
								else if (preferBound)
									correctValue = getValueFormattedForDisplay(Double.toString(getValueNormedForDisplay(0)));
							} else {
								// Mirrors the positive case: with upper bound -100, an input of
								// -40 gives 0 and -60 gives -100.
								correctValue = newValue >= i.getUpperBound() / 2 ? getValueFormattedForDisplay(Double.toString(getValueNormedForDisplay(0)))
										: getValueFormattedForDisplay(Double.toString(getValueNormedForDisplay(i.getUpperBound())));
								break;
							}
						}
					}
				}
			} catch (NumberFormatException nfe) {
				correctValue = value.toString();
			}
		}

		return correctValue;
	}

	private static double getCorrectDoubleFromString(String input) {
		// Accepts ',' as decimal separator; a leading non-digit character is treated as a minus sign
		input = input.replace(',', '.');
		boolean negative = false;
		char c = input.charAt(0);
		if (!Character.isDigit(c) && c != '.' && c != ',') {
			negative = true;
			input = input.substring(1);
		}
		double d = Double.parseDouble(input);
		return negative ? d * -1 : d;
	}

}
