/*
 * Runs the read, write and restore tag screens end to end against the tag memory held by
 * MotorTagShadow. A test clicks a main-screen button found by its text. scan then builds the
 * activity that MainActivity started for a result, lets a consumer type into it and delivers a tag
 * intent, and deliver passes the screen's result back. The fields request and scanned hold the
 * latest request and screen between these helpers, so deliver and later newIntent calls act on the
 * most recent scan. breakTag injects tag faults, and fixSector0 recomputes the checksum after a
 * deliberate edit so that only the intended fault remains.
 */
package com.zalrovex.smartmotorapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zalrovex.smartmotorapp.activities.ActivityEditChoice;
import com.zalrovex.smartmotorapp.activities.ActivityTagRead;
import com.zalrovex.smartmotorapp.activities.ActivityTagRestore;
import com.zalrovex.smartmotorapp.activities.ActivityTagWrite;
import com.zalrovex.smartmotorapp.enums.MotorType;
import com.zalrovex.smartmotorapp.managers.ManagerFile;
import com.zalrovex.smartmotorapp.models.Checksum;
import com.zalrovex.smartmotorapp.models.Motor;
import com.zalrovex.smartmotorapp.models.Parameter;
import com.zalrovex.smartmotorapp.nfcHandling.TagHandler;
import com.zalrovex.smartmotorapp.nfcHandling.TagReader;
import com.zalrovex.smartmotorapp.stubs.MotorTagShadow;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.function.Consumer;

/** Reading a tag into a set, writing the active set, restoring factory settings. */
public class TagJobsTest extends AppTest
{
    /**
     * The last request MainActivity started for a result; deliver answers it.
     */
    private ShadowActivity.IntentForResult request;
    /**
     * The last tag screen that was built, kept so a test can present the tag to that same screen
     * again.
     */
    private ActivityController<? extends Activity> scanned;

    @Before
    public void resetTagState()
    {
        // The checksum-valid flags are reached through a static getter. Refilling them with true
        // before each test stops failed checksums from leaking between tests.
        Arrays.fill(TagHandler.getChecksumValid(), true);
    }

