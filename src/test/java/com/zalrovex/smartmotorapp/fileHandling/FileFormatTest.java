/*
 * Checks the .lsm parameter-set file path end to end: the CRC that closes each file, the byte
 * transform applied to stored data, FileReader's checksum and format checks, its record parsing by
 * parameter id, and the error codes ManagerFile returns. Most tests start from savedSet, which
 * writes a real set with FileWriter into the app cache and reads it back. withByte then alters one
 * byte of a copy, and sealed re-stamps the checksum so that only the check under test can fail.
 * FileReader writes into MainActivity's static motor, so savedSet swaps in a fresh one before
 * reading.
 */
package com.zalrovex.smartmotorapp.fileHandling;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.zalrovex.smartmotorapp.AppTest;
import com.zalrovex.smartmotorapp.MainActivity;
import com.zalrovex.smartmotorapp.R;
import com.zalrovex.smartmotorapp.enums.ErrorType;
import com.zalrovex.smartmotorapp.enums.MotorType;
import com.zalrovex.smartmotorapp.exceptions.ExceptionInvalidChecksum;
import com.zalrovex.smartmotorapp.exceptions.ExceptionInvalidDataFormat;
import com.zalrovex.smartmotorapp.managers.ManagerFile;
import com.zalrovex.smartmotorapp.models.Checksum;
import com.zalrovex.smartmotorapp.models.Motor;
import com.zalrovex.smartmotorapp.models.Parameter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

/** The .lsm file format: checksum, encoding, the reader's checks and ManagerFile's error paths. */
public class FileFormatTest extends AppTest
{
    /**
     * Robolectric's application cache directory, used by both FileWriter and FileReader, so sets
     * written in one test stay visible to later tests.
     */
    private final File dir = RuntimeEnvironment.getApplication().getCacheDir();

    /** A set written by FileWriter and read back by FileReader: decoded bytes, checksum last. */
    private byte[] savedSet() throws IOException
    {
        Motor motor = new Motor(MotorType.msemaxx080_42, MainActivity.getDataFormat());
        motor.getParameterByResId(R.string.desc_speed1).setCurrentValue("12345", true);
        // Speed 1 is given a value other than its default so that the reader tests can tell a read
        // value from a default one.
        FileWriter.writeParameterSet("Set", this.dir, motor);
        // Replacing the active motor means any value seen later must have come from the file and
        // not from the motor that was written.
        MainActivity.setMotor(new Motor(MainActivity.getDataFormat()));
        return new FileReader().readParameterSet("Set", this.dir);
    }

    /** The data with a fitting checksum in its last four bytes. */
    private static byte[] sealed(byte[] data)
    {
        // The CRC covers everything but the last four bytes and is stored lowest byte first, so a
        // CRC of 0x11223344 ends the array with 44 33 22 11. The array is changed in place and
        // returned, so callers pass a withByte copy when the original must stay intact.
        long crc = Checksum.GetCrcChecksum(data, 0, data.length - 4);
        for (int i = 0; i < 4; i++)
            data[data.length - 4 + i] = (byte) (crc >> (8 * i));
        return data;
    }

    private static byte[] withByte(byte[] data, int index, int value)
    {
        // Working on a clone keeps the shared saved set unchanged between asserts; only the low
        // eight bits of value are kept.
        byte[] copy = data.clone();
        copy[index] = (byte) value;
        return copy;
    }

    @Test
    public void checksumOfDataFollowedByItsLittleEndianChecksumIsZero()
    {
        byte[] check = "123456789".getBytes(StandardCharsets.US_ASCII);
        // The fixed result for the nine ASCII digits, together with -1 for empty input, pins down
        // the exact CRC variant the files use.
        assertEquals(0x340BC6D9L, Checksum.GetCrcChecksum(check));
        assertEquals(-1L, Checksum.GetCrcChecksum(new byte[0]));

        byte[] data = new byte[151];
        new Random(7).nextBytes(data);
        // Appending the little-endian CRC to its own data gives a checksum of zero, so a reader
        // can check a whole file with one call. sealed also changes data in place here, so the
        // next line flips a bit of the sealed array.
        assertEquals(0L, Checksum.GetCrcChecksum(sealed(data)));
        assertFalse(Checksum.GetCrcChecksum(withByte(data, 60, data[60] ^ 1)) == 0L);
        // The data is framed by three zero bytes on each side; the offset and length overload must
        // look only at the slice, so the result is zero again.
        byte[] framed = new byte[data.length + 6];
        System.arraycopy(data, 0, framed, 3, data.length);
        assertEquals(0L, Checksum.GetCrcChecksum(framed, 3, data.length));
    }

