/*
 * Edits the service mail callback value stored in ManagerSettings. The field is filled once in
 * onCreate. Pressing Done or calling changeValue stores non-empty text, sets RESULT_OK and
 * finishes, while Back finishes with RESULT_CANCELED. Persisting is left to ActivitySetting, which
 * saves when this result is RESULT_OK.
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

public class ActivitySettingsMailCallback extends ComponentActivity {

    /**
     * Looked up once by findViews. focusEditText and hideSoftKeyboard dereference it directly, so
     * they rely on the layout providing the field.
     */
    private EditText valueView = null;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.ys_setting_mail_callback);
        // Registered as enabled, so Back always runs the cancel path instead of the default
        // behaviour.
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
            valueView.setText(ManagerSettings.getServiceMailCallback());
    }


    private void addListener() {
        if(valueView != null) {
            valueView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The keyboard is hidden and the field loses focusability before the empty
                    // check, so a rejected empty entry needs another tap to edit.
                    if (actionId == EditorInfo.IME_ACTION_DONE && valueView != null) {
                        hideSoftKeyboard();

                        String value = valueView.getEditableText().toString();
                        // The check compares with the empty string exactly; text made only of
                        // spaces passes and is stored.
                        if (!value.equals("")) {
                            ManagerSettings.setServiceMailCallback(value);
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
     * Reverses hideSoftKeyboard by restoring touch focus and the input colour, then places the
     * cursor at the end; a 5-character value gives selection 5,5.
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
     * Same storing rule as the Done key, without hiding the keyboard first.
     */
    public void changeValue(View view) {
        if(valueView != null) {
            String value = valueView.getEditableText().toString();
            if (!value.equals("")) {
                ManagerSettings.setServiceMailCallback(value);
                setResult(RESULT_OK);
                finish();
            }
        }
    }

}
