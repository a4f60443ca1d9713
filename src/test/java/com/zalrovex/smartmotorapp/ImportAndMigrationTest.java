/*
 * Checks three ways sets reach the app's folders. The info screen, opened from the main screen's
 * button, must name both the user folder and the Imported folder. An .lsm attachment served by
 * another app's content provider passes through OpenLSMFilesActivity into the Imported folder and
 * on to MainActivity. Files left in the old external folder and in Downloads move over only after
 * storage permission is granted, and only once.
 */
package com.zalrovex.smartmotorapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrovex.smartmotorapp.activities.ActivityInformationParameterSets;
import com.zalrovex.smartmotorapp.activities.OpenLSMFilesActivity;
import com.zalrovex.smartmotorapp.adapters.AdapterParametersetField;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

/** The folders info screen, opening an .lsm file from another app, and moving old files. */
public class ImportAndMigrationTest extends AppTest
{
    @Test
    public void infoScreenNamesTheAppsFolders()
    {
        startApp();
        // The info button is found by its visible label, and the screen it starts is then built
        // from MainActivity's next started intent.
        withText(this.activity.getWindow().getDecorView(), this.activity.getString(R.string.btn_sets_info)).performClick();
        ActivityInformationParameterSets info = startedActivity(ActivityInformationParameterSets.class).get();
        String text = ((TextView) info.findViewById(R.id.new_Info_Text)).getText().toString();
        assertTrue(text, text.contains(ParameterSetsTest.dir(false).getPath()));
        assertTrue(text, text.contains(ParameterSetsTest.dir(true).getPath()));
    }

    @Test
    public void lsmFileFromAnotherAppLandsInTheImportedSets() throws Exception
    {
        // The set is written to the cache folder, outside both set folders, so it can reach the
        // Imported folder only through the opener.
        File shared = ParameterSetsTest.saveSet("Shared", RuntimeEnvironment.getApplication().getCacheDir(), "12345");
        // A mail app's attachment: its name only in DISPLAY_NAME, its type unknown to the mail app.
        Uri uri = Uri.parse("content://mail.example/message/881/part/2");
        // The content resolver serves the file's bytes for the URI. The cursor gives the only name
        // the opener can learn, which becomes the copy's file name.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new FileInputStream(shared));
        RoboCursor name = new RoboCursor();
        name.setColumnNames(Arrays.asList(OpenableColumns.DISPLAY_NAME));
        name.setResults(new Object[][]{{"Shared.lsm"}});
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(uri, name);
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/octet-stream");
        // Confirms that the manifest offers OpenLSMFilesActivity for a VIEW of a generic binary
        // type, so another app would list it as a choice.
        assertTrue(RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(view, 0).stream()
                .anyMatch(offered -> OpenLSMFilesActivity.class.getName().equals(offered.activityInfo.name)));

        OpenLSMFilesActivity opener = Robolectric.buildActivity(OpenLSMFilesActivity.class, view).setup().get();
        // The 3.5 s pass lets the opener finish its copy and start MainActivity.
        idleFor(3500);
        Intent main = shadowOf(opener).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(new File(ParameterSetsTest.dir(true), "Shared.lsm").isFile());

        // MainActivity is built from the opener's own intent, so it sees the same launch the user
        // would.
        this.controller = Robolectric.buildActivity(MainActivity.class, main).setup();
        this.activity = this.controller.get();
        assertEquals(Arrays.asList("Shared"), MainActivity.fileListDownloadFolder);
        assertTrue(MainActivity.fileListAppFolder.isEmpty());
        ListView sets = this.activity.findViewById(R.id.fieldListSets);
        // Position 0 is the group heading, so position 1 is the first set, and it must be marked
        // as coming from the Download folder.
        android.view.View row = sets.getAdapter().getView(1, null, sets);
        assertTrue(((AdapterParametersetField.FieldViewHolder) row.getTag()).isDownloadFolder);
        row.performClick();
        await(() -> "Shared".equals(ParameterSetsTest.motorName()));
        // 12345 is the raw speed 1 that saveSet stored, so a match proves the file's own values
        // were loaded.
        assertEquals("12345", MainActivity.getMotor().getParameterByResId(R.string.desc_speed1).getCurrentValue().toString());
        assertTrue(this.activity.getIsFromDownloadFolder());
    }

    @Test
    public void oldFilesMoveOnceAndOnlyWithStoragePermission() throws Exception
    {
        File legacy = new File(Environment.getExternalStorageDirectory(), "ZalrovexSmartMotor");
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        legacy.mkdirs();
        downloads.mkdirs();
        File old = new File(legacy, "Old.lsm"), fromMail = new File(downloads, "Mail.lsm"), other = new File(downloads, "notes.txt");
        for (File file : new File[] {old, fromMail, other})
            assertTrue(file.createNewFile());

        startApp();
        // Without the permission, nothing moves at start.
        assertTrue(old.exists());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A pause and resume makes the activity check again, now that the permission is granted.
        this.controller.pause().resume();
        // Both .lsm files leave their old folders, while the text file in Downloads stays where it
        // is.
        assertFalse(old.exists() || fromMail.exists());
        assertTrue(other.exists());
        // The legacy folder's set joins the app folder's list, and the Downloads set joins the
        // imported list.
        assertEquals(Arrays.asList("Old"), MainActivity.fileListAppFolder);
        assertEquals(Arrays.asList("Mail"), MainActivity.fileListDownloadFolder);
        assertTrue(this.activity.getSharedPreferences(MainActivity.PREF_IS_MIGRATED_TO_SCOPED_STORAGE, 0).getBoolean(MainActivity.PREF_IS_MIGRATED_TO_SCOPED_STORAGE, false));

        // A set created after the flag is stored stays in place on the next resume, so the move
        // runs only once.
        File later = new File(legacy, "Later.lsm");
        assertTrue(later.createNewFile());
        this.controller.pause().resume();
        assertTrue(later.exists());
    }
}
