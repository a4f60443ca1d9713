/*
 * Shows an editing screen for the one Parameter that MainActivity hands out, where the value can
 * be typed, dragged on a seek bar or stepped with held minus and plus buttons. The text field is
 * what the seek bar, the step buttons and the validity colour all read from. Typed changes reach
 * the seek bar through setValueToScroll unless a drag is running, and seek bar moves write back
 * into the text through setValueFromScroll. Text is turned into raw integer units by multiplying
 * with getNormTo, and those units run from the parameter's minimum to its maximum. The DONE key
 * and acceptButtonClick commit the text with setCurrentValue, and the screen finishes with
 * RESULT_OK only when that succeeds.
 */
package com.zalrovex.smartmotorapp.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;

import com.zalrovex.smartmotorapp.Helper;
import com.zalrovex.smartmotorapp.MainActivity;
import com.zalrovex.smartmotorapp.R;
import com.zalrovex.smartmotorapp.enums.DataType;
import com.zalrovex.smartmotorapp.models.Parameter;

import java.util.Timer;
import java.util.TimerTask;

public class ActivityEditLinear extends Activity {
	
	// Additional variables
	private AlertDialog dialog = null;
	/**
	 * True while the seek bar thumb is held; the text watcher then skips its seek bar update so
	 * text written from the drag does not push the thumb back.
	 */
	private boolean scrolling = false;
	/**
	 * Guards countDown and countUp so neither starts a step while one is still running.
	 */
	private boolean counting = false;
	/**
	 * Repeats setValueFromScroll every 200 ms during a drag; created in onStartTrackingTouch and
	 * cancelled in onStopTrackingTouch.
	 */
	private Timer timerScroll = null;
	/**
	 * Shared by the minus and plus buttons, so a new press on either cancels any repeat still
	 * running before it starts its own.
	 */
	private Timer timerDown = null;
	/**
	 * Seek bar progress that the text last matched; setValueFromScroll ignores moves closer to it
	 * than one step, and both setValueToScroll and setValueFromScroll update it.
	 */
	private int lastProgress = 0;
	
