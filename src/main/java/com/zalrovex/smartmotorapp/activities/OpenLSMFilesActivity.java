/*
 * Imports a file that another app opens with a VIEW intent, then hands over to MainActivity.
 * onCreate calls HandleExternalMailIntent synchronously on the main thread. That method uses
 * getFileName to pick the target name and copies the URI's content into an Imported folder, chosen
 * by MainActivity.getStoreType(). Only after the copy returns does onCreate post a delayed start
 * of MainActivity with the EmailIntent extra. setText updates the loading_text view from any
 * thread.
 */
package com.zalrovex.smartmotorapp.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.FileUtils;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.widget.TextView;

import com.zalrovex.smartmotorapp.MainActivity;
import com.zalrovex.smartmotorapp.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class OpenLSMFilesActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_lsm);

        try {
            // getFileName runs before the inner try in HandleExternalMailIntent, so an exception
            // there lands in the catch below and MainActivity is not scheduled. Copy errors are
            // caught inside, and the start is still posted.
            HandleExternalMailIntent(getIntent());
            Intent newIntent = new Intent(OpenLSMFilesActivity.this, MainActivity.class);
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            // MainActivity receives the boolean extra EmailIntent set to true.
            newIntent.putExtra("EmailIntent", true);
            // The handler is bound to the main looper, so the Runnable runs on the UI thread 3500
            // ms after onCreate. Until then the activity_open_lsm layout stays on screen.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(newIntent);
                }
            }, 3500);
        } catch (Exception e) {
            System.out.println("Where is the issue? " + e);
            System.out.println("Exception message : " + e.getMessage());
            System.out.println("Exception Stacktrace : " + e.getStackTrace());
        }


    }
    private void setText(final CharSequence text)
    {
        // runOnUiThread runs the update at once when already on the UI thread, and otherwise
        // queues it. This lets background work call setText. The TextView is looked up on every
        // call.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView txtview = (TextView) findViewById(R.id.loading_text);
                txtview.setText(text);
            }
        });
    }
    public void HandleExternalMailIntent(Intent intent) {
        if (intent.getAction() == Intent.ACTION_VIEW)
        {

            Uri uri = intent.getData();
            // For a content URI this is the provider's display name, or else the last segment of
            // the URI path.
            String fileName = this.getFileName(uri);
            // Keep only the last path segment so the name cannot leave the import folder
            if (fileName != null) {
                fileName = new File(fileName).getName();
            }
            try {
                StringBuilder importPathBuilder = new StringBuilder();
                // Store type 0 gives getFilesDir()/Imported/, and any other value gives
                // getExternalFilesDir(null)/lsm/Imported/.
                if(MainActivity.getStoreType() == 0) {
                    importPathBuilder.append(getFilesDir().toString());
                    importPathBuilder.append(File.separator);
                    importPathBuilder.append("Imported");
                    importPathBuilder.append(File.separator);
                }
                else
                {
                    importPathBuilder.append(getExternalFilesDir(null).toString());
                    importPathBuilder.append(File.separator);
                    importPathBuilder.append("lsm");
                    importPathBuilder.append(File.separator);
                    importPathBuilder.append("Imported");
                    importPathBuilder.append(File.separator);
                }

                File importDir = new File(importPathBuilder.toString());
                if(!importDir.exists())
                {
                    // mkdirs also creates missing parents, and its result is not checked. If the
                    // folder still does not exist, FileOutputStream throws FileNotFoundException,
                    // which is caught below.
                    importDir.mkdirs();
                }

                // The path already ends with a separator, so the name is appended directly. A file
                // with the same name is overwritten. Both streams are closed on failure too.
                try (InputStream ins = getContentResolver().openInputStream(uri);
                     OutputStream output = new FileOutputStream(importPathBuilder.toString() + fileName)) {

                    // FileUtils.copy exists only from API 29 (Q), so older devices copy in
                    // 1024-byte chunks until read returns -1 at end of stream.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        byte[] buffer = new byte[1024];
                        int length;
                        while ((length = ins.read(buffer)) != -1) {
                            output.write(buffer, 0, length);
                        }
                    } else {
                        FileUtils.copy(ins, output);
                    }

                    output.flush();
                }
            } catch (FileNotFoundException e) {
                // Every failure is only printed, and the method returns normally, so onCreate
                // still schedules MainActivity.
                System.out.println(e.getMessage());
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
    public String getFileName(Uri source) {
        String result = null;
        // A URI without a scheme makes getScheme() return null, and this call then throws.
        if (source.getScheme().equals("content")) {
            Cursor cSource = this.getContentResolver().query(source, null, null, null, null);
            try {
                if (cSource != null) {
                    // getColumnIndex returns -1 when the provider has no DISPLAY_NAME column.
                    int columnIndex = cSource.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    // An empty cursor has no name; the URI path gives it below.
                    if (cSource.moveToFirst()) {
                        result = cSource.getString(columnIndex);
                    }
                }
            } finally {
                if (cSource != null) {
                    cSource.close();
                }
            }
        }
        if (result == null) {
            // Fallback example: the path /docs/sets/pump.lsm has its last '/' at index 10, so
            // substring(11) gives pump.lsm. A path with no '/' is kept whole.
            result = source.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

}
