/*
 * Reads an NFC tag through a fresh TagReader on each call, turns the reader's exceptions into an
 * ErrorType, and returns null when the operation succeeded. writeToTag compares a motor built from
 * the tag data with the app's motor from MainActivity. It checks the PIN, the data format and the
 * speed and current limits, then writes the app's motor with TagWriter. restoreFactorySettings
 * checks the PIN in the same way, calls TagWriter.restore and reads the tag again. The reader
 * field keeps the last read, which getDataFormat and updateParameters use, so one of the three
 * read methods must run first. The static checksum flags and the wrong-parameter list are shared
 * by all instances.
 */
package com.zalrovex.smartmotorapp.nfcHandling;

import android.content.Context;

import com.zalrovex.smartmotorapp.Helper;
import com.zalrovex.smartmotorapp.MainActivity;
import com.zalrovex.smartmotorapp.R;
import com.zalrovex.smartmotorapp.enums.ErrorType;
import com.zalrovex.smartmotorapp.exceptions.ExceptionInvalidChecksum;
import com.zalrovex.smartmotorapp.exceptions.ExceptionInvalidDataFormat;
import com.zalrovex.smartmotorapp.exceptions.ExceptionSectorProtected;
import com.zalrovex.smartmotorapp.models.Motor;
import com.zalrovex.smartmotorapp.models.Parameter;

import java.net.ConnectException;
import java.util.ArrayList;

/**
 * Handles reading and writing to NFC tag. Has methods to read and check the tag data, write
 * motor data to the tag, restore the factory settings and update motor parameters with the tag data.
 */
public class TagHandler {

    /**
     * Four flags that start as all true. They are replaced by the reader's array only after an
     * ExceptionInvalidChecksum, so they keep the values from the last checksum failure in any
     * instance.
     */
    private static boolean[] checksumValid = {true, true, true, true};
    /**
     * Set to a new TagReader by every read method; null until one of them runs.
     */
    private TagReader reader = null;
    /**
     * Names of the parameters that failed a check in the latest writeToTag. Stays null until
     * writeToTag gets past its read and PIN check.
     */
    private static ArrayList<String> wrongParameters;

    /**
     * Returns the stored array itself, so a caller that changes it changes the shared flags.
     */
    public static boolean[]getChecksumValid(){ return checksumValid;}

    /***
     * Gets the data format of the read tag data.
     * 1 -> old data format | 3 -> new data format
     * @return the data format of the read tag data, or 3 if no tag was read
     */
    public int getDataFormat(){
        if (reader != null) {
            return reader.getDataFormat();
        } else {
            return 3;
        }
    }


    /***
     * Reads data from nfc tag and checks it
     * @return the error that occurred, or null
     */
    public ErrorType readFromTag(){
        ErrorType errorType = null;
        try{
            // Replacing the reader here means later calls to getDataFormat and updateParameters
            // see this read, even when it fails.
            reader = new TagReader();
            reader.read();
            int dataformat = reader.getDataFormat();
            // Throws the checksum or format exceptions handled below. Any other exception, apart
            // from the sector and connection cases, is not caught in this method.
            reader.checkDataRead(dataformat);
        }catch(ExceptionSectorProtected e) {
            errorType = ErrorType.SectorProtected;
        }catch (ConnectException e){
            errorType = ErrorType.ReadError;
        }catch (ExceptionInvalidChecksum e){
            // The reader's flags are copied into the shared static array before they are judged.
            checksumValid = reader.getChecksumValid();
            // A checksum error is only reported when flag 0 or flag 2 is false. For example, flags
            // {true,false,true,true} leave errorType null, so the caller treats the tag as read.
            if(!checksumValid[0]){
                errorType = ErrorType.CrcError;
            }else if((!checksumValid[2])&&(checksumValid[3])){
                errorType = ErrorType.CrcError;
            }else if((!checksumValid[2])&&(!checksumValid[3])){
                errorType = ErrorType.CrcError;
            }
        }catch (ExceptionInvalidDataFormat e){
            errorType = ErrorType.FormatError;
        }

        // Null means the data passed the checks or had only a tolerated checksum failure.
        return errorType;
    }


