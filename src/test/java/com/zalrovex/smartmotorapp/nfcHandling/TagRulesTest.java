/*
 * Runs TagHandler, TagReader and TagWriter against the NfcV shadow from MotorTagShadow, whose
 * memory image the tests read and alter directly. FlakyTag sits on top of it and injects lost or
 * refused reads, lost writes and a swap to another tag. Its static counters, TagHandler's static
 * checksum flags and the tag itself are reset by presentTag before each test. The tests cover PIN
 * protection, speed and current limits checked against the tag's own values, conversion between
 * data formats, per-sector checksums and the retry policy. activeSetFromTag repeats the read path
 * to make the tag's set MainActivity's motor.
 */
package com.zalrovex.smartmotorapp.nfcHandling;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.nfc.TagLostException;
import android.nfc.tech.NfcV;

import com.zalrovex.smartmotorapp.AppTest;
import com.zalrovex.smartmotorapp.MainActivity;
import com.zalrovex.smartmotorapp.R;
import com.zalrovex.smartmotorapp.enums.ErrorType;
import com.zalrovex.smartmotorapp.exceptions.ExceptionInvalidChecksum;
import com.zalrovex.smartmotorapp.models.Checksum;
import com.zalrovex.smartmotorapp.models.Motor;
import com.zalrovex.smartmotorapp.models.Parameter;
import com.zalrovex.smartmotorapp.stubs.MotorTagShadow;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/** The rules of TagHandler, TagReader and TagWriter that reading, writing and restoring rest on. */
@Config(shadows = TagRulesTest.FlakyTag.class)
public class TagRulesTest extends AppTest
{
    /**
     * The stand-in tag as NfcV, losing or refusing the next reads and writes the test asks for, or
     * held away for another tag after the given number of block writes.
     */
    @Implements(NfcV.class)
    public static class FlakyTag extends MotorTagShadow
    {
        /**
         * These counters count down per matching command; they are static because Robolectric
         * creates the shadow instances itself.
         */
        static int lostReads, refusedReads, lostWrites, rescanAfterWrites;
        static boolean rescanWhenLost;

