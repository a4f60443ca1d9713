package com.zalrovex.smartmotorapp.models;

import android.nfc.Tag;

/**
 * The scanned ISO 15693 tag and the memory size its Get System Information answer reports.
 */
public class DataDevice
{
    private Tag currentTag = null;
    private int numberOfBlocks = 0;
    private int blockSize = 0;

    public void setCurrentTag(Tag tag)
    {
        this.currentTag = tag;
    }

    public Tag getCurrentTag()
    {
        return this.currentTag;
    }

    public int getNumberOfBlocks()
    {
        return this.numberOfBlocks;
    }

    public int getBlockSize()
    {
        return this.blockSize;
    }

    /**
     * Reads a Get System Information answer: flags, info flags, the 8-byte UID, then DSFID, AFI,
     * memory size and IC reference, each present only when its info flag bit (0 to 3) is set.
     * Returns false for no answer, an error answer (flags bit 0) or an answer without the memory
     * size, which the read and write commands need.
     */
    public boolean fillFromSystemInfoResponse(byte[] response)
    {
        if (response == null || response.length < 10 || (response[0] & 0x01) != 0)
            return false;

        int infoFlags = response[1];
        // flags, info flags and UID
        int index = 10;
        if ((infoFlags & 0x01) != 0)
            index++;                                            // DSFID
        if ((infoFlags & 0x02) != 0)
            index++;                                            // AFI
        if ((infoFlags & 0x04) == 0 || response.length < index + 2)
            return false;

        // Both are sent minus one: 0x7F 0x03 is 128 blocks of 4 bytes.
        this.numberOfBlocks = (response[index] & 0xFF) + 1;
        this.blockSize = (response[index + 1] & 0x1F) + 1;
        return true;
    }
}
