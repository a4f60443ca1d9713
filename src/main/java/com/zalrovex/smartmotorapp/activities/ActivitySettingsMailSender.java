/*
 * Edits the service mail sender name stored in ManagerSettings. onCreate fills the field and
 * attaches a Done handler. Either Done or changeValue stores non-empty text, reports RESULT_OK and
 * closes; Back closes with RESULT_CANCELED. Saving to storage is done by ActivitySetting when it
 * gets RESULT_OK.
 */
package com.zalrovex.smartmotorapp.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;

import com.zalrovex.smartmotorapp.R;
import com.zalrovex.smartmotorapp.managers.ManagerSettings;

public class ActivitySettingsMailSender extends ComponentActivity {

    /**
     * Assigned in findViews. focusEditText and hideSoftKeyboard use it without checking for null,
     * so the layout must include the field.
     */
    private EditText valueView = null;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.yr_setting_mail_sender);
        // Enabled at registration, so every Back press reports a cancel and nothing is stored.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override @SuppressWarnings("deprecation")
            public void handleOnBackPressed() {
                onBackPressedCallBack();
            }
        });
        findViews();
        initViewsWithValues();
        addListener();
    }


    public void onBackPressedCallBack() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void findViews() {
        valueView = findViewById(R.id.edit_value);
    }

    private void initViewsWithValues() {
        if(valueView != null)
            valueView.setText(ManagerSettings.getServiceMailSender());
    }

    private void addListener() {
        if(valueView != null) {
            valueView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Hiding the keyboard first also makes the field non-focusable, so if the
                    // empty check below fails, the user has to tap the field again.
                    if (actionId == EditorInfo.IME_ACTION_DONE && valueView != null) {
                        hideSoftKeyboard();

                        String value = valueView.getEditableText().toString();
                        // Only an exactly empty string is refused; a name of only spaces is
                        // accepted.
                        if (!value.equals("")) {
                            ManagerSettings.setServiceMailSender(value);
                            setResult(RESULT_OK);
                            finish();
                        }
                        return true;
                    }
                    return false;
                }
            });
        }
    }


    /**
     * Restores touch focus and the input colour that hideSoftKeyboard removed, then moves the
     * cursor to the end; a name of length 8 gets selection 8,8.
     */
    public void focusEditText(View view)
    {
        valueView.setFocusableInTouchMode(true);
        valueView.setBackgroundResource(R.color.input_field);
        valueView.requestFocus();
        showSoftKeyboard(valueView);
        int length = valueView.getText().length();
        valueView.setSelection(length, length);
    }


    public void showSoftKeyboard(View view) {
        if (view.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(valueView.getWindowToken(), 0);
        valueView.setFocusable(false);
        valueView.setBackgroundResource(R.color.background);
    }


    /**
     * Applies the same non-empty rule as the Done key but does not close the keyboard before
     * finishing.
     */
    public void changeValue(View view) {
        if(valueView != null) {
            String value = valueView.getEditableText().toString();
            if (!value.equals("")) {
                ManagerSettings.setServiceMailSender(value);
                setResult(RESULT_OK);
                finish();
            }
        }
    }

}