        @Implementation
        @Override
        protected byte[] transceive(byte[] data, boolean raw) throws IOException
        {
            // A command whose second byte is 0x21 is counted as a block write, and 0x23 as a read.
            // When the write countdown reaches zero a new tag is installed as the last tag, but
            // this write itself still reaches the old one.
            if (data[1] == 0x21 && rescanAfterWrites > 0 && --rescanAfterWrites == 0)
                MainActivity.setLastNfcTag(MotorTagShadow.newTag());
            // The post-decrement lets a counter go below zero once it is used up, while the > 0
            // test stays false. A refused read returns this reply without touching memory, and it
            // takes precedence over a lost read.
            if (data[1] == 0x23 && refusedReads-- > 0)
                return new byte[]{0x01, 0x0F};
            // A write never decrements lostReads, because the first half of the condition is false
            // for writes. Each lost read uses up exactly one count.
            if ((data[1] == 0x23 && lostReads-- > 0) || (data[1] == 0x21 && lostWrites-- > 0))
            {
                // Installing a new tag at the moment of loss is how the tests hold another tag to
                // the phone.
                if (rescanWhenLost)
                    MainActivity.setLastNfcTag(MotorTagShadow.newTag());
                throw new TagLostException();
            }
            return super.transceive(data, raw);
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void presentTag()
    {
        // TagHandler keeps its checksum flags in a static array, so flags left by an earlier test
        // would otherwise carry over.
        Arrays.fill(TagHandler.getChecksumValid(), true);
        FlakyTag.lostReads = FlakyTag.refusedReads = FlakyTag.lostWrites = FlakyTag.rescanAfterWrites = 0;
        FlakyTag.rescanWhenLost = false;
        MainActivity.setLastNfcTag(MotorTagShadow.newTag());
    }

    @Test
    public void pinProtectsTheTagUnlessItsSetIsDamaged() throws Exception
    {
        Motor motor = activeSetFromTag();
        // With PIN 1234 on the tag, a wrong PIN, no PIN with a new one, or a restore with the
        // wrong PIN are all refused. The tag stays the same byte for byte, and the active set's
        // PIN parameter still reads 0.
        MotorTagShadow.setPin(1234);
        byte[] locked = MotorTagShadow.memory().clone();
        assertEquals(ErrorType.WriteProtection, write("0000", ""));
        assertEquals(ErrorType.WriteProtection, write("", "5555"));
        assertEquals(ErrorType.WriteProtection, new TagHandler().restoreFactorySettings("4321"));
        assertArrayEquals(locked, MotorTagShadow.memory());
        assertEquals("0", motor.getParameterByResId(R.string.desc_pin).getCurrentValue().toString());

        // The right PIN with a new PIN 0042 stores 42 on the tag, after which the old PIN is
        // refused.
        assertNull(write("1234", "0042"));
        assertEquals(42, pinOnTag());
        assertEquals(ErrorType.WriteProtection, write("9999", ""));
        // Writing with PIN 0042 and no new PIN leaves 0 on the tag, and once the PIN is 0 any PIN
        // text is accepted.
        assertNull(write("0042", ""));
        assertEquals(0, pinOnTag());
        assertNull(write("9999", ""));

        // A damaged parameter set may be overwritten and restored without the PIN.
        MotorTagShadow.setPin(1234);
        // Block 70 lies in sector 2, so flipping one of its bits breaks that sector's checksum.
        // The write or restore then succeeds without the PIN and leaves PIN 0. Each flip is done
        // again after setPin, so every case starts from a damaged set.
        MotorTagShadow.memory()[70 * 4] ^= 1;
        assertNull(write("", ""));
        assertEquals(0, pinOnTag());
        MotorTagShadow.setPin(1234);
        MotorTagShadow.memory()[70 * 4] ^= 1;
        assertNull(new TagHandler().restoreFactorySettings(""));
        MotorTagShadow.setPin(1234);
        // A restore with the right PIN also clears the PIN to 0.
        assertNull(new TagHandler().restoreFactorySettings("1234"));
        assertEquals(0, pinOnTag());
    }

    @Test
    public void speedsMustFitTheTagsGearRatio() throws Exception
    {
        Motor motor = activeSetFromTag();
        Parameter speed1 = motor.getParameterByResId(R.string.desc_speed1);
        // 12.0 .. 61.9 rpm at ratio 42, 0 (stop) and the negative range; the set's own ratio is not used.
        motor.getParameterByResId(R.string.desc_ratio).setCurrentValue(21000, true);
        // Speeds are in tenths: 119 and 620 fall outside 12.0 to 61.9 at the tag's ratio 42 and
        // give WrongSpeed, while 0 and the mirrored negative range are accepted. The set's ratio
        // reads 42000 again afterwards.
        int[][] cases = {{119, 1}, {120, 0}, {619, 0}, {620, 1}, {0, 0}, {-120, 0}, {-119, 1}, {-619, 0}, {-620, 1}};
        for (int[] c : cases)
        {
            speed1.setCurrentValue(c[0], true);
            assertEquals("speed1 " + c[0], c[1] == 1 ? ErrorType.WrongSpeed : null, write("", ""));
        }
        assertEquals("42000", motor.getParameterByResId(R.string.desc_ratio).getCurrentValue().toString());

        byte[] before = MotorTagShadow.memory().clone();
        speed1.setCurrentValue(620, true);
        motor.getParameterByResId(R.string.desc_speed3).setCurrentValue(50, true);
        motor.getParameterByResId(R.string.desc_treshold_motorbrake).setCurrentValue(120, true);
        // Speed 1 above the range, speed 3 in the gap and the brake threshold above 11.9 are all
        // reported at once, in this order, and nothing is written to the tag.
        assertEquals(ErrorType.WrongSpeed, write("", ""));
        assertEquals(List.of(context.getString(R.string.desc_speed1), context.getString(R.string.desc_speed3), context.getString(R.string.desc_treshold_motorbrake)),
                TagHandler.getWrongParameters());
        assertArrayEquals(before, MotorTagShadow.memory());
    }

    @Test
    public void motorCurrentLimitMustNotExceedTheTagsImax() throws Exception
    {
        Motor motor = activeSetFromTag();
        // The set asks for Imax 1000 but the check uses the tag's 560: a limit of 561 gives
        // WrongImax, and the set's Imax and the limit's maximum become 560 with the tag unchanged.
        motor.getParameterByResId(R.string.desc_imax).setCurrentValue(1000, true);
        Parameter limit = motor.getParameterByResId(R.string.desc_imax_motor);
        limit.setCurrentValue(561, true);
        byte[] before = MotorTagShadow.memory().clone();
        assertEquals(ErrorType.WrongImax, write("", ""));
        assertEquals(List.of(context.getString(R.string.desc_imax_motor)), TagHandler.getWrongParameters());
        assertEquals("560", motor.getParameterByResId(R.string.desc_imax).getCurrentValue().toString());
        assertEquals(560, limit.getMaxValue());
        assertArrayEquals(before, MotorTagShadow.memory());

        limit.setCurrentValue(560, true);
        assertNull(write("", ""));
    }

    @Test
    public void setsAreConvertedToTheTagsDataFormat() throws Exception
    {
        Motor format3 = activeSetFromTag();
        format3.getParameterByResId(R.string.desc_speed1).setCurrentValue(400, true);
        // Byte 0 holds the tag's data format. Setting it to 1 and re-stamping sector 0's checksum
        // turns the image into a valid format-1 tag.
        MotorTagShadow.memory()[0] = 1;
        fixSector0();
        byte[] before = MotorTagShadow.memory().clone();
        Parameter coupled = format3.getParameterByResId(R.string.desc_mechanically_connected);
        coupled.setCurrentValue(77, true);
        // Writing the format-3 set with mechanically connected at 77 to the format-1 tag is
        // refused as WrongMechanical, while 24 is accepted.
        assertEquals(ErrorType.WrongMechanical, write("", ""));
        assertEquals(List.of(context.getString(R.string.desc_mechanically_connected)), TagHandler.getWrongParameters());
        assertArrayEquals(before, MotorTagShadow.memory());

        coupled.setCurrentValue(24, true);
        assertNull(write("", ""));
        // The set keeps its own layout: the next motor, in format 3, gets its setting again.
        byte[] format1Tag = MotorTagShadow.memory().clone();
        MotorTagShadow.loadImage();
        coupled.setCurrentValue(77, true);
        assertNull(write("", ""));
        // After loadImage the tag is a fresh format-3 image again, and the set's 77 lands in byte
        // 2 of block 78.
        assertEquals(77, MotorTagShadow.memory()[78 * 4 + 2]);
        System.arraycopy(format1Tag, 0, MotorTagShadow.memory(), 0, format1Tag.length);
        // Reading the saved format-1 image back gives a format-1 motor with speed 1 still 400.
        Motor format1 = activeSetFromTag();
        assertEquals(1, format1.getMotorDataFormat());
        assertEquals("400", format1.getParameterByResId(R.string.desc_speed1).getCurrentValue().toString());

        MotorTagShadow.loadImage();
        format1.getParameterByResId(R.string.desc_mechanically_connected).setCurrentValue(77, true);
        // Writing that format-1 set to a format-3 tag keeps the tag in format 3, writes 77 for
        // mechanically connected and keeps speed 400.
        assertNull(write("", ""));
        assertEquals(3, MotorTagShadow.memory()[0]);
        assertEquals(77, MotorTagShadow.memory()[78 * 4 + 2]);
        assertEquals("400", activeSetFromTag().getParameterByResId(R.string.desc_speed1).getCurrentValue().toString());
    }

    @Test
    public void everySectorButTheHistoryMustMatchItsChecksum() throws Exception
    {
        // {altered block, its sector}
        int[][] cases = {{5, 0}, {27, 0}, {40, 1}, {48, 1}, {70, 2}, {79, 2}, {100, 3}, {111, 3}};
        for (int[] c : cases)
        {
            MotorTagShadow.loadImage();
            // Byte 1 of the given block is flipped on a fresh image. checkDataRead(3) must throw
            // for sectors 0, 2 and 3 but not for sector 1. In the flags, only the altered sector's
            // entry turns false; entry 1 is not compared.
            MotorTagShadow.memory()[c[0] * 4 + 1] ^= 0x10;
            TagReader reader = new TagReader();
            reader.read();
            boolean rejected = false;
            try
            {
                reader.checkDataRead(3);
            }
            catch (ExceptionInvalidChecksum e)
            {
                rejected = true;
            }
            assertEquals("block " + c[0], c[1] != 1, rejected);
            boolean[] valid = reader.getChecksumValid();
            assertArrayEquals("block " + c[0], new boolean[]{c[1] != 0, c[1] != 2, c[1] != 3}, new boolean[]{valid[0], valid[2], valid[3]});
        }

        // A read needs sectors 0 and 2 only.
        MotorTagShadow.memory()[40 * 4] ^= 1;
        assertNull(new TagHandler().readFromTag());
        MotorTagShadow.memory()[70 * 4] ^= 1;
        assertEquals(ErrorType.CrcError, new TagHandler().readFromTag());
        boolean[] valid = TagHandler.getChecksumValid();
        assertArrayEquals(new boolean[]{true, false, false}, new boolean[]{valid[0], valid[2], valid[3]});
    }

    @Test
    public void lostOrRefusedReadsAreRetriedElevenTimes() throws Exception
    {
        // Ten lost reads followed by a good one still succeed, while eleven fail with ReadError.
        // Eleven refusals give SectorProtected instead.
        FlakyTag.lostReads = 10;
        assertNull(new TagHandler().readFromTag());
        FlakyTag.lostReads = 11;
        assertEquals(ErrorType.ReadError, new TagHandler().readFromTag());
        FlakyTag.refusedReads = 10;
        assertNull(new TagHandler().readFromTag());
        // A tag that refuses every try has no data to check.
        FlakyTag.refusedReads = 11;
        assertEquals(ErrorType.SectorProtected, new TagHandler().readFromTag());

        // Another tag held to the phone ends the retries at once.
        FlakyTag.lostReads = 5;
        FlakyTag.rescanWhenLost = true;
        assertEquals(ErrorType.ReadError, new TagHandler().readFromTag());
        // With a new tag installed on the first loss, the handler stops at once, so only one of
        // the five lost reads is used.
        assertEquals(4, FlakyTag.lostReads);
        FlakyTag.rescanWhenLost = false;

        activeSetFromTag();
        FlakyTag.lostWrites = 1;
        // One lost write gives WriteError from writeToTag but ReadError from
        // restoreFactorySettings. Eleven refused reads during a write give DataError, and a new
        // tag after the first block write gives WriteError and ReadError in the same way.
        assertEquals(ErrorType.WriteError, write("", ""));
        FlakyTag.lostWrites = 1;
        assertEquals(ErrorType.ReadError, new TagHandler().restoreFactorySettings(""));
        FlakyTag.refusedReads = 11;
        assertEquals(ErrorType.DataError, write("", ""));
        // Another tag held to the phone between two block writes gets none of the rest.
        FlakyTag.rescanAfterWrites = 1;
        assertEquals(ErrorType.WriteError, write("", ""));
        FlakyTag.rescanAfterWrites = 1;
        assertEquals(ErrorType.ReadError, new TagHandler().restoreFactorySettings(""));
        // With no tag present, both writing and restoring report ReadError.
        MotorTagShadow.setPresent(false);
        assertEquals(ErrorType.ReadError, write("", ""));
        assertEquals(ErrorType.ReadError, new TagHandler().restoreFactorySettings(""));
    }

    // ===== helpers =====

    /** The tag's set made the active motor, as a read does. */
    private static Motor activeSetFromTag() throws Exception
    {
        TagReader reader = new TagReader();
        reader.read();
        // The motor is built in the format read from the tag before the values are copied in. The
        // limits are derived only after setMotor, because setMaxValueForImax and setRatioForSpeed
        // work on the active motor with the values just loaded.
        Motor motor = new Motor(reader.getDataFormat());
        reader.updateParameters(motor);
        MainActivity.setMotor(motor);
        MainActivity.setMaxValueForImax();
        MainActivity.setRatioForSpeed();
        return MainActivity.getMotor();
    }

    private ErrorType write(String pin, String newPin)
    {
        return new TagHandler().writeToTag(this.context, pin, newPin);
    }

    private static int pinOnTag()
    {
        // The PIN is the first two bytes of block 68, little-endian; masking with 0xFF avoids sign
        // extension, so bytes 0x2A, 0x00 give 42.
        return (MotorTagShadow.memory()[68 * 4] & 0xFF) | (MotorTagShadow.memory()[68 * 4 + 1] & 0xFF) << 8;
    }

    private static void fixSector0()
    {
        // Sector 0's CRC covers blocks 0 to 26, the first 108 bytes, and is stored lowest byte
        // first in block 27, the same layout sealed uses for files.
        long crc = Checksum.GetCrcChecksum(MotorTagShadow.memory(), 0, 27 * 4);
        for (int i = 0; i < 4; i++)
            MotorTagShadow.memory()[27 * 4 + i] = (byte) (crc >> (8 * i));
    }
}
