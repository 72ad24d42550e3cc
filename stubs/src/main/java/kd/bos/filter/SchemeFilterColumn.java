// Stand-in for the host platform (kd.bos): a column of a saved filter scheme.
package kd.bos.filter;

import java.util.List;

import kd.bos.form.field.ComboItem;

public class SchemeFilterColumn extends FilterColumn {

    private List<ComboItem> comboItems;

    public SchemeFilterColumn(String fieldName) {
        super(fieldName);
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }
}