	/**
	 * Builds the screen only when MainActivity has a parameter to edit; with none, no values are
	 * filled in and no listener is attached. Each view lookup is null-checked, so a layout lacking
	 * a view just skips that part.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.yb_edit_linear);
        
        final Parameter editParameter = MainActivity.getEditParameter();
        if (editParameter != null) {
        	
        	// Name
        	TextView tvName = (TextView) findViewById(R.id.edit_name);
        	if (tvName != null) {
        		tvName.setText(getResources().getString(editParameter.getResIdName()));
        	}
        	
        	// Range
        	String valueRange = getString(R.string.txt_value_range);
        	TextView tvRange = (TextView) findViewById(R.id.edit_range);
        	if (tvRange != null) {
        		tvRange.setText(valueRange + Helper.getRangeDescription(this, editParameter));
        	}
        	
        	// Explanation
        	int resExplanation = editParameter.getResIdExplain();
        	if (resExplanation != 0) {
        		String explain = getString(resExplanation);
        		if (editParameter.getResIdName() == R.string.desc_accel_time || editParameter.getResIdName() == R.string.desc_decel_time) {
        			Parameter momMax = MainActivity.getMotor().getParameterByResId(R.string.desc_speed1);
        			// For acceleration and deceleration time the explanation holds the placeholder
        			// [2600/i], which is replaced by the display form of the maximum of the
        			// motor's desc_speed1 parameter.
        			explain = explain.replace("[2600/i]", momMax.getValueFormattedForDisplay(momMax.getValueNormedForDisplay(momMax.getMaxValue()) + ""));
        		}
        		TextView tvExplain = (TextView) findViewById(R.id.edit_explain);
        		if (tvExplain != null) {
        			tvExplain.setText(explain);
        			tvExplain.setVisibility(View.VISIBLE);
        		}
        	}
        	
        	// Explain image
        	if (editParameter.getResIdName() == R.string.desc_accel_time) {
        		ImageView ivExplainImage = (ImageView) findViewById(R.id.edit_explain_image);
            	if (ivExplainImage != null) {
            		ivExplainImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.mipmap.ic_acceleration_time, null));
            		ivExplainImage.setVisibility(View.VISIBLE);
            	}
        	}
        	if (editParameter.getResIdName() == R.string.desc_decel_time) {
        		ImageView ivExplainImage = (ImageView) findViewById(R.id.edit_explain_image);
            	if (ivExplainImage != null) {
            		ivExplainImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.mipmap.ic_deceleration_time, null));
            		ivExplainImage.setVisibility(View.VISIBLE);
            	}
        	}
        	
        	// Unit
        	TextView txtUnit = (TextView) findViewById(R.id.edit_unit);
        	if (txtUnit != null) {
        		txtUnit.setText(getResources().getString(editParameter.getResIdUnit()));
        	}
        	
        	// Activate additional info for terminals
        	if (editParameter.getResIdName() == R.string.desc_speed1 || editParameter.getResIdName() == R.string.desc_speed2
        	 || editParameter.getResIdName() == R.string.desc_speed3 || editParameter.getResIdName() == R.string.desc_speed4
        	 || editParameter.getResIdName() == R.string.desc_speed5) {
        		// Only the five speed parameters show the info icon; showAdditionalInfo maps the
        		// same five to terminal numbers.
        		ImageView ivInfo = (ImageView) findViewById(R.id.edit_info);
        		if (ivInfo != null) {
        			ivInfo.setVisibility(View.VISIBLE);
        		}
        	}
        	
        	// Minimal
        	TextView tvMin = (TextView) findViewById(R.id.edit_min);
        	// The minimum and maximum labels use the same formatting path that setValueFromScroll
        	// uses when the thumb reaches either end, so the field then shows exactly these
        	// labels.
        	if (tvMin != null) {
        		tvMin.setText(editParameter.getValueFormattedForDisplay(Double.toString(editParameter.getValueNormedForDisplay(editParameter.getMinValue()))));
        	}
        	
        	// Maximal
        	TextView tvMax = (TextView) findViewById(R.id.edit_max);
        	if (tvMax != null) {
        		tvMax.setText(editParameter.getValueFormattedForDisplay(Double.toString(editParameter.getValueNormedForDisplay(editParameter.getMaxValue()))));
        	}
        	
        	// Value
        	final EditText valueEditText = (EditText) findViewById(R.id.edit_value);
        	if (valueEditText != null) {
        		valueEditText.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
        		// The keyboard follows the data type: signed types allow a minus sign and decimal
        		// types a separator; any other data type keeps the layout's input type.
        		if (editParameter.getDataType() == DataType.signedInt16) {
        			valueEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        		} else if (editParameter.getDataType() == DataType.unsignedInt) {
        			valueEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        		} else if (editParameter.getDataType() == DataType.unsignedDeci) {
        			valueEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        		} else if (editParameter.getDataType() == DataType.signedDeci) {
        			valueEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        		}
        		// The field starts with the stored value and is coloured at once; the text watcher
        		// is added only below, so this first setText does not reach it and onResume aligns
        		// the seek bar instead.
        		valueEditText.setText(Helper.getCurrentValueForDisplay(this, editParameter));
        		this.checkValue();
        		valueEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		            	// Only the DONE action is handled and consumed; if the text is invalid or
		            	// setCurrentValue refuses it, the screen stays open with the text as
		            	// typed.
		            	if (actionId == EditorInfo.IME_ACTION_DONE) {
		            		if (checkValue()) {
		                		String data = valueEditText.getEditableText().toString();
		            			boolean success = editParameter.setCurrentValue(data, false);
		            			if (success) {
		            				setResult(Activity.RESULT_OK);
		            				hideSoftKeyboard();
		            					killDialog();
		            		    	finish();
		            			}
		            		}
		            		return true;
		            	}
		            	return false;
		            }
		        });
        		valueEditText.addTextChangedListener(new TextWatcher() {
        			
        			@Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        				
        			}

        			@Override
        			public void onTextChanged(CharSequence s, int start, int before, int count) {
        				
        			}
        			
        			@Override
        			public void afterTextChanged(Editable s) {
        				// While the thumb is held the text comes from setValueFromScroll, which
        				// runs checkValue itself, so syncing the text back here would fight the
        				// drag.
        				if (!scrolling) {
        					setValueToScroll(s);
        					checkValue();
        				}
        			}
        			
        		});
        	}
        	
        	// Scroll bar
        	SeekBar seekBar = (SeekBar) findViewById(R.id.seekBar);
        	if (seekBar != null) {
        		// Progress counts raw units up from the minimum. For example minimum -50 and
        		// maximum 150 give a bar of 200, with raw 0 at progress 50.
        		seekBar.setMax(editParameter.getMaxValue() - editParameter.getMinValue());
        		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        		    public void onStopTrackingTouch(SeekBar seekBar) {
        		    	// The repeat stops first, then the final position is written while
        		    	// scrolling is still true so the watcher does not push it back; only then
        		    	// is scrolling cleared.
        		    	timerScroll.cancel();
        		    	setValueFromScroll(seekBar.getProgress());
        		    	scrolling = false;
        		    }
        		    public void onStartTrackingTouch(SeekBar seekBar) {
        		    	// The timer runs at once and then every 200 ms, posting to the UI thread
        		    	// because views may only be changed there; progress is read from the bar
        		    	// on each run, so onProgressChanged has nothing to do.
        		    	scrolling = true;
        		    	timerScroll = new Timer();
        		    	timerScroll.schedule(new TimerTask() {
        		            public void run() {
            		            runOnUiThread(new Runnable() {
			            		    public void run() {
			            		    	setValueFromScroll(seekBar.getProgress());
			            		    }
		            		    });
        		            }
    		    		}, 0, 200);
        		    }
        		    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        		    	
        		    }
        		});
        	}
        	
        	// Minus step
        	ImageView minusStep = (ImageView) findViewById(R.id.minusStep);
        	if (minusStep != null) {
        		minusStep.setOnTouchListener(new View.OnTouchListener() {
        			public boolean onTouch(View v, MotionEvent event) {
        				int action = event.getAction();
        				// Returning true for ACTION_DOWN keeps the gesture with this view, so its
        				// ACTION_UP or ACTION_CANCEL arrives here; other actions return false.
        				switch (action) {
        					case MotionEvent.ACTION_DOWN:
        						// A timer still running from an earlier touch stops first.
        						if (timerDown != null) {
        							timerDown.cancel();
        						}
        						timerDown = new Timer();
        						// The first tick fires immediately, then every 100 ms while the
        						// finger is down. ACTION_UP stops it and hands focus to the text
        						// field; a cancelled touch only stops it.
        						timerDown.scheduleAtFixedRate(new TimerTask() {
            			            public void run() {
                			            runOnUiThread(new Runnable() {
    				            		    public void run() {
    				            		    	countDown();
    				            		    }
    			            		    });
            			            }
        			    		}, 0, 100);
        						return true;
        					case MotionEvent.ACTION_CANCEL:
        						timerDown.cancel();
        						return true;
        					case MotionEvent.ACTION_UP:
        						timerDown.cancel();
        						valueEditText.requestFocus();
        						showSoftKeyboard(valueEditText);
        						return true;
        				}
        				return false;
        			}
    			});
        	}
    		
        	// Plus step
        	ImageView plusStep = (ImageView) findViewById(R.id.plusStep);
        	if (plusStep != null) {
        		// Mirrors the minus button with countUp as the repeated step, sharing timerDown
        		// with it.
        		plusStep.setOnTouchListener(new View.OnTouchListener() {
        			public boolean onTouch(View v, MotionEvent event) {
        				int action = event.getAction();
        				switch (action) {
	        					case MotionEvent.ACTION_DOWN:
	        						if (timerDown != null) {
	        							timerDown.cancel();
	        						}
	        						timerDown = new Timer();
	        						timerDown.scheduleAtFixedRate(new TimerTask() {
	    	        		            public void run() {
	        	        		            runOnUiThread(new Runnable() {
            				            		    public void run() {
            				            		    	countUp();
            				            		    }
	        		            		    	});
		        		            }
	        					    }, 0, 100);
	        						return true;
	        					case MotionEvent.ACTION_CANCEL:
	        						timerDown.cancel();
	        						return true;
	        					case MotionEvent.ACTION_UP:
	        						timerDown.cancel();
	        						valueEditText.requestFocus();
	        						showSoftKeyboard(valueEditText);
	        						return true;
	        				}
	        				return false;
	        			}
	    			});
        	}
        }
	}
	
	/**
	 * Realigns the seek bar with the text whenever the screen comes back, including the first
	 * start, where the initial setText ran before the watcher existed.
	 */
	protected void onResume() {
		
		super.onResume();
		
		EditText etCurValue = (EditText) findViewById(R.id.edit_value);
		if (etCurValue != null) {
			setValueToScroll(etCurValue.getText());
		}
		
	}
	
