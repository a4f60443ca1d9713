/*
 * Writes the motor's current parameter values to the last scanned NFC tag, grouped by first block,
 * and ends with a freshly computed checksum. write() sends the current values as they are.
 * restore() first copies values from a second parameter list onto the first and then sends them
 * the same way. Both route every transfer through WriteBlocks, which refreshes system info, checks
 * that the tag has not changed and throws ConnectException on a failed status, so an exception can
 * leave the tag partly written.
 */
package com.zalrovex.smartmotorapp.nfcHandling;

import com.zalrovex.smartmotorapp.MainActivity;
import com.zalrovex.smartmotorapp.models.Checksum;
import com.zalrovex.smartmotorapp.models.DataDevice;
import com.zalrovex.smartmotorapp.models.Motor;
import com.zalrovex.smartmotorapp.models.Parameter;

import java.io.ByteArrayOutputStream;
import java.net.ConnectException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class TagWriter {

    /**
     * Captures the current tag once per write, so WriteBlocks can notice a different tag between
     * transfers.
     */
    private static DataDevice getDataDevice() {
        DataDevice dataDevice = new DataDevice();
        dataDevice.setCurrentTag(MainActivity.getLastNfcTag());
        return dataDevice;
    }

    /**
     * Write datablocks to the tag
     * @throws ConnectException
     */
    public static byte[] write(Motor currentMotor) throws ConnectException {
        // This array is what every normal completion returns. Failures surface only as
        // ConnectException.
        byte[] writeMultipleBlockResponse = new byte[]{1};
        ByteArrayOutputStream writeBuffer = new ByteArrayOutputStream();
        ByteArrayOutputStream checksumInputBuffer = new ByteArrayOutputStream();

        DataDevice dataDevice = TagWriter.getDataDevice();
        if (dataDevice != null) {
            // The last id in this list is the checksum parameter. All ids before it are data,
            // written and summed in list order.
            ArrayList<Integer> parametersList = currentMotor.getParameterResIdsForCheckSum(2);
            // Consecutive parameters sharing a first block number accumulate in writeBuffer and
            // are sent together once the next parameter starts at another block.
            for (int j = 0; j < parametersList.size() - 1; j++) {
                Parameter parameter = currentMotor.getParameterByResId(parametersList.get(j));

                byte[] charactersBuffer = parameter.getCurrentValueInBytes();
                int firstBlockNumberForParameter = parameter.getBlocks().get(0).getNumber();

                writeBuffer.write(charactersBuffer, 0, charactersBuffer.length);
                // Every data byte enters the checksum input, whenever its write buffer is flushed.
                checksumInputBuffer.write(charactersBuffer, 0, charactersBuffer.length);
                if (j + 1 < parametersList.size()) {
                    Parameter nextParameter = currentMotor.getParameterByResId(parametersList.get(j + 1));
                    int firstBlockNumberForNextParameter = nextParameter.getBlocks().get(0).getNumber();
                    if (firstBlockNumberForParameter != firstBlockNumberForNextParameter) {
                        // Sent at the current parameter's first block, which is also the first
                        // block of every parameter still in the buffer.
                        TagWriter.WriteBlocks(writeBuffer.toByteArray(), firstBlockNumberForParameter, dataDevice);
                        writeBuffer = new ByteArrayOutputStream();
                    }
                }
                else {
                    // write last buffer
                    TagWriter.WriteBlocks(writeBuffer.toByteArray(), firstBlockNumberForParameter, dataDevice);
                    writeBuffer.reset();
                }
            }

            // calculate checksum and store it in new parameter check sum
            Parameter parameterCheckSum = currentMotor.getParameterByResId(parametersList.get(parametersList.size() - 1));
            // CRC over the concatenated data bytes, stored into the checksum parameter before its
            // bytes are taken.
            parameterCheckSum.setCurrentValue(String.valueOf(Checksum.GetCrcChecksum(checksumInputBuffer.toByteArray())), true);
            byte[] charactersBuffer = parameterCheckSum.getCurrentValueInBytes();
            int firstBlockNumberForParameter = parameterCheckSum.getBlocks().get(0).getNumber();

            // writeBuffer may still hold data bytes whose first block equals the checksum's. In
            // that case they go out in the same transfer, ahead of the checksum.
            writeBuffer.write(charactersBuffer, 0, charactersBuffer.length);
            TagWriter.WriteBlocks(writeBuffer.toByteArray(), firstBlockNumberForParameter, dataDevice);
            writeBuffer.reset();
            checksumInputBuffer.reset();
        }
        return writeMultipleBlockResponse;
    }

    /**
     * Restore the saved parameter values and write them to the tag
     * @throws ConnectException
     */
    public static byte[] restore(Motor currentMotor) throws ConnectException {
        byte[] writeMultipleBlockResponse = new byte[]{1};
        ByteArrayOutputStream writeBuffer = new ByteArrayOutputStream();
        ByteArrayOutputStream checksumInputBuffer = new ByteArrayOutputStream();

        DataDevice dataDevice = TagWriter.getDataDevice();
        if (dataDevice != null) {

            // The lists are matched by position, so entry j of the second supplies the value for
            // entry j of the first. The second list needs at least as many entries as the first
            // has before its checksum.
            ArrayList<Integer> parametersList = currentMotor.getParameterResIdsForCheckSum(2);
            ArrayList<Integer> parametersRestoredList = currentMotor.getParameterResIdsForCheckSum(3);

            // copy restored values
            for (int j = 0; j < parametersList.size() - 1; j++) {
                Parameter parameter = currentMotor.getParameterByResId(parametersList.get(j));
                Parameter parameterRestored = currentMotor.getParameterByResId(parametersRestoredList.get(j));
                // Values are copied before any transfer, so the checksum below covers the restored
                // values.
                parameter.setCurrentValue(parameterRestored.getCurrentValue(), true);
            }

            // Same grouping and flushing as in write().
            for (int j = 0; j < parametersList.size() - 1; j++) {
                Parameter parameter = currentMotor.getParameterByResId(parametersList.get(j));

                byte[] charactersBuffer = parameter.getCurrentValueInBytes();
                int firstBlockNumberForParameter = parameter.getBlocks().get(0).getNumber();

                writeBuffer.write(charactersBuffer, 0, charactersBuffer.length);
                checksumInputBuffer.write(charactersBuffer, 0, charactersBuffer.length);
                if (j + 1 < parametersList.size()) {
                    Parameter nextParameter = currentMotor.getParameterByResId(parametersList.get(j + 1));
                    int firstBlockNumberForNextParameter = nextParameter.getBlocks().get(0).getNumber();
                    if (firstBlockNumberForParameter != firstBlockNumberForNextParameter) {
                        TagWriter.WriteBlocks(writeBuffer.toByteArray(), firstBlockNumberForParameter, dataDevice);
                        writeBuffer = new ByteArrayOutputStream();
                    }
                }
                else {
                    // write last buffer
                    TagWriter.WriteBlocks(writeBuffer.toByteArray(), firstBlockNumberForParameter, dataDevice);
                    writeBuffer.reset();
                }
            }

            // calculate checksum and store it in new parameter check sum
            Parameter parameterCheckSum = currentMotor.getParameterByResId(parametersList.get(parametersList.size() - 1));
            // The checksum is recomputed over the restored bytes rather than taken from the second
            // list.
            parameterCheckSum.setCurrentValue(String.valueOf(Checksum.GetCrcChecksum(checksumInputBuffer.toByteArray())), true);
            byte[] charactersBuffer = parameterCheckSum.getCurrentValueInBytes();
            int firstBlockNumberForParameter = parameterCheckSum.getBlocks().get(0).getNumber();

            writeBuffer.write(charactersBuffer, 0, charactersBuffer.length);
            TagWriter.WriteBlocks(writeBuffer.toByteArray(), firstBlockNumberForParameter, dataDevice);
            writeBuffer.reset();
            checksumInputBuffer.reset();
        }
        return writeMultipleBlockResponse;
    }


    /**
     * Writes contentToWrite starting at firstBlockNumber after fresh system info. Throws
     * ConnectException on a missing or non-zero status, or if the tag has changed since the
     * dataDevice of the whole write was taken.
     */
    private static void WriteBlocks(byte[] contentToWrite, int firstBlockNumber, DataDevice dataDevice) throws ConnectException {
        byte[] startAddressByte = null;
        byte[] writeMultipleBlockResponse = null;

        if (dataDevice != null) {
            // System info is fetched again for every transfer. If it fails, no command is sent and
            // the null response below raises ConnectException.
            boolean isDataDeviceResponse = dataDevice.fillFromSystemInfoResponse(NfcCommand.SendGetSystemInfoCommandCustom(dataDevice.getCurrentTag(), dataDevice));
            if (isDataDeviceResponse) {
                // Little-endian bytes with the first two swapped put the low 16 bits of the block
                // number high byte first, e.g. block 300 (0x012C) becomes 01 2C 00 00.
                startAddressByte = ByteBuffer.allocate(Integer.SIZE / 8).order(ByteOrder.LITTLE_ENDIAN).putInt(firstBlockNumber).array();
                byte swap = startAddressByte[0];
                startAddressByte[0] = startAddressByte[1];
                startAddressByte[1] = swap;
                // Checked right before sending, so a tag scanned between transfers is not written.
                if (dataDevice.getCurrentTag() != MainActivity.getLastNfcTag()) {
                    throw new ConnectException();
                }
                writeMultipleBlockResponse = NfcCommand.SendWriteMultipleBlockCommand(dataDevice.getCurrentTag(), startAddressByte, contentToWrite, dataDevice);
            }

            // Status byte 0 means success. Any other status, or no answer, aborts the whole write
            // at this transfer.
            if (writeMultipleBlockResponse == null ||
                writeMultipleBlockResponse[0] != 0) {
                throw new ConnectException();
            }
        }
    }

}
