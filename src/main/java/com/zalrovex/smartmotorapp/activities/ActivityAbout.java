/*
 * Puts the manifest version name into the about screen's version text, formatted through
 * txt_about_version, and falls back to txt_unknown when the package lookup fails.
 */
package com.zalrovex.smartmotorapp.activities;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.zalrovex.smartmotorapp.R;

/**
 * Shows the app's name and its version from the manifest.
 */
public class ActivityAbout extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById, or about_version is not found.
        setContentView(R.layout.activity_about);

        TextView versionView = findViewById(R.id.about_version);
        try
        {
            // Flags 0 ask for the basic package info only, which already holds versionName.
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versionView.setText(getString(R.string.txt_about_version, versionName));
        }
        catch (PackageManager.NameNotFoundException e)
        {
            versionView.setText(R.string.txt_unknown);
        }
    }
}
