package com.zalrovex.smartmotorapp.fileHandling;

import com.zalrovex.smartmotorapp.MainActivity;
import com.zalrovex.smartmotorapp.managers.ManagerFile;
import com.zalrovex.smartmotorapp.models.Checksum;
import com.zalrovex.smartmotorapp.models.Motor;
import com.zalrovex.smartmotorapp.models.Parameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * This class is responsible for writing the parameterset into a file
 */
public class FileWriter
{
	/**
	 * Writes the values of the current parameterset into a file
	 * @param fileName: name of the file
	 * @param directory: root directory
	 * @param currentMotor: motor, which is currently displayed in parameterview
	 * @throws IOException
	 */
    public static void writeParameterSet(String fileName, File directory, Motor currentMotor) throws IOException 
    {
        String helpfileName = fileName + ".lsm";
        
        if (directory != null) 
        {
        	ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ByteBuffer byteMessage = ByteBuffer.allocate(4);
            byteMessage.order(ByteOrder.LITTLE_ENDIAN);
            // The header word 1 is skipped by FileReader.updateParameters, which starts at offset
            // 4.
            byteMessage.putInt(1);
            byteArrayOutputStream.write(byteMessage.array());
            
            // Ids run from 2 to the parameter count minus 1 and stop at the first missing id, e.g.
            // 40 parameters give ids 2 to 39.
            for(int loop = 2; loop < currentMotor.getParameters().size(); loop++)
            {
                Parameter currentParam = currentMotor.getParameterByParamId(loop);
                if (currentParam == null)
                {
                    break;
                }
                
                // Unset or UNKNOWN values are left out of the file; the reader resets them
                // instead.
                if (currentParam.getCurrentValue() != null && !currentParam.getCurrentValue().equals(MainActivity.UNKNOWN)) 
                {
                	byteMessage = ByteBuffer.allocate(4);
                    byteMessage.order(ByteOrder.LITTLE_ENDIAN);
                    byteMessage.putInt(currentParam.getParameterId());
                    byteArrayOutputStream.write(byteMessage.array());
                    byteArrayOutputStream.write(currentParam.getCurrentValueInBytes());
                }
            }
            
            // The checksum covers the header and all records. It is stored as its low 32 bits,
            // little-endian.
            long checksum = Checksum.GetCrcChecksum(byteArrayOutputStream.toByteArray(), 0,byteArrayOutputStream.toByteArray().length);
            byteMessage = ByteBuffer.allocate(4);
            byteMessage.order(ByteOrder.LITTLE_ENDIAN);
            byteMessage.putInt((int) checksum);
            byteArrayOutputStream.write(byteMessage.array());
            
            byte[] bytes = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
            
            // The transform is applied after the checksum, so FileReader must reverse it before
            // checking.
            ManagerFile.TransformData(bytes);
            String name = directory + "/" + helpfileName;
            File file = new File(name);

            // The stream is closed even when the write fails, e.g. on a full storage.
            try (FileOutputStream outputStream = new FileOutputStream(file))
            {
                outputStream.write(bytes, 0, bytes.length);
            }
        }
    }
}
