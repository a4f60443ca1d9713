/*
 * Drives MainActivity with the test tag, reading it through ActivityTagRead. Then checks what the
 * parameters, history and motor info pages show, and how the string, linear and choice editors
 * check, change and save a value. open captures each screen MainActivity starts for a result and
 * builds it with Robolectric; after the test drives it, deliver hands its result back and resumes
 * MainActivity so its pages refresh. The request field links those two steps, so open must run
 * before the matching deliver. rows finds page values by row name, and savedSet reads a saved file
 * back for its raw values.
 */
package com.zalrovex.smartmotorapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zalrovex.smartmotorapp.activities.ActivityEditChoice;
import com.zalrovex.smartmotorapp.activities.ActivityEditLinear;
import com.zalrovex.smartmotorapp.activities.ActivityEditString;
import com.zalrovex.smartmotorapp.activities.ActivitySetting;
import com.zalrovex.smartmotorapp.activities.ActivityTagRead;
import com.zalrovex.smartmotorapp.activities.ActivityTerminal;
import com.zalrovex.smartmotorapp.models.Motor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

/** The parameters, history and motor info pages, and the three value editors. */
public class PagesAndEditorsTest extends AppTest
{
    /**
     * The screen MainActivity last started for a result. deliver replies to this intent, so each
     * deliver belongs to the latest open.
     */
    private ShadowActivity.IntentForResult request;

    @Test
    public void pagesShowTheSetReadFromTheTag() throws Exception
    {
        startApp();
        readTag();
        // Page 1 is the parameters list. Without extended mode, the boost parameter has no row
        // there.
        Map<String, View> page = rows(1, R.id.fieldListParameters);
        assertEquals("TagSet1", value(page, R.string.desc_paramname));
        assertEquals("-25.0", value(page, R.string.desc_speed3));
        assertEquals(str(R.string.val_on), value(page, R.string.desc_eco));
        assertFalse(page.containsKey(str(R.string.desc_vmin_boost)));

        this.activity.findViewById(R.id.nav_main_4).performClick();
        // The fourth navigation button opens the settings screen. Ticking extended mode there and
        // finishing the screen hands the change back.
        Activity settings = open(ActivitySetting.class);
        settings.findViewById(R.id.check_extended).performClick();
        settings.finish();
        deliver(settings);
        page = rows(1, R.id.fieldListParameters);
        // After the switch, the expert title row and the boost value appear.
        assertTrue(page.containsKey(str(R.string.desc_experttitle)));
        assertEquals("4.0", value(page, R.string.desc_vmin_boost));

        page = rows(2, R.id.fieldListHistory);
        // On history page 2, the first log entry shows an error text and is laid out as an error
        // row; the fourth entry is not.
        assertEquals(str(R.string.error_2818), value(page, R.string.desc_log1));
        assertTrue(isErrorRow(page.get(str(R.string.desc_log1))));
        assertFalse(isErrorRow(page.get(str(R.string.desc_log4))));
        // Operating hours are compared as a number, so their text format does not matter.
        assertEquals(1234, Double.parseDouble(value(page, R.string.desc_op_hrs)), 0);

        // Page 3 is motor info, where the direction has no row.
        page = rows(3, R.id.fieldListMotorInfo);
        assertEquals("Planetary 42:1", value(page, R.string.desc_gearbox));
        assertEquals("42.000", value(page, R.string.desc_ratio));
        assertEquals(str(R.string.val_break_res1), value(page, R.string.desc_break_resistor));
        assertFalse(page.containsKey(str(R.string.desc_direction)));
        assertEquals("10630042", value(page, R.string.desc_matno));
    }

