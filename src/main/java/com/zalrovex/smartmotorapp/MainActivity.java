/*
 * Runs the main screen of a motor parameter app. It keeps the active parameter set in a static
 * Motor and loads sets from storage on worker threads. It starts the edit, tag read, tag write and
 * factory restore activities, and on each result writes the set back to its file and refreshes the
 * tabs. A second static Motor, the ghost, holds a set read from a tag, restored, or taken from a
 * default, and becomes the active one only once its name is settled. onCreate must run first,
 * since it sets UNKNOWN and the NFC filters that onResume and onPause rely on; preferences carry
 * the last set and its folder across restarts.
 */
package com.zalrovex.smartmotorapp;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.text.HtmlCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.zalrovex.smartmotorapp.activities.ActivityEditChoice;
import com.zalrovex.smartmotorapp.activities.ActivityEditLinear;
import com.zalrovex.smartmotorapp.activities.ActivityEditString;
import com.zalrovex.smartmotorapp.activities.ActivityInformationParameterSets;
import com.zalrovex.smartmotorapp.activities.ActivitySetting;
import com.zalrovex.smartmotorapp.activities.ActivityTagRead;
import com.zalrovex.smartmotorapp.activities.ActivityTagRestore;
import com.zalrovex.smartmotorapp.activities.ActivityTagWrite;
import com.zalrovex.smartmotorapp.adapters.AdapterParameterField;
import com.zalrovex.smartmotorapp.adapters.AdapterParametersetField;
import com.zalrovex.smartmotorapp.dialogs.DialogStartup;
import com.zalrovex.smartmotorapp.enums.ErrorType;
import com.zalrovex.smartmotorapp.enums.MotorType;
import com.zalrovex.smartmotorapp.managers.ManageScopeStorage;
import com.zalrovex.smartmotorapp.managers.ManagerContent;
import com.zalrovex.smartmotorapp.managers.ManagerFile;
import com.zalrovex.smartmotorapp.managers.ManagerNavigation;
import com.zalrovex.smartmotorapp.managers.ManagerSettings;
import com.zalrovex.smartmotorapp.models.Motor;
import com.zalrovex.smartmotorapp.models.Parameter;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

