package com.zalrovex.smartmotorapp.nfcHandling;

import android.nfc.Tag;
import android.nfc.tech.NfcV;

import com.zalrovex.smartmotorapp.models.DataDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * ISO 15693 commands sent through NfcV. Every request is non-addressed with the high data rate
 * flag, and blocks are numbered with one byte as the standard commands do.
 */
public class NfcCommand
{
    private static final byte FLAGS_HIGH_DATA_RATE = 0x02;
    private static final byte WRITE_SINGLE_BLOCK = 0x21;
    private static final byte READ_MULTIPLE_BLOCKS = 0x23;
    private static final byte GET_SYSTEM_INFO = 0x2B;

    /**
     * Tags answer a limited number of blocks per Read Multiple Blocks, so longer ranges are read
     * in chunks of this many blocks.
     */
    private static final int BLOCKS_PER_READ = 32;

    /**
     * Returns the tag's answer (flags byte first), or null when the tag can't be reached.
     */
    public static byte[] SendGetSystemInfoCommandCustom(Tag tag, DataDevice dataDevice)
    {
        NfcV nfcV = NfcV.get(tag);
        try
        {
            nfcV.connect();
            return nfcV.transceive(new byte[]{FLAGS_HIGH_DATA_RATE, GET_SYSTEM_INFO});
        }
        catch (IOException e)
        {
            return null;
        }
        finally
        {
            NfcCommand.close(nfcV);
        }
    }

    /**
     * Reads count blocks from start (both two bytes, high byte first). Returns a status byte, 0
     * when every chunk was read and 1 when the tag answered an error, followed by the blocks in
     * order; null when the tag can't be reached.
     */
    public static byte[] SendReadMultipleBlockCommandCustom2(Tag tag, byte[] start, byte[] count, DataDevice dataDevice)
    {
        int firstBlock = ((start[0] & 0xFF) << 8) | (start[1] & 0xFF);
        int blockCount = ((count[0] & 0xFF) << 8) | (count[1] & 0xFF);
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        answer.write(0);

        NfcV nfcV = NfcV.get(tag);
        try
        {
            nfcV.connect();
            for (int block = firstBlock; block < firstBlock + blockCount; block += NfcCommand.BLOCKS_PER_READ)
            {
                int chunk = Math.min(NfcCommand.BLOCKS_PER_READ, firstBlock + blockCount - block);
                // The count byte is the number of blocks minus one.
                byte[] response = nfcV.transceive(new byte[]{FLAGS_HIGH_DATA_RATE, READ_MULTIPLE_BLOCKS, (byte) block, (byte) (chunk - 1)});
                if ((response[0] & 0x01) != 0)
                    return new byte[]{1};
                answer.write(response, 1, response.length - 1);
            }
        }
        catch (IOException e)
        {
            return null;
        }
        finally
        {
            NfcCommand.close(nfcV);
        }
        return answer.toByteArray();
    }

    /**
     * Writes data, whole blocks, from the block number in the first two bytes of start (high
     * byte first), one Write Single Block per block. Returns the last answer, whose flags byte is
     * 0 on success, or the first error answer; null when the tag can't be reached.
     */
    public static byte[] SendWriteMultipleBlockCommand(Tag tag, byte[] start, byte[] data, DataDevice dataDevice)
    {
        int firstBlock = ((start[0] & 0xFF) << 8) | (start[1] & 0xFF);
        int blockSize = dataDevice.getBlockSize();
        byte[] response = null;

        NfcV nfcV = NfcV.get(tag);
        try
        {
            nfcV.connect();
            for (int i = 0; i < data.length / blockSize; i++)
            {
                byte[] request = new byte[3 + blockSize];
                request[0] = FLAGS_HIGH_DATA_RATE;
                request[1] = WRITE_SINGLE_BLOCK;
                request[2] = (byte) (firstBlock + i);
                System.arraycopy(data, i * blockSize, request, 3, blockSize);
                response = nfcV.transceive(request);
                if ((response[0] & 0x01) != 0)
                    break;
            }
        }
        catch (IOException e)
        {
            return null;
        }
        finally
        {
            NfcCommand.close(nfcV);
        }
        return response;
    }

    private static void close(NfcV nfcV)
    {
        try
        {
            nfcV.close();
        }
        catch (IOException e)
        {
            // nothing left to do with this tag
        }
    }
}
