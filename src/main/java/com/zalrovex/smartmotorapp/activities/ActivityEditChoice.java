package com.zalrovex.smartmotorapp.activities;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.zalrovex.smartmotorapp.Helper;
import com.zalrovex.smartmotorapp.MainActivity;
import com.zalrovex.smartmotorapp.R;
import com.zalrovex.smartmotorapp.models.Parameter;

/**
 * Edits a choice Parameter taken from MainActivity.getEditParameter(). A tap on the value moves
 * the parameter itself to its next choice; accepting returns RESULT_OK with the chosen value, and
 * back puts the value from the screen's start back and returns RESULT_CANCELED.
 */
public class ActivityEditChoice extends Activity {
    private Object startValue = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yc_edit_choice);

        final Parameter editParameter = MainActivity.getEditParameter();
        if (editParameter != null) {
            this.startValue = editParameter.getCurrentValue();

            TextView labelName = findViewById(R.id.edit_name);
            if (labelName != null) {
                labelName.setText(getResources().getString(editParameter.getResIdName()));
            }

            int resExplanation = editParameter.getResIdExplain();
            if (resExplanation != 0) {
                TextView labelExplain = findViewById(R.id.edit_explain);
                if (labelExplain != null) {
                    labelExplain.setText(getString(resExplanation));
                    labelExplain.setVisibility(View.VISIBLE);
                }
            }

            showValue();
        }
    }

    @Override
    public void onBackPressed() {
        Parameter editParameter = MainActivity.getEditParameter();
        if (editParameter != null && this.startValue != null) {
            editParameter.setCurrentValue(this.startValue, true);
        }
        super.onBackPressed();
    }

    public void nextValueClick(View view) {
        Parameter editParameter = MainActivity.getEditParameter();
        if (editParameter != null) {
            editParameter.setToNextValue();
            showValue();
        }
    }

    public void acceptButtonClick(View view) {
        Parameter editParameter = MainActivity.getEditParameter();
        if (editParameter != null) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * The text turns red when the parameter refuses the value, text_header when it differs from
     * the value at the screen's start, and text_normal when unchanged.
     */
    private void showValue() {
        Parameter editParameter = MainActivity.getEditParameter();
        TextView valueView = findViewById(R.id.edit_value);
        if (editParameter != null && valueView != null) {
            valueView.setText(Helper.getCurrentValueForDisplay(this, editParameter));
            if (!editParameter.checkValue(editParameter.getCurrentValue())) {
                valueView.setTextColor(Color.RED);
            }
            else if (!String.valueOf(this.startValue).equals(String.valueOf(editParameter.getCurrentValue()))) {
                valueView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.text_header, null));
            }
            else {
                valueView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.text_normal, null));
            }
        }
    }
}