	/**
	 * Opens the keyboard only if the view actually took focus; SHOW_IMPLICIT marks the request as
	 * not explicitly asked for by the user.
	 */
	public void showSoftKeyboard(View view) {
		if (view.requestFocus()) {
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		}
	}
	
	/**
	 * Besides closing the keyboard, makes the field unfocusable and gives it the plain background;
	 * focusEditText reverses both.
	 */
	public void hideSoftKeyboard() {
		EditText etCurValue = (EditText)findViewById(R.id.edit_value);
		if (etCurValue != null) {
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(etCurValue.getWindowToken(), 0);
			etCurValue.setFocusable(false);
			etCurValue.setBackgroundResource(R.color.background);
		}
	}
	
	/**
	 * Undoes hideSoftKeyboard: the field becomes focusable on touch again, gets the input
	 * background, takes focus with the keyboard open and puts the caret after the last character.
	 */
	public void focusEditText(View view) {
		EditText etCurValue = (EditText)findViewById(R.id.edit_value);
		if (etCurValue != null) {
			etCurValue.setFocusableInTouchMode(true);
			etCurValue.setBackgroundResource(R.color.input_field);
			etCurValue.requestFocus();
			showSoftKeyboard(etCurValue);
			int pos = etCurValue.getText().length();
			etCurValue.setSelection(pos, pos);
		}
	}
	
