// Stand-in for the motor's NFC tag (ISO 15693), for Robolectric runs: see the class comment.
package com.zalrovex.smartmotorapp.stubs;

import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.NfcV;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * Stand-in for the motor's NFC tag (ISO 15693, NfcV), for Robolectric runs. A shadow of
 * android.nfc.tech.BasicTagTechnology (Robolectric casts NfcV's shadow to ShadowBasicTagTechnology,
 * so NfcV itself can't be shadowed) that answers the raw frames NfcV.transceive sends from one
 * static memory of 128 blocks of 4 bytes, as a tag does: Get System Information (0x2B), Read
 * Multiple Blocks (0x23, at most 32 blocks a command) and Write Single Block (0x21), addressed or
 * not, with the option flag's block security status on reads. Other commands, blocks outside the
 * memory and too long reads get an error answer (flags 0x01 and an error code). An absent tag
 * fails to connect and transceive throws TagLostException. The memory starts as the image in
 * stubs/motor_tag_format3.hex (path from the project root, Maven's working directory).
 */
@Implements(className = "android.nfc.tech.BasicTagTechnology")
public class MotorTagShadow extends ShadowBasicTagTechnology
{
    public static final String IMAGE_FILE = "stubs/motor_tag_format3.hex";
    public static final int BLOCK_COUNT = 128;
    public static final int BLOCK_SIZE = 4;
    /** The most blocks one Read Multiple Blocks may ask for. */
    public static final int MAX_BLOCKS_PER_READ = 32;

    /** UID as NfcV sends it in frames and Tag.getId returns it: least significant byte first. */
    private static final byte[] UID = new byte[]{0x5A, 0x3C, 0x01, 0x00, 0x20, 0x63, 0x7E, (byte) 0xE0};
    private static final byte DSFID = 0x00;
    private static final byte AFI = 0x00;
    private static final byte IC_REFERENCE = 0x01;

    private static final int FLAG_ERROR = 0x01;
    private static final int FLAG_INVENTORY = 0x04;
    private static final int FLAG_PROTOCOL_EXTENSION = 0x08;
    private static final int FLAG_SELECT = 0x10;
    private static final int FLAG_ADDRESS = 0x20;
    private static final int FLAG_OPTION = 0x40;

    private static final byte ERROR_NOT_SUPPORTED = 0x01;
    private static final byte ERROR_NOT_RECOGNIZED = 0x02;
    private static final byte ERROR_OPTION_NOT_SUPPORTED = 0x03;
    private static final byte ERROR_UNKNOWN = 0x0F;
    private static final byte ERROR_BLOCK_NOT_AVAILABLE = 0x10;

    // The sector 2 places that setPin changes (see models/Motor.java).
    private static final int PIN_BLOCK = 68;
    private static final int SECTOR2_FIRST_BLOCK = 64;
    private static final int SECTOR2_CHECKSUM_BLOCK = 79;

    private static byte[] memory = MotorTagShadow.readImage();
    private static volatile boolean present = true;

    /** Memory back to the image file, tag present. */
    public static void loadImage()
    {
        MotorTagShadow.memory = MotorTagShadow.readImage();
        MotorTagShadow.present = true;
    }

    /** The tag's memory itself (512 bytes, block n at n * 4): tests read and change it. */
    public static byte[] memory()
    {
        return MotorTagShadow.memory;
    }

    /** A new Tag object for this tag, as Android hands it in EXTRA_TAG. */
    public static Tag newTag()
    {
        Bundle extras = new Bundle();
        extras.putByte(NfcV.EXTRA_RESP_FLAGS, (byte) 0x00);
        extras.putByte(NfcV.EXTRA_DSFID, MotorTagShadow.DSFID);
        return Tag.createMockTag(MotorTagShadow.UID.clone(), new int[]{TagTechnology.NFC_V}, new Bundle[]{extras}, 0L);
    }

    /** false: the tag is out of the field, connect and transceive fail as with a real tag. */
    public static void setPresent(boolean isPresent)
    {
        MotorTagShadow.present = isPresent;
    }

    /**
     * Stores a PIN in the parameter set (block 68, low byte first) and the new checksum of sector
     * 2 (CRC-32 without final XOR, little-endian in block 79), as the motor would.
     */
    public static void setPin(int pin)
    {
        MotorTagShadow.memory[PIN_BLOCK * BLOCK_SIZE] = (byte) pin;
        MotorTagShadow.memory[PIN_BLOCK * BLOCK_SIZE + 1] = (byte) (pin >> 8);
        CRC32 crc = new CRC32();
        crc.update(MotorTagShadow.memory, SECTOR2_FIRST_BLOCK * BLOCK_SIZE, (SECTOR2_CHECKSUM_BLOCK - SECTOR2_FIRST_BLOCK) * BLOCK_SIZE);
        long register = crc.getValue() ^ 0xFFFFFFFFL;
        for (int i = 0; i < 4; i++)
            MotorTagShadow.memory[SECTOR2_CHECKSUM_BLOCK * BLOCK_SIZE + i] = (byte) (register >> (8 * i));
    }

    @Implementation
    protected void connect() throws IOException
    {
        if (!MotorTagShadow.present)
            throw new IOException("tag out of range");
        super.connect();
    }

    @Implementation
    protected byte[] transceive(byte[] data, boolean raw) throws IOException
    {
        if (!this.isConnected())
            throw new IllegalStateException("Call connect() first!");
        if (!MotorTagShadow.present)
            throw new TagLostException("Tag was lost.");
        if (data.length < 2)
            return MotorTagShadow.error(ERROR_NOT_RECOGNIZED);

        int flags = data[0] & 0xFF;
        int command = data[1] & 0xFF;
        int index = 2;
        if ((flags & FLAG_INVENTORY) != 0 || (flags & FLAG_PROTOCOL_EXTENSION) != 0)
            return MotorTagShadow.error(ERROR_OPTION_NOT_SUPPORTED);
        if ((flags & FLAG_ADDRESS) != 0)
        {
            // A request for another UID, or one in select mode (this tag is never selected), gets
            // no answer: the reader times out.
            if (data.length < index + 8 || !Arrays.equals(Arrays.copyOfRange(data, index, index + 8), MotorTagShadow.UID))
                throw new TagLostException("no answer");
            index += 8;
        }
        else if ((flags & FLAG_SELECT) != 0)
            throw new TagLostException("no answer");

        switch (command)
        {
            case 0x2B:
                return MotorTagShadow.systemInformation();
            case 0x23:
                return MotorTagShadow.readMultipleBlocks(data, index, (flags & FLAG_OPTION) != 0);
            case 0x21:
                return MotorTagShadow.writeSingleBlock(data, index);
            default:
                return MotorTagShadow.error(ERROR_NOT_SUPPORTED);
        }
    }

    private static byte[] systemInformation()
    {
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        answer.write(0x00);
        // DSFID, AFI, memory size and IC reference follow the UID.
        answer.write(0x0F);
        answer.write(MotorTagShadow.UID, 0, MotorTagShadow.UID.length);
        answer.write(MotorTagShadow.DSFID);
        answer.write(MotorTagShadow.AFI);
        answer.write(BLOCK_COUNT - 1);
        answer.write(BLOCK_SIZE - 1);
        answer.write(MotorTagShadow.IC_REFERENCE);
        return answer.toByteArray();
    }

    private static byte[] readMultipleBlocks(byte[] data, int index, boolean withSecurityStatus)
    {
        if (data.length != index + 2)
            return MotorTagShadow.error(ERROR_NOT_RECOGNIZED);
        int firstBlock = data[index] & 0xFF;
        int blockCount = (data[index + 1] & 0xFF) + 1;
        if (blockCount > MAX_BLOCKS_PER_READ)
            return MotorTagShadow.error(ERROR_UNKNOWN);
        if (firstBlock + blockCount > BLOCK_COUNT)
            return MotorTagShadow.error(ERROR_BLOCK_NOT_AVAILABLE);

        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        answer.write(0x00);
        for (int block = firstBlock; block < firstBlock + blockCount; block++)
        {
            if (withSecurityStatus)
                answer.write(0x00);                              // not locked
            answer.write(MotorTagShadow.memory, block * BLOCK_SIZE, BLOCK_SIZE);
        }
        return answer.toByteArray();
    }

    private static byte[] writeSingleBlock(byte[] data, int index)
    {
        if (data.length != index + 1 + BLOCK_SIZE)
            return MotorTagShadow.error(ERROR_NOT_RECOGNIZED);
        int block = data[index] & 0xFF;
        if (block >= BLOCK_COUNT)
            return MotorTagShadow.error(ERROR_BLOCK_NOT_AVAILABLE);
        System.arraycopy(data, index + 1, MotorTagShadow.memory, block * BLOCK_SIZE, BLOCK_SIZE);
        return new byte[]{0x00};
    }

    private static byte[] error(byte code)
    {
        return new byte[]{FLAG_ERROR, code};
    }

    /** Hex bytes, one block a line; "#" starts a comment. */
    private static byte[] readImage()
    {
        try
        {
            ByteArrayOutputStream image = new ByteArrayOutputStream();
            for (String line : Files.readAllLines(Paths.get(IMAGE_FILE), StandardCharsets.US_ASCII))
            {
                String hex = line.replaceAll("#.*", "").replaceAll("\\s", "");
                for (int i = 0; i + 1 < hex.length(); i += 2)
                    image.write(Integer.parseInt(hex.substring(i, i + 2), 16));
            }
            if (image.size() != BLOCK_COUNT * BLOCK_SIZE)
                throw new IllegalStateException(IMAGE_FILE + " holds " + image.size() + " bytes, not " + BLOCK_COUNT * BLOCK_SIZE);
            return image.toByteArray();
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }
}