public class MainActivity
extends AppCompatActivity
{
    public static final String  READWRITELOCK               = "used for synchronizing";
    public static final boolean DEVELOPERMODE               = false;

    /**
     * Request codes for the three editor activities. onActivityResult tells results apart only by
     * these values, so each must stay distinct from every other request code in this class.
     */
    public static final int     EDIT_STRING_REQUEST         = 7001;
    public static final int     EDIT_LINEAR_REQUEST         = 7002;
    public static final int     EDIT_CHOICE_REQUEST         = 7003;

    /**
     * Used by showNewInfoScreen. onActivityResult has no branch for this code, so whatever that
     * screen returns is ignored.
     */
    public static final int     NEW_INFORMATION_REQUEST     = 4001;

    /**
     * Request codes for the tag read, tag write and factory restore activities, each handled by
     * its own branch in onActivityResult.
     */
    public static final int     NFC_READ_REQUEST            = 5001;
    public static final int     NFC_WRITE_REQUEST           = 5002;
    public static final int     NFC_RESTORE_REQUEST         = 5003;

    /**
     * Any result under this code rebuilds all tabs, whatever the result code is.
     */
    public static final int     SETTINGS_REQUEST            = 9001;

    public static int          blockShiftHex;

    /**
     * Each PREF_ key names both a SharedPreferences file and the single key stored in it. onCreate
     * reads these service values back, using the current ManagerSettings value as the default when
     * nothing is stored.
     */
    public static final String PREF_SERVICE_PHONE           = "UsedServicePhone";
    public static final String PREF_SERVICE_MAIL            = "UsedServiceMail";
    public static final String PREF_SERVICE_MAIL_SENDER     = "UsedServiceMailSender";
    public static final String PREF_SERVICE_MAIL_CALLBACK   = "UsedServiceMailCallback";

    /**
     * Name and folder flag of the last active set. They are written in onPause and
     * saveSharedPreferences and read back by loadLastActiveParamSet.
     */
    public static final String PREF_LAST_PARAMETER_SET      = "lastParameterSet";
    public static final String PREF_LAST_ISDOWNLOAD_FOLDER  = "lastIsDownloadFolder";
    public static final String PREF_STARTUP_SHOW            = "dialogStartup";
    /**
     * Flag kept in its own preferences file; onResume sets it to true once the conditions there
     * hold, and nothing in this class sets it back.
     */
    public static final String PREF_IS_MIGRATED_TO_SCOPED_STORAGE = "MigrateScopedStorage";

    /**
     * Localized unknown text, set in onCreate. It doubles as the marker for no saved set in the
     * last-set preference, and as the ratio value that setRatioForSpeed treats as no ratio.
     */
    public static String UNKNOWN;
    /**
     * Set back to false once a set read from a tag or restored has been promoted to the active
     * motor.
     */
    public static boolean readWriteProgress;

    /**
     * This value is written into the format parameter after each edit in onActivityResult.
     */
    private static int dataFormat = 3;

    /**
     * Display names of the two default motors. These are the same resource strings used as keys in
     * getDefaultMotors.
     */
    public static ArrayList<String> defaultMotorStrings;
    /**
     * File name lists used for duplicate-name checks. fileListAppFolder must be non-null before
     * selectDefaultParameterSet runs. In the restore branch of onActivityResult, a null list skips
     * the promotion.
     */
    public static ArrayList<String> fileListDownloadFolder;
    public static ArrayList<String> fileListAppFolder;

    private DrawerLayout drawer;

    /**
     * Last created instance, set in onCreate and returned by getInstance.
     */
    private static MainActivity mainActivity;

    /**
     * Startup notes dialog, null when none is open. showStartupScreen checks it so the dialog is
     * not opened twice.
     */
    private DialogStartup dialogStartup = null;

    /**
     * Each manager is built by its getter on first use, so other code should call the getters
     * rather than read these fields.
     */
    private ManagerContent          managerContent      = null;
    private ManagerNavigation       managerNavigation   = null;
    private ManagerFile             managerFile         = null;

    private Hashtable<String, MotorType> defaultMotors  = null;
    /**
     * Changed flag for the active set. Each successful load sets it back to false, and setting it
     * to true also resets the PIN parameters.
     */
    private boolean parameterSetChanged                 = false;


    public DialogStartup getDialogStartup()
    {
        return this.dialogStartup;
    }

    public void setDialogStartup(DialogStartup dialog)
    {
        this.dialogStartup = dialog;
    }

    public ManagerContent getManagerContent()
    {
        if (this.managerContent == null)
            this.managerContent = new ManagerContent();
        return this.managerContent;
    }

    public ManagerNavigation getManagerNavigation()
    {
        if (this.managerNavigation == null)
            this.managerNavigation = new ManagerNavigation();
        return this.managerNavigation;
    }

    public ManagerFile getManagerFile()
    {
        if (this.managerFile == null)
            this.managerFile = new ManagerFile();
        return this.managerFile;
    }

    /**
     * Maps the localized display name of each default set to its MotorType, built once on the
     * first call. A lookup must use the exact text shown in the UI; any other text makes get
     * return null.
     */
    public Hashtable<String, MotorType> getDefaultMotors()
    {
        if (this.defaultMotors == null)
        {
            this.defaultMotors  = new Hashtable<>();
            this.defaultMotors.put(this.getResources().getString(R.string.desc_name_063_42), MotorType.msemaxx063_42);
            this.defaultMotors.put(this.getResources().getString(R.string.desc_name_080_42), MotorType.msemaxx080_42);
        }
        return this.defaultMotors;
    }

    public boolean getParameterSetChanged()
    {
        return this.parameterSetChanged;
    }

    /**
     * When true is stored and a motor is loaded, both the PIN and the new PIN parameters are set
     * to "0000". With no motor loaded, only the flag changes.
     */
    public void setParameterSetChanged(boolean parameterSetChanged)
    {
        this.parameterSetChanged = parameterSetChanged;
        if (this.getParameterSetChanged())
        {
            Motor motor = this.getMotor();
            if (motor != null)
            {
                motor.getParameterByResId(R.string.desc_pin).setCurrentValue("0000", false);
                motor.getParameterByResId(R.string.desc_pin_new).setCurrentValue("0000", false);
            }
        }
    }

    /**
     * Whether the active set's file is in the download folder rather than the app folder. It is
     * passed to every startWrite, saved on pause, and taken from the clicked row in
     * selectParameterSet.
     */
    private boolean isFromDownloadFolder = false;

    public boolean getIsFromDownloadFolder()
    {
        return this.isFromDownloadFolder;
    }

    public void setIsFromDownloadFolder(boolean value)
    {
        this.isFromDownloadFolder = value;
    }

    /**
     * Set by selectDefaultParameterSet before it opens the name editor.
     */
    private boolean fileLocationChanged = false;

    public boolean getFileLocationChanged() {return this.fileLocationChanged; }

    public void setFileLocationChanged(boolean fileLocationChanged) {this.fileLocationChanged = fileLocationChanged;}
    
    /**
     * The same value is also the format given to every new empty Motor built in this class.
     */
    public static int getDataFormat()
    {
        return MainActivity.dataFormat;
    }

    private static boolean extendedMode;

    public static void setExtendedMode(boolean value)
    {
        MainActivity.extendedMode = value;
    }

    public static boolean getExtendedMode()
    {
        return MainActivity.extendedMode;
    }

    private static boolean writeProtected;

    public static void setWriteProtected(boolean value) { MainActivity.writeProtected = value; }

    public static boolean getWriteProtected() { return MainActivity.writeProtected; }

    private static int storeType = 3;

    public static int getStoreType() { return MainActivity.storeType; }

    public static void setStoreType(int value) { MainActivity.storeType = value; }

    /**
     * Active parameter set, reached statically by this class and by the other classes that call
     * getMotor. Null when no set is loaded.
     */
    private static Motor motor;

    public static Motor getMotor()
    {
        return MainActivity.motor;
    }

    /**
     * Stores a new Motor built from the argument by the Motor(Motor) constructor, not the passed
     * reference itself, so callers must call getMotor again to reach the stored object. Null
     * clears the active set.
     */
    public static void setMotor(Motor motor)
    {
        if (motor != null)
            MainActivity.motor  = new Motor(motor);
        else
            MainActivity.motor = null;
    }

    /**
     * Holding slot for a set that is not yet active: filled from a tag read, a factory restore or
     * a default set. It is moved into motor by setMotor(getGhost()) and then cleared with
     * setGhost(null), in that order.
     */
    private static Motor ghost;

    public static Motor getGhost()
    {
        return MainActivity.ghost;
    }

    /**
     * Starts an empty held set in the given format.
     */
    public static void setGhost(int format)
    {
        MainActivity.ghost = new Motor(format);
    }

    public static void setGhost(Motor motor)
    {
        if (motor != null)
            MainActivity.ghost = new Motor(motor);
        else
            MainActivity.ghost = null;
    }

    /**
     * Table from error code to message resource, built lazily on first use. Each resource name
     * carries its key in decimal; for example, 0x012c maps to error_300. A new code therefore also
     * needs a matching string resource.
     */
    private static Hashtable<Integer, Integer> errorText;

    public static Hashtable<Integer, Integer> getErrorText()
    {
        if (MainActivity.errorText == null)
        {
            MainActivity.errorText = new Hashtable<>();
            //errorCode                                             errorName
            MainActivity.errorText.put(    0x0000,     R.string.error_0);
            MainActivity.errorText.put(    0x000b,     R.string.error_11);
            MainActivity.errorText.put(    0x0013,     R.string.error_19);
            MainActivity.errorText.put(    0x0017,     R.string.error_23);
            MainActivity.errorText.put(    0x001a,     R.string.error_26);
            MainActivity.errorText.put(    0x002c,     R.string.error_44);
            MainActivity.errorText.put(    0x002d,     R.string.error_45);
            MainActivity.errorText.put(    0x012c,     R.string.error_300);
            MainActivity.errorText.put(    0x012d,     R.string.error_301);
            MainActivity.errorText.put(    0x0b02,     R.string.error_2818);
            MainActivity.errorText.put(    0x1300,     R.string.error_4864);
            MainActivity.errorText.put(    0x1301,     R.string.error_4865);
            MainActivity.errorText.put(    0x130f,     R.string.error_4879);
            MainActivity.errorText.put(    0x1332,     R.string.error_4914);
            MainActivity.errorText.put(    0x1334,     R.string.error_4916);
            MainActivity.errorText.put(    0x1707,     R.string.error_5895);
            MainActivity.errorText.put(    0x170e,     R.string.error_5902);
            MainActivity.errorText.put(    0x170f,     R.string.error_5903);
            MainActivity.errorText.put(    0x1710,     R.string.error_5904);
            MainActivity.errorText.put(    0x1711,     R.string.error_5905);
            MainActivity.errorText.put(    0x1741,     R.string.error_5953);
            MainActivity.errorText.put(    0x1747,     R.string.error_5959);
            MainActivity.errorText.put(    0x1769,     R.string.error_5993);
            MainActivity.errorText.put(    0x1a69,     R.string.error_6761);
            MainActivity.errorText.put(    0x2c02,     R.string.error_11266);
            MainActivity.errorText.put(    0x2c03,     R.string.error_11267);
            MainActivity.errorText.put(    0x2c04,     R.string.error_11268);
            MainActivity.errorText.put(    0x2d01,     R.string.error_11521);
            MainActivity.errorText.put(    0x2d02,     R.string.error_11522);
            MainActivity.errorText.put(    0x2d03,     R.string.error_11523);
            MainActivity.errorText.put(    0x2d04,     R.string.error_11524);
            MainActivity.errorText.put(    0x2d05,     R.string.error_11525);
            MainActivity.errorText.put(    0x2d06,     R.string.error_11526);
            MainActivity.errorText.put(    0x2d07,     R.string.error_11527);
            MainActivity.errorText.put(    0x2d08,     R.string.error_11528);
            MainActivity.errorText.put(    0x2d09,     R.string.error_11529);
            MainActivity.errorText.put(    0x2d0a,     R.string.error_11530);
            MainActivity.errorText.put(    0x2d0b,     R.string.error_11531);
            MainActivity.errorText.put(    0x2d0c,     R.string.error_11532);
            MainActivity.errorText.put(    0x2d0d,     R.string.error_11533);
        }
        return MainActivity.errorText;
    }

    /**
     * Copies the current imax value into the upper limit of the motor imax parameter. The current
     * value must be integer text, otherwise Integer.parseInt throws NumberFormatException. With no
     * active motor, nothing changes.
     */
    public static void setMaxValueForImax()
    {
        Motor motor = MainActivity.getMotor();
        if (motor != null)
        {
            int newMax = Integer.parseInt(motor.getParameterByResId(R.string.desc_imax).getCurrentValue().toString());
            motor.getParameterByResId(R.string.desc_imax_motor).setMaxValue(newMax);
        }
    }

    /**
     * Derives one ratio from the ratio parameter and applies it to the five speed parameters and
     * the motor brake threshold. A null or UNKNOWN ratio gives 0.0; otherwise the stored integer
     * is passed through getValueNormedForDisplay. It is called each time a new set becomes active,
     * right after setMotor and setMaxValueForImax.
     */
    public static void setRatioForSpeed()
    {
        Motor motor = MainActivity.getMotor();
        if (motor != null)
        {
            Parameter parameter = motor.getParameterByResId(R.string.desc_ratio);
            double ratio = 0.0;
            if (parameter.getCurrentValue() != null && !parameter.getCurrentValue().toString().equals(UNKNOWN))
                ratio = parameter.getValueNormedForDisplay(Integer.parseInt(parameter.getCurrentValue().toString()));

            motor.getParameterByResId(R.string.desc_speed1).setRatio(ratio);
            motor.getParameterByResId(R.string.desc_speed2).setRatio(ratio);
            motor.getParameterByResId(R.string.desc_speed3).setRatio(ratio);
            motor.getParameterByResId(R.string.desc_speed4).setRatio(ratio);
            motor.getParameterByResId(R.string.desc_speed5).setRatio(ratio);
            motor.getParameterByResId(R.string.desc_treshold_motorbrake).setRatio(ratio);
        }
    }

 //=================================================================================================
    private static Parameter editParameter;

    /**
     * Slot through which the parameter to edit is handed over. Each show...Activity method sets it
     * just before starting its editor.
     */
    public static void setEditParameter(Parameter parameter)
    {
        MainActivity.editParameter = parameter;
    }

    public static Parameter getEditParameter()
    {
        return MainActivity.editParameter;
    }

 //=================================================================================================
    private static NfcAdapter   nfcAdapter;
    /**
     * Filters and tech list passed to enableForegroundDispatch in onResume: the tech-discovered
     * and tag-discovered actions, with the tech list limited to NfcV tags.
     */
    public static IntentFilter[] intentFilters;
    public static String[][]     techLists;
    /**
     * Set to true just before each tag activity is started from a click.
     */
    public static boolean        startedByClick;

    private static void setNfcAdapter(NfcAdapter nfcAdapterNew)
    {
        MainActivity.nfcAdapter = nfcAdapterNew;
    }

    public static NfcAdapter getNfcAdapter()
    {
        return MainActivity.nfcAdapter;
    }

    /**
     * Most recent tag delivered to onNewIntent while this activity holds the foreground dispatch;
     * nothing in this class clears it.
     */
    private static Tag lastNfcTag;

    public static Tag getLastNfcTag()
    {
        return MainActivity.lastNfcTag;
    }

    public static void setLastNfcTag(Tag tag)
    {
        MainActivity.lastNfcTag = tag;
    }

 //=================================================================================================
    private PendingIntent pendingIntent = null;

 //=================================================================================================
    public static MainActivity getInstance()
    {
        // Null until the first onCreate has run.
        return MainActivity.mainActivity;
    }

 //=================================================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The splash screen is installed before super.onCreate, as the SplashScreen library
        // requires.
        SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);

        // Stored before the rest of setup, so getInstance returns this instance during setup and
        // afterwards.
        MainActivity.mainActivity = this;

        View content = findViewById(android.R.id.content);
        // Until isReady turns true the listener returns false, which cancels each frame so the
        // splash screen stays up. Once isReady is true the listener removes itself and lets
        // drawing go ahead. The phone retries a cancelled frame every few ms, so the task that
        // sets isReady is posted once, below, and not from the listener.
        content.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener()
                {
                    @Override
                    public boolean onPreDraw()
                    {
                        if(isReady)
                        {
                            content.getViewTreeObserver().removeOnPreDrawListener(this);
                            return true;
                        }
                        return false;
                    }
                });
        // Posts the task that, after 2000 ms, runs the startup notes logic and then lets drawing
        // go ahead.
        endSplashScreenAfterDelay();

        // Back presses are routed to onBackPressedCallBack, which closes the drawer first and
        // otherwise asks before finishing.
        OnBackPressedCallback callback = new OnBackPressedCallback(true /* enabled by default */) {
            @Override
            public void handleOnBackPressed() {
                onBackPressedCallBack();
            }
        };
        this.getOnBackPressedDispatcher().addCallback(this, callback);

        this.setContentView(R.layout.aa_activity_main);

        this.getManagerContent().showPager(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        this.drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's home button to the drawer. syncState sets the toggle's
        // icon to match the drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, this.drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        this.drawer.addDrawerListener(toggle);
        toggle.syncState();

        // Restores the show-notes flag, keeping the current ManagerSettings value when nothing has
        // been saved yet.
        ManagerSettings.setShowNotesAtStartup(this.getSharedPreferences(MainActivity.PREF_STARTUP_SHOW, Activity.MODE_PRIVATE).getBoolean(MainActivity.PREF_STARTUP_SHOW, ManagerSettings.getShowNotesAtStartup()));

        // Must be set before any comparison with UNKNOWN; onResume, onPause and setRatioForSpeed
        // all depend on it.
        MainActivity.UNKNOWN                = this.getResources().getString(R.string.txt_unknown);

        MainActivity.defaultMotorStrings    = new ArrayList<>();
        MainActivity.defaultMotorStrings.add(this.getResources().getString(R.string.desc_name_063_42));
        MainActivity.defaultMotorStrings.add(this.getResources().getString(R.string.desc_name_080_42));

        // If a storage permission request is made here, the answer arrives in
        // onRequestPermissionsResult under REQUEST_EXTERNAL_STORAGE.
        this.getManagerFile().verifyStoragePermissions(this);

      //NFC adapter
        MainActivity.setNfcAdapter(NfcAdapter.getDefaultAdapter(this));
        // A missing adapter and a disabled one get the same notice, and start-up continues either
        // way. Later NFC calls in this class check the adapter for null first.
        if ((MainActivity.getNfcAdapter() == null) || (!MainActivity.getNfcAdapter().isEnabled()))
        {
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.txt_nfc_not_active)
                    .setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener()
                     {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            if (MainActivity.getNfcAdapter() != null)
                                MainActivity.getNfcAdapter().isEnabled();
                        }
                    } ).show();
        }

        //NFC filters
        MainActivity.intentFilters = new IntentFilter[]
                {
                    new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED      ),
                    new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED       ),
                 };
        MainActivity.techLists = new String[][] { new String[] { NfcV.class.getName() } };

        // Pending intent that sends tag intents back to this same activity.
        // FLAG_ACTIVITY_SINGLE_TOP makes them arrive in onNewIntent instead of starting a new
        // instance, and FLAG_MUTABLE lets the system add the tag extra.
        this.pendingIntent = PendingIntent.getActivity(
                this,
                0,
                new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_MUTABLE);

        // Each service value is read from its own preferences file, keeping the ManagerSettings
        // value as the default.
        ManagerSettings.setServicePhone        (this.getSharedPreferences(MainActivity.PREF_SERVICE_PHONE         , Activity.MODE_PRIVATE).getString(MainActivity.PREF_SERVICE_PHONE         , ManagerSettings.getServicePhone        ()));
        ManagerSettings.setServiceMailAddress  (this.getSharedPreferences(MainActivity.PREF_SERVICE_MAIL          , Activity.MODE_PRIVATE).getString(MainActivity.PREF_SERVICE_MAIL          , ManagerSettings.getServiceMailAddress  ()));
        ManagerSettings.setServiceMailSender   (this.getSharedPreferences(MainActivity.PREF_SERVICE_MAIL_SENDER    , Activity.MODE_PRIVATE).getString(MainActivity.PREF_SERVICE_MAIL_SENDER    , ManagerSettings.getServiceMailSender   ()));
        ManagerSettings.setServiceMailCallback (this.getSharedPreferences(MainActivity.PREF_SERVICE_MAIL_CALLBACK  , Activity.MODE_PRIVATE).getString(MainActivity.PREF_SERVICE_MAIL_CALLBACK  , ManagerSettings.getServiceMailCallback ()));
    }

 //=================================================================================================
    @Override
    public void onResume()
    {
        super.onResume();

        // The flag is set only when write permission is granted, the flag is still false, and
        // EnforcingScopeStorageModel returns true; the three conditions are checked in that order.
        SharedPreferences preferences = this.getSharedPreferences(PREF_IS_MIGRATED_TO_SCOPED_STORAGE, MODE_PRIVATE);
        // mark the migration to scoped storage as done once it has succeeded
        if(
                ( checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED )
                        && !preferences.getBoolean(PREF_IS_MIGRATED_TO_SCOPED_STORAGE, false)
                        && new ManageScopeStorage().EnforcingScopeStorageModel()

        )
        {
            // commit writes synchronously, so the flag is on disk before onResume goes on.
            preferences.edit().putBoolean(PREF_IS_MIGRATED_TO_SCOPED_STORAGE, true).commit();
        }

        // The storage directory is set again on every resume.
        MainActivity.getInstance().getManagerFile().setDirectory(this.getInstance());

        // Clears the guard that blocks a second editor, so fields can be edited again after
        // returning from any activity.
        MainActivity.anotherViewIsCalled = false;
        // Loads from preferences only when no set is active, such as after a restart. A set
        // already in memory is kept as it is.
        if (this.getMotor() == null)
            this.loadLastActiveParamSet();
        // Foreground dispatch is enabled here and disabled in onPause, so tags reach this activity
        // only while it is in front.
        if (this.getNfcAdapter() != null)
            this.getNfcAdapter().enableForegroundDispatch(this, pendingIntent, MainActivity.intentFilters, MainActivity.techLists);
        this.getManagerContent().refreshActiveTab(this);
    }


    /**
     * Order of checks: an open drawer is closed first. Otherwise, if a launch intent is present,
     * the user is asked before the app finishes. The default back behaviour runs only when there
     * is no intent.
     */
    public void onBackPressedCallBack()
    {
        if(!this.getManagerNavigation().closeDrawer(this) )
            if(this.getIntent() != null)
                this.askForClosing(null);
            else super.onBackPressed();

    }

 //=================================================================================================
    @Override
    protected void onPause()
    {
        super.onPause();

        // Settings are saved before the per-key preference writes below.
        ManagerSettings.saveSettings();

        if (MainActivity.getNfcAdapter() != null)
            MainActivity.getNfcAdapter().disableForegroundDispatch(this);

        // UNKNOWN is stored when no set is active, and loadLastActiveParamSet reads that as
        // nothing to load. Mode 0 below is MODE_PRIVATE, and apply writes in the background.
        String lastParameterSetName = MainActivity.UNKNOWN;
        Motor motor = MainActivity.getMotor();
        if (motor != null)
            lastParameterSetName = Helper.getCurrentValueForDisplay(this, motor.getParameterByResId(R.string.desc_paramname)).trim();
        SharedPreferences.Editor editor = this.getSharedPreferences(MainActivity.PREF_LAST_PARAMETER_SET, 0).edit();
        editor.putString(MainActivity.PREF_LAST_PARAMETER_SET, lastParameterSetName);
        editor.apply();

        SharedPreferences.Editor editorFolder = this.getSharedPreferences(MainActivity.PREF_LAST_ISDOWNLOAD_FOLDER, 0).edit();
        editorFolder.putBoolean(MainActivity.PREF_LAST_ISDOWNLOAD_FOLDER, this.getIsFromDownloadFolder());
        editorFolder.apply();

        SharedPreferences.Editor editorStartup = this.getSharedPreferences(MainActivity.PREF_STARTUP_SHOW, 0).edit();
        editorStartup.putBoolean(MainActivity.PREF_STARTUP_SHOW, ManagerSettings.getShowNotesAtStartup());
        editorStartup.apply();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return super.onOptionsItemSelected(item);
    }

 //=================================================================================================
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Each request code has its own branch. Edits stamp the format parameter and write the set
        // to its file under the trimmed display name. Tag reads and restores first settle the held
        // ghost into the active motor, asking the user when a file with that name already exists.
        if (requestCode == MainActivity.EDIT_STRING_REQUEST)
        {
        //edit string value
            if (resultCode == Activity.RESULT_OK)
            {
                // A ghost here comes from selectDefaultParameterSet; a string edit started from
                // showEditValue clears the ghost, so that path skips this block. The order
                // matters: setMotor comes before setGhost(null), and the derived limits and ratios
                // come after.
                if (this.getGhost() != null)
                {
                //the name of a parameter set has changed
                    this.setMotor(this.getGhost());
                    this.setGhost(null);
                    this.setMaxValueForImax();
                    this.setRatioForSpeed();
                    this.setParameterSetChanged(false);
                    this.setIsFromDownloadFolder(false);
                }
                // The saved name and the file name both use the trimmed display name. The format
                // parameter is set to dataFormat before the set is written.
                final String oldOrNewName = Helper.getCurrentValueForDisplay(this, this.getMotor().getParameterByResId(R.string.desc_paramname)).trim();
                this.saveSharedPreferences(oldOrNewName, this.getIsFromDownloadFolder());
                this.getMotor().getParameterByResId(R.string.desc_format).setCurrentValue(MainActivity.getDataFormat(), true);
                this.getManagerFile().startWrite(oldOrNewName, this.getMotor(), this.getIsFromDownloadFolder());
                // Switches to tab 1 before refreshing, the same tab chosen after tag reads and
                // restores.
                this.getManagerContent().selectTab(1);
                this.getManagerContent().refreshActiveTab(this);
            }
        }
        else if (requestCode == MainActivity.EDIT_LINEAR_REQUEST)
        {
        //edit linear value
            if (resultCode == Activity.RESULT_OK)
            {
                // Linear edits keep the current name, so the file is rewritten under that name in
                // the current folder.
                final String oldOrNewName = Helper.getCurrentValueForDisplay(this, this.getMotor().getParameterByResId(R.string.desc_paramname)).trim();
                this.getMotor().getParameterByResId(R.string.desc_format).setCurrentValue(MainActivity.getDataFormat(), true);
                this.getManagerFile().startWrite(oldOrNewName, this.getMotor(), this.getIsFromDownloadFolder());
                this.getManagerContent().refreshActiveTab(this);
            }
        }
        else if (requestCode == MainActivity.EDIT_CHOICE_REQUEST)
        {
        //edit choice value
            if (resultCode == Activity.RESULT_OK)
            {
                final String oldOrNewName = Helper.getCurrentValueForDisplay(this, this.getMotor().getParameterByResId(R.string.desc_paramname)).trim();
                this.getMotor().getParameterByResId(R.string.desc_format).setCurrentValue(MainActivity.getDataFormat(), true);
                // Unlike the other edits, a choice edit also calls setDataFormatFromParameter
                // after the format is stamped, so the motor takes up the stamped format value.
                this.getMotor().setDataFormatFromParameter();
                this.getManagerFile().startWrite(oldOrNewName, this.getMotor(), this.getIsFromDownloadFolder());
                this.getManagerContent().refreshActiveTab(this);
            }
        }
        else if (requestCode == MainActivity.NFC_READ_REQUEST)
        {
        //read from motor
            if (resultCode == Activity.RESULT_OK)
            {
                // Without a ghost there is nothing to keep, and the result is ignored.
                if (this.getGhost() != null)
                {
                    // An empty message makes noticeUser vibrate for one second.
                    this.noticeUser("");

                    final String nameValue = Helper.getCurrentValueForDisplay(this, this.getGhost().getParameterByResId(R.string.desc_paramname)).trim();
                    // Names are compared upper-cased in the default locale, so "Set1" and "SET1"
                    // count as the same file. If the list is null, the branch ends with the ghost
                    // still held and the active set unchanged.
                    ArrayList<String> fileNames = this.getManagerFile().getFileNames(this, false);
                    if (fileNames != null)
                    {
                        final Locale locale = Locale.getDefault();
                        boolean alreadyExists = false;
                        for (String existingName : fileNames)
                        {
                            if (existingName.toUpperCase(locale).equals(nameValue.toUpperCase(locale)))
                            {
                                alreadyExists = true;
                                break;
                            }
                        }

                        // An existing name needs confirmation. OK promotes the ghost and
                        // overwrites the file. Cancel leaves the ghost, the active set and
                        // readWriteProgress as they were.
                        if (alreadyExists)
                        {
                            final MainActivity mainActivity = this;
                            this.runOnUiThread(new Runnable()
                                               {
                                                   @Override
                                                   public void run()
                                                   {
                                                       final String message = mainActivity.getString(R.string.txt_name_exist);
                                                       final AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);

                                                       builder.setTitle(nameValue)
                                                               .setMessage(message)
                                                               .setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener()
                                                               {
                                                                   public void onClick(DialogInterface dialog, int which)
                                                                   {
                                                                       // Mirrors the branch without a name clash. A set
                                                                       // read from a tag always goes to the app folder, so
                                                                       // the folder flag is forced to false and saved
                                                                       // together with the name.
                                                                       setMotor(getGhost());
                                                                       setGhost(null);
                                                                       setMaxValueForImax();
                                                                       setRatioForSpeed();
                                                                       setIsFromDownloadFolder(false);
                                                                       saveSharedPreferences(nameValue, false);
                                                                       mainActivity.getManagerFile().startWrite(nameValue, getMotor(), false);
                                                                       mainActivity.getManagerContent().selectTab(1);
                                                                       mainActivity.getManagerContent().refreshActiveTab(mainActivity);
                                                                       MainActivity.readWriteProgress = false;
                                                                       dialog.dismiss();
                                                                   }
                                                               } )
                                                               .setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
                                                                   public void onClick(DialogInterface dialog, int which)
                                                                   {
                                                                       dialog.dismiss();
                                                                   }
                                                               });

                                                       final AlertDialog dialog = builder.create();
                                                       dialog.show();
                                                   }
                                               } );
                        }
                        else
                        {
                            this.setMotor(this.getGhost());
                            this.setGhost(null);
                            this.setMaxValueForImax();
                            this.setRatioForSpeed();
                            this.setIsFromDownloadFolder(false);
                            this.saveSharedPreferences(nameValue, false);
                            this.getManagerFile().startWrite(nameValue, this.getMotor(), false);
                            this.getManagerContent().selectTab(1);
                            this.getManagerContent().refreshActiveTab(this);
                            MainActivity.readWriteProgress = false;
                        }
                    }
                }
            }
        }
        else if (requestCode == MainActivity.NFC_WRITE_REQUEST)
        {
        //write to motor
            if (resultCode == Activity.RESULT_OK)
            {
                // Both outcomes rewrite the file under the current name and folder. Only success
                // also vibrates and switches to tab 1.
                this.noticeUser("");

                final String oldName = Helper.getCurrentValueForDisplay(this, this.getMotor().getParameterByResId(R.string.desc_paramname)).trim();
                this.getManagerFile().startWrite(oldName, this.getMotor(), this.getIsFromDownloadFolder());
                this.getManagerContent().selectTab(1);
                this.getManagerContent().refreshActiveTab(this);
            }
            else
            {
                final String oldName = Helper.getCurrentValueForDisplay(this, this.getMotor().getParameterByResId(R.string.desc_paramname)).trim();
                this.getManagerFile().startWrite(oldName, this.getMotor(), this.getIsFromDownloadFolder());
                this.getManagerContent().refreshActiveTab(this);
            }
        }
        else if (requestCode == MainActivity.NFC_RESTORE_REQUEST)
        {
            //restore factory settings
                if (resultCode == Activity.RESULT_OK)
                {
                    if (this.getGhost() != null)
                    {
                        this.noticeUser("");

                        final String nameFactory = Helper.getCurrentValueForDisplay(this, this.getGhost().getParameterByResId(R.string.desc_paramname)).trim();
                        // Unlike the read branch, the restore checks the static fileListAppFolder,
                        // and a null list skips the whole promotion, leaving the ghost held.
                        if (MainActivity.fileListAppFolder != null)
                        {
                            final Locale locale = Locale.getDefault();
                            boolean alreadyExists = false;
                            for (String existingName : MainActivity.fileListAppFolder)
                            {
                                if (existingName.toUpperCase(locale).equals(nameFactory.toUpperCase(locale)))
                                {
                                    alreadyExists = true;
                                    break;
                                }
                            }

                            if (alreadyExists)
                            {
                                final MainActivity mainActivity = this;
                                this.runOnUiThread(new Runnable()
                                                   {
                                                       @Override
                                                       public void run()
                                                       {
                                                           final String message = mainActivity.getString(R.string.txt_name_exist);
                                                           final AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);

                                                           builder.setTitle(nameFactory)
                                                                   .setMessage(message)
                                                                   .setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener()
                                                                   {
                                                                       public void onClick(DialogInterface dialog, int which)
                                                                       {
                                                                           // The restore keeps the current folder flag and does
                                                                           // not save the name to preferences, unlike the tag
                                                                           // read branch.
                                                                           setMotor(getGhost());
                                                                           setGhost(null);
                                                                           setMaxValueForImax();
                                                                           setRatioForSpeed();
                                                                           mainActivity.getManagerFile().startWrite(nameFactory, getMotor(), getIsFromDownloadFolder());
                                                                           mainActivity.getManagerContent().selectTab(1);
                                                                           mainActivity.getManagerContent().refreshActiveTab(mainActivity);
                                                                           MainActivity.readWriteProgress = false;
                                                                           dialog.dismiss();
                                                                       }
                                                                   } )
                                                                   .setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
                                                                       public void onClick(DialogInterface dialog, int which)
                                                                       {
                                                                           dialog.dismiss();
                                                                       }
                                                                   });

                                                           final AlertDialog dialog = builder.create();
                                                           dialog.show();
                                                       }
                                                   } );
                            }
                            else
                            {
                                this.setMotor(this.getGhost());
                                this.setGhost(null);
                                this.setMaxValueForImax();
                                this.setRatioForSpeed();
                                this.getManagerFile().startWrite(nameFactory, this.getMotor(), this.getIsFromDownloadFolder());
                                this.getManagerContent().selectTab(1);
                                this.getManagerContent().refreshActiveTab(this);
                                MainActivity.readWriteProgress = false;
                            }
                        }
                    }
                }
            }
        else if (requestCode == MainActivity.SETTINGS_REQUEST)
        {
        //settings
            this.getManagerContent().refreshAllTabs(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only REQUEST_EXTERNAL_STORAGE is handled. The active tab refreshes only when both storage
        // permissions at indices 0 and 1 are granted; a cancelled request has none.
        if (requestCode == ManagerFile.REQUEST_EXTERNAL_STORAGE && grantResults.length > 1)
        {
            if (    permissions[0].equals(this.getManagerFile().PERMISSIONS_STORAGE[0]) && permissions[1].equals(this.getManagerFile().PERMISSIONS_STORAGE[1])
                &&  (grantResults[0] == PackageManager.PERMISSION_GRANTED)             && (grantResults[1] == PackageManager.PERMISSION_GRANTED)
               )
            {
                this.getManagerContent().refreshActiveTab(this);
            }
        }
    }

//=================================================================================================
    @Override
    public void onCreateContextMenu(ContextMenu menu, View parent, ContextMenu.ContextMenuInfo menuInfo)
    {
        // The menu offers only delete, as item 0, and only for rows whose name is not one of the
        // two section headers.
        LinearLayout selectedRow = (LinearLayout)((AdapterView.AdapterContextMenuInfo)menuInfo).targetView;
        TextView field = (TextView)selectedRow.findViewById(R.id.field_name);
        if (field != null)
        {
            if (    (field.getText() != null)
                &&  !field.getText().toString().equals(this.getString(R.string.desc_default_sets))
                &&  !field.getText().toString().equals(this.getString(R.string.desc_user_sets   ))
                )
            {
                String title = this.getString(R.string.txt_delete_paramset);
                menu.setHeaderTitle(field.getText());
                menu.add(0, 0, 0, title);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        // Finds the chosen row, then walks up the parents to the view with id mainLayout. That
        // view's tag holds the holder that tells which folder the file is in.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        LinearLayout selectedRow = (LinearLayout)info.targetView;

        TextView field = (TextView)selectedRow.findViewById(R.id.field_name);
        final String parameterSetName = field.getText().toString();

        View mainLayout = selectedRow;
        while (mainLayout.getId() != R.id.mainLayout)
            mainLayout = (View)mainLayout.getParent();

        if (mainLayout != null)
        {
            AdapterParametersetField.FieldViewHolder viewHolder = (AdapterParametersetField.FieldViewHolder)mainLayout.getTag();
            if (viewHolder != null)
            {
                final boolean isFileFromDownloadFolder = viewHolder.isDownloadFolder;
                // Item 0 is delete, the only item onCreateContextMenu adds. A failed delete shows
                // the error dialog, and the tabs are not rebuilt.
                if (item.getItemId() == 0)
                {
                    //delete
                    ErrorType deleteError = this.getManagerFile().deleteParameterSet(parameterSetName, isFileFromDownloadFolder);
                    if (deleteError != null)
                    {
                        this.setErrorStateRead(parameterSetName, deleteError);
                    }
                    else
                    {
                        // If the deleted set is the active one, the active motor is cleared. The
                        // match is an exact, case-sensitive comparison with the trimmed display
                        // name.
                        if (    (this.getMotor() != null)
                            &&  Helper.getCurrentValueForDisplay(this, this.getMotor().getParameterByResId(R.string.desc_paramname)).trim().equals(parameterSetName)
                            )
                            this.setMotor(null);
                        final MainActivity mainActivity = this;
                        this.runOnUiThread(new Runnable()
                                           {
                                               @Override
                                               public void run()
                                               {
                                                   mainActivity.getManagerContent().refreshAllTabs(mainActivity);
                                               }
                                           } );
                    }
                }
            }
        }

        return true;
    }

//=================================================================================================
    @Override
    protected void onNewIntent(Intent intent)
    {
        // A tag is kept only when the adapter exists and is enabled, and the action is one of the
        // two registered in intentFilters. Any other intent is dropped here.
        String action = intent.getAction();
        if (    (MainActivity.nfcAdapter != null) && (MainActivity.nfcAdapter.isEnabled())
            &&  (    (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action))
                 ||  (NfcAdapter.ACTION_TAG_DISCOVERED .equals(action))
                )
           )
        {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            this.setLastNfcTag(tag);
        }
    }

//=================================================================================================

    private void doAfterDialogSplash()
    {

        // Runs once, from the delayed splash task. It shows the startup notes if they are enabled;
        // otherwise it only refreshes the active tab.
        if (ManagerSettings.getShowNotesAtStartup())
        {
            showStartupScreen();
        }
        else
        {
            this.getManagerContent().refreshActiveTab(this);
        }
    }

    private void showStartupScreen()
    {
        // A startup dialog that is already showing is not replaced. Dismissing the dialog clears
        // the reference through doAfterDialogStartup.
        if (this.getDialogStartup() == null || !this.getDialogStartup().isShowing())
        {
            this.setDialogStartup(new DialogStartup(this));
                                                                    //set OnDismissListener to know when the dialog is closed
            this.getDialogStartup().setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    doAfterDialogStartup(dialog);
                }
            });

            final Runnable showRunnable = new Runnable()
            {
                public void run()
                {
                    getDialogStartup().show();
                }
            };
            new Thread(showRunnable).run();
        }
    }

    /**
     * The dialog can ask to end the app through getFinishActivity. The stored reference is cleared
     * in either case.
     */
    private void doAfterDialogStartup(DialogInterface dialogInterface)
    {
        DialogStartup dialog = (DialogStartup)dialogInterface;
        if (dialog != null)
        {
            this.setDialogStartup(null);
            if (dialog.getFinishActivity())
                this.finish();
        }
    }

    /**
     * Confirms closing the app. When askingDialog is given, it is dismissed along with this dialog
     * whichever button is pressed; Close then finishes the activity.
     */
    public void askForClosing(final Dialog askingDialog)
    {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();

        dialog.setTitle(this.getString(R.string.app_name));
        dialog.setMessage(this.getString(R.string.txt_really_close));

        dialog.setButton(DialogInterface.BUTTON_POSITIVE, this.getString(R.string.txt_close), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface di, int i)
            {
                di.dismiss();
                if (askingDialog != null)
                    askingDialog.dismiss();
                finish();
            }
        });

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, this.getString(R.string.txt_cancel), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface di, int i)
            {
                di.dismiss();
                if (askingDialog != null)
                    askingDialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Restores the set that was active at the last pause. A stored UNKNOWN means there is nothing
     * to load. An empty Motor is installed at once, so getMotor is non-null while the file is read
     * on a worker thread.
     */
    private void loadLastActiveParamSet()
    {
        String   lastParameterSet   = this.getSharedPreferences(MainActivity.PREF_LAST_PARAMETER_SET, 0).getString(MainActivity.PREF_LAST_PARAMETER_SET, MainActivity.UNKNOWN);
        this.setIsFromDownloadFolder(this.getSharedPreferences(MainActivity.PREF_LAST_ISDOWNLOAD_FOLDER, 0).getBoolean(MainActivity.PREF_LAST_ISDOWNLOAD_FOLDER, false));
        if (!lastParameterSet.equals(MainActivity.UNKNOWN))
        {
            this.setMotor(new Motor(MainActivity.getDataFormat()));
            final MainActivity mainActivity = this;
            Runnable readRunnable = new Runnable()
            {
                public void run()
                {
                //read parameter set
                    byte[] newParamBytes       = mainActivity.getManagerFile().readParameterSet(mainActivity, lastParameterSet, MainActivity.this.getIsFromDownloadFolder());
                    // checkParameterSet validates the bytes before updateParameters applies them.
                    // A failed check clears the motor; a failed update keeps the motor in place
                    // and only shows the error.
                    ErrorType errorTypeRead     = mainActivity.getManagerFile().checkParameterSet(newParamBytes);
                    if (errorTypeRead != null)
                    {
                    //error reading parameter set
                        mainActivity.setErrorStateRead(lastParameterSet, errorTypeRead);
                        MainActivity.setMotor(null);
                    }
                    else
                    {
                    //parameter set ok
                        ErrorType updateError = mainActivity.getManagerFile().updateParameters(lastParameterSet, newParamBytes);
                        if (updateError != null)
                        {
                                    mainActivity.setErrorStateRead(lastParameterSet, updateError);
                                }
                        else
                        {
                                    mainActivity.setParameterSetChanged(false);
                        }
                    }

                    // All tabs are rebuilt on the UI thread, whatever the outcome of the read.
                    mainActivity.runOnUiThread(new Runnable()
                                               {
                                                   @Override
                                                   public void run()
                                                   {
                                                       mainActivity.getManagerContent().refreshAllTabs(mainActivity);
                                                   }
                                               } );
                }
            };
            new Thread(readRunnable).start();
        }
    }

    /**
     * Writes the same two preferences as onPause, so a restart reopens this set even if the app
     * ends before the next pause.
     */
    private void saveSharedPreferences(String parameterSetName, Boolean isFromDownloadFolder)
    {
        SharedPreferences.Editor editor = this.getSharedPreferences(MainActivity.PREF_LAST_PARAMETER_SET, 0).edit();
        editor.putString(MainActivity.PREF_LAST_PARAMETER_SET, parameterSetName);
        editor.apply();

        SharedPreferences.Editor editorFolder = this.getSharedPreferences(MainActivity.PREF_LAST_ISDOWNLOAD_FOLDER, 0).edit();
        editorFolder.putBoolean(MainActivity.PREF_LAST_ISDOWNLOAD_FOLDER, isFromDownloadFolder);
        editorFolder.apply();
    }

    /**
     * A checked box means hide the notes at startup, so the stored setting is the inverse of
     * isChecked. The icon follows the checked state.
     */
    public void changeNotesAtStartup(View obj)
    {
        CheckBox checkBox = (CheckBox)obj;
        if (checkBox != null)
        {
            boolean isChecked = checkBox.isChecked();
            if (isChecked)
                checkBox.setButtonDrawable(R.mipmap.ic_bit_true);
            else
                checkBox.setButtonDrawable(R.mipmap.ic_bit_false);

            ManagerSettings.setShowNotesAtStartup(!isChecked);
        }
    }

    /**
     * Closes the startup dialog if it is open, clears the reference and refreshes the active tab.
     */
    public void startApp(View clickedView)
    {
    //start app
        if (this.getDialogStartup() != null)
        {
            this.getDialogStartup().dismiss();
            this.setDialogStartup(null);
        }
        this.getManagerContent().refreshActiveTab(this);
    }

    /**
     * Dispatches the four drawer entries by view id; any other id does nothing.
     */
    public void selectNavigation(View clickedView)
    {
        switch (clickedView.getId())
        {
            case R.id.nav_main_1:
                this.applyFactorySettings(clickedView);
                break;
            case R.id.nav_main_2:
                this.callServiceNumber();
                break;
            case R.id.nav_main_3:
                this.sendServiceMail();
                break;
            case R.id.nav_main_4:
                this.showSettingsActivity(clickedView);
                break;
            default:
                break;
        }
    }

    /**
     * Holds a default set in the ghost and opens the name editor for it. The clicked row must
     * contain one of the three name fields, and that field's text must be a getDefaultMotors key.
     */
    public void selectDefaultParameterSet(View clickedView)
    {
    //read default parameter set
        TextView field = (TextView)((LinearLayout)clickedView).findViewById(R.id.field_name);
        if (field == null)
            field = (TextView)((LinearLayout)clickedView).findViewById(R.id.field_default_name_1);
        if (field == null)
            field = (TextView)((LinearLayout)clickedView).findViewById(R.id.field_default_name_2);
        this.setGhost(new Motor(this.getDefaultMotors().get(field.getText().toString()), MainActivity.getDataFormat()));

        Parameter paramName = this.getGhost().getParameterByResId(R.string.desc_paramname);
        final String defaultName = this.getResources().getString(R.string.desc_default_parameterset_name);
        int i = 0;
        String newName = defaultName;
        // Makes the name unique against fileListAppFolder. If the base name and base_1 are both
        // taken, the loop tries base_1, then base_2, and stops at base_2.
        while (MainActivity.fileListAppFolder.contains(newName))
        {
            newName = defaultName + "_" + ++i;
        }
        paramName.setCurrentValue(newName, true);

        this.setFileLocationChanged(true);

        // OK in the name editor returns under EDIT_STRING_REQUEST, where the ghost is promoted and
        // written under the chosen name.
        this.showEditStringActivity(paramName);
    }

    /**
     * Loads the set shown in the clicked row. The walk up to mainLayout casts each parent to
     * LinearLayout. Rows that name one of the two section headers are not read.
     */
    public void selectParameterSet(View clickedView)
    {
    //read "normal" parameter set
        LinearLayout parent = (LinearLayout)clickedView;
        while (parent.getId() != R.id.mainLayout)
            parent      = (LinearLayout)parent.getParent();

        TextView nameField = (TextView)parent.findViewById(R.id.field_name);
        if (nameField == null)
            nameField   = (TextView)parent.findViewById(R.id.field_default_name_1);
        if (nameField == null)
            nameField   = (TextView)parent.findViewById(R.id.field_default_name_2);

        if (nameField != null)
        {
            final String nameValue = nameField.getText().toString();
            
            // The row holder's folder flag becomes the active flag before the read starts, so the
            // read and later writes use that folder.
            this.fieldViewHolderParameterSet = (AdapterParametersetField.FieldViewHolder) parent.getTag();
            this.setIsFromDownloadFolder(this.fieldViewHolderParameterSet.isDownloadFolder);
            if (    (!nameValue.equals(this.getString(R.string.desc_default_sets)))
                &&  (!nameValue.equals(this.getString(R.string.desc_user_sets   )))
               )
               this.readParameterSet(nameValue, this.getIsFromDownloadFolder());

        }
    }

    /**
     * Holder of the row last chosen in selectParameterSet.
     */
    public AdapterParametersetField.FieldViewHolder fieldViewHolderParameterSet = null;
        
    /**
     * Replaces the active motor with an empty one at once, then reads, checks and applies the file
     * on a worker thread. Only success resets the changed flag and rebuilds all tabs; an error
     * shows a dialog whose OK refreshes the active tab.
     */
    private void readParameterSet(String nameValue, boolean isFromDownloadFolder)
    {
        this.setMotor(new Motor(MainActivity.getDataFormat()));
        final MainActivity mainActivity     = this;
        Runnable readRunnable = new Runnable()
        {
            public void run()
            {
            //read parameter set
                byte[] newParamBytes   = MainActivity.this.getManagerFile().readParameterSet(mainActivity, nameValue, isFromDownloadFolder);
                ErrorType errorTypeRead = MainActivity.this.getManagerFile().checkParameterSet(newParamBytes);
                if (errorTypeRead != null)
                {
                //error reading parameter set
                    MainActivity.this.setErrorStateRead(nameValue, errorTypeRead);
                }
                else
                {
                //parameter set ok
                    ErrorType updateError = MainActivity.this.getManagerFile().updateParameters(nameValue, newParamBytes);
                    if (updateError != null)
                    {
                            MainActivity.this.setErrorStateRead(nameValue, updateError);
                    }
                    else
                    {
                            setParameterSetChanged(false);
                            mainActivity.runOnUiThread(new Runnable()
                                                       {
                                                           @Override
                                                           public void run()
                                                           {
                                                               MainActivity.this.getManagerContent().refreshAllTabs(mainActivity);
                                                           }
                                                       } );
                    }
                }
            }
        };
        Thread readThread = new Thread(readRunnable);
        readThread.start();
    }

    //=============================================================================================
    private static boolean anotherViewIsCalled = false;

    /**
     * The static guard anotherViewIsCalled blocks a second editor until onResume clears it; it
     * also stays set after a tap that finds no parameter. The holder's id picks the parameter from
     * the active motor, which must be non-null. String fields open the name editor with the ghost
     * cleared, so the result only renames the active set. The four numeric types open the linear
     * editor, and choice opens the choice editor.
     */
    public void showEditValue(View clickedView)
    {
        if (MainActivity.anotherViewIsCalled == false)
        {
            MainActivity.anotherViewIsCalled = true;

            View parent = clickedView;
            while (parent.getId() != R.id.mainLayout)
                parent = (View)parent.getParent();

            if (parent != null)
            {
                AdapterParameterField.FieldViewHolder viewHolder = (AdapterParameterField.FieldViewHolder) parent.getTag();
                if (viewHolder != null)
                {
                    Motor motor         = MainActivity.getMotor();
                    Parameter parameter = motor.getParameterByParamId(viewHolder.id);
                    if (parameter != null)
                    {
                        switch (viewHolder.type)
                        {
                            case string:
                            {
                                //edit of parameter name
                                MainActivity.setGhost(null);
                                this.showEditStringActivity(parameter);
                            }
                            break;
                            case unsignedInt:
                                // no break
                            case signedInt16:
                                // no break
                            case unsignedDeci:
                                // no break
                            case signedDeci:
                            {
                                this.showEditLinearActivity(parameter);
                            }
                            break;
                            case choice:
                            {
                                this.showEditChoiceActivity(parameter);
                            }
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Each show method stores the parameter in editParameter, then starts its editor. The result
     * comes back in onActivityResult under the matching request code.
     */
    public void showEditStringActivity(Parameter parameter)
    {
        this.setEditParameter(parameter);
        final Intent intent = new Intent(this, ActivityEditString.class);
        this.startActivityForResult(intent, MainActivity.EDIT_STRING_REQUEST);
    }

    public void showEditLinearActivity(Parameter parameter)
    {
        this.setEditParameter(parameter);
        final Intent intent = new Intent(this, ActivityEditLinear.class);
        this.startActivityForResult(intent, MainActivity.EDIT_LINEAR_REQUEST);
    }

    public void showEditChoiceActivity(Parameter parameter)
    {
        this.setEditParameter(parameter);
        final Intent intent = new Intent(this, ActivityEditChoice.class);
        this.startActivityForResult(intent, MainActivity.EDIT_CHOICE_REQUEST);
    }

//=================================================================================================
    public void readFromNfc(View view)
    {
        // Results of the tag activities are handled in onActivityResult under the NFC request
        // codes.
        MainActivity.startedByClick = true;
        Intent intent = new Intent(this, ActivityTagRead.class);
        this.startActivityForResult(intent, MainActivity.NFC_READ_REQUEST);
    }

    public void writeToNfc(View view)
    {
        // Writing needs an active set; without one, the tap is ignored.
        if (MainActivity.getMotor() != null)
        {
            MainActivity.startedByClick = true;
            Intent intent = new Intent(this, ActivityTagWrite.class);
            this.startActivityForResult(intent, MainActivity.NFC_WRITE_REQUEST);
        }
    }

    public void applyFactorySettings(View view)
    {
            MainActivity.startedByClick = true;
            Intent intent = new Intent(this, ActivityTagRestore.class);
            this.startActivityForResult(intent, MainActivity.NFC_RESTORE_REQUEST);
    }

    /**
     * ACTION_DIAL opens the dialer with the service number filled in; the user still has to place
     * the call.
     */
    public void callServiceNumber()
    {
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse("tel:"+ManagerSettings.getServicePhone()));
        this.startActivity(callIntent);
    }

    /**
     * Attaches the active set's file, built as directory, separator, trimmed name and ".lsm". With
     * no active set or no name, the mail is sent without a file. This method does not check that
     * the file exists.
     */
    public void sendServiceMail()
    {
        ManagerFile managerFile = new ManagerFile();
        String dir = managerFile.getDirectory(this,this.getIsFromDownloadFolder());

        Parameter parameter = null;
        String fileName = null;
        if (this.getMotor() != null)
            parameter  = this.getMotor().getParameterByResId(R.string.desc_paramname);
        if (parameter != null)
            fileName = Helper.getCurrentValueForDisplay(this,parameter).trim();
        if (fileName != null)
            this.sendServiceMailWithFile(dir + File.separator + fileName + ".lsm");
        else
            this.sendServiceMailWithFile(null);
    }

    public void sendServiceMailWithFile(String filePath)
    {
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND );
        emailIntent.setType("application/octet-stream");
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Support Acme" );
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL  , new String[]{ManagerSettings.getServiceMailAddress()} );
        // The HTML body is turned back into plain text by fromHtml().toString(), so the br tags
        // become line breaks and the italic markup is dropped.
        String mailText =     this.getString(R.string.mail_text_1)
                           +  "<br/><br/>"
                           +  "<i>"
                           +  this.getString(R.string.mail_text_2)
                           +  "</i>"
                           +  "<br/><br/>"
                           +  this.getString(R.string.mail_text_3)
                           +  "<br/>"
                           +  ManagerSettings.getServiceMailSender()
                           +  "<br/>"
                           +  ManagerSettings.getServiceMailCallback()
                           +  "<br/>";
        emailIntent.putExtra(Intent.EXTRA_TEXT,    HtmlCompat.fromHtml(mailText,HtmlCompat.FROM_HTML_MODE_LEGACY).toString());
        if (filePath != null)
        {
            // The authority must match the FileProvider declared for the app. The read grant lets
            // the chosen mail app open the attachment.
            Uri uri = FileProvider.getUriForFile(this, "com.zalrovex.smartmotorapp.fileprovider", new File(filePath));
            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // The chooser lets the user pick which app sends the mail.
        this.startActivity(Intent.createChooser(emailIntent, "Support Email"));

    }

    public void showSettingsActivity(View clickedView)
    {
        final Intent intent = new Intent(this, ActivitySetting.class);
        this.startActivityForResult(intent, MainActivity.SETTINGS_REQUEST);
    }

    /**
     * Posts to the UI thread, so it can be called from worker threads. Only an empty message
     * vibrates, for 1000 ms; any other text does nothing. From Android S the default vibrator
     * comes from VibratorManager, and from O a one-shot VibrationEffect is used instead of the
     * plain duration call.
     */
    public void noticeUser(String message)
    {
        final MainActivity mainActivity = this;
        this.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (message.contentEquals(""))
                {
                    Vibrator vibrator;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    {
                        VibratorManager vibratorManager =(VibratorManager)mainActivity.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                        vibrator = vibratorManager.getDefaultVibrator();
                    }
                    else
                    {
                        vibrator = (Vibrator)mainActivity.getSystemService(VIBRATOR_SERVICE);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    {
                        vibrator.vibrate(VibrationEffect.createOneShot(1000,VibrationEffect.DEFAULT_AMPLITUDE));
                    }
                    else
                    {
                        vibrator.vibrate(1000);
                    }
                }
            }
        });
    }

//=================================================================================================
    private void setErrorStateRead(String nameValue, ErrorType errorType)
    {
        // Shows an error dialog titled with the set name; an empty name shows nothing. It can be
        // called from worker threads, because the dialog is built on the UI thread. Delete, CRC,
        // format and read errors each have their own message; any other type gets an empty
        // message.
        if (!nameValue.equals(""))
        {
        //local variable to pass it to Runnable
            final MainActivity mainActivity = this;
            this.runOnUiThread(new Runnable()
                               {
                                   @Override
                                   public void run()
                                   {
                                       final String message;
                                       final AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);

                                       mainActivity.noticeUser(errorType.toString());

                                       if (errorType == ErrorType.DeleteError)
                                       {
                                           message = MainActivity.this.getString(R.string.txt_delete_failed);
                                       }
                                       else
                                       if (errorType == ErrorType.CrcError)
                                       {
                                           message = MainActivity.this.getString(R.string.txt_read_failed_crc);
                                       }
                                       else
                                       if (errorType == ErrorType.FormatError)
                                       {
                                           message = MainActivity.this.getString(R.string.txt_read_failed_version);
                                       }
                                       else
                                       if (errorType == ErrorType.ReadError)
                                       {
                                           message = MainActivity.this.getString(R.string.txt_read_failed);
                                       }
                                       else
                                           message = "";

                                       builder.setTitle(nameValue)
                                               .setMessage(message)
                                               .setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener()
                                               {
                                                   // OK calls getParameters(true) on the active motor
                                                   // if one exists, then refreshes the active tab.
                                                   public void onClick(DialogInterface dialog, int which)
                                                   {
                                                       if (MainActivity.getMotor() != null)
                                                           MainActivity.getMotor().getParameters(true);
                                                       mainActivity.getManagerContent().refreshActiveTab(mainActivity);
                                                       dialog.dismiss();
                                                   }
                                               } );

                                       final AlertDialog dialog = builder.create();
                                       dialog.show();
                                   }
                               } );
        }
    }

//=================================================================================================
    public void showNewInfoScreen(View clickedView)
    {
        final Intent intent = new Intent(this, ActivityInformationParameterSets.class);
        this.startActivityForResult(intent, MainActivity.NEW_INFORMATION_REQUEST);
    }

    /**
     * Read by the pre-draw listener in onCreate; the splash screen stays up until this is true.
     */
    private boolean isReady = false;
    /**
     * After 2000 ms on the main looper, runs the startup notes logic and then sets isReady. That
     * way the first frame is drawn only after that logic has run.
     */
    void endSplashScreenAfterDelay()
    {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                doAfterDialogSplash();
                isReady = true;
            }
        }, 2000);

    }

}
