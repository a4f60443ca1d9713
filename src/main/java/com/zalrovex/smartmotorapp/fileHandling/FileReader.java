package com.zalrovex.smartmotorapp.fileHandling;

import com.zalrovex.smartmotorapp.MainActivity;
import com.zalrovex.smartmotorapp.R;
import com.zalrovex.smartmotorapp.exceptions.ExceptionInvalidChecksum;
import com.zalrovex.smartmotorapp.exceptions.ExceptionInvalidDataFormat;
import com.zalrovex.smartmotorapp.managers.ManagerFile;
import com.zalrovex.smartmotorapp.models.Checksum;
import com.zalrovex.smartmotorapp.models.Motor;
import com.zalrovex.smartmotorapp.models.Parameter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * This is responsible for reading and checking the contents of lsm files
 */
public class FileReader
{
	/**
	 * Reads the contents of a lsm file
	 * @param fileName: to open
	 * @param directory: which contains the file
	 * @return byte array which represents the read file
	 * @throws IOException
	 */
	public byte[] readParameterSet(String fileName, File directory) throws IOException
	{
		// The caller passes the name without an extension; ".lsm" is always appended.
		fileName += ".lsm";
		if(directory != null)
		{
			String name = directory + "/" + fileName;
			File mFile = new File(name);
			// Files are limited to 511 bytes. The end-of-stream -1 is also stored, so a 512-byte
			// file overflows and throws.
			byte[] fileArry = new byte[512];

            int i = 0;
			// The stream is closed on every way out, a failed read included.
			try (FileInputStream fIn = new FileInputStream(mFile))
			{
				int token = 0;
				while (token != -1)
				{
					token = fIn.read();
					if (i >= fileArry.length)
					{
						throw new IOException();
					}
					fileArry[i] = (byte)token;
					i++;
				}
			}
            
			if(i > 0)
			{
				// The whole buffer is transformed first. Then i - 1 drops the stored end marker,
				// e.g. reading 100 bytes gives i = 101 and a 100-byte result.
				ManagerFile.TransformData(fileArry);

				return Arrays.copyOfRange(fileArry, 0, i-1);
			}
		}
		
		// Reached only for a null directory. An empty file yields an empty array.
		return null;
	}
	
	/**
	 * Checks the checksum & dataformat of a lsm file
	 * @param fileBytes
	 * @throws ExceptionInvalidChecksum throws exception if checksum is incorrect
	 * @throws ExceptionInvalidDataFormat throws exception if dataformat is incorrect
	 */
	public void checkDataRead(byte[] fileBytes) throws ExceptionInvalidChecksum, ExceptionInvalidDataFormat
	{
		if(fileBytes != null)
		{
			long checksum;
	        checksum = Checksum.GetCrcChecksum(fileBytes);

	        // Checking the data together with its stored checksum must give 0; any other result
	        // rejects the file. A null array passes unchecked.
	        if(checksum != 0)
	        {
	        	throw new ExceptionInvalidChecksum();
	        }

	        if(!dataFormatIsCorrect(fileBytes))
	        {
	        	throw new ExceptionInvalidDataFormat();
	        }
		}
	}

	public void updateParameters(String fileName, byte[] data) throws IOException
	{
		if(data == null)
		{
			throw new IOException();
		}

		try 
		{
			// Ids 2 to 99 are cleared so values missing from the file do not linger.
			for (int paramId = 2; paramId < 100; paramId++) 
			{
				Parameter parameter = MainActivity.getMotor().getParameterByParamId(paramId);
				if (parameter != null) 
				{
					parameter.resetCurrentValue();
				}
			}

			// 4 = first param
			MainActivity.getMotor().getParameterByResId(R.string.desc_paramname).setCurrentValue(fileName, true);
            // Skip the 4-byte header; the final 4 bytes are the checksum. Each record is a 4-byte
            // little-endian id, of which only the low byte is read, followed by getByteLength()
            // value bytes.
            int i = 4;
			while (i < data.length - 4)
			{
				Parameter parameter = MainActivity.getMotor().getParameterByParamId(data[i++]);
                i+=3;
				if (parameter == null) 
				{
					throw new IOException();
				}
				int completeByteLength = parameter.getBlocks().size() * 4;
				byte[] bytes = Arrays.copyOfRange(data, i, i + parameter.getByteLength());
				byte[] bytesReadFromBlock = new byte[completeByteLength];

				// Short values fill, in order, the first block's byte positions whose address is
				// not UNUSED.
				if(parameter.getByteLength() < 4)
				{
					int j = 0;
					
					if (parameter.getBlocks().get(0).getAdress0() != Motor.UNUSED)
					{
						bytesReadFromBlock[0] = bytes[j++];
					}
					
					if (parameter.getBlocks().get(0).getAdress1() != Motor.UNUSED)
					{
						bytesReadFromBlock[1] = bytes[j++];
					}
					
					if (parameter.getBlocks().get(0).getAdress2() != Motor.UNUSED)
					{
						bytesReadFromBlock[2] = bytes[j++];
					}
					
					if (parameter.getBlocks().get(0).getAdress3() != Motor.UNUSED)
					{
						bytesReadFromBlock[3] = bytes[j++];
					}
				}
				else
				{
					for (int j = 0; j < completeByteLength; j++)
					{
						if(j < bytes.length)
						bytesReadFromBlock[j] = bytes[j];
					}
				}
				
				if (bytesReadFromBlock.length > 0) 
				{
					parameter.setCurrentValueFromBytes(bytesReadFromBlock);
				}

				i+=parameter.getByteLength();
			}
			MainActivity.setMaxValueForImax();
			MainActivity.setRatioForSpeed();

		}
		catch(Exception e)
		{
			// Any failure becomes an IOException that keeps its cause. The values already taken
			// from the file are reset, so a set that can't be read whole leaves none of them.
			for (Parameter parameter : MainActivity.getMotor().getParameters())
			{
				parameter.resetCurrentValue();
			}
			throw new IOException(e);
		}
	}
	
	/**
	 * Checks if data read from file is compatible with the current dataformat
     * @param fileBytes read from textfile
	 * @return true if it is compatible, false otherwise
	 */
	private static boolean dataFormatIsCorrect(byte[] fileBytes) 
	{
        Parameter parameterFormat = MainActivity.getMotor().getParameterByResId(R.string.desc_format);
        // The offset is the block number times 4, e.g. block 3 reads bytes 12 to 15.
        int startByte = parameterFormat.getBlocks().get(0).getNumber() * 4;
        parameterFormat.setCurrentValueFromBytes(Arrays.copyOfRange(fileBytes, startByte, startByte + 4));
        int dataFormat = Integer.parseInt(parameterFormat.getCurrentValue().toString());

		// Files with an equal or older format number are accepted.
		return MainActivity.getDataFormat() >= dataFormat;
    }
}
