/*
 * Builds the rows of the parameter set list from Field objects. getView copies the field's name,
 * path, date-time, selection, type and download-folder flag into a FieldViewHolder and attaches it
 * as the row's tag. It picks a group header or a set item layout from the field type, then fills
 * the visible views. All rows, group headers included, are reported as enabled.
 */
package com.zalrovex.smartmotorapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.zalrovex.smartmotorapp.R;
import com.zalrovex.smartmotorapp.enums.FieldParameterSetType;

import java.util.ArrayList;

public class AdapterParametersetField extends ArrayAdapter<Field> {

    private Context context;
    private ArrayList<Field> items;

    private FieldViewHolder fieldHolder;

    public AdapterParametersetField(Context context, int textViewResourceId, ArrayList<Field> items) {
        super(context, textViewResourceId, items);
        this.context = context;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The item must not be null, because its getters are called right away.
        Field field = items.get(position);// Get corresponding object

        this.fieldHolder = new FieldViewHolder();
        this.fieldHolder.name = field.getName();
        this.fieldHolder.path = field.getPath();
        this.fieldHolder.dateTime = field.getDateTime();
        this.fieldHolder.isSelected = field.getIsSelected();
        this.fieldHolder.fieldType = field.getFieldType();
        this.fieldHolder.isDownloadFolder = field.getIsDownloadFolder();

        int rowLayout_ID;

        // FileSetZalrovex and FileSetDownload rows share one layout and the same filling code.
        switch (this.fieldHolder.fieldType) {
            case Group:
                rowLayout_ID = R.layout.xg_list_item_set_group;
                break;
            case FileSetZalrovex:
            case FileSetDownload:
                rowLayout_ID = R.layout.xh_list_item_set_item;
                break;
            default:
                // For any other type the id stays 0, which inflate rejects with an exception.
                rowLayout_ID = 0;
                break;
        }
        view = vi.inflate(rowLayout_ID, null);

        // The tag also carries path and isDownloadFolder, which this row does not display.
        view.setTag(fieldHolder);


        switch (this.fieldHolder.fieldType) {
            case Group:
                TextView tv = (TextView) view.findViewById(R.id.item_group_name);
                if (tv != null) {
                    tv.setText(fieldHolder.name);
                }
                break;
            case FileSetZalrovex:
            case FileSetDownload:
                tv = (TextView) view.findViewById(R.id.field_name);
                if (tv != null) {
                    tv.setText(fieldHolder.name);
                }
                tv = (TextView) view.findViewById(R.id.parameter_set_date_time);
                if (tv != null) {
                    tv.setText(fieldHolder.dateTime);
                }
                ImageView image = (ImageView) view.findViewById(R.id.parameter_set_select);
                if (image != null) {
                    if (fieldHolder.isSelected) {
                        // A selected set gets the text_header colour as the marker background.
                        // Resource id 0 clears the background of an unselected one.
                        image.setBackgroundColor(ResourcesCompat.getColor(this.context.getResources(), R.color.text_header, null));
                    } else {
                        image.setBackgroundResource(0);
                    }

                }
                break;
            default:
                // do nothing
                break;
        }

        return view;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    /**
     * Not static, so each holder keeps a reference to its adapter.
     */
    public class FieldViewHolder {
        String name = null;
        public String path = null;
        public String dateTime = null;
        boolean isSelected;
        public boolean isDownloadFolder;
        public FieldParameterSetType fieldType = null;

    }
}