    @Test
    public void readTagIntoNewSetAndAskBeforeOverwriting()
    {
        startApp();
        // An imported set is open: the set read from the motor belongs to the app folder.
        this.activity.setIsFromDownloadFolder(true);
        readTag();
        assertFalse(this.activity.getIsFromDownloadFolder());
        assertNull(MainActivity.getGhost());
        assertEquals("TagSet1", name(MainActivity.getMotor()));
        assertEquals("350", speed1(MainActivity.getMotor()));
        // The read set is saved as TagSet1.lsm in the app folder.
        assertTrue(setFile("TagSet1").exists());

        // The second read finds a set of the same name and asks first. Until that question is
        // answered, the edited 500 stays.
        MainActivity.getMotor().getParameterByResId(R.string.desc_speed1).setCurrentValue(500, true);
        this.activity.setIsFromDownloadFolder(true);
        readTag();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(this.activity.getString(R.string.txt_name_exist), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("500", speed1(MainActivity.getMotor()));
        // Confirming overwrites the open set with the tag's values, which brings speed1 back to
        // 350.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(this.activity.getIsFromDownloadFolder());
        assertNull(MainActivity.getGhost());
        assertEquals("350", speed1(MainActivity.getMotor()));
    }

    @Test
    public void readErrorScreens() throws Exception
    {
        startApp();
        // {altered block or -1 for a missing tag, second altered block or -2, expected texts of rows 2 and 1}
        int[][] cases = {{20, -2, R.string.txt_no_ident, 0}, {70, -2, R.string.txt_need_write_again_or_factory, R.string.txt_paramset_invalid},
                {70, 100, R.string.txt_need_write_again, R.string.txt_paramset_invalid}, {-1, -2, R.string.txt_bad_connection, 0}};
        // Each case reloads the clean image first, so faults never add up across cases.
        for (int[] c : cases)
        {
            MotorTagShadow.loadImage();
            breakTag(c[0]);
            // breakTag(-2) changes nothing, so a second entry of -2 leaves a single fault.
            breakTag(c[1]);
            click(R.string.btn_read_motor);
            Activity screen = scan(ActivityTagRead.class, null);
            assertErrorScreen(screen, R.id.text_read_21, c[2], R.id.image_read_scan);
            // A 0 in the fourth entry means row 1 stays empty.
            assertEquals(c[3] == 0 ? "" : screen.getString(c[3]), text(screen, R.id.text_read_11));
            assertFalse(screen.isFinishing());
        }
        assertNull(MainActivity.getMotor());

        MotorTagShadow.loadImage();
        // fixSector0 repairs the checksum after byte 0 is changed to 4, so the changed value is
        // the only fault left, and it is reported as a bad version.
        MotorTagShadow.memory()[0] = 4;
        fixSector0();
        click(R.string.btn_read_motor);
        assertErrorScreen(scan(ActivityTagRead.class, null), R.id.text_read_21, R.string.txt_bad_version, R.id.image_read_scan);
    }

    @Test
    public void writeEditedSetWithNewPin() throws Exception
    {
        startApp();
        readTag();
        MainActivity.getMotor().getParameterByResId(R.string.desc_speed1).setCurrentValue(400, true);
        // The saved file is deleted first, so the final check proves that writing saves the set
        // again.
        setFile("TagSet1").delete();
        click(R.string.btn_write_motor);
        Activity screen = scan(ActivityTagWrite.class, s -> {
            ((EditText) s.findViewById(R.id.edit_write_2)).setText("1234");
            ((EditText) s.findViewById(R.id.edit_write_3)).setText("1234");
        });
        // Writing finishes asynchronously, so await polls until the screen is finishing.
        await(screen::isFinishing);
        deliver(screen);

        // A fresh TagReader reads the tag memory back into a new Motor, with the same 3 passed to
        // checkDataRead and to Motor. This proves the edited speed, the PIN and the name reached
        // the tag.
        TagReader reader = new TagReader();
        reader.read();
        reader.checkDataRead(3);
        Motor tag = new Motor(3);
        reader.updateParameters(tag);
        assertEquals("400", speed1(tag));
        assertEquals("1234", tag.getParameterByResId(R.string.desc_pin).getCurrentValue().toString());
        assertEquals("TagSet1", name(tag));
        assertTrue(setFile("TagSet1").exists());
    }

    @Test
    public void writeErrorScreens() throws Exception
    {
        startApp();
        // The write is refused before any tag access: the first row shows the error, and the
        // second names the speed1 parameter.
        MainActivity.setMotor(new Motor(MotorType.msemaxx063_42, 3));
        click(R.string.btn_write_motor);
        Activity screen = scan(ActivityTagWrite.class, null);
        assertErrorScreen(screen, R.id.text_write_11, R.string.txt_wrong_imax_or_speed1, R.id.image_write_scan);
        assertTrue(text(screen, R.id.text_write_21).contains(screen.getString(R.string.desc_speed1)));
        // After an error the PIN field edit_write_1 is no longer in the screen's view tree.
        assertNull(screen.findViewById(R.id.edit_write_1));

        breakTag(-3);
        // The copy taken before the attempt lets the test prove that the write-protected tag is
        // left untouched.
        byte[] before = MotorTagShadow.memory().clone();
        click(R.string.btn_write_motor);
        assertErrorScreen(scan(ActivityTagWrite.class, null), R.id.text_write_21, R.string.txt_write_protected, R.id.image_write_scan);
        assertArrayEquals(before, MotorTagShadow.memory());
        // The PIN fields are gone after an error; the same screen shows the next one too.
        breakTag(-1);
        this.scanned.newIntent(tagIntent());
        assertErrorScreen(this.scanned.get(), R.id.text_write_21, R.string.txt_unknown_error, R.id.image_write_scan);

        MotorTagShadow.loadImage();
        breakTag(20);
        click(R.string.btn_write_motor);
        assertErrorScreen(scan(ActivityTagWrite.class, null), R.id.text_write_21, R.string.txt_no_ident, R.id.image_write_scan);

        breakTag(-1);
        click(R.string.btn_write_motor);
        assertErrorScreen(scan(ActivityTagWrite.class, null), R.id.text_write_21, R.string.txt_unknown_error, R.id.image_write_scan);

        MotorTagShadow.loadImage();
        click(R.string.btn_write_motor);
        // Only the second PIN field is filled, so it differs from the empty third field.
        assertErrorScreen(scan(ActivityTagWrite.class, s -> ((EditText) s.findViewById(R.id.edit_write_2)).setText("1111")),
                R.id.text_write_21, R.string.txt_pin_not_equal, R.id.image_write_scan);

        // A motor in data format 1 refuses mechanically coupled motors; No through the choice editor, then it is written.
        readTag();
        Parameter coupled = MainActivity.getMotor().getParameterByResId(R.string.desc_mechanically_connected);
        coupled.setCurrentValue(77, true);
        MotorTagShadow.memory()[0] = 1;
        // Without fixSector0, the changed byte 0 would show up as a checksum error instead of the
        // intended format.
        fixSector0();
        click(R.string.btn_write_motor);
        screen = scan(ActivityTagWrite.class, null);
        assertErrorScreen(screen, R.id.text_write_11, R.string.txt_wrong_imax_or_speed1, R.id.image_write_scan);
        assertEquals(screen.getString(R.string.desc_mechanically_connected), text(screen, R.id.text_write_21).trim());
        this.activity.showEditChoiceActivity(coupled);
        ActivityController<ActivityEditChoice> editor = startedActivity(ActivityEditChoice.class);
        // One step to the next choice, then accept. The result is handed back to MainActivity by
        // hand, and the next write succeeds.
        editor.get().nextValueClick(null);
        editor.get().acceptButtonClick(null);
        assertTrue(editor.get().isFinishing());
        shadowOf(this.activity).receiveResult(editor.getIntent(), shadowOf(editor.get()).getResultCode(), null);
        click(R.string.btn_write_motor);
        screen = scan(ActivityTagWrite.class, null);
        await(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void restoreFactorySettingsWithPin()
    {
        startApp();
        // The tag is locked with PIN 1234, the same PIN that is typed on the restore screen.
        breakTag(-3);
        this.activity.findViewById(R.id.nav_main_1).performClick();
        Activity screen = scan(ActivityTagRestore.class, s -> ((EditText) s.findViewById(R.id.edit_restore_1)).setText("1234"));
        await(screen::isFinishing);
        deliver(screen);
        byte[] memory = MotorTagShadow.memory();
        // Blocks are 4 bytes each, so this checks that after the restore blocks 64 to 78, bytes
        // 256 to 315, equal blocks 96 to 110, bytes 384 to 443.
        assertArrayEquals(Arrays.copyOfRange(memory, 96 * 4, 111 * 4), Arrays.copyOfRange(memory, 64 * 4, 79 * 4));
        assertEquals("Factory", name(MainActivity.getMotor()));
        assertEquals("357", speed1(MainActivity.getMotor()));
        assertTrue(setFile("Factory").exists());
    }

    @Test
    public void restoreErrorScreens() throws Exception
    {
        startApp();
        // {altered block, or -1 missing tag, -3 PIN 1234; expected text}
        int[][] cases = {{-3, R.string.txt_write_protected}, {20, R.string.txt_no_ident}, {100, R.string.txt_no_factory}, {-1, R.string.txt_bad_connection}};
        for (int[] c : cases)
        {
            MotorTagShadow.loadImage();
            breakTag(c[0]);
            this.activity.findViewById(R.id.nav_main_1).performClick();
            assertErrorScreen(scan(ActivityTagRestore.class, null), R.id.text_restore_21, c[1], R.id.image_restore_scan);
        }
        // None of the failed restores set a motor.
        assertNull(MainActivity.getMotor());

        // The PIN field is gone after an error; the same screen shows the next one, then restores.
        MotorTagShadow.loadImage();
        breakTag(20);
        this.scanned.newIntent(tagIntent());
        assertErrorScreen(this.scanned.get(), R.id.text_restore_21, R.string.txt_no_ident, R.id.image_restore_scan);
        MotorTagShadow.loadImage();
        // With a clean image, the same screen restores and finishes with RESULT_OK.
        this.scanned.newIntent(tagIntent());
        await(this.scanned.get()::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(this.scanned.get()).getResultCode());
    }

    // ===== helpers =====

    private void readTag()
    {
        click(R.string.btn_read_motor);
        Activity screen = scan(ActivityTagRead.class, null);
        await(screen::isFinishing);
        deliver(screen);
    }

    /** Builds the tag screen MainActivity started, lets the user type, then holds the tag to it. */
    private <T extends Activity> T scan(Class<T> type, Consumer<T> userInput)
    {
        this.request = shadowOf(this.activity).getNextStartedActivityForResult();
        assertEquals(type.getName(), this.request.intent.getComponent().getClassName());
        // The last tag is cleared so that no tag from an earlier scan is left over when the screen
        // starts.
        MainActivity.setLastNfcTag(null);
        // setup runs create, start and resume before the tag intent arrives, as when a tag is held
        // to a screen that is already open.
        ActivityController<T> screen = Robolectric.buildActivity(type, this.request.intent).setup();
        this.scanned = screen;
        if (userInput != null)
            userInput.accept(screen.get());
        screen.newIntent(tagIntent());
        return screen.get();
    }

    private void deliver(Activity screen)
    {
        // The screen's result code and data are forwarded unchanged, and idle lets MainActivity
        // process them.
        shadowOf(this.activity).receiveResult(this.request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
    }

    private static void assertErrorScreen(Activity screen, int textView, int text, int imageView) throws Exception
    {
        String expected = screen.getString(text);
        // The screen updates its texts asynchronously, so the expected text is polled for first.
        await(() -> expected.equals(text(screen, textView)));
        assertEquals(expected, text(screen, textView));
        // A scan tick that was already on its way when the animation stopped comes late.
        Field tick = screen.getClass().getDeclaredField("scanPic");
        tick.setAccessible(true);
        ((Runnable) tick.get(screen)).run();
        assertEquals(R.mipmap.ic_nfc_error, shadowOf(((ImageView) screen.findViewById(imageView)).getDrawable()).getCreatedFromResId());
    }

    /** Alters one byte of the block; -1 takes the tag away, -2 leaves it as it is, -3 locks it with PIN 1234. */
    private static void breakTag(int block)
    {
        // XOR with 1 flips the lowest bit of the block's first byte; for example, block 20 alters
        // byte 80.
        if (block >= 0)
            MotorTagShadow.memory()[block * 4] ^= 0x01;
        else if (block == -1)
            MotorTagShadow.setPresent(false);
        else if (block == -3)
            MotorTagShadow.setPin(1234);
    }

    private static void fixSector0()
    {
        // The CRC covers blocks 0 to 26, bytes 0 to 107. It is stored low byte first in block 27,
        // bytes 108 to 111.
        long crc = Checksum.GetCrcChecksum(MotorTagShadow.memory(), 0, 27 * 4);
        for (int i = 0; i < 4; i++)
            MotorTagShadow.memory()[27 * 4 + i] = (byte) (crc >> (8 * i));
    }

    private void click(int textId)
    {
        String wanted = this.activity.getString(textId);
        // Depth-first search with an explicit stack. The first TextView whose text equals the
        // wanted string is clicked, and the search stops.
        ArrayDeque<View> views = new ArrayDeque<>();
        views.push(this.activity.getWindow().getDecorView());
        while (!views.isEmpty())
        {
            View view = views.pop();
            // contentEquals compares the text as a CharSequence, so styled text matches too.
            if (view instanceof TextView && wanted.contentEquals(((TextView) view).getText()))
            {
                view.performClick();
                return;
            }
            if (view instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                    views.push(((ViewGroup) view).getChildAt(i));
        }
        fail("no view shows " + wanted);
    }

    private static String text(Activity screen, int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private File setFile(String name)
    {
        // The set file is named after the set plus .lsm, for example TagSet1.lsm, in the directory
        // getDirectory returns for false.
        return new File(new ManagerFile().getDirectory(this.activity, false), name + ".lsm");
    }

    private String name(Motor motor)
    {
        // The display value is trimmed, so padding around the name does not affect comparisons.
        return Helper.getCurrentValueForDisplay(this.activity, motor.getParameterByResId(R.string.desc_paramname)).trim();
    }

    private static String speed1(Motor motor)
    {
        return motor.getParameterByResId(R.string.desc_speed1).getCurrentValue().toString();
    }
}
