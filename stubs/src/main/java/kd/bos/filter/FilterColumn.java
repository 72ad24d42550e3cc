// Stand-in for the host platform (kd.bos): a column of the filter panel, named by its field.
package kd.bos.filter;

import kd.bos.form.control.Control;

public class FilterColumn extends Control {

    private String defaultValue;

    public FilterColumn(String fieldName) {
        super(fieldName);
    }

    public String getFieldName() {
        return getKey();
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }
}
