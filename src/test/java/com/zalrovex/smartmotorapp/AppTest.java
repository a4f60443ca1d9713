package com.zalrovex.smartmotorapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;

import com.zalrovex.smartmotorapp.managers.ManagerSettings;
import com.zalrovex.smartmotorapp.stubs.MotorTagShadow;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.time.Duration;

/**
 * Shared start of the app tests: NFC present and enabled, the stand-in tag's memory loaded, the
 * app's static state as after a fresh start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void resetApp()
    {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        MotorTagShadow.loadImage();
        // Static fields outlive a test in Robolectric's class loader.
        MainActivity.setMotor(null);
        MainActivity.setGhost(null);
        MainActivity.setEditParameter(null);
        MainActivity.setLastNfcTag(null);
        MainActivity.setExtendedMode(false);
        MainActivity.readWriteProgress = false;
        ManagerSettings.setShowNotesAtStartup(null);
        ManagerSettings.setServicePhone(null);
        ManagerSettings.setServiceMailAddress(null);
        ManagerSettings.setServiceMailSender(null);
        ManagerSettings.setServiceMailCallback(null);
    }

    /** Starts MainActivity and lets the splash screen's delay pass. */
    protected MainActivity startApp()
    {
        this.controller = Robolectric.buildActivity(MainActivity.class).setup();
        this.activity = this.controller.get();
        this.activity.getWindow().getDecorView().getViewTreeObserver().dispatchOnPreDraw();
        idleFor(2500);
        return this.activity;
    }

    /** Runs what background threads and the screens posted to the main looper. */
    protected static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Holds the stand-in tag to the phone, as Android hands it to the activity in front. */
    protected static Intent tagIntent()
    {
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, MotorTagShadow.newTag());
    }

    /** The activity MainActivity started last, built and resumed. */
    protected <T extends Activity> ActivityController<T> startedActivity(Class<T> type)
    {
        Intent intent = shadowOf(this.activity).getNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup();
    }
}