	/**
	 * Moves the thumb to the typed value: the text is parsed, multiplied by getNormTo and rounded
	 * to a raw integer. For example with normTo 10 and minimum 0, text 12,5 gives 125 and so
	 * progress 125. A value beyond the int range, outside minimum to maximum, or not a number puts
	 * the thumb at 0, the minimum. The desc_paramname parameter and empty text leave the bar
	 * untouched.
	 */
	private void setValueToScroll(Editable s) {
		Parameter editParameter = MainActivity.getEditParameter();
		if (editParameter != null && editParameter.getResIdName() != R.string.desc_paramname) {
			if (s != null && !s.toString().contentEquals("")) {
				SeekBar seekBar = (SeekBar) findViewById(R.id.seekBar);
				if (seekBar != null) {
					try {
						double dSeekNum = ActivityEditLinear.getCorrectDoubleFromString(s.toString()) * editParameter.getNormTo();
						// The range is checked on the double before the cast, so a huge typed
						// value cannot wrap into a valid-looking int.
						if (dSeekNum >= Integer.MIN_VALUE && dSeekNum <= Integer.MAX_VALUE) {
							int seekNum = (int)Math.round(dSeekNum);
							if (seekNum >= editParameter.getMinValue() && seekNum <= editParameter.getMaxValue()) {
								seekBar.setProgress(seekNum - editParameter.getMinValue());
							} else {
								seekBar.setProgress(0);
							}
						} else {
							seekBar.setProgress(0);
						}
					} catch (NumberFormatException nfe) {
						seekBar.setProgress(0);
					}
					// Recorded even when the thumb fell back to 0, so the next drag measures its
					// step from this position.
					this.lastProgress = seekBar.getProgress();
				}
			}
		}
	}
	
