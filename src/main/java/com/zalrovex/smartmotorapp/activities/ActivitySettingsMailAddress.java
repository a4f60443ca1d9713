/*
 * Edits the service mail address stored in ManagerSettings. The field is filled in onCreate. The
 * Done key and changeValue both store non-empty text, set RESULT_OK and finish; Back sets
 * RESULT_CANCELED instead. ActivitySetting saves the settings when it receives RESULT_OK.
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

public class ActivitySettingsMailAddress extends ComponentActivity {

    /**
     * Set by findViews. focusEditText and hideSoftKeyboard use it without a null check, so the
     * layout must contain the field.
     */
    private EditText valueView = null;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // The callback is enabled from the start and replaces the default Back handling, so
        // leaving this way always reports a cancel.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override @SuppressWarnings("deprecation")
            public void handleOnBackPressed() {
                onBackPressedCallback();
            }
        });
        setContentView(R.layout.yj_setting_mail_address);
        findViews();
        initViewsWithValues();
        addListener();
    }


    public void onBackPressedCallback() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void findViews() {
        valueView = findViewById(R.id.edit_value);
    }

    private void initViewsWithValues() {
        if(valueView != null)
            valueView.setText(ManagerSettings.getServiceMailAddress());
    }

    private void addListener() {
        if(valueView != null) {
            valueView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The keyboard is hidden and the field made non-focusable even when empty text
                    // is then rejected, so the user must tap the field again to keep editing.
                    if (actionId == EditorInfo.IME_ACTION_DONE && valueView != null) {
                        hideSoftKeyboard();

                        String value = valueView.getEditableText().toString();
                        // Only the exact empty string is refused; whitespace such as " " is
                        // stored.
                        if (!value.equals("")) {
                            ManagerSettings.setServiceMailAddress(value);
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
     * Undoes hideSoftKeyboard and puts the cursor after the last character; for instance a
     * 12-character address gets selection 12,12.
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
     * The button path makes the same empty check as the Done key but leaves the keyboard alone;
     * finish closes the window.
     */
    public void changeValue(View view) {
        if(valueView != null) {
            String value = valueView.getEditableText().toString();
            if (!value.equals("")) {
                ManagerSettings.setServiceMailAddress(value);
                setResult(RESULT_OK);
                finish();
            }
        }
    }

}