    /**
     * Writes the app's motor to the tag. reEnteredPin must match a nonzero tag PIN, and newPin, or
     * "0000" when empty, becomes the stored PIN. The context turns resource ids into the parameter
     * names collected for getWrongParameters.
     */
    public ErrorType writeToTag(Context context, String reEnteredPin, String newPin) {
        Motor tagMotor = null;
        boolean checkPin = true;
        boolean writeProtected = false;
        // The motor that is checked, changed and finally written.
        Motor motor = MainActivity.getMotor();
        ErrorType errorType = null;
        try {
            reader = new TagReader();
            reader.read();
            int dataformat = reader.getDataFormat();
            reader.checkDataRead(dataformat);
        } catch (ConnectException e) {
            e.printStackTrace();
            errorType = ErrorType.ReadError;
        } catch (ExceptionInvalidChecksum e) {
            e.printStackTrace();
            errorType = ErrorType.CrcError;
            checksumValid = reader.getChecksumValid();
        }catch (ExceptionInvalidDataFormat e) {
            e.printStackTrace();
            errorType = ErrorType.FormatError;
        }catch (Exception e){
            e.printStackTrace();
            errorType = ErrorType.DataError;
        }
        finally {
            // Runs after whichever catch fired. A checksum error is tolerated whenever flag 0 is
            // true: the tag motor is built anyway and the PIN check is skipped.
            if(errorType == ErrorType.CrcError) {
                if (!checksumValid[0]) {
                    errorType = ErrorType.CrcError;
                } else {
                    int dataformat = reader.getDataFormat();
                    tagMotor = new Motor(dataformat);
                    reader.updateParameters(tagMotor);
                    errorType = null;
                    // the tag data is used despite the checksum error, without checking the pin
                    checkPin = false;
                }
            }else{
                // Also runs for read, format and data errors, but tagMotor is only used further on
                // when errorType is null.
                int dataformat = reader.getDataFormat();
                tagMotor = new Motor(dataformat);
                reader.updateParameters(tagMotor);
            }
        }
        if (tagMotor != null && errorType == null) {
            Parameter pinMotor = motor.getParameterByResId(R.string.desc_pin);
            // The current PIN is saved so it can be put back at the end if any step fails.
            int pinMotorValue = Integer.parseInt(pinMotor.getCurrentValue().toString());
            if (checkPin) {
                Parameter pinTag = tagMotor.getParameterByResId(R.string.desc_pin);
                String pinTagValue = pinTag.getCurrentValue().toString();
                int pinTagValueInt = Integer.parseInt(pinTagValue);
                int enteredPinValueInt;
                // An empty entry counts as PIN 0.
                if(!reEnteredPin.contentEquals("")){
                    enteredPinValueInt = Integer.parseInt(reEnteredPin);
                }else{
                    enteredPinValueInt = 0;
                }
                // A tag PIN of 0 means no protection. For example, tag PIN 1234 with an empty
                // entry (0) gives WriteProtection, while tag PIN 0 accepts any entry.
                if(pinTagValueInt != 0) {
                    if (pinTagValueInt != enteredPinValueInt) {
                        writeProtected = true;
                        errorType = ErrorType.WriteProtection;
                    }
                }
            }
            // A new list on each call, so names from earlier calls never carry over.
            wrongParameters = new ArrayList<String>();
            if(errorType == null) {
                Parameter mechanicallyConnectedMotor = motor.getParameterByResId(R.string.desc_mechanically_connected);
                // The parameter is marked valid first and only flagged invalid when the check
                // below fails.
                mechanicallyConnectedMotor.setCorrectDataFormat(true);
                int dataformatTag = reader.getDataFormat();
                int dataformatMotor = motor.getMotorDataFormat();
                if (dataformatTag != dataformatMotor) {
                    // A format-1 tag needs the motor's parameters laid out in format 1. The
                    // mechanically-connected value must then equal its default as integers,
                    // otherwise the write is refused with WrongMechanical.
                    if ((dataformatTag == 1) && (dataformatMotor == 3)) {
                        //convert new data format to old format
                        motor.orderParametersInSectors(1);
                        if (!(Integer.parseInt(mechanicallyConnectedMotor.getCurrentValue().toString()) == Integer.parseInt(mechanicallyConnectedMotor.getDefaultValue().toString()))) {
                            errorType = ErrorType.WrongMechanical;
                            String name = context.getString(mechanicallyConnectedMotor.getResIdName());
                            wrongParameters.add(name);
                            mechanicallyConnectedMotor.setCorrectDataFormat(false);
                        }
                    } else if ((dataformatTag == 3) && (dataformatMotor == 1)) {
                        //convert old data format to new format
                        motor.orderParametersInSectors(3);
                    }
                }
            }
            if(errorType == null) {
                // The tag's raw ratio is normed for display and set on each tag speed parameter.
                // checkValue then tests the motor's displayed speeds against limits that depend on
                // the tag's ratio.
                Parameter ratioTag = tagMotor.getParameterByResId(R.string.desc_ratio);
                double ratioTagValueDouble = ratioTag.getValueNormedForDisplay(Integer.parseInt(ratioTag.getCurrentValue().toString()));
                Parameter speed1Tag = tagMotor.getParameterByResId(R.string.desc_speed1);
                Parameter speed1Motor = motor.getParameterByResId(R.string.desc_speed1);
                speed1Tag.setRatio(ratioTagValueDouble);
                // All six checks run even after one fails, so wrongParameters can hold several
                // names, all under WrongSpeed.
                if (!speed1Tag.checkValue(Helper.getCurrentValueForDisplay(context, speed1Motor))) {
                    errorType = ErrorType.WrongSpeed;
                    String name = context.getString(speed1Motor.getResIdName());
                    wrongParameters.add(name);
                }
                Parameter speed2Tag = tagMotor.getParameterByResId(R.string.desc_speed2);
                Parameter speed2Motor = motor.getParameterByResId(R.string.desc_speed2);
                speed2Tag.setRatio(ratioTagValueDouble);
                if (!speed2Tag.checkValue(Helper.getCurrentValueForDisplay(context, speed2Motor))) {
                    errorType = ErrorType.WrongSpeed;
                    String name = context.getString(speed2Motor.getResIdName());
                    wrongParameters.add(name);
                }
                Parameter speed3Tag = tagMotor.getParameterByResId(R.string.desc_speed3);
                Parameter speed3Motor = motor.getParameterByResId(R.string.desc_speed3);
                speed3Tag.setRatio(ratioTagValueDouble);
                if (!speed3Tag.checkValue(Helper.getCurrentValueForDisplay(context, speed3Motor))) {
                    errorType = ErrorType.WrongSpeed;
                    String name = context.getString(speed3Motor.getResIdName());
                    wrongParameters.add(name);
                }
                Parameter speed4Tag = tagMotor.getParameterByResId(R.string.desc_speed4);
                Parameter speed4Motor = motor.getParameterByResId(R.string.desc_speed4);
                speed4Tag.setRatio(ratioTagValueDouble);
                if (!speed4Tag.checkValue(Helper.getCurrentValueForDisplay(context, speed4Motor))) {
                    errorType = ErrorType.WrongSpeed;
                    String name = context.getString(speed4Motor.getResIdName());
                    wrongParameters.add(name);
                }
                Parameter speed5Tag = tagMotor.getParameterByResId(R.string.desc_speed5);
                Parameter speed5Motor = motor.getParameterByResId(R.string.desc_speed5);
                speed5Tag.setRatio(ratioTagValueDouble);
                if (!speed5Tag.checkValue(Helper.getCurrentValueForDisplay(context, speed5Motor))) {
                    errorType = ErrorType.WrongSpeed;
                    String name = context.getString(speed5Motor.getResIdName());
                    wrongParameters.add(name);
                }
                // The motor-brake threshold is checked against the same ratio and also reports
                // WrongSpeed.
                Parameter motorbrakeTag = tagMotor.getParameterByResId(R.string.desc_treshold_motorbrake);
                Parameter motorbrakeMotor = motor.getParameterByResId(R.string.desc_treshold_motorbrake);
                motorbrakeTag.setRatio(ratioTagValueDouble);
                if (!motorbrakeTag.checkValue(Helper.getCurrentValueForDisplay(context, motorbrakeMotor))) {
                    errorType = ErrorType.WrongSpeed;
                    String name = context.getString(motorbrakeMotor.getResIdName());
                    wrongParameters.add(name);
                }

                //After checking the speeds apply the ratio value change if there was one
                motor.getParameterByResId(R.string.desc_ratio).setCurrentValue(ratioTag.getCurrentValue(), true);
                //update maxValue for all speeds after the ratio changes
                MainActivity.setRatioForSpeed();
                // The tag's imax value becomes the upper limit for the tag's motor-current
                // parameter, which the motor's motor current must satisfy.
                int motorCurrent = Integer.parseInt(tagMotor.getParameterByResId(R.string.desc_imax).getCurrentValue().toString());
                Parameter motorCurrentTag = tagMotor.getParameterByResId(R.string.desc_imax_motor);
                motorCurrentTag.setMaxValue(motorCurrent);
                Parameter motorCurrentMotor = motor.getParameterByResId(R.string.desc_imax_motor);
                if(!motorCurrentTag.checkValue(Helper.getCurrentValueForDisplay(context, motorCurrentMotor))){
                    errorType = ErrorType.WrongImax;
                    String name = context.getString(motorCurrentMotor.getResIdName());
                    wrongParameters.add(name);
                }
                // After an imax failure, the motor takes the tag's imax value and the limits
                // derived from it are refreshed.
                if(errorType == ErrorType.WrongImax) {
                    motor.getParameterByResId(R.string.desc_imax).setCurrentValue(motorCurrent, true);
                    MainActivity.setMaxValueForImax();
                }
            }
            // writeProtected is only set together with a non-null errorType, so in effect the
            // write happens exactly when errorType is null.
            if ((errorType == null)&&(!checkPin)||(errorType == null)&&(checkPin)&&(!writeProtected)) {
                // The new PIN goes into both the PIN and the new-PIN parameters, with "0000" used
                // when none was entered.
                if(!newPin.contentEquals("")){
                    pinMotor.setCurrentValue(newPin, false);
                    Parameter newPinParam = motor.getParameterByResId(R.string.desc_pin_new);
                    newPinParam.setCurrentValue(newPin, false);
                }else{
                    pinMotor.setCurrentValue("0000", false);
                    Parameter newPinParam = motor.getParameterByResId(R.string.desc_pin_new);
                    newPinParam.setCurrentValue("0000", false);
                }
                try{
                    TagWriter.write(motor);
                }catch (ConnectException e){
                    e.printStackTrace();
                    errorType = ErrorType.WriteError;
                }catch (Exception e){

                    //could not manage to write data to tag
                    e.printStackTrace();
                    errorType = ErrorType.DataError;
                }
            }
            // Only the PIN is rolled back. The ratio, imax and format changes made above stay on
            // the motor.
            if(errorType != null){
                pinMotor.setCurrentValue(pinMotorValue, false);
            }
            //the set keeps the layout of its own data format for the next write and its file
            motor.orderParametersInSectors(motor.getMotorDataFormat());
        }
        return errorType;
    }