	/**
	 * Writes the thumb position into the field. The two ends map straight to the formatted minimum
	 * and maximum; in between the value is coarsened to a grid whose step grows with the size of
	 * the maximum.
	 */
	private void setValueFromScroll(int progress) {
		Parameter editParameter = MainActivity.getEditParameter();
		if (editParameter != null) {
			int iRange = editParameter.getMaxValue() - editParameter.getMinValue();
			EditText etCurValue = (EditText) findViewById(R.id.edit_value);
			if (etCurValue != null) {
				boolean updateNeeded = true;
				// Si se ha llegado al minimo
				if (progress == 0) {
					etCurValue.setText(editParameter.getValueFormattedForDisplay(Double.toString(editParameter.getValueNormedForDisplay(editParameter.getMinValue()))));
				// Si se ha llegado al maximo
				} else if (progress == iRange) {
					etCurValue.setText(editParameter.getValueFormattedForDisplay(Double.toString(editParameter.getValueNormedForDisplay(editParameter.getMaxValue()))));
				} else {
					// The step is ten to the power of the maximum's digit count less three, at
					// least 1. For example a maximum of 26000 has 5 digits, so step is 100; a
					// maximum of 999 gives step 1. A negative maximum also counts its minus sign.
					int digits = String.valueOf(editParameter.getMaxValue()).length() - 3;
					if (digits < 0) {
						digits = 0;
					}
					int step = (int)Math.pow(10, digits);
					// A thumb still within one step of where the text was last set leaves the text
					// alone, so repeated timer runs at an unchanged position rewrite nothing.
					if (progress > (this.lastProgress - step) && progress < (this.lastProgress + step)) {
						updateNeeded = false;
					} else {
						// Progress and minimum are each cut to the grid and added, approximating
						// progress plus minimum. For example step 100, minimum 0 and progress 1234
						// give raw 1200. A grid value the parameter rejects is replaced by
						// getNextCorrectValue.
						int stepValue = getStepValueForScroll(progress, step);
						int stepAdd = getStepValueForScroll(editParameter.getMinValue(), step);
						String newValue = editParameter.getValueFormattedForDisplay(Double.toString(editParameter.getValueNormedForDisplay(stepValue + stepAdd)));
						if (!editParameter.checkValue(newValue)) {
							newValue = editParameter.getNextCorrectValue(newValue, false, false);
						}
						// Equal text is not set again, so the caret and lastProgress only change
						// on a real update.
						if (!etCurValue.getText().toString().equals(newValue)) {
							etCurValue.setText(newValue);
						} else {
							updateNeeded = false;
						}
					}
				}
				if (updateNeeded) {
					int pos = etCurValue.getText().length();
					etCurValue.setSelection(pos, pos);
					this.lastProgress = progress;
				}
				// Runs in every case, because the text watcher skips its own checkValue while
				// scrolling.
				this.checkValue();
			}
		}
	}
	
