/*
 * Shows the service phone value from ManagerSettings in one edit field and stores the text again
 * when the user presses the keyboard's Done action or when changeValue is called. Both paths store
 * only non-empty text and then end the screen with RESULT_OK. Back ends it with RESULT_CANCELED
 * and stores nothing.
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

public class ActivitySettingsPhone extends ComponentActivity {
  private EditText valueView = null;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.yi_setting_phone);
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        onBackPressedCallBack();
      }
    });
    // The field must be looked up before it is filled and given its listener, because both later
    // steps do nothing while valueView is null.
    findViews();
    initViewsWithValues();
    addListener();
  }


  public void onBackPressedCallBack() {
    this.setResult(RESULT_CANCELED);
    finish();
  }


  private void findViews() {
    valueView = findViewById(R.id.edit_value);
  }


  private void initViewsWithValues() {
    if (valueView != null) {
      String value = ManagerSettings.getServicePhone();
      valueView.setText(value);
    }
  }


  private void addListener() {
    if (valueView != null) {
      valueView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionID, KeyEvent event) {
          // Returning true tells the field the Done action was handled; any other action returns
          // false and gets its default handling.
          boolean activated = false;

          if ((actionID == EditorInfo.IME_ACTION_DONE) &&
            (null != ActivitySettingsPhone.this.valueView)) {
            activated = true;
            // The keyboard is hidden even when the text is empty, so an empty Done leaves the
            // screen open with the field no longer focusable.
            ActivitySettingsPhone.this.hideSoftKeyboard();

            String buffer = ActivitySettingsPhone.this.valueView.getEditableText().toString();

            // If field is empty, we don't want to change anything.
            if (false == buffer.equals("")) {
              ManagerSettings.setServicePhone(buffer);
              ActivitySettingsPhone.this.setResult(RESULT_OK);
              ActivitySettingsPhone.this.finish();
            }
          }
          return activated;
        }
      });
    }
  }


  public void focusEditText(View v) {
    valueView.setFocusableInTouchMode(true);
    valueView.setBackgroundResource(R.color.input_field);
    valueView.requestFocus();
    showSoftKeyboard(valueView);

    // Puts the caret after the last character: for "0123" the length is 4 and the selection
    // becomes 4 to 4.
    int length = valueView.getText().length();
    valueView.setSelection(length, length);
  }


  public void showSoftKeyboard(View view) {
    // The keyboard is requested only if the view takes focus, and SHOW_IMPLICIT lets the system
    // decline to show it.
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
   * Stores the text the same way as the Done action but leaves the keyboard as it is; the View
   * argument is not read.
   */
  public void changeValue(View unusedView) {
    if (null != valueView) {
      String buffer = valueView.getEditableText().toString();

      // If field is empty, we don't want to change anything.
      if (false == buffer.equals("")) {
        ManagerSettings.setServicePhone(buffer);
        this.setResult(RESULT_OK);
        finish();
      }
    }
  }
}
