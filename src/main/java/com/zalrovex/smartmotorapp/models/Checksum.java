package com.zalrovex.smartmotorapp.models;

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
        long crc = 0xFFFFFFFFL;
        for (int i = offset; i < offset + length; i++)
        {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++)
            {
                if ((crc & 1) != 0)
                    crc = (crc >>> 1) ^ 0xEDB88320L;
                else
                    crc = crc >>> 1;
            }
        }
        return (long)(int) crc;
    }
}
