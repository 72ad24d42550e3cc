// Stand-in for the host platform (kd.bos): the filter of a report query: the values chosen in
// the filter panel, and the filter fields of the form.
package kd.bos.entity.report;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class FilterInfo {

    private final List<FilterItemInfo> filterItems;
    private final DynamicObject filterFields;

    public FilterInfo(List<FilterItemInfo> filterItems, DynamicObject filterFields) {
        this.filterItems = filterItems;
        this.filterFields = filterFields;
    }

    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }

    public FastFilter getFastFilter() {
        return null;
    }

    public DynamicObject getDynamicObject(String name) {
        return filterFields.getDynamicObject(name);
    }

    public boolean getBoolean(String name) {
        return filterFields.getBoolean(name);
    }
}
