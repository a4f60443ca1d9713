package com.zalrovex.smartmotorapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
import java.util.function.BooleanSupplier;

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

    /** Runs the main looper until done holds, or for about 5 s while background threads work. */
    protected static void await(BooleanSupplier done)
    {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++)
        {
            idle();
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
        idle();
    }

    /** The view showing this text, as the user finds a button. */
    protected static View withText(View view, String text)
    {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The activity MainActivity started last, built and resumed. */
    protected <T extends Activity> ActivityController<T> startedActivity(Class<T> type)
    {
        Intent intent = shadowOf(this.activity).getNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup();
    }
}
