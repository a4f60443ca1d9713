/*
 * Checks the launch sequence of MainActivity, the notice shown when NFC is off, and the back
 * button, including what survives a simulated restart. restart takes the activity down, clears
 * static state through AppTest's resetApp, forgets earlier dialogs with ShadowDialog.reset and
 * starts again. Later dialog checks therefore see only the dialogs of the new start. passNotes
 * requires the startup notes to be showing; it presses their start button and returns the dialog.
 */
package com.zalrovex.smartmotorapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.nfc.NfcAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.zalrovex.smartmotorapp.dialogs.DialogStartup;
import com.zalrovex.smartmotorapp.managers.ManagerSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The start, the back button and what survives a restart. */
public class StartAndBackTest extends AppTest
{
    /** Taps the startup notes' start button, optionally after ticking "don't show again". */
    private DialogStartup passNotes(boolean dontShowAgain)
    {
        // getDialogStartup returns null once the notes are gone, as the asserts after passNotes
        // show.
        DialogStartup notes = this.activity.getDialogStartup();
        assertTrue(notes.isShowing());
        if (dontShowAgain)
            notes.findViewById(R.id.check_startup).performClick();
        // withText from AppTest finds, inside the dialog's view tree, the view that shows the
        // start button's text.
        withText(notes.getWindow().getDecorView(), this.activity.getString(R.string.btn_start)).performClick();
        return notes;
    }

    /** What a new process starts with: the app's static state forgotten, its files and preferences kept. */
    private void restart()
    {
        // The activity goes through pause, stop and destroy before its static state is cleared.
        this.controller.pause().stop().destroy();
        resetApp();
        // Without this reset, ShadowDialog would still list the dialogs from the previous start.
        ShadowDialog.reset();
        startApp();
    }

    private static String dialogMessage(Dialog dialog)
    {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void startShowsTheNotesThenTheMainScreenAndDontShowAgainHolds()
    {
        // A phone retries the held splash frame every few ms; the notes still open once.
        this.controller = Robolectric.buildActivity(MainActivity.class).setup();
        this.activity = this.controller.get();
        // Ten pre-draw passes 200 ms apart, plus 300 ms afterwards, come to 2300 ms. That is past
        // the splash screen's 2000 ms delay.
        for (int i = 0; i < 10; i++)
        {
            this.activity.getWindow().getDecorView().getViewTreeObserver().dispatchOnPreDraw();
            idleFor(200);
        }
        idleFor(300);
        // No AlertDialog was shown on this start.
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog));
        assertNotNull(this.activity.findViewById(R.id.drawer_layout));
        assertEquals(4, ((ViewPager) this.activity.findViewById(R.id.pager)).getAdapter().getCount());
        passNotes(false);
        // The 2500 ms wait lets the dismissal finish before getDialogStartup is expected to be
        // null.
        idleFor(2500);
        assertNull(this.activity.getDialogStartup());

        restart();
        DialogStartup notes = passNotes(true);
        // Ticking the box stores the choice in ManagerSettings, and that choice survives the next
        // restart.
        assertFalse(notes.isShowing());
        assertNull(this.activity.getDialogStartup());
        assertFalse(ManagerSettings.getShowNotesAtStartup());

        restart();
        assertNull(this.activity.getDialogStartup());
        // With the choice stored, the third start shows no dialog at all.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void nfcSwitchedOffIsNoticed()
    {
        // NFC is switched off before the activity is built, so the notice appears during setup.
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(false);
        this.activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice instanceof AlertDialog && notice.isShowing());
        assertEquals(this.activity.getString(R.string.txt_nfc_not_active), dialogMessage(notice));
    }

    @Test
    public void backClosesTheDrawerFirstThenAsksAndSettingsAndTheLastSetSurvive() throws Exception
    {
        // Alpha is saved with 12345 as its speed1 value before the app starts, so the set appears
        // in the list.
        ParameterSetsTest.saveSet("Alpha", ParameterSetsTest.dir(false), "12345");
        startApp();
        passNotes(false);
        ListView sets = this.activity.findViewById(R.id.fieldListSets);
        // The row view is taken straight from the adapter and clicked. Loading the set runs
        // asynchronously, so the await below confirms that row 1 is Alpha.
        sets.getAdapter().getView(1, null, sets).performClick();
        await(() -> "Alpha".equals(ParameterSetsTest.motorName()));
        ManagerSettings.setServicePhone("+49 30 1234");

        DrawerLayout drawer = this.activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        this.activity.getOnBackPressedDispatcher().onBackPressed();
        // The drawer closes by animation. Fifty steps of 20 ms, each followed by computeScroll,
        // run the animation to its end.
        for (int i = 0; i < 50; i++)
        {
            idleFor(20);
            drawer.computeScroll();
        }
        assertFalse("the first back closes the open drawer", drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);

        // With the drawer closed, the second back asks before closing the app.
        this.activity.getOnBackPressedDispatcher().onBackPressed();
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(this.activity.getString(R.string.txt_really_close), dialogMessage(question));
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(this.activity.isFinishing());

        restart();
        // After the restart the last set is reopened asynchronously, so the test waits until a
        // motor exists and is named Alpha.
        await(() -> MainActivity.getMotor() != null && "Alpha".equals(ParameterSetsTest.motorName()));
        assertEquals("Alpha", ParameterSetsTest.motorName());
        assertEquals("12345", MainActivity.getMotor().getParameterByResId(R.string.desc_speed1).getCurrentValue().toString());
        assertEquals("+49 30 1234", ManagerSettings.getServicePhone());
    }
}
