/*
 * Shows one informational text that lists where parameter-set files are saved. Two directories
 * come from ManagerFile; two more are the path chosen by MainActivity's store type and the public
 * Downloads folder. These are placed between localized string resources. The text is assembled as
 * HTML and rendered through HtmlCompat in onCreate, and nothing is updated after that.
 */
package com.zalrovex.smartmotorapp.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.zalrovex.smartmotorapp.MainActivity;
import com.zalrovex.smartmotorapp.R;
import com.zalrovex.smartmotorapp.managers.ManagerFile;

import java.io.File;

public class ActivityInformationParameterSets extends Activity {

    private final String Imported_Dir = "Imported";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newinfoparametersets);

        String filePath;
        // Store type 0 uses the app's internal files directory. Any other value uses the
        // ZalrovexSmartMotor folder under external storage.
        if (MainActivity.getStoreType()==0)
        {
            filePath = MainActivity.getInstance().getFilesDir()+File.separator;
        }
        else
        {
            filePath = Environment.getExternalStorageDirectory().toString()
                    + File.separator + "ZalrovexSmartMotor";
        }

        // A new ManagerFile is created for each call, and both resolve their directory through
        // MainActivity's instance; the boolean picks which of the two is returned.
        String storageRoot = new ManagerFile().getDirectory(MainActivity.getInstance(),false);
        String downloadsDir = new ManagerFile().getDirectory(MainActivity.getInstance(),true);

        // Resolved from Environment on its own, independent of the store type chosen above.
        String importDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

        // "<br>" breaks lines. "&#8226;&nbsp" puts a bullet and a non-breaking space before each
        // path, and "<b>" shows the path in bold.
        String text = getResources().getString(R.string.new_info_files_deleted_text)
                 +"<br><br><br>"
                 +getResources().getString(R.string.new_info_folder_saved_1_7)
                 +"<br><b>&#8226;&nbsp"+storageRoot+"</b>" +
                 "<br><b>&#8226;&nbsp"+downloadsDir+"</b>" +
                 "<br><br><br>"
                 +getResources().getString(R.string.new_info_folder_saved_1_6)
                 +"<br><b>&#8226;&nbsp"+filePath+"</b>"
                 +"<br><b>&#8226;&nbsp"+importDirectory+"</b>"
                 +"<br><br><br>"
                 +getResources().getString(R.string.new_info_open_with_file_manager)
                 +"<br><br>"
                 +getResources().getString(R.string.new_info_open_with_email);


        TextView textView = (TextView) findViewById(R.id.new_Info_Text);
        // fromHtml turns the tags into styled text; setting the raw string would show the markup
        // literally.
        textView.setText(HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY));

    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


}
