/*
 * Collects the PIN currently stored on the device and a new PIN entered twice, then writes them to
 * an NFC tag through TagHandler on a worker thread. Foreground dispatch is turned on in onResume
 * and off in onPause. A tag delivered to onNewIntent starts a write, and so does a tag already
 * held by MainActivity when the screen resumes. The shared static MainActivity.readWriteProgress
 * stops a second write from starting while one is running; it is cleared on success, on error, in
 * onStop and on back. During a write a Timer cycles the scan pictures on the UI thread, and a
 * failure replaces the input rows with an error message. Back saves the entered PINs into the
 * motor parameters without touching the tag.
 */
package com.zalrovex.smartmotorapp.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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

import com.zalrovex.smartmotorapp.Helper;
import com.zalrovex.smartmotorapp.MainActivity;
import com.zalrovex.smartmotorapp.R;
import com.zalrovex.smartmotorapp.enums.ErrorType;
import com.zalrovex.smartmotorapp.models.Parameter;
import com.zalrovex.smartmotorapp.nfcHandling.TagHandler;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ActivityTagWrite extends ComponentActivity
{
    /**
     * Built in onCreate to reopen this same activity as single top, so tags found by foreground
     * dispatch arrive in onNewIntent of the running instance.
     */
    private PendingIntent pendingIntent;
    /**
     * True once initTextViews has prefilled the fields; the first text change in field 2 or 3
     * clears field 1 and resets this, so that happens only once.
     */
    private boolean pinsHaveInitValues;

    // used for handling errors
    private Thread workThread;
    /**
     * Set by showErrorText; initTextViews reads it to choose between the normal rows and the error
     * picture.
     */
    private boolean hadError;
    /**
     * Result of the last Write, where null means success; it is set on the worker thread and read
     * by showErrorText on the UI thread.
     */
    private ErrorType errorType;

    // for NFC handling
    private TagHandler handler;
    private TimerTask timerTask;
    private Timer pictureTimer;

    // infos about image to show
    private ImageView scanImage;
    /**
     * Mipmap id of the picture in scanImage; scanPic advances it and stopAnimation can switch it
     * to the error picture.
     */
    private int currentImageId;

    // texts for textviews
    private int text0, text1, text2, text3, text4;

    // edittexts for user input
    private EditText editText1, editText2, editText3;

    /**
     * Runs on the UI thread on each timer tick and cycles ic_nfc0, 1, 2, 3 and back to 0; any
     * other id, such as ic_nfc_error, matches no case and is simply drawn again.
     */
    private Runnable scanPic = new Runnable()
    {
        @Override
        public void run()
        {
            switch(currentImageId)
            {
                case R.mipmap.ic_nfc0:
                    currentImageId = R.mipmap.ic_nfc1;
                    break;

                case R.mipmap.ic_nfc1:
                    currentImageId = R.mipmap.ic_nfc2;
                    break;

                case R.mipmap.ic_nfc2:
                    currentImageId = R.mipmap.ic_nfc3;
                    break;

                case R.mipmap.ic_nfc3:
                    currentImageId = R.mipmap.ic_nfc0;
                    break;
            }

            scanImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), currentImageId, null));
        }
    };

    /**
     * Runs on the UI thread through setErrorState. It shows the error picture, picks the messages
     * for errorType and redraws all five rows with visible false, which blanks the row numbers and
     * removes the PIN edit fields.
     */
    private Runnable showErrorText = new Runnable()
    {
        @Override
        public void run()
        {
            stopAnimation(true);
            hadError = true;
            // Reached only after Write has found a non-null errorType, since a switch on a null
            // enum would throw NullPointerException.
            switch(errorType)
            {
                case DataError:
                    text0 = -1;
                    text1 = -1;
                    text2 = R.string.txt_unknown_error;
                    text3 = -1;
                    text4 = -1;
                    break;
                case CrcError:
                    text0 = -1;
                    text1 = -1;
                    text2 = R.string.txt_no_ident;
                    text3 = -1;
                    text4 = -1;
                    break;
                case WriteError:
                    text0 = -1;
                    text1 = -1;
                    text2 = R.string.txt_bad_connection;
                    text3 = -1;
                    text4 = -1;
                    break;
                case WriteProtection:
                    text0 = -1;
                    text1 = -1;
                    text2 = R.string.txt_write_protected;
                    text3 = -1;
                    text4 = -1;
                    break;
                case SectorProtected:
                    text0 = -1;
                    text1 = -1;
                    text2 = R.string.txt_unknown_error;
                    text3 = -1;
                    text4 = -1;
                    break;
                case ReadError:
                    text0 = -1;
                    text1 = -1;
                    text2 = R.string.txt_unknown_error;
                    text3 = -1;
                    text4 = -1;
                    break;
                case DeleteError:
                    text0 = -1;
                    text1 = -1;
                    text2 = R.string.txt_unknown_error;
                    text3 = -1;
                    text4 = -1;
                    break;
                case FormatError:
                    text0 = -1;
                    text1 = -1;
                    text2 = R.string.txt_bad_version;
                    text3 = -1;
                    text4 = -1;
                    break;
                case PinNotEqual:
                    text0 = -1;
                    text1 = -1;
                    text2 = R.string.txt_pin_not_equal;
                    text3 = -1;
                    text4 = -1;
                    break;
                // These three share one layout: -99 in row 2 makes showTextInTextView fill it with
                // the names from TagHandler.getWrongParameters, framed by the texts in rows 1 and
                // 3.
                case WrongImax:
                case WrongSpeed:
                case WrongMechanical:
                    text0 = -1;
                    text1 = R.string.txt_wrong_imax_or_speed1;
                    text2 = -99;
                    text3 = R.string.txt_wrong_imax_or_speed2;
                    text4 = -1;
                    break;
            }
            showTextInTextView(0, text0, false);
            showTextInTextView(1, text1, false);
            showTextInTextView(2, text2, false);
            showTextInTextView(3, text3, false);
            showTextInTextView(4, text4, false);
            // The edit fields are gone in the error state, so the unequal marker is cleared as
            // well.
            ImageView iv = findViewById(R.id.imageUnequal);
            iv.setImageDrawable(null);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // handle backkey-press
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true)
        {
            @Override
            public void handleOnBackPressed()
            {
                onBackPressedCallBack();
            }
        });

        setContentView(R.layout.db_activity_write);

        // variable initialization
        pendingIntent = null;
        pinsHaveInitValues = false;
        editText1 = null;
        editText2 = null;
        editText3 = null;

        // for handling errors
        workThread = null;
        hadError = false;
        errorType = null;

        // handling of nfc
        handler = null;
        timerTask = null;
        pictureTimer = null;

        // infos about image to show
        scanImage = null;
        currentImageId = 0;

        // texts for textviews
        text0 = -1;
        text1 = -1;
        text2 = -1;
        text3 = -1;
        text4 = -1;

        // FLAG_MUTABLE lets the NFC service add the tag extras to this intent, and SINGLE_TOP
        // delivers it to onNewIntent instead of creating a new activity.
        pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);

        scanImage = findViewById(R.id.image_write_scan);
        // getNfcAdapter is null on a device without NFC, which counts the same as NFC switched
        // off.
        boolean isNfcEnabled = MainActivity.getNfcAdapter() != null && MainActivity.getNfcAdapter().isEnabled();

        // show an information and quit activity if nfc is disabled
        if(!isNfcEnabled)
        {
            // Setup below still runs while the dialog is open; OK clears readWriteProgress and
            // closes the screen.
            new AlertDialog.Builder(ActivityTagWrite.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.txt_nfc_not_active)
                    .setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            MainActivity.readWriteProgress = false;
                            finish();
                        }

                    })
                    .show();
        }
        // IME_FLAG_NO_EXTRACT_UI keeps the keyboard from taking the full screen in landscape, so
        // the rows stay visible while typing.
        editText1 = findViewById(R.id.edit_write_1);
        editText1.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        editText2 = findViewById(R.id.edit_write_2);
        editText2.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        editText3 = findViewById(R.id.edit_write_3);
        editText3.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // Needs scanImage, which is found above, because it sets the picture. It also runs before
        // the TextWatchers are attached, so prefilling the PINs does not trigger them.
        initTextViews();
        pinsHaveInitValues = true;

        // Pads a non-blank entry to four digits when focus leaves, for example "7" becomes "0007".
        // A blank entry is left as typed.
        editText1.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if(hasFocus == false)
                {
                    String newPin = editText1.getEditableText().toString();
                    if(!newPin.trim().equals(""))
                    {
                        newPin = get4DigitsPinString(newPin);
                        editText1.setText(newPin);
                    }
                }
            }
        });
        editText2.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if(hasFocus == false)
                {
                    String newPin = editText2.getEditableText().toString();
                    if(!newPin.trim().equals(""))
                    {
                        newPin = get4DigitsPinString(newPin);
                        editText2.setText(newPin);
                    }
                }
            }
        });
        editText3.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if(hasFocus == false)
                {
                    String newPin = editText3.getEditableText().toString();
                    if(!newPin.trim().equals(""))
                    {
                        newPin = get4DigitsPinString(newPin);
                        editText3.setText(newPin);
                    }
                }
            }
        });

        // react on changed string
        editText2.addTextChangedListener(new TextWatcher()
        {
            // The first edit of the new PIN clears the prefilled current PIN in field 1. Padding
            // by the focus listener also counts as an edit.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                if(pinsHaveInitValues == true)
                {
                    pinsHaveInitValues = false;
                    editText1.setText("");
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Runs after every change so the unequal marker always matches fields 2 and 3.
                handleUnequalImage();
            }
        });
        editText3.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                if(pinsHaveInitValues == true)
                {
                    pinsHaveInitValues = false;
                    editText1.setText("");
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                handleUnequalImage();
            }
        });

        // Done on the last field pads it like a focus change; returning false leaves the action
        // unconsumed, so the default handling still runs.
        editText3.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if(actionId == EditorInfo.IME_ACTION_DONE)
                {
                    String newPin = editText3.getEditableText().toString();
                    if(!newPin.trim().equals(""))
                    {
                        newPin = get4DigitsPinString(newPin);
                        editText3.setText(newPin);
                    }
                }
                return false;
            }
        });
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // With no write running and a tag already stored in MainActivity, the write starts at
        // once. Dispatch is enabled in both cases so later tags reach onNewIntent.
        if(MainActivity.getNfcAdapter() != null && !MainActivity.readWriteProgress)
        {
            if(MainActivity.getLastNfcTag() != null)
            {
                MainActivity.readWriteProgress = true;
                startAnimation();
                // With onResume true, a failure other than WriteProtection is not shown, and the
                // input rows stay editable.
                startWrite(true);
            }
            MainActivity.getNfcAdapter().enableForegroundDispatch(this, pendingIntent, MainActivity.intentFilters, MainActivity.techLists);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Foreground dispatch may only be active while the activity is resumed, so it is turned
        // off in every onPause.
        if(MainActivity.getNfcAdapter() != null)
        {
            MainActivity.getNfcAdapter().disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Stops the timer and frees the shared flag so another screen can start a read or write.
        stopAnimation(false);
        MainActivity.readWriteProgress = false;
    }

    /**
     * The PINs are stored only if the device has no PIN ("0000") or field 1 matches it, and fields
     * 2 and 3 agree. Example: the device PIN 12 pads to "0012" and field 1 "12" also gives "0012";
     * fields "5" and "0005" both pad to "0005", so desc_pin_new and desc_pin are set to "0005".
     * The tag is never written here.
     */
    public void onBackPressedCallBack()
    {
        String pin1Text = editText1.getEditableText().toString();
        String pin2Text = editText2.getEditableText().toString();
        String pin3Text = editText3.getEditableText().toString();

        String pin1 = get4DigitsPinString(pin1Text);
        String pin2 = get4DigitsPinString(pin2Text);
        String pin3 = get4DigitsPinString(pin3Text);

        Parameter pinParameter = MainActivity.getMotor().getParameterByResId(R.string.desc_pin);
        String currentPinInDevice = pinParameter.getCurrentValue().toString();
        currentPinInDevice = get4DigitsPinString(currentPinInDevice);

        // "0000" is the padded form of 0, which means no PIN is set.
        if(currentPinInDevice.equals("0000") || currentPinInDevice.equals(pin1))
        {
            if(pin2.equals(pin3))
            {
                Parameter newPinParameter = MainActivity.getMotor().getParameterByResId(R.string.desc_pin_new);
                newPinParameter.setCurrentValue(pin2, true);
                pinParameter.setCurrentValue(pin2, true);
            }
        }

        // RESULT_CANCELED is returned even when the PINs were saved, since nothing was written to
        // a tag.
        setResult(Activity.RESULT_CANCELED);
        stopAnimation(false);
        MainActivity.readWriteProgress = false;
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        String action = intent.getAction();
        boolean isNfcEnabled = MainActivity.getNfcAdapter() != null && MainActivity.getNfcAdapter().isEnabled();

        // The flag is set before the action and the tag are checked, so a second tag that arrives
        // during a write is ignored.
        if(isNfcEnabled && !MainActivity.readWriteProgress)
        {
            MainActivity.readWriteProgress = true;

            // both TECH_DISCOVERED and TAG_DISCOVERED are handled the same way
            if(NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) || NfcAdapter.ACTION_TAG_DISCOVERED.equals(action))
            {
                // From API 33 the typed getParcelableExtra is used; older versions only have the
                // untyped form.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    MainActivity.setLastNfcTag(intent.getParcelableExtra(NfcAdapter.EXTRA_TAG, Tag.class));
                else
                    MainActivity.setLastNfcTag(intent.getParcelableExtra(NfcAdapter.EXTRA_TAG));
                if(MainActivity.getLastNfcTag() != null)
                {
                    startAnimation();
                    // onResume false means every failure is shown to the user.
                    startWrite(false);
                }
            }
        }
    }

    private void startWrite(final boolean onResume)
    {
        // NFC I/O runs off the UI thread; the shared READWRITELOCK also queues it behind any other
        // read or write holding that lock.
        Runnable task = new Runnable()
        {
            @Override
            public void run()
            {
                // READWRITELOCK is one object, so every instance locks the same object and
                // overlapping writes run one after another.
                synchronized(MainActivity.READWRITELOCK)
                {
                    Write(onResume);
                }
            }
        };
        workThread = new Thread(task);
        workThread.setPriority(Thread.MAX_PRIORITY);
        workThread.start();
    }

    /**
     * Runs on the worker thread. Unequal new PINs fail with PinNotEqual without touching the tag;
     * otherwise writeToTag gets the padded current PIN and the new PIN and returns null on success
     * or an ErrorType.
     */
    private void Write(final boolean onResume)
    {
        // Cleared first so an error left from an earlier attempt cannot decide this one.
        errorType = null;
        String pin1Text;
        String pin2Text;
        String pin3Text;

        pin1Text = editText1.getEditableText().toString();
        pin2Text = editText2.getEditableText().toString();
        pin3Text = editText3.getEditableText().toString();
        String pin1 = get4DigitsPinString(pin1Text);
        String pin2 = get4DigitsPinString(pin2Text);
        String pin3 = get4DigitsPinString(pin3Text);
        // Compares the padded forms, so "5" and "0005" count as equal.
        if(pin2.equals(pin3) == false)
        {
            errorType = ErrorType.PinNotEqual;
        }
        if(errorType == null)
        {
            handler = new TagHandler();
            errorType = handler.writeToTag(this, pin1, pin2);
        }

        if(errorType != null)
        {
            // Freeing the flag on failure lets the next tag retry the write.
            MainActivity.readWriteProgress = false;
            stopAnimation(false);
            // Example: a resume-started write that fails with WriteError shows nothing, while the
            // same error from a tag in onNewIntent shows txt_bad_connection.
            if(onResume == false || errorType.equals(ErrorType.WriteProtection))
            {
                setErrorState();
            }
        }
        else
        {
            MainActivity.readWriteProgress = false;
            stopAnimation(false);
            // RESULT_OK is set before finish so the caller receives it.
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    /**
     * Restarts the cycle at ic_nfc0; the first tick fires at once and then every 500 ms on the
     * Timer's own thread.
     */
    private void startAnimation()
    {
        currentImageId = R.mipmap.ic_nfc0;
        timerTask = new TimerTask()
        {
            @Override
            public void run()
            {
                changePicture();
            }
        };
        // A cancelled Timer cannot be scheduled again, so each start creates a new one.
        pictureTimer = new Timer();
        pictureTimer.schedule(timerTask, 0, 500);
    }

    /**
     * showError draws on scanImage directly, so that path must be called on the UI thread, as
     * showErrorText does; the plain stop may run on any thread.
     */
    private void stopAnimation(boolean showError)
    {
        if(pictureTimer != null)
        {
            pictureTimer.cancel();
        }

        if(showError)
        {
            // A scan tick already on its way then shows the error picture again.
            currentImageId = R.mipmap.ic_nfc_error;
            scanImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.mipmap.ic_nfc_error, null));
        }
    }

    /**
     * Called from the Timer thread, so the view change is posted to the UI thread.
     */
    private void changePicture()
    {
        runOnUiThread(scanPic);
    }

    private void setErrorState()
    {
        // Called from the worker thread in Write, so the error display is posted to the UI thread.
        runOnUiThread(showErrorText);
    }

    /**
     * A start by click loads the five write_dialog texts and consumes MainActivity.startedByClick.
     * Otherwise the stored texts are redrawn, hidden if there was an error. Both paths set the
     * matching picture and keep the keyboard hidden.
     */
    private void initTextViews()
    {
        // activity is started by click, initiate texts:
        if(MainActivity.startedByClick)
        {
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
            // Consumed here, so any later start that is not by click takes the other branch.
            MainActivity.startedByClick = false;
            hadError = false;
            currentImageId = R.mipmap.ic_nfc0;
        }
        else
        {
            showTextInTextView(0, text0, !hadError);
            showTextInTextView(1, text1, !hadError);
            showTextInTextView(2, text2, !hadError);
            showTextInTextView(3, text3, !hadError);
            showTextInTextView(4, text4, !hadError);
            if(!hadError)
            {
                currentImageId = R.mipmap.ic_nfc0;
            }
            else
            {
                currentImageId = R.mipmap.ic_nfc_error;
            }
        }
        scanImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), currentImageId, null));
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * Index 0 to 4 picks a row made of a number view (x0) and a text view (x1). visible false
     * blanks the number and, for rows 2 and 3, removes the PIN fields for good; visible true sets
     * the number and prefills the PINs from the motor. Then textId -1 empties the text, -99 lists
     * the wrong parameters and any other value is used as a string resource. An index outside 0 to
     * 4 does nothing.
     */
    private void showTextInTextView(int index, int textId, boolean visible)
    {
        TextView toChange = null;
        switch(index)
        {
            case 0:
                toChange = findViewById(R.id.text_write_01);
                break;

            case 1:
                toChange = findViewById(R.id.text_write_11);
                if(!visible)
                {
                    TextView numbers = findViewById(R.id.text_write_10);
                    numbers.setText("");
                }
                else
                {
                    TextView numbers = findViewById(R.id.text_write_10);
                    numbers.setText(R.string.first);
                }
                break;

            case 2:
                toChange = findViewById(R.id.text_write_21);
                if(!visible)
                {
                    TextView numbers = findViewById(R.id.text_write_20);
                    numbers.setText("");
                    EditText ed = findViewById(R.id.edit_write_1);
                    // Once removed, the field is no longer found by findViewById, so a second hide
                    // call gets null and skips this.
                    if(ed != null)
                    {
                        ViewGroup parent = (ViewGroup) ed.getParent();
                        parent.removeView(ed);
                    }
                }
                else
                {
                    TextView numbers = findViewById(R.id.text_write_20);
                    numbers.setText(R.string.second);
                    String pinInDevice = Helper.getCurrentValueForDisplay(this, MainActivity.getMotor().getParameterByResId(R.string.desc_pin));
                    // "0000" means no PIN is set, so field 1 stays empty rather than showing
                    // zeros.
                    if(!pinInDevice.contentEquals("0000"))
                    {
                        ((EditText) findViewById(R.id.edit_write_1)).setText(pinInDevice);
                    }
                }
                break;

            case 3:
                toChange = findViewById(R.id.text_write_31);
                if(!visible)
                {
                    TextView numbers = findViewById(R.id.text_write_30);
                    numbers.setText("");
                    EditText ed = findViewById(R.id.edit_write_2);
                    if(ed != null)
                    {
                        ViewGroup parent = (ViewGroup) ed.getParent();
                        parent.removeView(ed);
                    }
                    ed = findViewById(R.id.edit_write_3);
                    if(ed != null)
                    {
                        ViewGroup parent = (ViewGroup) ed.getParent();
                        parent.removeView(ed);
                    }
                }
                else
                {
                    TextView numbers = findViewById(R.id.text_write_30);
                    numbers.setText(R.string.third);
                    // The stored new PIN prefills both new-PIN fields, so they start out equal and
                    // no unequal marker appears.
                    String pinInDevice = Helper.getCurrentValueForDisplay(this, MainActivity.getMotor().getParameterByResId(R.string.desc_pin_new));
                    if(!pinInDevice.contentEquals("0000"))
                    {
                        ((EditText) findViewById(R.id.edit_write_2)).setText(pinInDevice);
                        ((EditText) findViewById(R.id.edit_write_3)).setText(pinInDevice);
                    }
                }
                break;

            case 4:
                toChange = findViewById(R.id.text_write_41);
                if(!visible)
                {
                    TextView numbers = findViewById(R.id.text_write_40);
                    numbers.setText("");
                }
                else
                {
                    TextView numbers = findViewById(R.id.text_write_40);
                    numbers.setText(R.string.fourth);
                }
                break;
        }

        if(toChange != null)
        {
            if(textId == -1)
                toChange.setText("");
            else
            {
                // -99: list the wrong parameters reported by the tag handler
                if(textId == -99)
                {
                    ArrayList<String> wrongParameters = TagHandler.getWrongParameters();
                    // Starts with a space and ends each name with "\n\r"; names A and B give "
                    // A\n\rB\n\r", and an empty list shows a single space.
                    String text = " ";
                    for(String s : wrongParameters)
                    {
                        text += s + "\n\r";
                    }
                    toChange.setText(text);
                }
                else
                    toChange.setText(textId);
            }
        }
    }

    /**
     * Shows or hides a different image to indicate to the user that the pins in two edittexts are different.
     */
    private void handleUnequalImage()
    {
        // Compares the padded values, so "7" against "0007" shows no marker, and two empty fields
        // ("0000") also count as equal.
        String pin2Text = editText2.getEditableText().toString();
        String pin3Text = editText3.getEditableText().toString();
        String pin2 = get4DigitsPinString(pin2Text);
        String pin3 = get4DigitsPinString(pin3Text);
        // handle unequal image
        ImageView iv = findViewById(R.id.imageUnequal);
        if(iv != null)
        {
            if(pin2.equals(pin3) == false)
            {
                iv.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.mipmap.ic_unequal, null));
            }
            else
            {
                iv.setImageDrawable(null);
            }
        }
    }

    /**
     * Takes a string that has to be a pin with less than 4 digits and fills it up to string with 4 digits.
     *
     * @param pinString Pin with less than 4 digits.
     * @return Pin with 4 digits.
     */
    private String get4DigitsPinString(String pinString)
    {
        // Lengths 0 to 3 are left-padded with zeros, so "" becomes "0000" and "42" becomes "0042".
        // Four or more characters are returned unchanged, so "12345" stays as it is. Digits are
        // not checked, so "ab" becomes "00ab".
        if(pinString.length() == 0)
        {
            pinString = "0000";
        }
        else if(pinString.length() == 1)
        {
            pinString = "000" + pinString;
        }
        else if(pinString.length() == 2)
        {
            pinString = "00" + pinString;
        }
        else if(pinString.length() == 3)
        {
            pinString = "0" + pinString;
        }

        return(pinString);
    }
}
