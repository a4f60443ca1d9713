package com.zalrovex.smartmotorapp.managers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import com.zalrovex.smartmotorapp.MainActivity;
import com.zalrovex.smartmotorapp.enums.ErrorType;
import com.zalrovex.smartmotorapp.exceptions.ExceptionInvalidChecksum;
import com.zalrovex.smartmotorapp.exceptions.ExceptionInvalidDataFormat;
import com.zalrovex.smartmotorapp.fileHandling.FileReader;
import com.zalrovex.smartmotorapp.fileHandling.FileWriter;
import com.zalrovex.smartmotorapp.models.Motor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Keeps the parameter sets as .lsm files. Store type 0 keeps them in <filesDir>, any other in
 * <externalFilesDir>/lsm; files opened from other apps land in the "Imported" folder below it
 * (OpenLSMFilesActivity builds the same paths).
 */
public class ManagerFile
{
    public static final String[] PERMISSIONS_STORAGE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * MainActivity.onRequestPermissionsResult handles this code.
     */
    public static final int REQUEST_EXTERNAL_STORAGE = 13;

    private final String LSM_DIR      = "lsm";
    private final String IMPORTED_DIR = "Imported";

    /**
     * The file encoding: every byte is XORed with a key byte that depends only on its position.
     * Applying it twice gives the data back, and FileReader may transform a longer buffer than the
     * file without changing the file's bytes.
     */
    public static void TransformData(byte[] data)
    {
        for (int i = 0; i < data.length; i++)
        {
            data[i] ^= (byte) ((0x5A + 7 * i) & 0xFF);
        }
    }

    public void verifyStoragePermissions(Activity activity)
    {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(activity, ManagerFile.PERMISSIONS_STORAGE, ManagerFile.REQUEST_EXTERNAL_STORAGE);
        }
    }

    /**
     * The app folder, or its "Imported" folder when downloadFolder is true; no trailing separator.
     */
    public String getDirectory(Context context, boolean downloadFolder)
    {
        String directory;
        if (MainActivity.getStoreType() == 0)
            directory = context.getFilesDir().toString();
        else
            directory = context.getExternalFilesDir(null).toString() + File.separator + this.LSM_DIR;

        if (downloadFolder)
            directory += File.separator + this.IMPORTED_DIR;
        return directory;
    }

    /**
     * Chooses the storage (external when the app's external folder is available, else internal),
     * creates both folders and fills MainActivity's file lists.
     */
    public void setDirectory(MainActivity mainActivity)
    {
        if (mainActivity.getExternalFilesDir(null) != null)
            MainActivity.setStoreType(1);
        else
            MainActivity.setStoreType(0);

        new File(this.getDirectory(mainActivity, false)).mkdirs();
        new File(this.getDirectory(mainActivity, true)).mkdirs();

        this.refreshFileLists(mainActivity);
    }

    /**
     * Set names (file names without ".lsm") in the folder, sorted; null if it cannot be listed.
     */
    public ArrayList<String> getFileNames(Context context, boolean downloadFolder)
    {
        File[] files = new File(this.getDirectory(context, downloadFolder)).listFiles();
        if (files == null)
            return null;

        ArrayList<String> fileNames = new ArrayList<>();
        for (File file : files)
        {
            String name = file.getName();
            if (file.isFile() && name.endsWith(".lsm"))
                fileNames.add(name.substring(0, name.length() - ".lsm".length()));
        }
        Collections.sort(fileNames);
        return fileNames;
    }

    /**
     * Saves synchronously, so the file and the lists are up to date when this returns. A failed
     * write leaves the set unsaved.
     */
    public void startWrite(String name, Motor motor, boolean downloadFolder)
    {
        MainActivity mainActivity = MainActivity.getInstance();
        synchronized (MainActivity.READWRITELOCK)
        {
            try
            {
                FileWriter.writeParameterSet(name, new File(this.getDirectory(mainActivity, downloadFolder)), motor);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        this.refreshFileLists(mainActivity);
    }

    /**
     * The decoded file bytes, or null when the file cannot be read.
     */
    public byte[] readParameterSet(MainActivity mainActivity, String name, boolean downloadFolder)
    {
        synchronized (MainActivity.READWRITELOCK)
        {
            try
            {
                return new FileReader().readParameterSet(name, new File(this.getDirectory(mainActivity, downloadFolder)));
            }
            catch (IOException e)
            {
                return null;
            }
        }
    }

    /**
     * Needs an active motor: the format word is read through its format parameter.
     */
    public ErrorType checkParameterSet(byte[] bytes)
    {
        if (bytes == null)
            return ErrorType.ReadError;

        try
        {
            new FileReader().checkDataRead(bytes);
        }
        catch (ExceptionInvalidChecksum e)
        {
            return ErrorType.CrcError;
        }
        catch (ExceptionInvalidDataFormat e)
        {
            return ErrorType.FormatError;
        }
        return null;
    }

    /**
     * Puts the file's values into the active motor.
     */
    public ErrorType updateParameters(String name, byte[] bytes)
    {
        try
        {
            new FileReader().updateParameters(name, bytes);
        }
        catch (IOException e)
        {
            return ErrorType.ReadError;
        }
        return null;
    }

    public ErrorType deleteParameterSet(String name, boolean downloadFolder)
    {
        MainActivity mainActivity = MainActivity.getInstance();
        boolean deleted;
        synchronized (MainActivity.READWRITELOCK)
        {
            deleted = new File(this.getDirectory(mainActivity, downloadFolder), name + ".lsm").delete();
        }
        if (!deleted)
            return ErrorType.DeleteError;

        this.refreshFileLists(mainActivity);
        return null;
    }

    private void refreshFileLists(Context context)
    {
        MainActivity.fileListAppFolder      = this.getFileNames(context, false);
        MainActivity.fileListDownloadFolder = this.getFileNames(context, true);
    }
}
