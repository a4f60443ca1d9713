package com.zalrovex.smartmotorapp.managers;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.zalrovex.smartmotorapp.Helper;
import com.zalrovex.smartmotorapp.MainActivity;
import com.zalrovex.smartmotorapp.R;
import com.zalrovex.smartmotorapp.adapters.AdapterForPager;
import com.zalrovex.smartmotorapp.adapters.AdapterParameterField;
import com.zalrovex.smartmotorapp.adapters.AdapterParametersetField;
import com.zalrovex.smartmotorapp.adapters.Field;
import com.zalrovex.smartmotorapp.enums.FieldParameterSetType;
import com.zalrovex.smartmotorapp.models.Motor;
import com.zalrovex.smartmotorapp.models.Parameter;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * Fills the four pager pages: 0 the parameter sets, 1 to 3 the active motor's pages 0 to 2
 * (parameters, history, motor info).
 */
public class ManagerContent {

  private ViewPager viewPager = null;

  /**************************************************************************************************
   * Pager
   *************************************************************************************************/

  /**
   * A page is filled as soon as its view is created, and every page that has a view is filled
   * again when another page is selected, so a page never shows an older motor.
   */
  public void showPager(MainActivity mainActivity) {
    this.viewPager = mainActivity.findViewById(R.id.pager);
    this.viewPager.setAdapter(new AdapterForPager(mainActivity.getSupportFragmentManager()));
    this.viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
      @Override
      public void onPageSelected(int position) {
        refreshAllTabs(mainActivity);
      }
    });
    mainActivity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
      @Override
      public void onFragmentViewCreated(@NonNull FragmentManager fragmentManager, @NonNull Fragment fragment, @NonNull View view, @Nullable Bundle savedInstanceState) {
        if (fragment instanceof AdapterForPager.FragmentForAdapter)
          fillPage(mainActivity, getPageNumber(fragment), view);
      }
    }, false);
  }

  public void selectTab(int tabIndex) {
    this.viewPager.setCurrentItem(tabIndex);
  }

  public void refreshActiveTab(MainActivity mainActivity) {
    this.refreshTabs(mainActivity, this.viewPager.getCurrentItem());
  }

  public void refreshAllTabs(MainActivity mainActivity) {
    this.refreshTabs(mainActivity, -1);
  }

  /**
   * Page -1 stands for all pages. Pages whose view does not exist (yet) are left alone; they are
   * filled when it is created.
   */
  private void refreshTabs(MainActivity mainActivity, int pageNumber) {
    for (Fragment fragment : mainActivity.getSupportFragmentManager().getFragments()) {
      if (fragment instanceof AdapterForPager.FragmentForAdapter && fragment.getView() != null) {
        int fragmentNumber = getPageNumber(fragment);
        if (pageNumber == -1 || pageNumber == fragmentNumber)
          this.fillPage(mainActivity, fragmentNumber, fragment.getView());
      }
    }
  }

  /**
   * Same rule as FragmentForAdapter: no arguments means the first page.
   */
  private static int getPageNumber(Fragment fragment) {
    return fragment.getArguments() != null ? fragment.getArguments().getInt("num") : 0;
  }

  private void fillPage(MainActivity mainActivity, int pageNumber, View page) {
    switch (pageNumber) {
      case 0:
        this.fillParameterSets(mainActivity, page);
        break;
      case 1:
        this.fillParameters(mainActivity, (ListView) page.findViewById(R.id.fieldListParameters), 0);
        break;
      case 2:
        this.fillParameters(mainActivity, (ListView) page.findViewById(R.id.fieldListHistory), 1);
        break;
      case 3:
        this.fillParameters(mainActivity, (ListView) page.findViewById(R.id.fieldListMotorInfo), 2);
        break;
      default:
        break;
    }
  }

  /**************************************************************************************************
   * Parameter sets
   *************************************************************************************************/

  /**
   * The default motors stand in the page's two fixed rows; the list holds the user sets of the app
   * folder and then the imported ones, each with the date of its file. The active set is selected.
   */
  private void fillParameterSets(MainActivity mainActivity, View page) {
    ((TextView) page.findViewById(R.id.field_default_name_1)).setText(MainActivity.defaultMotorStrings.get(0));
    ((TextView) page.findViewById(R.id.field_default_name_2)).setText(MainActivity.defaultMotorStrings.get(1));

    String activeName = null;
    if (MainActivity.getMotor() != null)
      activeName = Helper.getCurrentValueForDisplay(mainActivity, MainActivity.getMotor().getParameterByResId(R.string.desc_paramname)).trim();

    ArrayList<Field> fields = new ArrayList<>();
    fields.add(new Field(0, mainActivity.getString(R.string.desc_user_sets), FieldParameterSetType.Group));
    this.addParameterSets(mainActivity, fields, MainActivity.fileListAppFolder, false, activeName);
    this.addParameterSets(mainActivity, fields, MainActivity.fileListDownloadFolder, true, activeName);

    ListView listView = page.findViewById(R.id.fieldListSets);
    listView.setAdapter(new AdapterParametersetField(mainActivity, 0, fields));
  }

  /**
   * ManagerFile keeps the name lists; null means the folder could not be listed.
   */
  private void addParameterSets(MainActivity mainActivity, ArrayList<Field> fields, ArrayList<String> names, boolean isDownloadFolder, String activeName) {
    if (names == null)
      return;

    String directory = mainActivity.getManagerFile().getDirectory(mainActivity, isDownloadFolder);
    DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
    for (String name : names) {
      String path = directory + File.separator + name + ".lsm";
      Field field = new Field(fields.size(), name, path, isDownloadFolder ? FieldParameterSetType.FileSetDownload : FieldParameterSetType.FileSetZalrovex);
      field.setDateTime(dateFormat.format(new Date(new File(path).lastModified())));
      field.setIsDownloadFolder(isDownloadFolder);
      field.setIsSelected(name.equals(activeName) && isDownloadFolder == mainActivity.getIsFromDownloadFolder());
      fields.add(field);
    }
  }

  /**************************************************************************************************
   * Parameters, history, motor info
   *************************************************************************************************/

  /**
   * The visible parameters of one motor page in their order; expert ones only in extended mode.
   * Without a motor the list is empty.
   */
  private void fillParameters(MainActivity mainActivity, ListView listView, int motorPage) {
    ArrayList<Field> fields = new ArrayList<>();

    Motor motor = MainActivity.getMotor();
    if (motor != null) {
      ArrayList<Parameter> parameters = new ArrayList<>();
      for (Parameter parameter : motor.getParameters()) {
        if (parameter.getPageNumber() == motorPage && parameter.getIsVisible()
            && (!parameter.getIsExpert() || MainActivity.getExtendedMode()))
          parameters.add(parameter);
      }
      Collections.sort(parameters, new Comparator<Parameter>() {
        @Override
        public int compare(Parameter first, Parameter second) {
          return Integer.compare(first.getOrderNumber(), second.getOrderNumber());
        }
      });

      for (Parameter parameter : parameters) {
        String name = mainActivity.getString(parameter.getResIdName());
        Field field;
        if (parameter.getIsGroup()) {
          field = new Field(parameter.getParameterId(), name, "");
          field.setIsGroup(true);
        } else if (isLogEntry(parameter) && parameter.getCurrentValue() != null) {
          // The log entries hold motor error codes; a code without a text shows its number.
          int errorCode = Integer.parseInt(parameter.getCurrentValue().toString());
          Integer resIdError = MainActivity.getErrorText().get(errorCode);
          field = new Field(parameter.getParameterId(), name, resIdError != null ? mainActivity.getString(resIdError) : String.valueOf(errorCode));
          field.setIsError(errorCode != 0);
          field.setValueIsCorrect(true);
        } else {
          // Tag strings end in NUL padding, which the list does not show.
          String value = Helper.getCurrentValueForDisplay(mainActivity, parameter).trim();
          field = new Field(parameter.getParameterId(), name, value);
          field.setEditable(parameter.getEditable());
          field.setValueIsCorrect(parameter.checkValue(value));
        }
        field.setDataType(parameter.getDataType());
        fields.add(field);
      }
    }

    listView.setAdapter(new AdapterParameterField(mainActivity, 0, fields));
  }

  private static boolean isLogEntry(Parameter parameter) {
    return parameter.getResIdName() == R.string.desc_log1 || parameter.getResIdName() == R.string.desc_log2
        || parameter.getResIdName() == R.string.desc_log3 || parameter.getResIdName() == R.string.desc_log4;
  }
}
