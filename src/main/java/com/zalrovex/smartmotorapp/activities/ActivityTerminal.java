/*
 * Shows the terminal layout and marks the terminal whose number, 1 to 5, comes in the "terminal"
 * intent extra by turning its text bold, then reveals the output-speed explanation. A missing
 * extra reads as 0, and like any value outside 1 to 5 it leaves the layout untouched.
 */
package com.zalrovex.smartmotorapp.activities;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import com.zalrovex.smartmotorapp.R;

public class ActivityTerminal extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dc_activity_terminal);

        View v = null;
        int terminal = getIntent().getIntExtra("terminal", 0);
        switch (terminal)
        {
            case 1:
                v = findViewById(R.id.terminal1);
                break;

            case 2:
                v = findViewById(R.id.terminal2);
                break;

            case 3:
                v = findViewById(R.id.terminal3);
                break;

            case 4:
                v = findViewById(R.id.terminal4);
                break;

            case 5:
                v = findViewById(R.id.terminal5);
                break;
        }

        // Only a matched terminal gets the bold text and the explanation; the null check also
        // covers a layout without that view.
        if(v != null)
        {
            // show the text of the selected terminal in bold
            SpannableString spannable = new SpannableString(((TextView)v).getText());
            // The span runs from 0 to the full length, so the whole label is bold.
            spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, spannable.length(), 0);
            ((TextView)v).setText(spannable);

            TextView explanationView = findViewById(R.id.additional_info_explan);
            if(explanationView != null)
            {
                explanationView.setText(getResources().getString(R.string.txt_explain_output_speed));
                explanationView.setVisibility(View.VISIBLE);
            }
        }
    }
}
