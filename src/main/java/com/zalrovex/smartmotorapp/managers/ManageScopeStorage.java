/*
 * Moves lsm files out of legacy folders into the directories ManagerFile.getDirectory returns.
 * EnforcingScopeStorageModel chooses the source folders and target kind,
 * ImplementScopedStorageModel lists each folder and picks the lsm files, and moveFile relocates
 * one file at a time. Each layer returns false if any step below it failed, but keeps going with
 * the remaining files and folders.
 */
package com.zalrovex.smartmotorapp.managers;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.zalrovex.smartmotorapp.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Moves lsm files from the legacy storage locations into the directories
 * provided by ManagerFile
 */
public class ManageScopeStorage
{

    private final String LSM_Dir = "lsm";

    /**
     * The path must end with a separator, as moveFile joins it directly to the file name. A
     * missing folder or one that can't be listed counts as success.
     */
    private boolean ImplementScopedStorageModel(StringBuilder path,boolean isPublic)
    {
        boolean result = true;
        try {
            File sdCardDirectory = new File(path.toString());
            ManagerFile manFile = new ManagerFile();
            String newDirectoryLoc = manFile.getDirectory(MainActivity.getInstance(),isPublic);
            if(sdCardDirectory.exists())
            {
                File[] fileArray = sdCardDirectory.listFiles();
                if (fileArray == null) {
                    return result;
                } else {
                    for (int idx = 0; idx < fileArray.length; idx++) {
                        // Only all-lowercase or all-uppercase extensions match, so a file named
                        // a.Lsm stays where it is.
                        if (fileArray[idx].getName().endsWith(".lsm") || fileArray[idx].getName().endsWith(".LSM")) {
                            String existingFileLocation = fileArray[idx].toString();
                            // For /storage/emulated/0/Download/a.lsm this yields a.lsm.
                            String fileName = existingFileLocation.substring(existingFileLocation.lastIndexOf("/") + 1);
                            // A failed move only clears the result; the loop still tries every
                            // later file.
                            if (!moveFile(path.toString(),
                                    fileName,
                                    newDirectoryLoc)) {
                                result = false;
                            }
                        }
                    }
                }
            }
        }catch (SecurityException sec)
        {
            sec.printStackTrace();
            result = false;
        }catch (Exception ex)
        {
            ex.printStackTrace();
            result =false;
        }

        return  result;
    }

    public boolean EnforcingScopeStorageModel()
    {
        boolean result = true;
        boolean internalSDCard = true;
        boolean publicDirectory = true;
        int storeType = MainActivity.getInstance().getStoreType();
        // A store type of 0 skips the old app folder on external storage; its files would go to
        // the non-public directory.
        if (storeType != 0)
        {
            internalSDCard =  ImplementScopedStorageModel(new StringBuilder().append(Environment.getExternalStorageDirectory()).append(File.separator).append("ZalrovexSmartMotor").append(File.separator),false);
        }
        // The Downloads folder is always scanned, its files going to the public directory.
        publicDirectory = ImplementScopedStorageModel(new StringBuilder(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()).append(File.separator),true);
        // Both folders are handled before the results are combined, so a failure in the first
        // never skips the second.
        if (!internalSDCard )
        {
            result =  false;
        }
        if(!publicDirectory )
        {
            result = false;
        }
        return  result;
    }

    private boolean moveFile(String inputPath, String inputFile, String outputPath)
    {

        InputStream in = null;
        OutputStream out = null;
        boolean result = true;
        try
        {

            //create output directory if it doesn't exist
            File dir = new File (outputPath);
            if (!dir.exists())
            {
                dir.mkdirs();
            }

            // java.nio.file is only available from API 26, so older devices copy in 1 KB chunks
            // and then delete the source.
            if(Build.VERSION.SDK_INT< Build.VERSION_CODES.O) {

                in = new FileInputStream(inputPath + inputFile);
                // An existing file of the same name in the target is overwritten.
                out = new FileOutputStream(outputPath + File.separator + inputFile);


                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }


                // delete the original file
                new File(inputPath + inputFile).delete();
            }
            else {
                Path source = Paths.get(inputPath + inputFile);
                Path destination = Paths.get(outputPath);
                try {
                    // The source's own name is kept in the target directory, and REPLACE_EXISTING
                    // overwrites a file already there.
                    Files.move(source, destination.resolve(source.getFileName()), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    result = false;
                    Log.e("tag", e.getMessage());
                }

            }

        }
        catch (FileNotFoundException fnfe1)
        {
            Log.e("tag", fnfe1.getMessage());
            result = false;
        }
        catch (IOException e)
        {
            Log.e("tag", e.getMessage());
            result = false;
        }
        catch (Exception e)
        {

            Log.e("tag", e.getMessage());
            result = false;
        }
        finally{
            // Streams exist only on the pre-API-26 path; a failure while closing also makes the
            // move count as failed.
            if (in != null)
            {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e("tag", e.getMessage());
                    result = false;
                }
            }

            if (out != null)
            {
                try {
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    Log.e("tag", e.getMessage());
                    result = false;
                }
            }
        }
        return result;
    }
}
