/*
 * Runs the app once in the JVM to render its start screen to a PNG and print its texts. NFC is
 * declared present and enabled, and the tag image is loaded, before the activity is built, because
 * the activity checks the NFC state during setup. A tag intent is then delivered and the main
 * looper is advanced past the splash delay. draw lays out each view tree and paints it onto one
 * shared 1080 × 1920 bitmap, the dialog over the main screen. printTexts walks each tree
 * depth-first.
 */
package com.zalrovex.smartmotorapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrovex.smartmotorapp.stubs.MotorTagShadow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command (README): runs MainActivity under Robolectric with NFC present and enabled and
 * the stand-in tag presented, goes past the splash screen, saves a PNG of the screen under
 * target/ and prints the texts on it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        MotorTagShadow.loadImage();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent tagIntent = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, MotorTagShadow.newTag());
        // onNewIntent is called directly with an intent carrying the tag under EXTRA_TAG, as the
        // system would deliver it to an open activity.
        activity.onNewIntent(tagIntent);
        // The splash screen stays until its 2000 ms delay has passed; then the startup notes show.
        activity.getWindow().getDecorView().getViewTreeObserver().dispatchOnPreDraw();
        // The 2500 ms wait covers the 2000 ms delay and leaves time for the startup notes to show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));

        View screen = activity.getWindow().getDecorView();
        // This is null when no dialog was shown, and the check below allows for that.
        Dialog dialog = ShadowDialog.getLatestDialog();
        int width = 1080, height = 1920;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        System.out.println("Main screen:");
        draw(screen, canvas, width, height, View.MeasureSpec.EXACTLY);
        if (dialog != null && dialog.isShowing())
        {
            System.out.println("Dialog:");
            // The dialog is 972 wide and at most 1536 high, 90 % and 80 % of the screen. It is
            // drawn centred over the main screen on the same bitmap.
            draw(dialog.getWindow().getDecorView(), canvas, width * 9 / 10, height * 8 / 10, View.MeasureSpec.AT_MOST);
        }
        File png = new File("target/screen.png");
        // mkdirs creates target/ when it is missing; its return value is not checked.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png))
        {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved as " + png.getAbsolutePath());
    }

    /**
     * Lays the view out at the given size, centred on the canvas, draws it and prints its texts.
     */
    private static void draw(View view, Canvas canvas, int width, int height, int heightMode)
    {
        // The width is always exact. heightMode lets the dialog shrink to its content while the
        // main screen fills the full height.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, heightMode));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        canvas.save();
        // Centring example: a 972 × 800 dialog on the 1080 × 1920 canvas is shifted by 54 and 560.
        canvas.translate((canvas.getWidth() - view.getMeasuredWidth()) / 2f, (canvas.getHeight() - view.getMeasuredHeight()) / 2f);
        view.draw(canvas);
        // restore removes the translation, so the next draw starts again at the canvas origin.
        canvas.restore();
        printTexts(view);
    }

    private static void printTexts(View view)
    {
        // Invisible and gone views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
