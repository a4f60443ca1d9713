/*
 * Reads the block memory of the last scanned NFC tag and turns it into motor parameter values.
 * read() must run first: it fetches system info, requests 128 blocks from the block shift offset
 * with retries, and keeps the answer minus its status byte in readBlocks. getDataFormat,
 * checkDataRead and updateParameters all slice that shared array at four bytes per block number.
 * When no read has succeeded, getDataFormat falls back to a default and the other two do nothing.
 * checkDataRead also replaces checksumValid, and getChecksumValid returns that same array.
 */
package com.zalrovex.smartmotorapp.nfcHandling;

import com.zalrovex.smartmotorapp.Helper;
import com.zalrovex.smartmotorapp.MainActivity;
import com.zalrovex.smartmotorapp.R;
import com.zalrovex.smartmotorapp.exceptions.ExceptionInvalidChecksum;
import com.zalrovex.smartmotorapp.exceptions.ExceptionInvalidDataFormat;
import com.zalrovex.smartmotorapp.exceptions.ExceptionSectorProtected;
import com.zalrovex.smartmotorapp.models.Block;
import com.zalrovex.smartmotorapp.models.Checksum;
import com.zalrovex.smartmotorapp.models.DataDevice;
import com.zalrovex.smartmotorapp.models.Motor;
import com.zalrovex.smartmotorapp.models.Parameter;
import com.zalrovex.smartmotorapp.models.Sector;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Arrays;

public class TagReader {
    /**
     * Raw answer of the last read-multiple-block command. Byte 0 is the status, where 1 marks the
     * error flag.
     */
    private byte[] multipleBlockAnswer = null;
    /**
     * Block data without the status byte, so block number n starts at byte 4n. read() never clears
     * it, so after a failed read it still holds the data of the last successful one.
     */
    private byte[] readBlocks = null;
    /**
     * Per-sector checksum results for sectors 0 to 3. All are true until checkDataRead replaces
     * the array.
     */
    private boolean[] checksumValid = new boolean[]{true, true, true, true};

    /**
     * Binds a new DataDevice to the tag MainActivity last reported, so later reference comparisons
     * with getLastNfcTag notice when a different tag has been scanned.
     */
    private static DataDevice getDataDevice() {
        DataDevice dataDevice = new DataDevice();
        dataDevice.setCurrentTag(MainActivity.getLastNfcTag());
        return dataDevice;
    }

    public boolean[] getChecksumValid() {
        return checksumValid;
    }

    /**
     * Throws ConnectException when no answer arrives or a different tag is scanned during the
     * retries, and ExceptionSectorProtected when every answer has the error flag set.
     */
    public void read() throws ExceptionSectorProtected, ConnectException {
        multipleBlockAnswer = null;
        long counter = 0L;
        DataDevice dataDevice = TagReader.getDataDevice();

        if (dataDevice != null) {
            // Without a positive system-info answer no read command is sent, multipleBlockAnswer
            // stays null and read() ends in ConnectException.
            boolean isDataDeviceResponse = dataDevice.fillFromSystemInfoResponse(NfcCommand.SendGetSystemInfoCommandCustom(dataDevice.getCurrentTag(), dataDevice));

            if (isDataDeviceResponse) {
                String startBlockHex = Helper.castHexKeyboard(String.valueOf(MainActivity.blockShiftHex));
                String start = Helper.FormatStringAddressStart(startBlockHex, dataDevice);
                byte[] startAddressBytes = Helper.ConvertStringToHexBytes(start);
                // The count of 128 blocks goes through the helper together with the start address
                // and device, and is then encoded in two bytes.
                String blockCount = Helper.FormatStringNbBlockInteger(String.valueOf(128), start, dataDevice);
                byte[] blockCountBytes = Helper.ConvertIntTo2bytesHexaFormat(Integer.parseInt(blockCount));

                // retry while the tag answers with the error flag set
                while (true) {
                    // Stops at the first answer whose status byte is not 1.
                    if ((multipleBlockAnswer != null) && (multipleBlockAnswer[0] != 1)) {
                        break;
                    }
                    // Commands are sent while counter is 0 to 10, so at most 11 attempts are made
                    // before the loop gives up.
                    if (counter > 10L) {
                        break;
                    }
                    // Compared by reference, so a tag scanned during the retries aborts the read
                    // instead of mixing answers from two tags.
                    if (dataDevice.getCurrentTag() != MainActivity.getLastNfcTag()) {
                        throw new ConnectException();
                    }
                    multipleBlockAnswer = NfcCommand.SendReadMultipleBlockCommandCustom2(dataDevice.getCurrentTag(), startAddressBytes, blockCountBytes, dataDevice);
                    ++counter;
                }

            }
        }

        if (multipleBlockAnswer == null) {
            throw new ConnectException();
        }
        else if (multipleBlockAnswer[0] == 1) {
            // Every attempt got the error flag: the tag refuses the blocks, and there is no data.
            throw new ExceptionSectorProtected();
        }
        else {
            // Dropping the status byte makes readBlocks[0] the first byte of the first block read.
            readBlocks = Arrays.copyOfRange(multipleBlockAnswer, 1, multipleBlockAnswer.length);
        }
    }

