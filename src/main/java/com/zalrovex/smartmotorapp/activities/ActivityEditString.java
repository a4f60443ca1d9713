/*
 * Lets the user type a new text value for the parameter that MainActivity holds for editing, and
 * stores it only when it passes checks. onResume fills the field from Helper's display value and
 * wires the Done key and a text watcher. The Done key and acceptButtonClick both run the same
 * path: checkValue, then a case-insensitive search of a file-name list, then either
 * Parameter.setCurrentValue or an overwrite confirmation dialog. The dialog is kept in a field so
 * killDialog can dismiss it before finish. The activity closes with RESULT_OK only when
 * setCurrentValue returns true; otherwise it stays open.
 */
package com.zalrovex.smartmotorapp.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;

import com.zalrovex.smartmotorapp.Helper;
import com.zalrovex.smartmotorapp.MainActivity;
import com.zalrovex.smartmotorapp.R;
import com.zalrovex.smartmotorapp.models.Parameter;

import java.util.ArrayList;
import java.util.Locale;

public class ActivityEditString extends Activity {
    /**
     * Holds the overwrite confirmation dialog while it is shown and is null otherwise, so
     * killDialog does nothing when no dialog is up.
     */
    private AlertDialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ya_edit_string);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The parameter is read from static MainActivity state on every resume; when it is null
        // nothing is filled in and no listeners are attached.
        final Parameter editParameter = MainActivity.getEditParameter();
        if (editParameter != null) {
            TextView labelName = findViewById(R.id.edit_name);
            if (labelName != null) {
                labelName.setText(this.getResources().getString(editParameter.getResIdName()));
            }
            final EditText valueEditText = findViewById(R.id.edit_value);
            if (valueEditText != null) {
                // Stops the keyboard from taking the whole screen in landscape, so the label and
                // field stay visible.
                valueEditText.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
                valueEditText.setInputType(InputType.TYPE_CLASS_TEXT);

                // Trimmed so that it equals the trimmed compare value in checkValue; for example a
                // display value " Set1 " becomes "Set1", which matches and is drawn in the normal
                // colour.
                valueEditText.setText(Helper.getCurrentValueForDisplay(ActivityEditString.this, editParameter).trim());
                // Needed because the watcher is added only below, so this setText did not trigger
                // a recolour.
                checkValue();

                // Returning true for Done consumes the action even when the value is rejected, so
                // the editor's default Done handling does not run.
                valueEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            if (checkValue()) {
                                String value = valueEditText.getEditableText().toString();
                                if (!nameExistInList(value)) {
                                    // When setCurrentValue returns false the activity stays open
                                    // and shows no message.
                                    if (editParameter.setCurrentValue(value, false)) {
                                        setResult(RESULT_OK);
                                        hideSoftKeyboard();
                                        killDialog();
                                        finish();
                                    }
                                }
                                else {
                                    // The name is already taken, so the dialog decides whether the
                                    // value is stored.
                                    askForOverwriting(value);
                                }
                            }
                            return true;
                        }
                        return false;
                    }
                });
                // Recolours the text after every edit; the other two callbacks are left empty.
                valueEditText.addTextChangedListener(new TextWatcher() {
                    public void afterTextChanged(Editable s) {
                        checkValue();
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        // Abstract Method of TextWatcher Interface.
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Abstract Method of TextWatcher Interface.
                    }
                });
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * requestFocus returns false when the view cannot take focus, and then no keyboard is
     * requested.
     */
    public void showSoftKeyboard(View view) {
        if (view.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Besides closing the keyboard, this makes the field non-focusable and resets its background,
     * so focusEditText must run again before the user can type.
     */
    public void hideSoftKeyboard() {
        EditText valueEditText = findViewById(R.id.edit_value);
        if (valueEditText != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(valueEditText.getWindowToken(), 0);

            valueEditText.setFocusable(false);
            valueEditText.setBackgroundResource(R.color.background);
        }
    }

    /**
     * Undoes hideSoftKeyboard: touch focus and the input colour come back, and the cursor moves to
     * the end; for the text "Set1" the length is 4, so the selection is 4,4.
     */
    public void focusEditText(View view) {
        EditText valueEditText = findViewById(R.id.edit_value);
        if (valueEditText != null) {
            valueEditText.setFocusableInTouchMode(true);
            valueEditText.setBackgroundResource(R.color.input_field);
            valueEditText.requestFocus();

            showSoftKeyboard(valueEditText);

            int length = valueEditText.getText().length();
            valueEditText.setSelection(length, length);
        }
    }

    /**
     * Runs the same sequence as the Done key handler in onResume.
     */
    public void acceptButtonClick(View view) {
        if (checkValue()) {
            final Parameter editParameter = MainActivity.getEditParameter();
            if (editParameter != null) {
                EditText valueEditText = findViewById(R.id.edit_value);
                if (valueEditText != null) {
                    String value = valueEditText.getEditableText().toString();

                    if (!nameExistInList(value)) {
                        if (editParameter.setCurrentValue(value, false)) {
                            setResult(RESULT_OK);
                            hideSoftKeyboard();
                            killDialog();
                            finish();
                        }
                    }
                    else {
                        askForOverwriting(value);
                    }
                }
            }
        }
    }

    /**
     * Returns true only when the text is not blank and the parameter accepts it. The colour shows
     * the result: red when invalid (this includes blank text or no parameter), the header colour
     * when valid but different from the current value, and the normal colour when unchanged.
     */
    public boolean checkValue() {
        boolean valueOK = false;

        final EditText valueEditText = findViewById(R.id.edit_value);
        if (valueEditText != null) {
            String value = valueEditText.getEditableText().toString();
            // Whitespace-only text is rejected here, but Parameter.checkValue receives the text
            // untrimmed.
            if (!value.trim().equals("")) {
                Parameter editParameter = MainActivity.getEditParameter();
                if (editParameter != null) {
                    valueOK = editParameter.checkValue(value);
                }
            }
            if (valueOK) {
                final Parameter editParameter = MainActivity.getEditParameter();
                if (editParameter != null) {
                    String compareValue = Helper.getCurrentValueForDisplay(this, editParameter).trim();

                    // Only compareValue is trimmed, so "Set1 " against a stored "Set1" counts as a
                    // change and gets the header colour.
                    if (!compareValue.equals(value)) {
                        valueEditText.setTextColor(ResourcesCompat.getColor(getResources(), R.color.text_header, null));
                    }
                    else {
                        valueEditText.setTextColor(ResourcesCompat.getColor(getResources(), R.color.text_normal, null));
                    }
                }
            }
            else {
                valueEditText.setTextColor(Color.RED);
            }
        }

        return valueOK;
    }

    /**
     * Compares names case-insensitively using the default locale, so "Set1" matches "SET1".
     * Returns false when the list is null or empty. The list is the one of the folder that the set
     * is saved to: a new set (the ghost) goes to the app folder, an open set to its own folder.
     */
    private boolean nameExistInList(String value) {

        boolean returnValue = false;

        // The download-folder list is used only when there is no ghost and MainActivity reports
        // isFromDownloadFolder; every other case uses the app-folder list.
        ArrayList<String> fileList = (MainActivity.getGhost() == null && MainActivity.getInstance().getIsFromDownloadFolder())
                ? MainActivity.fileListDownloadFolder : MainActivity.fileListAppFolder;
        if (fileList != null) {
            Locale locale = Locale.getDefault();
            for (String s : fileList) {
                if (s.toUpperCase(locale).equals(value.toUpperCase(locale))) {
                    returnValue = true;
                    break;
                }
            }
        }

        return returnValue;
    }

    /**
     * The dialog is built on the UI thread. Its OK button stores the field's text at click time,
     * while editValue only supplies the title. Cancel just dismisses it, which leaves the activity
     * open so the user can enter another name.
     */
    private void askForOverwriting(final String editValue) {
        final Activity activityEditString = this;
        final Runnable runnable = new Runnable() {
            public void run() {
                String message = getString(R.string.txt_name_exist);

                AlertDialog.Builder builder = new AlertDialog.Builder(activityEditString);
                builder.setTitle(editValue)
                    .setMessage(message)
                    .setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Read parameter from MainActivity
                        final Parameter editParameter = MainActivity.getEditParameter();
                        if (editParameter != null) {
                            EditText valueEditText = findViewById(R.id.edit_value);
                            if (valueEditText != null) {
                                if (editParameter.setCurrentValue(valueEditText.getEditableText().toString(), false)) {
                                    setResult(RESULT_OK);
                                    hideSoftKeyboard();
                                    killDialog();
                                    finish();
                                }
                            }
                        }
                    }
                    }).setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        killDialog();
                    }
                });
                // Kept in the field so that the OK path and the Cancel path can dismiss it through
                // killDialog.
                dialog = builder.create();
                dialog.show();
            }
        };
        runOnUiThread(runnable);
    }

    /**
     * Clearing the field makes any later call a no-op until a new dialog is created.
     */
    private void killDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