    /**
     * Returns the list built by the latest writeToTag that got past the PIN check, or null if none
     * has.
     */
    public static ArrayList<String> getWrongParameters(){
        return wrongParameters;
    }

    /**
     * Restores the tag's factory settings using a motor built from the tag's own data, after the
     * same PIN rule as writeToTag. It then reads the tag again so the reader reflects the restored
     * contents.
     */
    public ErrorType restoreFactorySettings(String reEnteredPin){
        Motor motor = null;
        boolean checkPin = true;
        boolean writeProtected = false;
        ErrorType errorType = null;
        // The inner try maps the known exceptions; anything else it throws reaches the outer catch
        // as DataError.
        try{
            try{
                reader = new TagReader();
                reader.read();
                int dataformat = reader.getDataFormat();
                reader.checkDataRead(dataformat);
            }catch (ConnectException e){
                errorType = ErrorType.ReadError;
            }catch (ExceptionInvalidChecksum e){
                errorType = ErrorType.CrcError;
                checksumValid = reader.getChecksumValid();
            }catch (ExceptionInvalidDataFormat e){
                errorType = ErrorType.FormatError;
            }
        } catch (Exception e) {
            errorType = ErrorType.DataError;
        } finally{
            // Stricter than writeToTag: a checksum failure is only tolerated when flags 0 and 3
            // are both true. For example, {true,true,false,true} is tolerated, while
            // {true,true,true,false} gives CrcError.
            if (errorType == ErrorType.CrcError) {
                if (!checksumValid[0]) {
                    errorType = ErrorType.CrcError;
                } else if (!checksumValid[3]) {
                    errorType = ErrorType.CrcError;
                } else {
                    int dataformat = reader.getDataFormat();
                    motor = new Motor(dataformat);
                    reader.updateParameters(motor);
                    errorType = null;
                    // the tag data is used despite the checksum error, without checking the pin
                    checkPin = false;
                }
            } else {
                int dataformat = reader.getDataFormat();
                motor = new Motor(dataformat);
                reader.updateParameters(motor);
            }
        }
        if(motor != null && errorType == null){
            if(checkPin){
                String pinTagValue = motor.getParameterByResId(R.string.desc_pin).getCurrentValue().toString();
                int pinTagValueInt = Integer.parseInt(pinTagValue);
                int enteredPinValueInt;
                if(!reEnteredPin.contentEquals("")){
                     enteredPinValueInt = Integer.parseInt(reEnteredPin);
                }else{
                    enteredPinValueInt = 0;
                }
                if(pinTagValueInt != 0) {
                    if (pinTagValueInt != enteredPinValueInt) {
                        writeProtected = true;
                        errorType = ErrorType.WriteProtection;
                    }
                }

            }
            // As in writeToTag, this is equivalent to errorType being null.
            if((errorType == null)&&(!checkPin)||(errorType == null)&&(checkPin)&&(!writeProtected)){
                try {
                    TagWriter.restore(motor);
                }catch (ConnectException e){
                    // A connection failure during the restore is reported as ReadError.
                    errorType = ErrorType.ReadError;
                }catch (Exception e){
                    errorType = ErrorType.DataError;
                }

                // Reading again replaces the reader. Only connection and unexpected failures are
                // reported here, so getDataFormat and updateParameters then reflect the restored
                // tag.
                if(errorType == null) {
                    try {
                        reader = new TagReader();
                        reader.read();
                        int dataformatMotor = reader.getDataFormat();
                        reader.checkDataRead(dataformatMotor);
                    } catch (ConnectException e) {
                        errorType = ErrorType.ReadError;
                    }catch (ExceptionInvalidChecksum e) {
                        // checksum errors after restoring are ignored
                    } catch (ExceptionInvalidDataFormat e) {
                        // format errors after restoring are ignored
                    }catch (Exception e){
                        errorType = ErrorType.DataError;
                    }
                }
            }
        }

        return errorType;
    }

    /**
     * Copies the last read's data into the given motor. It does nothing if no read has run yet.
     */
    public void updateParameters(Motor motor) {
        if(reader != null){
            reader.updateParameters(motor);
        }
    }

}