	/**
	 * One step down from the typed value, run by the minus button's timer. Writing the text fires
	 * the text watcher, which moves the seek bar and recolours the field when no drag is running.
	 */
	private void countDown() {
		if (!counting) {
			counting = true;
			final Parameter editParameter = MainActivity.getEditParameter();
	    	if (editParameter != null) {
	    		EditText etCurValue = (EditText) findViewById(R.id.edit_value);
	    		if (etCurValue != null) {
	    			try {
	    				// Accel/decel time moves 100 raw units per tick, which is 0.1 displayed with
	    				// normTo 1000. This matches the single decimal checkValue allows there. Other
	    				// parameters move 1 raw unit. Text far outside the range counts as one step
	    				// beyond it, so the int cannot wrap.
	    				int data = (int)Math.max(editParameter.getMinValue() - 100L, Math.min(editParameter.getMaxValue() + 100L, Math.round(ActivityEditLinear.getCorrectDoubleFromString(etCurValue.getText().toString()) * editParameter.getNormTo())));
	    				if (editParameter.getResIdName() == R.string.desc_accel_time || editParameter.getResIdName() == R.string.desc_decel_time) {
	    					data -= 100;
	    				} else {
	    					--data;
	    				}
	    				// The result is written only if it stays at or above the minimum. For
	    				// example with normTo 10 and minimum 0, text 0,1 gives raw 1, the step
	    				// gives 0 and the minimum is written; text 0 gives -1 and nothing changes.
	    				// An invalid result goes to getNextCorrectValue with the first flag set.
	    				if (data >= editParameter.getMinValue()) {
	    					String stringValue = editParameter.getValueFormattedForDisplay(Double.toString(editParameter.getValueNormedForDisplay(data)));
	    					if (!editParameter.checkValue(stringValue)) {
	    						stringValue = editParameter.getNextCorrectValue(stringValue, true, false);
	    					}
	    					etCurValue.setText(stringValue);
	    					int pos = etCurValue.getText().length();
	    					etCurValue.setSelection(pos, pos);
	    				}
	    			} catch (NumberFormatException nfe) {
	    				// An empty field, or a sign or separator alone, is no number and stays as it is.
	    			}
	    		}
	    	}
			counting = false;
		}
	}
	
	/**
	 * Mirror of countDown for the plus button: the same clamping and step size, written only while
	 * the result stays at or below the maximum, and an invalid result goes to getNextCorrectValue
	 * with the second flag set instead of the first.
	 */
	public void countUp() {
		if (!counting) {
			counting = true;
			final Parameter editParameter = MainActivity.getEditParameter();
			if (editParameter != null) {
				EditText etCurValue = (EditText) findViewById(R.id.edit_value);
				if (etCurValue != null) {
					try {
						int data = (int)Math.max(editParameter.getMinValue() - 100L, Math.min(editParameter.getMaxValue() + 100L, Math.round(ActivityEditLinear.getCorrectDoubleFromString(etCurValue.getText().toString()) * editParameter.getNormTo())));
						if (editParameter.getResIdName() == R.string.desc_accel_time || editParameter.getResIdName() == R.string.desc_decel_time) {
							data += 100;
						} else {
							data++;
						}
						if (data <= editParameter.getMaxValue()) {
							String stringValue = editParameter.getValueFormattedForDisplay(Double.toString(editParameter.getValueNormedForDisplay(data)));
							if (!editParameter.checkValue(stringValue)) {
								stringValue = editParameter.getNextCorrectValue(stringValue, false, true);
							}
							etCurValue.setText(stringValue);
							int pos = etCurValue.getText().length();
							etCurValue.setSelection(pos, pos);
						}
					} catch (NumberFormatException nfe) {
						// An empty field, or a sign or separator alone, is no number and stays as it is.
					}
				}
			}
			counting = false;
		}
	}
	
	/**
	 * Opens ActivityTerminal with the terminal number of the edited parameter, 1 to 5 for
	 * desc_speed1 to desc_speed5 and 0 for any other. Does nothing if the layout has no info icon
	 * or there is no parameter.
	 */
	public void showAdditionalInfo(View v) {
		ImageView ivInfo = (ImageView) findViewById(R.id.edit_info);
		if (ivInfo != null) {
			Parameter editParameter = MainActivity.getEditParameter();
			if (editParameter != null) {
				int terminal = 0;
				if (editParameter.getResIdName() == R.string.desc_speed1) {
					terminal = 1;
				} else if (editParameter.getResIdName() == R.string.desc_speed2) {
					terminal = 2;
				} else if (editParameter.getResIdName() == R.string.desc_speed3) {
					terminal = 3;
				} else if (editParameter.getResIdName() == R.string.desc_speed4) {
					terminal = 4;
				} else if (editParameter.getResIdName() == R.string.desc_speed5) {
					terminal = 5;
				}
				Intent intent = new Intent(this, ActivityTerminal.class);
		        intent.putExtra("terminal", terminal);
				this.startActivity(intent);
			}
		}
	}
	
