package com.zalrovex.smartmotorapp.activities;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.core.content.res.ResourcesCompat;

import com.zalrovex.smartmotorapp.MainActivity;
import com.zalrovex.smartmotorapp.R;
import com.zalrovex.smartmotorapp.enums.ErrorType;
import com.zalrovex.smartmotorapp.nfcHandling.TagHandler;

import java.util.Timer;
import java.util.TimerTask;

/**
 * defines the restore activity
 *
 */

public class ActivityTagRestore extends ComponentActivity {

    /**
     * object for performing the restoring business logic
     */
    private TagHandler handler;

    /**
     * nfc feature available and enabled
     */
    private boolean nfcActive;

    /**
     * the worker thread
     */
    private Thread workThread = null;

    /**
     * pending intent for onResume/onPause steps of the nfc scanner
     */
    private PendingIntent pendingIntent;

    /**
     * changer for waiting image
     */
    Runnable scanPic;

    /**
     * timer for the clock driven changing of the waiting image
     */
    private Timer pictureTimer;

    /**
     * task for the timer
     */
    private TimerTask timerTask;

    /**
     * view for the nfc symbol
     */
    private ImageView scanImage;

    /**
     * changer for error text
     */
    Runnable showErrorText;

    /**
     * id for the actual used resource picture
     */
    private int currentImageId;

    /**
     * was came in the statemachine to an error
     */
    private boolean hadError;

    /**
     * carrier for an arising error type
     */
    private ErrorType errorType;

    /**
     * input field of the restore dialog
     */
    private EditText editText;

    /**
     * content of the first message window
     */
    private int text0 = -1;

    /**
     * content of the second message window
     */
    private int text1 = -1;

    /**
     * content of the third message window
     */
    private int text2 = -1;

    /**
     * content of the fourth message window
     */
    private int text3 = -1;

    /**
     * content of the fifth message window
     */
    private int text4 = -1;


