/*
 * Exercises Parameter on a format-3 Motor: checking and setting typed text against the range and
 * the allowed intervals, the name rule, stepping through choices, scaling stored values for
 * display under different locales, converting to and from tag block bytes, and
 * getNextCorrectValue's clamping. speedWithRatio gives the motor a 42:1 gearbox, and the speed
 * checks depend on that ratio.
 */
package com.zalrovex.smartmotorapp.models;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalrovex.smartmotorapp.R;
import com.zalrovex.smartmotorapp.enums.DataType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

/** The rules of models/Parameter that the pages, editors, files and tags rest on. */
@RunWith(RobolectricTestRunner.class)
public class ParameterRulesTest
{
    /**
     * JUnit 4 creates a new instance for each test method, so each test starts from a fresh motor
     * with default values.
     */
    private final Motor motor = new Motor(3);

    private Parameter get(int name)
    {
        return this.motor.getParameterByResId(name);
    }

    /** Speed 1 of a motor with a 42:1 gearbox: 12.0 ... 61.9 rpm either way, or 0. */
    private Parameter speedWithRatio()
    {
        get(R.string.desc_ratio).setCurrentValue(42000, true);
        // The ratio has to be pushed into the speed parameters with setRatioForSpeed; without that
        // call speed 1 keeps ratio 0 and only the wide range applies.
        this.motor.setRatioForSpeed();
        return get(R.string.desc_speed1);
    }

    @Test
    public void numbersAreCheckedAgainstRangeAndIntervalsOnlyWhileTheRatioIsKnown()
    {
        // With no ratio, speed 1 accepts anything up to 2600, so 2600.1 is rejected.
        Parameter speed = get(R.string.desc_speed1);
        assertTrue(speed.checkValue("5"));
        assertTrue(speed.checkValue("2600"));
        assertFalse(speed.checkValue("2600.1"));

        speedWithRatio();
        // With the ratio set, both signs are allowed and a comma is accepted as the decimal mark,
        // as in -61,9. The gap between 0 and 12 is refused, as are empty text, non-numbers and an
        // exponent value.
        for (String value : new String[]{"61.9", "12", "0", "-12", "-61,9"})
            assertTrue(value, speed.checkValue(value));
        for (String value : new String[]{"62", "11.9", "0.1", "-11.9", "-62", "", "abc", "1e12"})
            assertFalse(value, speed.checkValue(value));

        // Speeds are stored in tenths, so 35,5 becomes 355. Each refused text on the next lines
        // leaves 355 in place.
        assertTrue(speed.setCurrentValue("35,5", false));
        assertEquals(355, speed.getCurrentValue());
        for (String value : new String[]{"11.9", "62", "", "abc"})
            assertFalse(value, speed.setCurrentValue(value, false));
        assertEquals(355, speed.getCurrentValue());
        assertTrue(speed.setCurrentValue("0", false));
        assertEquals(0, speed.getCurrentValue());
        // With the second argument true, a value far outside the range is still taken and true is
        // returned.
        assertTrue(speed.setCurrentValue("99999", true));

        Parameter ratio = get(R.string.desc_ratio);
        assertTrue(ratio.checkValue("x"));
        assertTrue(ratio.setCurrentValue("x", false));
    }

    @Test
    public void stringsNeedOneToMaxLettersDigitsOrUnderscores()
    {
        // Names allow 1 to 16 ASCII letters, digits or underscores. Spaces, umlauts, hyphens and
        // 17 characters are refused, and a refused set keeps the previous name.
        Parameter name = get(R.string.desc_paramname);
        assertTrue(name.checkValue("Sixteen_chars_16"));
        for (String value : new String[]{"", "two words", "Umlaut\u00e4", "a-b", "Seventeen_chars17"})
            assertFalse(value, name.checkValue(value));
        assertTrue(name.setCurrentValue("Set_1", false));
        assertFalse(name.setCurrentValue("", false));
        assertFalse(name.setCurrentValue("Seventeen_chars17", false));
        assertEquals("Set_1", name.getCurrentValue());
    }

    @Test
    public void choicesWrapAndMechanicallyConnectedIsRefusedAfterAFailedFormatCheck()
    {
        Parameter frequency = get(R.string.desc_switch_frequ);
        String visited = "";
        // Three steps visit three distinct choices and end on 2, so stepping wraps to the start of
        // the list. A forced 5 then stays 5 when stepped.
        for (int i = 0; i < 3; i++)
        {
            frequency.setToNextValue();
            visited += frequency.getCurrentValue();
        }
        assertTrue(visited, visited.length() == 3 && visited.contains("6") && visited.contains("7") && visited.endsWith("2"));
        frequency.setCurrentValue(5, true);
        frequency.setToNextValue();
        assertEquals(5, frequency.getCurrentValue());

        Parameter connected = get(R.string.desc_mechanically_connected);
        // The mechanically-connected parameter accepts 77 until setCorrectDataFormat(false) is
        // called, after which 77 is refused, while eco still accepts 4.
        assertTrue(connected.checkValue(77));
        connected.setCorrectDataFormat(false);
        assertFalse(connected.checkValue(77));
        assertTrue(get(R.string.desc_eco).checkValue(4));
        // A forced 0 reads back as the text "24".
        connected.setCurrentValue(0, true);
        assertEquals("24", connected.getCurrentValue());
    }

