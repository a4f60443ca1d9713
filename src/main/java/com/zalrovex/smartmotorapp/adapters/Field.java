/*
 * Holds one list entry for both list adapters. Parameter rows use the value, the editable, group,
 * error, correctness and divider flags, and the data type. Parameter set rows use the path,
 * date-time, selection, download-folder flag and field type. Constructors set only id, name and a
 * subset of the rest, and the remaining values are changed through setters.
 */
package com.zalrovex.smartmotorapp.adapters;

import com.zalrovex.smartmotorapp.enums.DataType;
import com.zalrovex.smartmotorapp.enums.FieldParameterSetType;

public class Field {
    private int fieldId = 0;
    private String fieldName = null;
    /**
     * Any object can be stored, and getValue shows it through toString.
     */
    private Object fieldValue = null;
    private boolean editable = false;
    private DataType dataType = null;
    private boolean isGroup = false;
    private boolean isError = false;
    /**
     * Starts false, so AdapterParameterField draws the value red unless this is set to true.
     */
    private boolean valueIsCorrect = false;
    private boolean isSelected = false;
    /**
     * Only this flag defaults to true, so dividers show unless switched off.
     */
    private boolean showDivider = true;
    private boolean isDownloadFolder = false;
    private String path = null;
    private String dateTime = null;
    private FieldParameterSetType fieldType = null;


    /**
     * Both value constructors default the type to FileSetDownload.
     */
    public Field(int id, String name, Object value) {
        fieldId = id;
        fieldName = name;
        fieldValue = value;
        fieldType = FieldParameterSetType.FileSetDownload;

    }

    public Field(int id, String name, String path, FieldParameterSetType type) {
        fieldId = id;
        fieldName = name;
        fieldType = type;
        this.path = path;
    }

    /**
     * No value is stored here or in the path constructor, so getValue throws on such a field.
     */
    public Field(int id, String name, FieldParameterSetType type) {
        fieldId = id;
        fieldName = name;
        fieldType = type;
    }

    public Field(int id, String name, Object value, String dateTime) {
        fieldId = id;
        fieldName = name;
        fieldValue = value;
        this.dateTime = dateTime;
        fieldType = FieldParameterSetType.FileSetDownload;

    }

    public int getId() {
        return fieldId;
    }

    public String getName() {
        return fieldName;
    }

    public String getValue() {
        // A null value throws NullPointerException rather than returning null.
        return fieldValue.toString();
    }

    public void setEditable(boolean value) {
        editable = value;
    }

    public boolean getEditable() {
        return editable;
    }

    public void setDataType(DataType type) {
        dataType = type;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setIsGroup(boolean value) {
        isGroup = value;
    }

    public boolean getIsGroup() {
        return isGroup;
    }

    public void setIsError(boolean value) {
        isError = value;
    }

    public boolean getIsError() {
        return isError;
    }

    public void setValueIsCorrect(boolean value) {
        valueIsCorrect = value;
    }

    public boolean getValueIsCorrect() {
        return valueIsCorrect;
    }

    public void setIsSelected(boolean value) {
        isSelected = value;
    }

    public boolean getIsSelected() {
        return isSelected;
    }

    public void setShowDivider(boolean value) {
        showDivider = value;
    }

    public boolean getShowDivider() {
        return showDivider;
    }

    public void setIsDownloadFolder(boolean isDow) { isDownloadFolder = isDow;}

    public boolean getIsDownloadFolder() { return isDownloadFolder; }

    public String getPath() { return path; }

    public void setPath(String path) { this.path = path; }

    public String getDateTime() { return dateTime; }

    public void setDateTime(String dateTime) { this.dateTime = dateTime; }

    public FieldParameterSetType getFieldType() { return fieldType; }

    public void setFieldType(FieldParameterSetType fieldType) { this.fieldType = fieldType; }
}
