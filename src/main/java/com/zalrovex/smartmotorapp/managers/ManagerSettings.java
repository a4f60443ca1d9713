/*
 * Keeps the app's service contact details and the startup-notes flag in static fields shared
 * across the process. Each getter fills a null field with its default through the matching reset
 * method before returning it. The two mail defaults are read from string resources through the
 * MainActivity instance, so that instance must exist by then. saveSettings calls every getter and
 * writes each value to its own private SharedPreferences file.
 */
package com.zalrovex.smartmotorapp.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalrovex.smartmotorapp.MainActivity;
import com.zalrovex.smartmotorapp.R;

public class ManagerSettings {

  private static String servicePhone;
  private static String serviceMailAddress;
  /**
   * Unlike the other fields, this one starts with a default. The setter can still put null into
   * it, which is why the getter checks.
   */
  private static Boolean showNotesAtStartup = true;
  private static String serviceMailSender;
  private static String serviceMailCallback;

  /**************************************************************************************************
   * setter and getter
   *************************************************************************************************/

  public static Boolean getShowNotesAtStartup() {
    // Because of this check, the getter never returns null. That keeps the unboxing in
    // saveSettings safe.
    if (showNotesAtStartup == null) resetShowNotesAtStartup();
    return showNotesAtStartup;
  }

  /**
   * Accepts null, so a value can be cleared and the default restored on the next get.
   */
  public static void setShowNotesAtStartup(Boolean showNotesAtStartup) {
    ManagerSettings.showNotesAtStartup = showNotesAtStartup;
  }

  public static void resetShowNotesAtStartup() {
    setShowNotesAtStartup(true);
  }

  public static String getServicePhone() {
    if (servicePhone == null) resetServicePhone();
    return servicePhone;
  }

  public static void setServicePhone(String servicePhone) {
    ManagerSettings.servicePhone = servicePhone;
  }

  public static void resetServicePhone() {
    // This default is a fixed literal, not a resource, so it is the same in every locale.
    setServicePhone("+00 0000 00-0");
  }

  public static String getServiceMailAddress() {
    if (serviceMailAddress == null) resetServiceMailAddress();
    return serviceMailAddress;
  }

  public static void setServiceMailAddress(String serviceMailAddress) {
    ManagerSettings.serviceMailAddress = serviceMailAddress;
  }

  public static void resetServiceMailAddress() {
    setServiceMailAddress("service@company.example");
  }

  public static String getServiceMailSender() {
    if (serviceMailSender == null) resetServiceMailSender();
    return serviceMailSender;
  }

  public static void setServiceMailSender(String serviceMailSender) {
    ManagerSettings.serviceMailSender = serviceMailSender;
  }

  public static void resetServiceMailSender() {
    // Needs MainActivity.getInstance() to return a live activity to look up the resource string.
    setServiceMailSender(MainActivity.getInstance().getString(R.string.settings_3_2_default));
  }

  public static String getServiceMailCallback() {
    if (serviceMailCallback == null) resetServiceMailCallback();
    return serviceMailCallback;
  }

  public static void setServiceMailCallback(String serviceMailCallback) {
    ManagerSettings.serviceMailCallback = serviceMailCallback;
  }

  public static void resetServiceMailCallback() {
    // Like the sender default, this depends on the activity instance being available.
    setServiceMailCallback(MainActivity.getInstance().getString(R.string.settings_3_3_default));
  }

  /**************************************************************************************************
   * Store settings
   *************************************************************************************************/

  public static void saveSettings() {
    // preference default service phone number
    SharedPreferences.Editor editorServicePhone = MainActivity.getInstance().getSharedPreferences(MainActivity.PREF_SERVICE_PHONE, Context.MODE_PRIVATE).edit();
    // Each setting goes to a separate preferences file whose name is the same constant as its key.
    // Readers must open that same file to find the value.
    editorServicePhone.putString(MainActivity.PREF_SERVICE_PHONE, getServicePhone());
    // apply() writes to disk asynchronously and reports no failure. The in-memory preferences are
    // updated at once.
    editorServicePhone.apply();

    // preference default service mail address
    SharedPreferences.Editor editorMailService = MainActivity.getInstance().getSharedPreferences(MainActivity.PREF_SERVICE_MAIL, Context.MODE_PRIVATE).edit();
    editorMailService.putString(MainActivity.PREF_SERVICE_MAIL, getServiceMailAddress());
    editorMailService.apply();

    // preference default service mail sender
    SharedPreferences.Editor editorMailServiceSender = MainActivity.getInstance().getSharedPreferences(MainActivity.PREF_SERVICE_MAIL_SENDER, Context.MODE_PRIVATE).edit();
    editorMailServiceSender.putString(MainActivity.PREF_SERVICE_MAIL_SENDER, getServiceMailSender());
    editorMailServiceSender.apply();

    // preference default service mail callback address
    SharedPreferences.Editor editorMailServiceCallback = MainActivity.getInstance().getSharedPreferences(MainActivity.PREF_SERVICE_MAIL_CALLBACK, Context.MODE_PRIVATE).edit();
    editorMailServiceCallback.putString(MainActivity.PREF_SERVICE_MAIL_CALLBACK, getServiceMailCallback());
    editorMailServiceCallback.apply();

    // preference startup dialog
    SharedPreferences.Editor editorDialogStartup = MainActivity.getInstance().getSharedPreferences(MainActivity.PREF_STARTUP_SHOW, Context.MODE_PRIVATE).edit();
    // Calling the getter instead of reading the field means a null flag is saved as true.
    editorDialogStartup.putBoolean(MainActivity.PREF_STARTUP_SHOW, getShowNotesAtStartup());
    editorDialogStartup.apply();
  }
}
