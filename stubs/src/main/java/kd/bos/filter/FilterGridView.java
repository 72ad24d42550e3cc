// Stand-in for the host platform (kd.bos): the grid of common filter columns.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class FilterGridView extends Control {

    private final List<Control> items = new ArrayList<>();

    public FilterGridView(String key) {
        super(key);
    }

    public List<Control> getItems() {
        return items;
    }
}
