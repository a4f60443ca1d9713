package com.zalrovex.smartmotorapp.models;

import java.util.zip.CRC32;

/**
 * CRC-32 (reflected, polynomial 0xEDB88320, register starting at 0xFFFFFFFF) without a final XOR.
 * Data followed by its own checksum in little-endian order therefore gives 0, which is how
 * FileReader checks a file. The result is the register as a signed int, so it fits an int
 * parameter and equals the value read back from a tag.
 */
public class Checksum
{
    public static long GetCrcChecksum(byte[] data)
    {
        return Checksum.GetCrcChecksum(data, 0, data.length);
    }

    public static long GetCrcChecksum(byte[] data, int offset, int length)
    {
        CRC32 crc32 = new CRC32();
        crc32.update(data, offset, length);
        // CRC32 applies the final XOR; taking it back leaves the register.
        return (int) (crc32.getValue() ^ 0xFFFFFFFFL);
    }
}