    /**
     * Read the data format parameter
     */
    public int getDataFormat() {
        if (readBlocks != null) {
            // Motor(1) serves only as a layout to find the format parameter, because the real
            // format is not known yet.
            Motor motor = new Motor(1);
            Parameter parameter = motor.getParameterByResId(R.string.desc_format);
            if (parameter != null) {
                // Four bytes per block. A byte whose address is UNUSED stays zero, but the position
                // still moves on, e.g. two blocks always give 8 bytes.
                byte[] finalContent = new byte[parameter.getBlocks().size() * 4];
                int startAddressInFinalArray = 0;
                for (Block b : parameter.getBlocks()) {
                    // Byte offset of block b in readBlocks, e.g. block 5 starts at byte 20.
                    int startAddress = b.getNumber() * 4;
                    if (b.getAdress0() != Motor.UNUSED) finalContent[startAddressInFinalArray + 0] = readBlocks[startAddress + 0];
                    startAddressInFinalArray = startAddressInFinalArray + 1;
                    if (b.getAdress1() != Motor.UNUSED) finalContent[startAddressInFinalArray + 0] = readBlocks[startAddress + 1];
                    startAddressInFinalArray = startAddressInFinalArray + 1;
                    if (b.getAdress2() != Motor.UNUSED) finalContent[startAddressInFinalArray + 0] = readBlocks[startAddress + 2];
                    startAddressInFinalArray = startAddressInFinalArray + 1;
                    if (b.getAdress3() != Motor.UNUSED) finalContent[startAddressInFinalArray + 0] = readBlocks[startAddress + 3];
                    startAddressInFinalArray = startAddressInFinalArray + 1;
                }

                // The array is empty when the parameter has no blocks, and then the default below
                // is returned.
                if (finalContent.length > 0) {
                    parameter.setCurrentValueFromBytes(finalContent);
                    try {
                        return Integer.parseInt(parameter.getCurrentValue().toString());
                    }
                    catch (NumberFormatException ev) {
                        // fall back to the default format
                    }
                }
            }
        }
        // Default format 3, also returned when no read has succeeded or the layout has no format
        // parameter.
        return 3;
    }

    /**
     * check the validity of the the data read
     * @throws ExceptionInvalidChecksum
     */
    public void checkDataRead(int dataFormat) throws ExceptionInvalidChecksum, ExceptionInvalidDataFormat {
        if (readBlocks != null) {
            // The layout comes from the format read off the tag, so the checksum and format blocks
            // are looked up where that format places them.
            Motor motor = new Motor(dataFormat);

            // Kept in the field so getChecksumValid also reports sector 1, whose failure the loop
            // below tolerates.
            checksumValid = checksumIsValid(readBlocks, motor);
            for (int i = 0 ; i < 4 ; i++) {
                if (i==1) continue; // skip sector 1
                if (!checksumValid[i]) throw new ExceptionInvalidChecksum();
            }
            // The format is checked only after sectors 0, 2 and 3 pass, so a bad checksum is
            // reported ahead of a bad format.
            if (!dataFormatIsCorrect(readBlocks, motor)) throw new ExceptionInvalidDataFormat();
        }
    }

