/*
 * Tests MainActivity's sets page against .lsm files written straight into the app's folders. It
 * covers listing user and imported sets with dates, starting a new set from one of the two default
 * motors through the name editor, opening a set in the background, and deleting one by long press.
 * rewrite builds damaged files by changing a decoded byte, optionally fixing the checksum, to
 * reach the CRC error and the version error. The taller screen from the config keeps the rows laid
 * out, so row can pick list children. dir, saveSet and motorName are shared with the other tests.
 */
package com.zalrovex.smartmotorapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.zalrovex.smartmotorapp.activities.ActivityEditString;
import com.zalrovex.smartmotorapp.adapters.AdapterParametersetField;
import com.zalrovex.smartmotorapp.enums.MotorType;
import com.zalrovex.smartmotorapp.fileHandling.FileWriter;
import com.zalrovex.smartmotorapp.managers.ManagerFile;
import com.zalrovex.smartmotorapp.models.Checksum;
import com.zalrovex.smartmotorapp.models.Motor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;

/** The sets page, a new set from a default motor, opening and deleting a set. */
@Config(qualifiers = "h900dp")
public class ParameterSetsTest extends AppTest
{
    static File dir(boolean imported)
    {
        // The user folder is lsm under the app's external files folder, and the imported folder is
        // lsm/Imported below it. Creating it here lets sets be saved before the app has run.
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), imported ? "lsm/Imported" : "lsm");
        dir.mkdirs();
        return dir;
    }

    /** A set of the first default motor with the given raw speed 1, saved as the app saves it. */
    static File saveSet(String name, File dir, String speed1) throws Exception
    {
        // Uses the first default motor type and writes it through the app's own FileWriter, so the
        // file has the format the app reads.
        Motor motor = new Motor(MotorType.msemaxx063_42, MainActivity.getDataFormat());
        motor.getParameterByResId(R.string.desc_speed1).setCurrentValue(speed1, true);
        FileWriter.writeParameterSet(name, dir, motor);
        return new File(dir, name + ".lsm");
    }

    private View row(int position)
    {
        ListView list = this.activity.findViewById(R.id.fieldListSets);
        idle();
        // getChildAt counts from the first visible row, so the adapter position is shifted by that
        // row. Idling first lets the list lay out.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private String rowText(View row, int id)
    {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static String motorName()
    {
        // The value is trimmed before tests compare it with a name.
        return String.valueOf(MainActivity.getMotor().getParameterByResId(R.string.desc_paramname).getCurrentValue()).trim();
    }

    private static String dialogMessage()
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null while the latest dialog is not showing, so awaiting a non-null message
        // waits for a shown dialog.
        return dialog.isShowing() ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : null;
    }

    @Test
    public void setsPageListsUserAndImportedSetsWithDatesAndTheDefaultMotors() throws Exception
    {
        // Beta is saved before Alpha to check that the list is sorted by name, and notes.txt to
        // check that only .lsm files are listed.
        saveSet("Beta", dir(false), "12000");
        File alpha = saveSet("Alpha", dir(false), "12000");
        saveSet("Gamma", dir(true), "12000");
        new File(dir(false), "notes.txt").createNewFile();
        startApp();

        assertEquals(this.activity.getString(R.string.desc_name_063_42), ((TextView) this.activity.findViewById(R.id.field_default_name_1)).getText().toString());
        assertEquals(this.activity.getString(R.string.desc_name_080_42), ((TextView) this.activity.findViewById(R.id.field_default_name_2)).getText().toString());
        ListView list = this.activity.findViewById(R.id.fieldListSets);
        String[] names = new String[list.getAdapter().getCount()];
        for (int i = 0; i < names.length; i++)
        {
            View view = list.getAdapter().getView(i, null, list);
            // Position 0 is the user sets heading. Positions 1 and 2 are Alpha and Beta from the
            // user folder, and only position 3, Gamma, is marked as from the Download folder.
            names[i] = rowText(view, i == 0 ? R.id.item_group_name : R.id.field_name);
            if (i > 0)
                assertEquals(i == 3, ((AdapterParametersetField.FieldViewHolder) view.getTag()).isDownloadFolder);
        }
        assertEquals(Arrays.asList(this.activity.getString(R.string.desc_user_sets), "Alpha", "Beta", "Gamma"), Arrays.asList(names));
        // The row's date is the file's modified time in short date and short time format.
        String date = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(alpha.lastModified()));
        assertEquals(date, rowText(list.getAdapter().getView(1, null, list), R.id.parameter_set_date_time));
    }

    @Test
    public void newSetFromADefaultMotorIsNamedSavedAndActive() throws Exception
    {
        startApp();
        ((View) this.activity.findViewById(R.id.field_default_name_1).getParent()).performClick();
        // Clicking the default motor's row, the name view's parent, starts the name editor for an
        // unsaved motor held as the ghost.
        ShadowActivity.IntentForResult started = shadowOf(this.activity).getNextStartedActivityForResult();
        assertEquals(ActivityEditString.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("default", MainActivity.getGhost().getParameterByResId(R.string.desc_paramname).getCurrentValue());
        assertEquals(MotorType.msemaxx063_42, MainActivity.getGhost().getMotorType());

        ActivityEditString editor = Robolectric.buildActivity(ActivityEditString.class, started.intent).setup().get();
        EditText value = editor.findViewById(R.id.edit_value);
        assertEquals("default", value.getText().toString());
        value.setText("Pump_7");
        // OK is found by its label, as the user would find it.
        withText(editor.getWindow().getDecorView(), editor.getString(R.string.txt_ok)).performClick();
        assertTrue(editor.isFinishing());
        // The editor's result is handed back as MainActivity would receive it.
        shadowOf(this.activity).receiveResult(started.intent, shadowOf(editor).getResultCode(), null);

        // On return the ghost is cleared and becomes the active motor under the new name. It is
        // saved in the user folder, and the pager moves to item 1.
        assertNull(MainActivity.getGhost());
        assertEquals("Pump_7", motorName());
        assertTrue(new File(dir(false), "Pump_7.lsm").isFile());
        assertEquals(Arrays.asList("Pump_7"), MainActivity.fileListAppFolder);
        assertEquals(1, ((ViewPager) this.activity.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void proposedNameIsTheFirstFreeDefaultName() throws Exception
    {
        // With default and default_1 taken, the proposed name is default_2. The second default row
        // gives the other motor type.
        saveSet("default", dir(false), "12000");
        saveSet("default_1", dir(false), "12000");
        startApp();
        ((View) this.activity.findViewById(R.id.field_default_name_2).getParent()).performClick();
        assertEquals("default_2", MainActivity.getGhost().getParameterByResId(R.string.desc_paramname).getCurrentValue());
        assertEquals(MotorType.msemaxx080_42, MainActivity.getGhost().getMotorType());
    }

    @Test
    public void openingASetLoadsItsValuesAndADamagedFileShowsItsError() throws Exception
    {
        saveSet("Alpha", dir(false), "12345");
        File beta = saveSet("Beta", dir(false), "12000");
        startApp();
        // The startup dialog is dismissed so that dialogMessage later reads the error dialog.
        this.activity.getDialogStartup().dismiss();

        row(1).performClick();
        // Opening runs in the background, and await runs the looper until the name changes.
        await(() -> "Alpha".equals(motorName()));
        assertEquals("Alpha", motorName());
        assertEquals("12345", MainActivity.getMotor().getParameterByResId(R.string.desc_speed1).getCurrentValue().toString());

        // Byte 20 changes without a fitting checksum, so the read fails on the CRC.
        rewrite(beta, 20, false);
        row(2).performClick();
        await(() -> dialogMessage() != null);
        assertEquals(this.activity.getString(R.string.txt_read_failed_crc), dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // A fresh Beta with its header byte raised and a fitting checksum passes the CRC and fails
        // on the format version instead.
        rewrite(saveSet("Beta", dir(false), "12000"), 0, true);
        row(2).performClick();
        await(() -> dialogMessage() != null);
        assertEquals(this.activity.getString(R.string.txt_read_failed_version), dialogMessage());
    }

    /** Raises one decoded byte of a saved set by 3 (the header's format 1 becomes 4, newer than the app's 3), optionally with a fitting checksum. */
    static void rewrite(File file, int index, boolean fixChecksum) throws Exception
    {
        byte[] data = Files.readAllBytes(file.toPath());
        ManagerFile.TransformData(data);
        data[index] += 3;
        if (fixChecksum)
        {
            // The CRC covers all but the last four bytes and is stored there low byte first: tail
            // byte i holds bits 8i to 8i+7 of the value.
            long crc = Checksum.GetCrcChecksum(data, 0, data.length - 4);
            for (int i = 0; i < 4; i++)
                data[data.length - 4 + i] = (byte) (crc >> (8 * i));
        }
        // The second call turns the decoded bytes back into the stored form before writing.
        ManagerFile.TransformData(data);
        Files.write(file.toPath(), data);
    }

    @Test
    public void longPressDeletesASetAndReportsAMissingOne() throws Exception
    {
        saveSet("Alpha", dir(false), "12000");
        File beta = saveSet("Beta", dir(false), "12000");
        startApp();
        this.activity.getDialogStartup().dismiss();
        row(1).performClick();
        await(() -> "Alpha".equals(motorName()));

        // Deleting the open set removes its file and its list entry, and leaves no active motor.
        deleteByLongPress(row(1), "Alpha");
        assertFalse(new File(dir(false), "Alpha.lsm").exists());
        assertEquals(Arrays.asList("Beta"), MainActivity.fileListAppFolder);
        assertNull(MainActivity.getMotor());

        // Beta's file is removed without the app knowing, so its row stays and the delete reports
        // a failure.
        beta.delete();
        deleteByLongPress(row(1), "Beta");
        assertEquals(this.activity.getString(R.string.txt_delete_failed), dialogMessage());
    }

    private void deleteByLongPress(View row, String name)
    {
        assertEquals(name, rowText(row, R.id.field_name));
        // A long press opens a menu whose first item is delete. Choosing it and idling runs the
        // delete.
        assertTrue(row.performLongClick());
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(this.activity.getString(R.string.txt_delete_paramset), menu.getListView().getAdapter().getItem(0).toString());
        menu.getListView().performItemClick(null, 0, 0);
        idle();
    }
}
