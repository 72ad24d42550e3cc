// Stand-in for the host platform (kd.bos): the filter panel of a report.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class FilterContainer extends Control {

    private final List<Control> items = new ArrayList<>();

    public FilterContainer(String key) {
        super(key);
    }

    public List<Control> getItems() {
        return items;
    }
}