    /**
     * Copies each sector's parameters out of readBlocks into currentMotor, using the same
     * four-bytes-per-block slicing as getDataFormat. Does nothing if read() has not succeeded.
     */
    public void updateParameters(Motor currentMotor) {
        if (readBlocks != null) {
            Sector[] sectors = new Sector[]{currentMotor.getSector0(), currentMotor.getSector1(), currentMotor.getSector2(), currentMotor.getSector3()};
            for (int i = 0; i < sectors.length; i++) {
                Sector sector = sectors[i];
                ArrayList<Integer> parametersResId = new ArrayList<Integer>();
                parametersResId.addAll(sector.getParameterResIds());
                if (i == 2) {
                    // add new pin
                    parametersResId.add(R.string.desc_pin_new);
                }
                for (int paramId : parametersResId) {
                    Parameter parameter = currentMotor.getParameterByResId(paramId);
                    byte[] finalContent = new byte[parameter.getBlocks().size() * 4];
                    int startAddressInFinalArray = 0;
                    for (Block b : parameter.getBlocks()) {
                        int startAddress = b.getNumber() * 4;
                        if (b.getAdress0() != Motor.UNUSED) {
                            finalContent[startAddressInFinalArray + 0] = readBlocks[startAddress + 0];
                        }
                        startAddressInFinalArray = startAddressInFinalArray + 1;
                        if (b.getAdress1() != Motor.UNUSED) {
                            finalContent[startAddressInFinalArray + 0] = readBlocks[startAddress + 1];
                        }
                        startAddressInFinalArray = startAddressInFinalArray + 1;
                        if (b.getAdress2() != Motor.UNUSED) {
                            finalContent[startAddressInFinalArray + 0] = readBlocks[startAddress + 2];
                        }
                        startAddressInFinalArray = startAddressInFinalArray + 1;
                        if (b.getAdress3() != Motor.UNUSED) {
                            finalContent[startAddressInFinalArray + 0] = readBlocks[startAddress + 3];
                        }
                        startAddressInFinalArray = startAddressInFinalArray + 1;
                    }

                    if (finalContent.length > 0) {
                        parameter.setCurrentValueFromBytes(finalContent);
                        // Called after setCurrentValueFromBytes, so any update MainActivity makes
                        // runs on the freshly read imax or ratio value.
                        if (parameter.getResIdName() == R.string.desc_imax) MainActivity.setMaxValueForImax();
                        if (parameter.getResIdName() == R.string.desc_ratio) MainActivity.setRatioForSpeed();
                    }
                }
            }
        }
    }


    /**
     * Check the stored checksum of each sector against the data read
     */
    private static boolean[] checksumIsValid(byte[] readBlocks, Motor motor) {
        boolean[] checksumIsCorrect = new boolean[]{true, true, true, true};
        for (int i = 0; i < 4; i ++) {
            int startAddressSector = 0;
            Parameter parameter = null;
            switch (i) {
                case 0:
                    startAddressSector = 0;
                    // CHECKSUM1 to CHECKSUM4 select the checksum parameters of sectors 0 to 3.
                    parameter = motor.getParameterByResId(Motor.CHECKSUM1);
                    break;
                case 1:
                    // Sectors start at blocks 0, 32, 64 and 96, which are byte offsets 0, 128, 256
                    // and 384.
                    startAddressSector = 32 * 4;
                    parameter = motor.getParameterByResId(Motor.CHECKSUM2);
                    break;
                case 2:
                    startAddressSector = 64 * 4;
                    parameter = motor.getParameterByResId(Motor.CHECKSUM3);
                    break;
                case 3:
                    startAddressSector = 96 * 4;
                    parameter = motor.getParameterByResId(Motor.CHECKSUM4);
                    break;
            }
            if (parameter != null) {
                // Only the first block of the checksum parameter is used, and its 4 bytes hold the
                // stored value.
                int startAdrChecksumBlock = parameter.getBlocks().get(0).getNumber() * 4;
                byte[] oldCheckSum = Arrays.copyOfRange(readBlocks, startAdrChecksumBlock, startAdrChecksumBlock + 4);
                // Covers the sector start up to, but not including, the checksum block. For
                // example, sector 1 with its checksum at block 63 covers bytes 128 to 251.
                byte[] dataForCS = Arrays.copyOfRange(readBlocks, startAddressSector, startAdrChecksumBlock);

                parameter.setCurrentValueFromBytes(oldCheckSum);
                // The value string is parsed as a double and truncated to long, so a form such as
                // "123.0" still compares as 123.
                long storedCheckSum = (long) Double.parseDouble(parameter.getCurrentValue().toString());
                long calculatedCS = Checksum.GetCrcChecksum(dataForCS);
                checksumIsCorrect[i] = (storedCheckSum == calculatedCS);
            }
            else {
                // A layout without this checksum parameter counts as invalid.
                checksumIsCorrect[i] = false;
            }
        }
        return checksumIsCorrect;
    }

    /**
     * Check if data format is compatible with this application
     */
    private static boolean dataFormatIsCorrect(byte[] readBlocks, Motor motor) {
        Parameter parameter = motor.getParameterByResId(R.string.desc_format);
        // Only the first block of the format parameter is read here, unlike getDataFormat, which
        // joins all its blocks.
        int startAdrFormatBlock = parameter.getBlocks().get(0).getNumber() * 4;
        parameter.setCurrentValueFromBytes(Arrays.copyOfRange(readBlocks, startAdrFormatBlock, startAdrFormatBlock + 4));
        int dataFormatDef = Integer.parseInt(parameter.getCurrentValue().toString());
        // Compatible when MainActivity.getDataFormat() is at least the tag's format, e.g. 3
        // accepts tag formats up to 3.
        return (MainActivity.getDataFormat() >= dataFormatDef);
    }
}