    /**
     * sets up the image changer and the error text changer
     */
    public ActivityTagRestore() {
        super();

        scanPic = new Runnable() {
            @Override
            public void run() {
                switch (currentImageId) {
                    case R.mipmap.ic_nfc0:currentImageId = R.mipmap.ic_nfc1;
                        break;
                    case R.mipmap.ic_nfc1:currentImageId = R.mipmap.ic_nfc2;
                        break;
                    case R.mipmap.ic_nfc2:currentImageId = R.mipmap.ic_nfc3;
                        break;
                    case R.mipmap.ic_nfc3:currentImageId = R.mipmap.ic_nfc0;
                        break;
                    // Any other id is left unchanged, so a tick that arrives after the error image
                    // has been shown does not alter currentImageId.
                    default:
                }
                scanImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                        currentImageId, null));
            }
        };

        showErrorText = new Runnable() {
            @Override
            public void run() {
                // A tick already on its way when the timer stops shows currentImageId, so it
                // becomes the error image below.
                stopAnimation();
                hadError = true;
                if (errorType == ErrorType.CrcError) {
                    text0 = -1;
                    boolean[] checkSumValid = TagHandler.getChecksumValid();
                    if (!checkSumValid[0]) {
                        text1 = -1;
                        text2 = R.string.txt_no_ident;
                    } else {
                        // When both checks pass, text1 and text2 keep whatever values they held
                        // before.
                        if (!checkSumValid[3]) {
                            text1 = -1;
                            text2 = R.string.txt_no_factory;
                        }
                    }
                    text3 = -1;
                    text4 = -1;
                } else if (errorType == ErrorType.FormatError) {
                    text0 = -1;
                    text1 = -1;
                    text2 = R.string.txt_bad_version;
                    text3 = -1;
                    text4 = -1;
                } else if (errorType == ErrorType.WriteProtection) {
                    text0 = -1;
                    text1 = -1;
                    text2 = R.string.txt_write_protected;
                    text3 = -1;
                    text4 = -1;
                } else if (errorType == ErrorType.ReadError) {
                    text0 = -1;
                    text1 = -1;
                    text2 = R.string.txt_bad_connection;
                    text3 = -1;
                    text4 = -1;
                } else {
                    text0 = -1;
                    text1 = -1;
                    text2 = R.string.txt_unknown_error;
                    text3 = -1;
                    text4 = -1;
                }
                // Passing false clears the labels, and at position 2 it removes the input field
                // from the layout.
                showTextInTextView(0, text0, false);
                showTextInTextView(1, text1, false);
                showTextInTextView(2, text2, false);
                showTextInTextView(3, text3, false);
                showTextInTextView(4, text4, false);
                currentImageId = R.mipmap.ic_nfc_error;
                scanImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                        R.mipmap.ic_nfc_error, null));
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dd_activity_restore);

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {

            @Override
            public void handleOnBackPressed() {
                onBackPressedCallBack();
            }
        });

        // SINGLE_TOP delivers a scanned tag to this instance through onNewIntent instead of
        // starting a new activity. FLAG_MUTABLE lets the NFC system add the tag extras to the
        // intent.
        pendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, this.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_MUTABLE);

        scanImage = findViewById(R.id.image_restore_scan);

        // This is evaluated once, and while it is false onNewIntent ignores every tag.
        nfcActive = MainActivity.getNfcAdapter() != null &&
                MainActivity.getNfcAdapter().isEnabled();

        if (!nfcActive) {
            // show error message if nfc not set up on device
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.txt_nfc_not_active)
                    .setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            MainActivity.readWriteProgress = false;
                            ActivityTagRestore.this.finish();
                        }
                    }).show();
        }

        editText = findViewById(R.id.edit_restore_1);
        // This keeps the full-screen extract editor from covering the layout in landscape.
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if ((keyEvent.getAction() == KeyEvent.ACTION_UP) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    handleEditText(editText);
                }
                // Returning false lets the key event continue through normal handling.
                return false;
            }
        });

        initTextViews();
    }


    @Override
    protected void onResume() {
        super.onResume();

        if (MainActivity.getNfcAdapter() != null) {
            // The shared readWriteProgress flag keeps a second restore from starting while one
            // runs. It is cleared when restore finishes, on back and in onStop.
            if ((!MainActivity.readWriteProgress)) {
                // A tag already held by MainActivity is restored at once, with fromResume true, so
                // most errors stay silent.
                if (MainActivity.getLastNfcTag() != null) {
                    MainActivity.readWriteProgress = true;
                    startAnimation();
                    startRestore(true);
                }

                // starting the foreground dispatch
                MainActivity.getNfcAdapter().enableForegroundDispatch(this,
                        pendingIntent, MainActivity.intentFilters, MainActivity.techLists);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (MainActivity.getNfcAdapter() != null) {
            // Foreground dispatch must be disabled before the activity pauses, to match
            // enableForegroundDispatch in onResume.
            MainActivity.getNfcAdapter().disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopAnimation();

        // This clears the flag so that a later onResume or scan can start a restore again.
        MainActivity.readWriteProgress = false;
    }

    /**
     * handler for back click on side
     */
    public void onBackPressedCallBack() {
        setResult(RESULT_CANCELED);
        stopAnimation();
        MainActivity.readWriteProgress = false;
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {

        String nfcAction = intent.getAction();
        if ((nfcActive) && (!MainActivity.readWriteProgress)) {
            MainActivity.readWriteProgress = true;

            // getting tag info from intent
            if ((NfcAdapter.ACTION_TECH_DISCOVERED.equals(nfcAction)) ||
                    (NfcAdapter.ACTION_TAG_DISCOVERED.equals(nfcAction))) {

                // The typed getParcelableExtra exists only from API 33. Older versions use the
                // untyped call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    MainActivity.setLastNfcTag(intent.getParcelableExtra(
                            NfcAdapter.EXTRA_TAG, Tag.class));
                } else {
                    MainActivity.setLastNfcTag(intent.getParcelableExtra(
                            NfcAdapter.EXTRA_TAG));
                }

                if (MainActivity.getLastNfcTag() != null) {
                    startAnimation();
                    startRestore(false);
                }
            }
        }
    }


    /**
     * starts restoring the nfc tag on a worker thread
     * @param fromResume true onResume, false if called from onNewIntent
     */
    public void startRestore(boolean fromResume) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                //noinspection SynchronizationOnLocalVariableOrMethodParameter
                synchronized(MainActivity.READWRITELOCK) {
                    restore(fromResume);
                }
            }
        };
        workThread = new Thread(runnable);
        workThread.start();
    }

    /**
     * restores the factory settings on the nfc tag; runs on the worker thread
     * @param fromResume true onResume, false if called from onNewIntent
     */
    void restore(boolean fromResume) {
        // The error is cleared first so that showErrorText never shows the result of an earlier
        // attempt.
        errorType = null;

        // The entered text is passed unchanged to restoreFactorySettings. The padding from
        // handleEditText applies only if Enter was pressed. The field is read through its
        // reference, which stays valid after an error has removed it from the layout.
        String editContent = editText.getEditableText().toString();

        handler = new TagHandler();
        errorType = handler.restoreFactorySettings(editContent);

        if (errorType != null) {
            MainActivity.readWriteProgress = false;
            stopAnimation();
            // A restore started from onResume with a tag remembered earlier shows only a
            // write-protection error. Any other error just stops the animation and leaves the
            // prompt on screen. A restore started by a new scan shows every error.
            if ((!fromResume)||(errorType.equals(ErrorType.WriteProtection))) {
                setErrorState();
            }
        } else {
            // On success the ghost is replaced by the format read from the tag before the
            // parameters are updated from it. The caller then gets RESULT_OK.
            MainActivity.setGhost(handler.getDataFormat());
            handler.updateParameters(MainActivity.getGhost());

            MainActivity.readWriteProgress = false;
            stopAnimation();
            setResult(RESULT_OK);
            finish();
        }
    }


    /**
     * starts the change of the waiting image
     */
    private void startAnimation() {
        currentImageId = R.mipmap.ic_nfc0;
        timerTask = new TimerTask() {
            @Override
            public void run() {
                changePicture();
            }
        };
        pictureTimer = new Timer();
        // The frame changes every 400 ms with no initial delay, so the four frames make one full
        // cycle in 1.6 s. Ticks run on the timer thread and are posted to the UI thread.
        pictureTimer.schedule(timerTask, 0, 400);
    }

    /**
     * stops the change of the waiting image
     */
    void stopAnimation() {
        // pictureTimer is null until the first animation has started.
        if ( pictureTimer !=null) {
            pictureTimer.cancel();
        }
    }

    /**
     * triggers the image changer
     */
    void changePicture() {
        runOnUiThread(scanPic);
    }

    /**
     * triggers the image/text changer
     */
    private void setErrorState() {
        runOnUiThread(showErrorText);
    }

    /**
     * restores the text on the message panel
     */
    private void initTextViews() {
        // On the first open after a click, the default texts are loaded and the flag is consumed.
        // Otherwise the current texts are redrawn, hidden if an error occurred, and the matching
        // image is shown.
        if (MainActivity.startedByClick) {
            text0 = R.string.write_dialog0;
            text1 = R.string.write_dialog1;
            text2 = R.string.write_dialog2;
            text3 = R.string.write_dialog3;
            text4 = R.string.write_dialog4;
            showTextInTextView(0, text0, true);
            showTextInTextView(1, text1, true);
            showTextInTextView(2, text2, true);
            showTextInTextView(3, text3, true);
            showTextInTextView(4, text4, true);

            MainActivity.startedByClick = false;
            hadError = false;
            currentImageId = R.mipmap.ic_nfc0;
        } else {
            showTextInTextView(0, text0, !hadError);
            showTextInTextView(1, text1, !hadError);
            showTextInTextView(2, text2, !hadError);
            showTextInTextView(3, text3, !hadError);
            showTextInTextView(4, text4, !hadError);
            if (!hadError) {
                currentImageId = R.mipmap.ic_nfc0;
            } else {
                currentImageId = R.mipmap.ic_nfc_error;
            }
        }
        scanImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                currentImageId, null));

        // The keyboard stays hidden until the user taps the input field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

    }

    /**
     * sets the message text on the given position
     * @param num position ( 0 to 4)
     * @param message resource to set ( or -1 to clear )
     * @param visible clear also the text field ( false ) or keep it ( true )
     */
    void showTextInTextView(int num, int message, boolean visible) {
        TextView textView = null;
        switch (num) {
            case 0:
                textView = findViewById(R.id.text_restore_01);
                break;

            case 1:
                textView = findViewById(R.id.text_restore_11);
                if (!visible) {
                    ((TextView) findViewById(R.id.text_restore_10)).setText("");
                } else {
                    ((TextView) findViewById(R.id.text_restore_10)).setText(R.string.first);
                }
                break;

            case 2:
                textView = findViewById(R.id.text_restore_21);
                if (!visible) {
                    ((TextView) findViewById(R.id.text_restore_20)).setText("");

                    EditText editText = findViewById(R.id.edit_restore_1);
                    // The field is removed, and the visible branch never adds it back; after a
                    // second error it is already gone.
                    if (editText != null) {
                        ViewGroup viewGroup = (ViewGroup) editText.getParent();
                        viewGroup.removeView(editText);
                    }
                } else {
                    ((TextView) findViewById(R.id.text_restore_20)).setText(R.string.second);
                }
                break;

            // Position 3 changes no view, so text3 is never shown.
            case 3:
                break;

            case 4:
                textView = findViewById(R.id.text_restore_41);
                if (!visible) {
                    ((TextView) findViewById(R.id.text_restore_40)).setText("");
                } else {
                    ((TextView) findViewById(R.id.text_restore_40)).setText(R.string.third);
                }
                break;
        }
        if (textView != null) {
            // -1 is the value that clears the field instead of naming a string resource.
            if (message == -1) {
                textView.setText("");
            } else {
                textView.setText(message);
            }
        }
    }

    /**
     * pads the edit text with leading zeros to four digits (for example 7->0007),
     * a zero-only entry is left unchanged
     * @param editText ref to the graphic object
     */
    static void handleEditText(EditText editText) {
        String string = editText.getText().toString().trim();
        // Zero-only entries are left as typed. Otherwise the trimmed text is padded, for example
        // 7->0007, 42->0042, 123->0123, and text of four or more characters is only trimmed.
        if (!(string.equals("0") || string.equals("00") || string.equals("000") || string.equals(
                "0000"))) {
            if (string.length() == 1) {
                string = "000" + string;
            } else if (string.length() == 2) {
                string = "00" + string;
            } else if (string.length() == 3) {
                string = "0" + string;
            }
            editText.setText(string);
        }
    }
}
