/*
 * Closes the main activity's navigation drawer if it is open on the start side, and reports
 * whether it did. The drawer work runs through runOnUiThread, and a one-element array carries the
 * result back out of the anonymous runnable.
 */
package com.zalrovex.smartmotorapp.managers;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.zalrovex.smartmotorapp.MainActivity;
import com.zalrovex.smartmotorapp.R;

public class ManagerNavigation {

  /**************************************************************************************************
   * Navigation bar handling
   *************************************************************************************************/

  public boolean closeDrawer(MainActivity mainActivity) {
    // An array is used because the runnable can only capture effectively final locals, but it may
    // still write into an array element.
    final boolean[] returnValue = {false};

    // On the UI thread this runs at once, so the flag is set before the return. From another
    // thread it is posted instead, and false is returned.
    mainActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        DrawerLayout drawer = mainActivity.findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
          drawer.closeDrawer(GravityCompat.START);
          returnValue[0] = true;
        }
      }
    });

    return returnValue[0];
  }
}
