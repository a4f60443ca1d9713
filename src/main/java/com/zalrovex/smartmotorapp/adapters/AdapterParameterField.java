/*
 * Builds the rows of a parameter list from Field objects. getView picks a row layout from the
 * field's flags and MainActivity's write protection, fills its name and value, and marks a wrong
 * value in red. It then tags the row with a FieldViewHolder copy of id, name, value and type for
 * code handling the row. isEnabled makes only editable fields clickable.
 */
package com.zalrovex.smartmotorapp.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrovex.smartmotorapp.MainActivity;
import com.zalrovex.smartmotorapp.R;
import com.zalrovex.smartmotorapp.enums.DataType;

import java.util.ArrayList;

public class AdapterParameterField extends ArrayAdapter<Field> {

    private Context context;
    private ArrayList<Field> items;

    /**
     * This holds only the holder of the last row built; each row keeps its own through setTag.
     */
    private FieldViewHolder fieldHolder;

    public AdapterParameterField(Context context, int textViewResourceId, ArrayList<Field> items) {
        super(context, textViewResourceId, items);
        this.context = context;
        this.items = items;
    }

    @Override
    public boolean isEnabled(int position) {

        // A null item counts as disabled.
        Field field = items.get(position);// Get corresponding object
        if (field != null) {
            return field.getEditable();
        }
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // convertView is not reused, so every call inflates a new row.
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Field field = items.get(position);// Get corresponding object

        int rowLayout_ID;
        if (field != null) {
            // The first alternative implies the second, so any editable field gets the editable
            // layout while MainActivity is not write-protected. Otherwise group wins over error,
            // and error over plain. Example: an editable group field under write protection gets
            // the group layout.
            if ((field.getEditable() && (field.getDataType() != null && field.getDataType().equals(DataType.choice)) && !MainActivity.getWriteProtected())
                    || (field.getEditable() && !MainActivity.getWriteProtected())) {
                rowLayout_ID = R.layout.xa_list_item_editable;
            } else if (field.getIsGroup()) {
                rowLayout_ID = R.layout.xc_list_item_group;
            } else if (field.getIsError()) {
                rowLayout_ID = R.layout.xd_list_item_error;
            } else {
                rowLayout_ID = R.layout.xb_list_item_not_editable;
            }
        } else {
            rowLayout_ID = R.layout.xb_list_item_not_editable;
        }
        // Inflating with a null parent drops the root's layout parameters from the XML.
        view = vi.inflate(rowLayout_ID, null);

        this.fieldHolder = new FieldViewHolder();
        if (field != null) {
            this.fieldHolder.id = field.getId();
            TextView tv = (TextView) view.findViewById(R.id.field_name);
            if (tv != null) {
                tv.setText(field.getName());
                this.fieldHolder.name = field.getName();
            }
            tv = (TextView) view.findViewById(R.id.field_value);
            if (tv != null) {
                // Field.getValue calls toString on the stored value, so a field built without a
                // value throws here.
                tv.setText(field.getValue());
                this.fieldHolder.value = field.getValue();
                // valueIsCorrect starts false in Field, so a value shows red unless
                // setValueIsCorrect(true) was called.
                if (!field.getValueIsCorrect()) {
                    tv.setTextColor(Color.RED);
                }
            }
            this.fieldHolder.type = field.getDataType();
        }
        view.setTag(fieldHolder);

        if (field != null) {
            LinearLayout elem = (LinearLayout) view.findViewById(R.id.dividing_line);
            if (elem != null) {
                if (!field.getShowDivider()) {
                    // INVISIBLE hides the divider but keeps its space in the row.
                    elem.setVisibility(View.INVISIBLE);
                }
            }
        }

        return view;
    }

    /**
     * isEnabled refuses rows, so the list must ask it for each one.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    public class FieldViewHolder {
        public int id;
        public String name;
        public String value;
        public DataType type;
    }
}