	/**
	 * Same commit path as the DONE key: validates, stores the text with setCurrentValue and
	 * finishes with RESULT_OK only when storing succeeds; otherwise the screen stays open.
	 */
	public void acceptButtonClick(View view) {
		if (checkValue()) {
			Parameter editParameter = MainActivity.getEditParameter();
			if (editParameter != null) {
				EditText etCurValue = (EditText) findViewById(R.id.edit_value);
				if (etCurValue != null) {
					String data = etCurValue.getEditableText().toString();
					boolean success = editParameter.setCurrentValue(data, false);
					if (success) {
						setResult(Activity.RESULT_OK);
						hideSoftKeyboard();
	    				killDialog();
	    				finish();
					}
				}
			}
		}
	}
	
	/**
	 * Decides whether the field text is acceptable and colours it red when not, normal text colour
	 * when it is. Blank text is invalid. Otherwise Parameter.checkValue decides, plus a limit on
	 * digits after a point or comma set by getNormTo: 3 for 1000 but 1 for acceleration and
	 * deceleration time, 2 for 100, 1 for 10, and no limit for any other.
	 */
	public boolean checkValue() {
		boolean valid = false;
		
		TextView txtValue = (TextView) findViewById(R.id.edit_value);
		if (txtValue != null) {
			String code = txtValue.getEditableText().toString();
        	if (!code.trim().equals("")) {
        		Parameter editParameter = MainActivity.getEditParameter();
        		if (editParameter != null) {
        			boolean checked = editParameter.checkValue(code);
        			
        			if (code.contains(".") || code.contains(",")) {
        				// Without digits after the separator the value stays invalid
        				String[] parts = code.split("[.,]");
	        			if (parts.length > 1) {
	        				int count = Integer.MAX_VALUE;
	        				String decs = parts[1];
	        				// For example with normTo 100, 3,45 goes on to Parameter.checkValue
	        				// while 3,456 has three decimals and is invalid. Only the part after
	        				// the first separator is counted.
	        				if (editParameter.getNormTo() == 1000) {
	        					if (editParameter.getResIdName() == R.string.desc_accel_time || editParameter.getResIdName() == R.string.desc_decel_time) {
	        						count = 1;
	        					} else {
	        						count = 3;
	        					}
	        				} else if (editParameter.getNormTo() == 100) {
	        					count = 2;
	        				} else if (editParameter.getNormTo() == 10) {
	        					count = 1;
	        				}
	        				if (decs.length() <= count) {
	        					valid = checked;
	        				}
	        			}
        			} else {
        				valid = checked;
        			}
        		}
        	}
		}
		
		if (valid) {
			txtValue.setTextColor(ResourcesCompat.getColor(getResources(), R.color.text_normal, null));
		} else {
			txtValue.setTextColor(Color.RED);
		}
		
		return valid;
	}
	
	public int getStepValueForScroll(int value, int step) {
		// value / step is integer division, so it truncates toward zero. For example, (1234, 100)
		// gives 1200 and (-150, 100) gives -100.
		return (value / step) * step;
	}
	
	/**
	 * Parses text that may use a comma as decimal separator. Any first character other than a
	 * digit or separator is taken as a sign: it is dropped and the result negated, so -1,5 becomes
	 * 1.5 and then -1.5. A lone sign leaves empty text, so Double.parseDouble throws
	 * NumberFormatException, which each caller here catches.
	 */
	private static double getCorrectDoubleFromString(String stringValue) {
		
		stringValue = stringValue.replace(',', '.');
		
		// Empty text is no number, as for Double.parseDouble.
		if (stringValue.isEmpty()) {
			throw new NumberFormatException();
		}
		boolean positive = true;
		char firstCharacter = stringValue.charAt(0);
		if (!Character.isDigit(firstCharacter) && firstCharacter != '.' && firstCharacter != ',') {
			positive = false;
			stringValue = stringValue.substring(1);
		}
		double dValue = Double.parseDouble(stringValue);
		if (!positive) {
			dValue *= -1;
		}
		return dValue;
		
	}
	
	/**
	 * Dismisses the held dialog, if any, and clears the reference, so further calls do nothing.
	 */
	private void killDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}
	
}
