/*
 * Settings screen that shows the storage type, two on/off options and four service contact values,
 * and opens a separate editor for each contact value. showValues rereads everything from
 * ManagerSettings and MainActivity. It runs on every resume and after each toggle or reset, so the
 * screen always reflects the stored state. Settings are saved on pause, on reset, and when an
 * editor returns RESULT_OK.
 */
package com.zalrovex.smartmotorapp.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zalrovex.smartmotorapp.MainActivity;
import com.zalrovex.smartmotorapp.R;
import com.zalrovex.smartmotorapp.managers.ManagerSettings;

public class ActivitySetting extends Activity
{
    /**
     * Request codes told apart in onActivityResult; the three mail editors all share
     * SETTINGS_MAIL_REQUEST because both codes are handled the same way.
     */
    public static final int SETTINGS_PHONE_REQUEST = 9001;
    public static final int SETTINGS_MAIL_REQUEST = 9002;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.de_activity_setting);
    }


    @Override
    protected void onResume()
    {
        super.onResume();
        showValues();
    }


    @Override
    protected void onPause()
    {
        super.onPause();
        ManagerSettings.saveSettings();
    }


    /**
     * Saves only on RESULT_OK; an editor left with Back returns RESULT_CANCELED, and unknown
     * request codes are ignored. The display is refreshed anyway by onResume when this screen
     * returns.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode)
        {
            case SETTINGS_PHONE_REQUEST:
                if(resultCode == RESULT_OK)
                    ManagerSettings.saveSettings();
                break;
            case SETTINGS_MAIL_REQUEST:
                if(resultCode == RESULT_OK)
                    ManagerSettings.saveSettings();
                break;
        }
    }


    public void showValues()
    {
        String text;

        TextView storageView = findViewById(R.id.text_storage_2);
        if (storageView != null)
        {
            text = getString(R.string.txt_unknown);
            // Store types 1 and 2 both show the external label; any other value keeps the unknown
            // text.
            switch(MainActivity.getStoreType())
            {
                case 0:
                    text = getString(R.string.txt_phone_intern);
                    break;
                case 1:
                    text = getString(R.string.txt_phone_extern);
                    break;
                case 2:
                    text = getString(R.string.txt_phone_extern);
                    break;
            }
            storageView.setText(text);
        }

        // The on/off state is shown by swapping the button drawable, not by the checkbox's checked
        // state.
        CheckBox widget = findViewById(R.id.check_startup);
        if (widget != null)
        {
            if (!ManagerSettings.getShowNotesAtStartup())
                widget.setButtonDrawable(R.mipmap.ic_bit_false);
            else
                widget.setButtonDrawable(R.mipmap.ic_bit_true);
        }

        widget = findViewById(R.id.check_extended);
        if (widget != null)
        {
            if (!MainActivity.getExtendedMode())
                widget.setButtonDrawable(R.mipmap.ic_bit_false);
            else
                widget.setButtonDrawable(R.mipmap.ic_bit_true);
        }

        TextView servicePhoneView = findViewById(R.id.phone_number);
        if(servicePhoneView != null)
            servicePhoneView.setText(ManagerSettings.getServicePhone());

        TextView serviceMailView = findViewById(R.id.mail_address);
        if(serviceMailView != null)
            serviceMailView.setText(ManagerSettings.getServiceMailAddress());

        TextView serviceMailSenderNameView = findViewById(R.id.mail_sender_name);
        if(serviceMailSenderNameView != null)
            serviceMailSenderNameView.setText(ManagerSettings.getServiceMailSender());

        TextView serviceMailCallbackView = findViewById(R.id.mail_call_back);
        if(serviceMailCallbackView != null)
            serviceMailCallbackView.setText(ManagerSettings.getServiceMailCallback());


    }


    /**
     * Only toggles the value in memory; it is written by saveSettings in onPause.
     */
    public void changeNotesAtStartup(View view)
    {
        ManagerSettings.setShowNotesAtStartup(!ManagerSettings.getShowNotesAtStartup());
        showValues();
    }

    public void changeExtendedMode(View view)
    {
        MainActivity.setExtendedMode(!MainActivity.getExtendedMode());
        showValues();
    }


    public void changePhoneNumber(View view)
    {
        Intent intent = new Intent(this, ActivitySettingsPhone.class);
        startActivityForResult(intent, SETTINGS_PHONE_REQUEST);
    }


    public void changeMailAddress(View view)
    {
        Intent intent = new Intent(this, ActivitySettingsMailAddress.class);
        startActivityForResult(intent, SETTINGS_MAIL_REQUEST);
    }


    public void changeMailSenderName(View view)
    {
        Intent intent = new Intent(this, ActivitySettingsMailSender.class);
        startActivityForResult(intent, SETTINGS_MAIL_REQUEST);
    }


    public void changeMailCallback(View view)
    {
        Intent intent = new Intent(this, ActivitySettingsMailCallback.class);
        startActivityForResult(intent, SETTINGS_MAIL_REQUEST);
    }


    public void showAboutActivity(View view)
    {
        Intent intent = new Intent(this, ActivityAbout.class);
        startActivity(intent);
    }

    /**
     * Resets the four contact values and saves at once; the two toggles and the storage type are
     * left unchanged.
     */
    public void resetSettings(View view)
    {
        ManagerSettings.resetServicePhone();
        ManagerSettings.resetServiceMailAddress();
        ManagerSettings.resetServiceMailSender();
        ManagerSettings.resetServiceMailCallback();
        ManagerSettings.saveSettings();

        showValues();
    }

}