    @Test
    public void transformIsItsOwnInverseAndDependsOnlyOnThePosition()
    {
        byte[] data = new byte[300];
        new Random(3).nextBytes(data);
        byte[] coded = data.clone();
        // The transform works in place and must change random data.
        ManagerFile.TransformData(coded);
        assertFalse(Arrays.equals(data, coded));
        byte[] prefix = Arrays.copyOf(data, 100);
        ManagerFile.TransformData(prefix);
        // Transforming a 100-byte prefix on its own gives the same bytes as the first 100 of the
        // full 300, so each byte's change depends only on its index and not on the length or on
        // its neighbours.
        assertArrayEquals(Arrays.copyOf(coded, 100), prefix);
        // A second pass restores the original, so the same call both encodes and decodes.
        ManagerFile.TransformData(coded);
        assertArrayEquals(data, coded);
    }

    @Test
    public void readerRefusesABadChecksumAndANewerFormatButTakesAnOlderOne() throws Exception
    {
        byte[] data = savedSet();
        FileReader reader = new FileReader();
        // An unaltered saved set passes without an exception.
        reader.checkDataRead(data);
        // Flipping one bit without resealing must fail the checksum check.
        assertThrows(ExceptionInvalidChecksum.class, () -> reader.checkDataRead(withByte(data, 30, data[30] ^ 0x10)));
        // Byte 0 holds the data format. A format one above the app's is resealed so that only the
        // format check can reject it, while the app's own format and the older format 2 are
        // accepted.
        assertThrows(ExceptionInvalidDataFormat.class, () -> reader.checkDataRead(sealed(withByte(data, 0, MainActivity.getDataFormat() + 1))));
        reader.checkDataRead(sealed(withByte(data, 0, MainActivity.getDataFormat())));
        reader.checkDataRead(sealed(withByte(data, 0, 2)));
    }

    @Test
    public void readerTakesTheValuesAndRefusesUnknownIds() throws Exception
    {
        byte[] data = savedSet();
        FileReader reader = new FileReader();
        // The name passed in is stored as the set's name parameter, separate from the name
        // parameter's bytes in the file.
        reader.updateParameters("Pump_3", data);
        assertEquals("Pump_3", MainActivity.getMotor().getParameterByResId(R.string.desc_paramname).getCurrentValue());
        assertEquals("12345", MainActivity.getMotor().getParameterByResId(R.string.desc_speed1).getCurrentValue().toString());
        // Byte 4 is set to 99, outside the ids 1 to 44 that the motor defines, so the record is
        // rejected with an IOException.
        assertThrows(IOException.class, () -> reader.updateParameters("Pump_3", withByte(data, 4, 99)));
        // An unknown id after the first record (speed 1, two bytes): the value taken before it is gone again.
        MainActivity.setMotor(new Motor(MainActivity.getDataFormat()));
        // Byte 10 is changed instead, past speed 1's record, so speed 1 has already been read when
        // the failure occurs.
        assertThrows(IOException.class, () -> reader.updateParameters("Pump_4", withByte(data, 10, 99)));
        Parameter speed1 = MainActivity.getMotor().getParameterByResId(R.string.desc_speed1);
        assertEquals(speed1.getDefaultValue(), speed1.getCurrentValue());
        // Null data is reported as an IOException, not as a NullPointerException.
        assertThrows(IOException.class, () -> reader.updateParameters("Pump_3", null));
    }

    @Test
    public void managerFileReportsMissingOversizedAndUnknownContents() throws Exception
    {
        // ManagerFile comes from the running activity, so the app must be started first.
        startApp();
        ManagerFile files = this.activity.getManagerFile();
        // A missing file yields null rather than an exception.
        assertNull(files.readParameterSet(this.activity, "Missing", false));
        assertEquals(ErrorType.ReadError, files.checkParameterSet(null));
        // A 512-byte file of zeros is put straight into ManagerFile's directory, bypassing the
        // writer, and reading it also yields null.
        Files.write(new File(files.getDirectory(this.activity, false), "Big.lsm").toPath(), new byte[512]);
        assertNull(files.readParameterSet(this.activity, "Big", false));
        // An IOException from the reader is reported as ReadError.
        assertEquals(ErrorType.ReadError, files.updateParameters("Set", withByte(savedSet(), 4, 99)));
        assertEquals(ErrorType.DeleteError, files.deleteParameterSet("Missing", false));
    }
}
