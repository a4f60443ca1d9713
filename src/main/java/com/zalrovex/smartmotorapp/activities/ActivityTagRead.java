/*
 * Reads an NFC tag on a worker thread while a timer cycles four scan pictures, then either ends
 * with RESULT_OK or shows error text. A read starts in onResume when MainActivity already holds a
 * tag, or in onNewIntent when foreground dispatch delivers one. Either way, it starts only while
 * MainActivity.readWriteProgress is false; that shared flag is set before each read and cleared on
 * success, error, stop and back. The worker hands picture changes and error texts to the UI thread
 * through the scanPic and showErrorText runnables.
 */
package com.zalrovex.smartmotorapp.activities;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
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

public class ActivityTagRead extends ComponentActivity {

  private Thread workThread = null;
  private boolean hadError;
  private boolean nfcActive;
  /**
   * Each of text0 to text2 holds the string resource for one row, and -1 means the row is empty.
   */
  private int text0 = -1;
  private int text1 = -1;
  private int text2 = -1;
  private ImageView scanImage;
  private int currentImageId;
  private Timer pictureTimer;
  private TimerTask timerTask;
  private ErrorType errorType;
  private PendingIntent pendingIntent;
  private TagHandler handler;

  /**
   * One tick moves nfc0 to nfc1, nfc1 to nfc2, nfc2 to nfc3 and nfc3 back to nfc0; with the 400 ms
   * period a full cycle takes 1.6 s.
   */
  Runnable scanPic = new Runnable() {
    @Override
    public void run() {
      //switch to the next picture and show it
      switch (currentImageId){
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

  Runnable showErrorText = new Runnable() {
    @Override
    public void run() {
      //stop animation
      stopAnimation();
      hadError = true;
      //set different texts according to errorType
      if (errorType == ErrorType.CrcError){
        // Rows follow the checksum flags: if index 0 is false, only the no-ident text is shown; if
        // index 2 is false, the parameter-set text is shown, with a second line chosen by index 3.
        // If indexes 0 and 2 are both true, no branch matches and text1 and text2 keep their
        // earlier values.
        text0 = -1;

        boolean[] checksumValid = TagHandler.getChecksumValid();

        if(!checksumValid[0]){
          // Tag is not identified - other error message
          text1 = -1;
          text2 = R.string.txt_no_ident;
        }
        else if(!checksumValid[2] && checksumValid[3]) {
          // Parameter set is invalid
          text1 = R.string.txt_paramset_invalid;
          text2 = R.string.txt_need_write_again_or_factory;
        }
        else if(!checksumValid[2] && !checksumValid[3]) {
          text1 = R.string.txt_paramset_invalid;
          text2 = R.string.txt_need_write_again;
        }
      }
      else if(errorType == ErrorType.FormatError){
        text0 = -1;
        text1 = -1;
        text2 = R.string.txt_bad_version;
      }
      else if(errorType == ErrorType.ReadError){
        text0 = -1;
        text1 = -1;
        text2 = R.string.txt_bad_connection;
      }
      else if(errorType == ErrorType.DataError || errorType == ErrorType.SectorProtected) {
        text0 = -1;
        text1 = -1;
        text2 = R.string.txt_unknown_error;
      }
      else {
        text0 = -1;
        text1 = -1;
        text2 = R.string.txt_unknown_error;
      }
      // Rows are filled with visible false, so the labels of rows 1 and 2 are cleared along with
      // the message.
      showTextInTextView(0, text0, false);
      showTextInTextView(1, text1, false);
      showTextInTextView(2, text2, false);
      // A scan tick already on its way then shows the error picture again.
      currentImageId = R.mipmap.ic_nfc_error;
      scanImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.mipmap.ic_nfc_error, null));
    }
  };


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        onBackPressedCallBack();
      }
    });
    setContentView(R.layout.da_activity_read);
    // FLAG_ACTIVITY_SINGLE_TOP delivers a dispatched tag to this running screen's onNewIntent
    // rather than to a new instance. FLAG_MUTABLE lets the system add the tag extras to the
    // intent.
    pendingIntent = PendingIntent.
        getActivity(this, 0,
                    new Intent(this, this.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_MUTABLE);
    //initialize values
    scanImage = findViewById(R.id.image_read_scan);
    nfcActive = (MainActivity.getNfcAdapter() != null) && (MainActivity.getNfcAdapter().isEnabled());
    // If no adapter exists or it is not enabled, the dialog's OK clears the read flag and closes
    // the screen. initViews still runs below, so the screen is drawn behind the dialog.
    if(!nfcActive) {
      /* if NFC is not available show Message and finish this screen */
      new AlertDialog.Builder(this).
                              setIcon(android.R.drawable.ic_dialog_alert).
                              setMessage(R.string.txt_nfc_not_active).
                              setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                  MainActivity.readWriteProgress = false;
                                  finish();
                                }
                              }).show();
    }
    initViews();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // A stored tag is read at once with onResume true, so the error text stays hidden if that read
    // fails. Foreground dispatch is enabled only here and disabled in onPause, because Android
    // allows it only while the activity is resumed.
    if((MainActivity.getNfcAdapter() != null) && (!MainActivity.readWriteProgress)) {
      if(MainActivity.getLastNfcTag() != null) {
        MainActivity.readWriteProgress = true;
        //start animation
        startAnimation();
        //start reading in new thread
        startRead(true);
      }
      MainActivity.getNfcAdapter().enableForegroundDispatch(this, pendingIntent, MainActivity.intentFilters, MainActivity.techLists);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (MainActivity.getNfcAdapter() != null) {
      MainActivity.getNfcAdapter().disableForegroundDispatch(this);
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Leaving the screen stops the picture timer and frees the shared flag so a later screen can
    // start a read; a worker that is already running is not stopped.
    stopAnimation();
    MainActivity.readWriteProgress = false;
  }

  public void onBackPressedCallBack() {
    this.setResult(RESULT_CANCELED);
    stopAnimation();
    MainActivity.readWriteProgress = false;
    finish();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    String action = intent.getAction();
    // Reads only if NFC was enabled at creation and no read is running. The intent's tag replaces
    // the stored one only for the two discovered actions, and a read starts only when the stored
    // tag is non-null.
    if(nfcActive && !MainActivity.readWriteProgress) {
      if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) ||
          NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
        // The typed getParcelableExtra exists from API 33. Older versions need the untyped call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          MainActivity.setLastNfcTag(intent.getParcelableExtra(NfcAdapter.EXTRA_TAG, Tag.class));
        }
        else {
          MainActivity.setLastNfcTag(intent.getParcelableExtra(NfcAdapter.EXTRA_TAG));
        }

      if(MainActivity.getLastNfcTag() != null) {
        MainActivity.readWriteProgress = true;
        //start animation
        startAnimation();
        //start reading in new thread
        startRead(false);
      }
      }
    }
  }

  public void startRead(final boolean onResume) {
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        // READWRITELOCK is one object, so every read from any instance of this class takes this
        // one lock and runs one at a time.
        synchronized (MainActivity.READWRITELOCK){
          read(onResume);
        }
      }
    };
    workThread = new Thread(runnable);
    workThread.setPriority(Thread.MAX_PRIORITY);
    workThread.start();
  }
  private void read(boolean onResume) {
    // Cleared first so that an earlier read's error cannot remain. A new TagHandler is made for
    // each read, and a null result from readFromTag takes the success path.
    errorType = null;
    handler = new TagHandler();
    //read from tag
    errorType = handler.readFromTag();

    //if there was an error switch to error screen
    if(errorType != null) {
      MainActivity.readWriteProgress = false;

      stopAnimation();
      // With onResume true, a failed read only stops the animation: the texts and picture stay as
      // they are and the screen stays open for the next tag.
      if (!onResume){
        setErrorState();
      }
    }
    else {
      // The ghost must be stored before updateParameters receives it through
      // MainActivity.getGhost.
      MainActivity.setGhost(handler.getDataFormat());

      handler.updateParameters (MainActivity.getGhost());

      MainActivity.readWriteProgress = false;

      //if reading was successful switch to ok screen
      stopAnimation();
      setResult(RESULT_OK);
      finish();
    }
  }

  //start the animation
  private void startAnimation() {
    // The first tick runs at once and moves nfc0 to nfc1, then one runs every 400 ms. A new Timer
    // is made each time because a cancelled Timer cannot be scheduled again.
    currentImageId = R.mipmap.ic_nfc0;
    timerTask = new TimerTask() {
      @Override
      public void run() {
        changePicture();
      }
    };
    pictureTimer = new Timer();
    pictureTimer.schedule(timerTask, 0, 400);
  }

  //stop the animation
  void stopAnimation()
  {
    // pictureTimer is null until the first startAnimation. cancel stops future ticks, but a
    // scanPic already posted to the UI thread still runs.
    if(pictureTimer != null) {
      pictureTimer.cancel();
    }
  }

  //change the animation picture on the UI thread
  void changePicture() {
    runOnUiThread(scanPic);
  }
  //show the error texts on the UI thread
  private void setErrorState() {
    runOnUiThread(showErrorText);
  }

  //initializes texts and picture
  private void initViews() {
    // startedByClick is consumed here, so the dialog texts show once. Because this runs only from
    // onCreate, the else branch sees text0 to text2 at -1 and hadError false: it clears the rows,
    // shows the labels and draws nfc0.
    if (MainActivity.startedByClick) {
      text0 = R.string.read_dialog0;
      text1 = R.string.read_dialog1;
      text2 = R.string.read_dialog2;
      showTextInTextView(0, text0, true);
      showTextInTextView(1, text1, true);
      showTextInTextView(2, text2, true);
      MainActivity.startedByClick = false;
      hadError = false;
      currentImageId = R.mipmap.ic_nfc0;
    } else {
      showTextInTextView(0, text0, !hadError);
      showTextInTextView(1, text1, !hadError);
      showTextInTextView(2, text2, !hadError);
      if (!hadError) {
        currentImageId = R.mipmap.ic_nfc0;
      } else {
        currentImageId = R.mipmap.ic_nfc_error;
      }
    }
    scanImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), currentImageId, null));
  }

  /**
   * Index 0 to 2 selects the row, and any other index changes nothing. When visible is true,
   * rows 1 and 2 get their labels, and false clears them. A strId of -1 clears the text.
   */
  void showTextInTextView(int index, int strId, boolean visible) {
    TextView view = null;
    switch (index) {
      case 0: {
        view = findViewById(R.id.text_read_01);
        break;
      }
      case 1: {
        view = findViewById(R.id.text_read_11);
        if (!visible) {
          ((TextView)findViewById(R.id.text_read_10)).setText("");
        }
        else {
          ((TextView)findViewById(R.id.text_read_10)).setText(R.string.first);
        }
        break;
      }
      case 2: {
        view = findViewById(R.id.text_read_21);
        if (!visible) {
          ((TextView)findViewById(R.id.text_read_20)).setText("");
        }
        else {
          ((TextView)findViewById(R.id.text_read_20)).setText(R.string.second);
        }
        break;
      }
    }
    if (null != view) {
      if (strId == -1) {
        view.setText("");
      }
      else {
        view.setText(strId);
      }
    }
  }
}