    @Test
    public void storedNumbersAreShownByTheirScaleAndTheShownTextIsAcceptedBack()
    {
        int[] names = {R.string.desc_speed1, R.string.desc_imax_motor, R.string.desc_ratio, R.string.desc_accel_time, R.string.desc_pin, R.string.desc_power_brake_resistor};
        int[] stored = {350, 560, 42000, 1500, 42, 12};
        String[] shown = {"35.0", "5.60", "42.000", "1.5", "0042", "12"};
        for (int i = 0; i < names.length; i++)
            assertEquals(shown[i], get(names[i]).getValueFormattedForDisplay(Double.toString(get(names[i]).getValueNormedForDisplay(stored[i]))));
        // Choices and strings pass through formatting unchanged, even a name that looks like a
        // number.
        assertEquals("4", get(R.string.desc_eco).getValueFormattedForDisplay("4"));
        assertEquals("Set1.5", get(R.string.desc_paramname).getValueFormattedForDisplay("Set1.5"));

        Locale locale = Locale.getDefault();
        // Under the German locale the decimal mark is a comma: -205 is shown as -20,5, which
        // checkValue and setCurrentValue accept back as -205. The finally block restores the
        // default locale so that later tests are not affected.
        Locale.setDefault(Locale.GERMANY);
        try
        {
            Parameter speed = speedWithRatio();
            String text = speed.getValueFormattedForDisplay(Double.toString(speed.getValueNormedForDisplay(-205)));
            assertEquals("-20,5", text);
            assertTrue(speed.checkValue(text));
            assertTrue(speed.setCurrentValue(text, false));
            assertEquals(-205, speed.getCurrentValue());
        }
        finally
        {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void valuesGoToTheirTagBytesAndBack()
    {
        int[] names = {R.string.desc_speed3, R.string.desc_power_brake_resistor, R.string.desc_reduc_brakechopper_threshold, R.string.desc_op_hrs};
        // Each row is one four-byte tag block. Speed 3 reads bytes 2 and 3 little-endian as a
        // signed 16-bit value, 0xFF06 = -250; the resistor reads 0xFFFF unsigned as 65535. The
        // threshold takes byte 2 alone, 0x14 = 20. Operating hours take all four bytes: 0x0043C920
        // = 4442400.
        byte[][] blocks = {{0x2C, 0x01, 0x06, -1}, {0, 0, -1, -1}, {0x0B, 0x06, 0x14, 0x32}, {0x20, -55, 0x43, 0}};
        String[] values = {"-250", "65535", "20", "4442400"};
        byte[][] bytes = {{0x06, -1}, {-1, -1}, {0x14}, {0x20, -55, 0x43, 0}};
        for (int i = 0; i < names.length; i++)
        {
            Parameter parameter = get(names[i]);
            parameter.setCurrentValueFromBytes(blocks[i]);
            assertEquals(values[i], parameter.getCurrentValue());
            // getCurrentValueInBytes returns only the parameter's own bytes, not the whole block.
            assertArrayEquals(values[i], bytes[i], parameter.getCurrentValueInBytes());
        }

        Parameter name = get(R.string.desc_paramname);
        // A name read from 16 bytes keeps its trailing NUL characters, and a shorter name is
        // written back padded with NULs to 16 bytes.
        name.setCurrentValueFromBytes("TagSet1\0\0\0\0\0\0\0\0\0".getBytes());
        assertEquals("TagSet1\0\0\0\0\0\0\0\0\0", name.getCurrentValue());
        name.setCurrentValue("Ab", true);
        assertArrayEquals("Ab\0\0\0\0\0\0\0\0\0\0\0\0\0\0".getBytes(), name.getCurrentValueInBytes());

        // Characters whose slots are not in block order are put in their own order, and back.
        Parameter swapped = new Parameter(R.string.desc_paramname);
        swapped.setDataType(DataType.string);
        // Block 64's addresses list the byte slots in the order 2, 1, 4, 3. Characters are placed
        // by those addresses, so the bytes bAdC read as AbCd, and writing puts each character back
        // into its own slot.
        swapped.addBlock(new Block(64, 2, 1, 4, 3));
        swapped.setCurrentValueFromBytes("bAdC".getBytes());
        assertEquals("AbCd", swapped.getCurrentValue());
        assertArrayEquals("bAdC".getBytes(), swapped.getCurrentValueInBytes());
    }

    @Test
    public void nextCorrectValueClampsToTheRangeAndSnapsOutOfTheGap()
    {
        // With ratio 42 the allowed values are 12.0 to 61.9, 0, and -61.9 to -12.0. Out-of-range
        // values clamp to the nearest end, and a gap value goes to the nearer of 0 and 12 unless a
        // flag decides. 5 goes to 0.0 and 8 goes to 12.0; the first flag sends 8 to 0.0 and the
        // second sends 5 to 12.0. On the negative side the flags act the other way round, and a
        // valid 35 comes back unchanged.
        Parameter speed = speedWithRatio();
        // typed value, prefer zero, prefer bound, result
        String[][] cases = {{"70", "false", "false", "61.9"}, {"-70", "false", "false", "-61.9"}, {"5", "false", "false", "0.0"},
                {"8", "false", "false", "12.0"}, {"8", "true", "false", "0.0"}, {"5", "false", "true", "12.0"},
                {"-8", "false", "false", "-12.0"}, {"-5", "true", "false", "-12.0"}, {"-8", "false", "true", "0.0"}, {"35", "false", "false", "35"}};
        for (String[] c : cases)
            assertEquals(c[0], c[3], speed.getNextCorrectValue(c[0], Boolean.parseBoolean(c[1]), Boolean.parseBoolean(c[2])));

        // Below the first of several intervals, the bound is that interval's, not a later one's.
        speed.addInterval(30000, 40000);
        assertEquals("12.0", speed.getNextCorrectValue("5", false, true));
    }
}