    @Test
    public void nameEditorChecksTheNameAndAsksBeforeOverwriting() throws Exception
    {
        // A set named Shared_10 in the Imported folder is what the later overwrite question must
        // find.
        ParameterSetsTest.saveSet("Shared_10", ParameterSetsTest.dir(true), "12345");
        startApp();
        readTag();
        ActivityEditString editor = (ActivityEditString) edit(ActivityEditString.class, R.string.desc_paramname);
        EditText name = editor.findViewById(R.id.edit_value);
        assertEquals("TagSet1", name.getText().toString());
        // A name with a space turns red, and accept leaves the editor open.
        name.setText("two words");
        assertEquals(Color.RED, name.getCurrentTextColor());
        editor.acceptButtonClick(null);
        assertFalse(editor.isFinishing());

        // An imported set is saved into the Imported folder, so the question looks there.
        this.activity.setIsFromDownloadFolder(true);
        name.setText("Shared_10");
        editor.acceptButtonClick(null);
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        this.activity.setIsFromDownloadFolder(false);

        // TAGSET1 differs from the tag's TagSet1 only in letter case, and the test expects the
        // name-exists question for it.
        name.setText("TAGSET1");
        editor.acceptButtonClick(null);
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(str(R.string.txt_name_exist), ((TextView) question.findViewById(android.R.id.message)).getText().toString());
        // Answering no closes the question and keeps the editor open for another try.
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(question.isShowing() || editor.isFinishing());
        // Accepting again asks again, and yes saves under the new name.
        editor.acceptButtonClick(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        deliver(editor);
        assertEquals("TAGSET1", value(rows(1, R.id.fieldListParameters), R.string.desc_paramname));
        // 350 is the raw speed 1 behind the 35.0 shown for the tag's set, so the saved copy holds
        // the tag's values.
        assertEquals("350", savedSet("TAGSET1").getParameterByResId(R.string.desc_speed1).getCurrentValue());
    }

    @Test
    public void linearEditorShowsTheRangeMovesBySliderAndStepsAndSaves() throws Exception
    {
        startApp();
        readTag();
        ActivityEditLinear editor = (ActivityEditLinear) edit(ActivityEditLinear.class, R.string.desc_speed1);
        EditText value = editor.findViewById(R.id.edit_value);
        SeekBar slider = editor.findViewById(R.id.seekBar);
        // Speed 1 shows 35.0 from raw 350. The range starts at -61.9, which is raw -619, so the
        // slider's progress is the raw value plus 619: here 969.
        assertEquals("35.0", value.getText().toString());
        assertEquals(str(R.string.txt_value_range) + " -61.9 ... -12.0, 0.0, 12.0 ... 61.9 rpm", text(editor.findViewById(R.id.edit_range)));
        assertEquals(350 + 619, slider.getProgress());

        SeekBar.OnSeekBarChangeListener drag = shadowOf(slider).getOnSeekBarChangeListener();
        // Each pair is a slider progress and the text expected after the drag. 700 gives raw 81,
        // or 8.1 rpm; that lies in the gap between 0.0 and 12.0 and is expected as 12.0. 1000
        // gives raw 381, or 38.1, and 0 gives raw -619, or -61.9.
        String[][] slides = {{"700", "12.0"}, {"1000", "38.1"}, {"0", "-61.9"}};
        for (String[] slide : slides)
        {
            // The start and stop callbacks bracket the move as a real drag would, and the text
            // changes only after the posted work runs.
            drag.onStartTrackingTouch(slider);
            slider.setProgress(Integer.parseInt(slide[0]));
            drag.onStopTrackingTouch(slider);
            idle();
            assertEquals(slide[1], value.getText().toString());
        }

        value.setText("61.8");
        View plus = editor.findViewById(R.id.plusStep);
        plus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // The plus button is held until the value changes. The test expects it to stop at 61.9,
        // the top of the range, even while still held.
        await(() -> !value.getText().toString().equals("61.8"));
        plus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
        assertEquals("61.9", value.getText().toString());
        // An empty field, or a sign alone, is no number: the steps leave it as it is.
        for (String notANumber : new String[]{"", "-"})
        {
            value.setText(notANumber);
            plus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            // The wait gives a held button time to step, so an unchanged text shows that it did
            // not.
            Thread.sleep(300);
            idle();
            plus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
            assertEquals(notANumber, value.getText().toString());
        }

        // 5 falls between 0.0 and 12.0, outside both ranges, and 35.55 has more decimals than the
        // one the field shows. Both turn red and keep the editor open.
        for (String bad : new String[]{"5", "35.55"})
        {
            value.setText(bad);
            editor.acceptButtonClick(null);
            assertEquals(Color.RED, value.getCurrentTextColor());
            assertFalse(bad, editor.isFinishing());
        }

        editor.findViewById(R.id.edit_info).performClick();
        // The info button opens ActivityTerminal straight from the editor, so it is taken from the
        // editor's started intents, not MainActivity's.
        Activity terminal = Robolectric.buildActivity(ActivityTerminal.class, shadowOf(editor).getNextStartedActivity()).setup().get();
        Spanned terminal1 = (Spanned) ((TextView) terminal.findViewById(R.id.terminal1)).getText();
        // The terminal text must carry exactly one style span.
        assertEquals(1, terminal1.getSpans(0, terminal1.length(), StyleSpan.class).length);
        assertEquals(str(R.string.txt_explain_output_speed), text(terminal.findViewById(R.id.additional_info_explan)));

        // A comma is accepted as the decimal mark: -20,5 shows as -20.5 and is saved as raw -205,
        // in tenths.
        value.setText("-20,5");
        editor.acceptButtonClick(null);
        deliver(editor);
        assertEquals("-20.5", value(rows(1, R.id.fieldListParameters), R.string.desc_speed1));
        assertEquals("-205", savedSet("TagSet1").getParameterByResId(R.string.desc_speed1).getCurrentValue());
    }

    @Test
    public void choiceEditorMovesToTheNextChoiceAndBackKeepsTheValue() throws Exception
    {
        startApp();
        readTag();
        Activity editor = edit(ActivityEditChoice.class, R.string.desc_eco);
        View value = editor.findViewById(R.id.edit_value);
        // One click moves the choice from on to off.
        value.performClick();
        assertEquals(str(R.string.val_off), text(value));
        // Back closes the editor without taking the new choice, so the page still shows on.
        editor.onBackPressed();
        deliver(editor);
        assertEquals(str(R.string.val_on), value(rows(1, R.id.fieldListParameters), R.string.desc_eco));

        editor = edit(ActivityEditChoice.class, R.string.desc_eco);
        // Accepting after the click keeps off, which is saved as raw 4.
        editor.findViewById(R.id.edit_value).performClick();
        ((ActivityEditChoice) editor).acceptButtonClick(null);
        deliver(editor);
        assertEquals(str(R.string.val_off), value(rows(1, R.id.fieldListParameters), R.string.desc_eco));
        assertEquals("4", savedSet("TagSet1").getParameterByResId(R.string.desc_eco).getCurrentValue());
    }

    private void readTag() throws InterruptedException
    {
        // The tag arrives as a new intent before the read starts. The read opens ActivityTagRead,
        // which finishes itself once its background read ends; its result then updates
        // MainActivity.
        this.activity.onNewIntent(tagIntent());
        this.activity.readFromNfc(null);
        Activity screen = open(ActivityTagRead.class);
        await(screen::isFinishing);
        deliver(screen);
    }

    private Activity edit(Class<? extends Activity> type, int name)
    {
        // Clicks the named row on the parameters page, then builds the editor MainActivity started
        // for it and checks the editor's class.
        rows(1, R.id.fieldListParameters).get(str(name)).performClick();
        return open(type);
    }

    private Activity open(Class<? extends Activity> type)
    {
        // Takes MainActivity's next started-for-result intent, checks it targets the expected
        // class, and builds the screen from it.
        this.request = shadowOf(this.activity).getNextStartedActivityForResult();
        assertEquals(type.getName(), this.request.intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, this.request.intent).setup().get();
    }

    /** Hands the screen's result to MainActivity, which then comes to the front again. */
    private void deliver(Activity screen)
    {
        // Only a finishing screen has a final result to hand back.
        assertTrue(screen.isFinishing());
        shadowOf(this.activity).receiveResult(this.request.intent, shadowOf(screen).getResultCode(), null);
        // The pause and resume make MainActivity refresh as it does when it comes to the front.
        this.controller.pause().resume();
        idle();
    }

    /** A pager page's rows by their names, as its list adapter makes them. */
    private Map<String, View> rows(int page, int listId)
    {
        // Selecting the tab and idling let the page build its list first. The adapter makes each
        // row afresh, so rows off screen are included too.
        this.activity.getManagerContent().selectTab(page);
        idle();
        ListView list = this.activity.findViewById(listId);
        Map<String, View> rows = new HashMap<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            View row = list.getAdapter().getView(i, null, list);
            // A name seen twice keeps the later row.
            rows.put(text(row.findViewById(R.id.field_name)), row);
        }
        return rows;
    }

    private String value(Map<String, View> rows, int name)
    {
        return text(rows.get(str(name)).findViewById(R.id.field_value));
    }

    private static boolean isErrorRow(View row)
    {
        // An error row stacks its value vertically; other rows lay it out horizontally.
        return ((LinearLayout) row.findViewById(R.id.field_value).getParent()).getOrientation() == LinearLayout.VERTICAL;
    }

    /** The saved set, read back into a new active motor by the app's reader. */
    private Motor savedSet(String name)
    {
        // Reads the user-folder file the way the app does, not the Imported one.
        byte[] bytes = this.activity.getManagerFile().readParameterSet(this.activity, name, false);
        // The active motor is replaced, so after this call MainActivity holds the file's values,
        // not the edited ones.
        MainActivity.setMotor(new Motor(MainActivity.getDataFormat()));
        // Null from both check and update means the file passed the checks and loaded.
        assertNull(this.activity.getManagerFile().checkParameterSet(bytes));
        assertNull(this.activity.getManagerFile().updateParameters(name, bytes));
        return MainActivity.getMotor();
    }

    private String str(int id)
    {
        return this.activity.getString(id);
    }

    private static String text(View view)
    {
        return ((TextView) view).getText().toString();
    }
}
