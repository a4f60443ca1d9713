package com.zalrovex.smartmotorapp;

import android.content.Context;

import com.zalrovex.smartmotorapp.enums.DataType;
import com.zalrovex.smartmotorapp.models.DataDevice;
import com.zalrovex.smartmotorapp.models.Interval;
import com.zalrovex.smartmotorapp.models.Parameter;

import java.math.BigDecimal;

/**
 * Display texts of parameter values, and the address helpers TagReader uses to build its read
 * command.
 */
public class Helper
{
    // ===== display texts (ManagerContent, editors, TagHandler) =====

    /**
     * The text of a value in lists, editors and file names. Numbers come out as checkValue and
     * setCurrentValue read them back. Strings are returned as stored, NUL padding included. A
     * choice key without a text shows the key itself.
     */
    public static String getCurrentValueForDisplay(Context context, Parameter parameter)
    {
        Object value = parameter.getCurrentValue();
        if (value == null)
            return MainActivity.UNKNOWN;
        if (parameter.getDataType() == DataType.string)
            return value.toString();
        if (parameter.getDataType() == DataType.choice)
        {
            Integer resIdValue = parameter.getChoiceValues().get(Integer.parseInt(value.toString()));
            return resIdValue != null ? context.getString(resIdValue) : value.toString();
        }
        return Helper.getValueForDisplay(parameter, Integer.parseInt(value.toString()));
    }

    /**
     * The allowed values, appended to txt_value_range: min to max, or, while the intervals apply
     * (ratio not 0, as in checkValue), each interval and 0, which checkValue always lets through.
     */
    public static String getRangeDescription(Context context, Parameter parameter)
    {
        StringBuilder range = new StringBuilder();
        if (parameter.getIntervals().size() > 0 && parameter.getRatio() != 0)
        {
            boolean zeroAllowed = parameter.getMinValue() <= 0 && parameter.getMaxValue() >= 0;
            for (Interval interval : parameter.getIntervals())
            {
                if (zeroAllowed && interval.getLowerBound() > 0)
                {
                    range.append(range.length() > 0 ? ", " : "").append(Helper.getValueForDisplay(parameter, 0));
                    zeroAllowed = false;
                }
                range.append(range.length() > 0 ? ", " : "")
                        .append(Helper.getValueForDisplay(parameter, interval.getLowerBound()))
                        .append(" ... ")
                        .append(Helper.getValueForDisplay(parameter, interval.getUpperBound()));
            }
            if (zeroAllowed)
                range.append(", ").append(Helper.getValueForDisplay(parameter, 0));
        }
        else
        {
            range.append(Helper.getValueForDisplay(parameter, parameter.getMinValue()))
                    .append(" ... ")
                    .append(Helper.getValueForDisplay(parameter, parameter.getMaxValue()));
        }
        if (parameter.getResIdUnit() != 0)
            range.append(" ").append(context.getString(parameter.getResIdUnit()));
        return " " + range;
    }

    private static String getValueForDisplay(Parameter parameter, int storedValue)
    {
        // Plain digits: Double.toString writes 1.0E7 and more in E-notation, which the formatting
        // cuts at its '.'.
        return parameter.getValueFormattedForDisplay(BigDecimal.valueOf(parameter.getValueNormedForDisplay(storedValue)).toPlainString());
    }

    // ===== address helpers (TagReader.read) =====

    /**
     * Keeps the hex digits of a typed address, in upper case.
     */
    public static String castHexKeyboard(String text)
    {
        return text.replaceAll("[^0-9A-Fa-f]", "").toUpperCase();
    }

    /**
     * A hex block address as four hex digits, moved back onto the tag's last block when it lies
     * beyond its memory. Empty text is block 0.
     */
    public static String FormatStringAddressStart(String address, DataDevice dataDevice)
    {
        int block = address.isEmpty() ? 0 : Integer.parseInt(address, 16);
        if (block > dataDevice.getNumberOfBlocks() - 1)
            block = dataDevice.getNumberOfBlocks() - 1;
        return String.format("%04X", block);
    }

    /**
     * Hex text to bytes, two digits a byte: "0000" gives 2 bytes.
     */
    public static byte[] ConvertStringToHexBytes(String hex)
    {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        return bytes;
    }

    /**
     * A decimal block count, cut to the blocks the tag has from the hex start address on.
     */
    public static String FormatStringNbBlockInteger(String count, String startAddress, DataDevice dataDevice)
    {
        int blocks = Integer.parseInt(count);
        int blocksLeft = dataDevice.getNumberOfBlocks() - Integer.parseInt(startAddress, 16);
        if (blocks > blocksLeft)
            blocks = blocksLeft;
        return String.valueOf(blocks);
    }

    /**
     * Two bytes, high byte first: 128 gives 00 80.
     */
    public static byte[] ConvertIntTo2bytesHexaFormat(int value)
    {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

}
