/*
 * Drives the drawer's call and mail entries and the settings screens under Robolectric, and checks
 * the intents and preferences that result. Each test starts with startApp from AppTest. Activities
 * the app starts are never really launched: the test pops each started intent from the shadow
 * activity, builds the target from that intent by hand, and hands its result back with
 * receiveResult. The helpers mail and open pop the next started intent, so they must be called in
 * the same order in which the app starts activities.
 */
package com.zalrovex.smartmotorapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrovex.smartmotorapp.activities.ActivityAbout;
import com.zalrovex.smartmotorapp.activities.ActivityEditString;
import com.zalrovex.smartmotorapp.activities.ActivitySetting;
import com.zalrovex.smartmotorapp.activities.ActivitySettingsMailAddress;
import com.zalrovex.smartmotorapp.activities.ActivitySettingsMailCallback;
import com.zalrovex.smartmotorapp.activities.ActivitySettingsMailSender;
import com.zalrovex.smartmotorapp.activities.ActivitySettingsPhone;
import com.zalrovex.smartmotorapp.managers.ManagerSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

/** Calling and mailing the service from the drawer, and the settings screen. */
public class ServiceAndSettingsTest extends AppTest
{
    /**
     * Calls the service, then checks that the mail has an attachment only after a set has been
     * saved through the name editor.
     */
    @Test
    public void drawerCallsTheServiceAndMailsItTheActiveSet()
    {
        startApp();
        this.activity.findViewById(R.id.nav_main_2).performClick();
        // getNextStartedActivity removes the intent from the queue, so the dial intent must be
        // taken before mail() pops the chooser.
        Intent call = shadowOf(this.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals(Uri.parse("tel:+00 0000 00-0"), call.getData());
        // No set has been saved yet, so this first mail has no attachment.
        assertFalse(mail().hasExtra(Intent.EXTRA_STREAM));

        ((View) this.activity.findViewById(R.id.field_default_name_1).getParent()).performClick();
        // The click went to the parent row of the name field, and that row starts the string
        // editor for a result.
        ShadowActivity.IntentForResult request = shadowOf(this.activity).getNextStartedActivityForResult();
        ActivityEditString editor = Robolectric.buildActivity(ActivityEditString.class, request.intent).setup().get();
        // The editor is accepted with a null View and no typed text. Its result code is then
        // passed back to the main activity by hand.
        editor.acceptButtonClick(null);
        shadowOf(this.activity).receiveResult(request.intent, shadowOf(editor).getResultCode(), null);
        // idle runs the queued main-looper work, so the result is fully handled before the mail is
        // asked for again.
        idle();

        Intent mail = mail();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"service@company.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The attachment is a content URI whose path, lsm/default.lsm, matches the file checked
        // two lines below.
        assertEquals(Uri.parse("content://com.zalrovex.smartmotorapp.fileprovider/external_sets/lsm/default.lsm"), mail.getParcelableExtra(Intent.EXTRA_STREAM));
        // Without this flag, the app receiving the mail could not open the content URI.
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(new File(this.activity.getExternalFilesDir(null), "lsm/default.lsm").isFile());
    }

    @Test
    public void settingsShowAndChangeTheSettingsAndTheAboutScreen()
    {
        startApp();
        this.activity.findViewById(R.id.nav_main_4).performClick();
        // open pops the intent started by the nav_main_4 click and checks that it targets
        // ActivitySetting.
        ActivityController<ActivitySetting> controller = open(this.activity, ActivitySetting.class);
        ActivitySetting settings = controller.get();
        assertEquals(settings.getString(R.string.txt_phone_extern), text(settings, R.id.text_storage_2));
        settings.findViewById(R.id.check_startup).performClick();
        settings.findViewById(R.id.check_extended).performClick();
        // One click toggles each setting at once: after it, show-notes-at-startup is off and
        // extended mode is on.
        assertFalse(ManagerSettings.getShowNotesAtStartup());
        assertTrue(MainActivity.getExtendedMode());
        // The checkbox drawable follows the state: ic_bit_false for the unticked startup box,
        // ic_bit_true for the ticked extended box.
        assertEquals(R.mipmap.ic_bit_false, shadowOf(((CheckBox) settings.findViewById(R.id.check_startup)).getButtonDrawable()).getCreatedFromResId());
        assertEquals(R.mipmap.ic_bit_true, shadowOf(((CheckBox) settings.findViewById(R.id.check_extended)).getButtonDrawable()).getCreatedFromResId());

        // The three arrays run in parallel. Index i pairs a settings row with the editor it opens
        // and the preference key that editor writes.
        int[] views = {R.id.phone_number, R.id.mail_address, R.id.mail_sender_name, R.id.mail_call_back};
        Class<?>[] screens = {ActivitySettingsPhone.class, ActivitySettingsMailAddress.class, ActivitySettingsMailSender.class, ActivitySettingsMailCallback.class};
        String[] keys = {MainActivity.PREF_SERVICE_PHONE, MainActivity.PREF_SERVICE_MAIL, MainActivity.PREF_SERVICE_MAIL_SENDER, MainActivity.PREF_SERVICE_MAIL_CALLBACK};
        // Each row is edited twice. With done 0 the value is confirmed through the third child of
        // the field's parent; with done 1 through the keyboard's Done action.
        for (int i = 0; i < views.length; i++)
            for (int done = 0; done < 2; done++)
            {
                settings.findViewById(views[i]).performClick();
                // The settings screen is paused while the editor is open and resumed only after
                // the result, and the row text is checked after that resume.
                controller.pause();
                ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
                // asSubclass narrows Class<?> to an Activity type so that buildActivity accepts
                // it.
                Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), request.intent).setup().get();
                EditText field = screen.findViewById(R.id.edit_value);
                // The editor opens holding the text that the settings row currently shows.
                assertEquals(text(settings, views[i]), field.getText().toString());
                field.setText("");
                field.onEditorAction(EditorInfo.IME_ACTION_DONE);
                // Done on an empty field leaves the editor open, so an empty value is not
                // accepted.
                assertFalse(screen.isFinishing());
                // Every step gets its own value: for example i 2 and done 1 give "new 21". A value
                // left over from an earlier step would therefore fail the checks.
                field.setText("new " + i + done);
                if (done == 1)
                    field.onEditorAction(EditorInfo.IME_ACTION_DONE);
                else
                    ((ViewGroup) field.getParent()).getChildAt(2).performClick();
                assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
                shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK, null);
                // Each value is stored in a preferences file named after its key, under that same
                // key.
                assertEquals("new " + i + done, this.activity.getSharedPreferences(keys[i], 0).getString(keys[i], null));
                controller.resume();
                assertEquals("new " + i + done, text(settings, views[i]));
            }

        settings.findViewById(R.id.phone_number).performClick();
        ActivitySettingsPhone phone = open(settings, ActivitySettingsPhone.class).get();
        // Back on the phone editor finishes it with RESULT_CANCELED, and that result is not passed
        // on to the settings screen.
        phone.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(phone.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(phone).getResultCode());

        // resetSettings restores the four service values. The asserts below show that it leaves
        // the two checkbox settings unchanged.
        settings.resetSettings(null);
        assertEquals("+00 0000 00-0", text(settings, R.id.phone_number));
        assertEquals("service@company.example", text(settings, R.id.mail_address));
        assertEquals(settings.getString(R.string.settings_3_2_default), text(settings, R.id.mail_sender_name));
        assertEquals(settings.getString(R.string.settings_3_3_default), text(settings, R.id.mail_call_back));
        assertFalse(ManagerSettings.getShowNotesAtStartup());
        assertTrue(MainActivity.getExtendedMode());

        settings.showAboutActivity(null);
        Activity about = open(settings, ActivityAbout.class).get();
        assertEquals(about.getString(R.string.txt_about_version, "1.0"), text(about, R.id.about_version));
    }

    /** Taps the drawer's mail entry; returns the mail offered through the chooser. */
    private Intent mail()
    {
        // nav_main_3 starts a chooser, and the send intent is carried inside it under
        // EXTRA_INTENT.
        this.activity.findViewById(R.id.nav_main_3).performClick();
        Intent chooser = shadowOf(this.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static <T extends Activity> ActivityController<T> open(Activity from, Class<T> type)
    {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails if the app started a different activity from the expected one.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    private static String text(Activity screen, int id)
    {
        // The cast fails if the id belongs to a view that is not a TextView.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
