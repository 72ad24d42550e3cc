// Stand-in for the host platform (kd.bos): a click on the filter panel's search button.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class SearchClickEvent extends EventObject {

    private final Map<String, List<Map<String, List<Object>>>> filterValues;

    public SearchClickEvent(Object source, Map<String, List<Map<String, List<Object>>>> filterValues) {
        super(source);
        this.filterValues = filterValues;
    }

    /** {"customfilter": [{"FieldName": ["orgfilter.id"], "Value": ["1", "2"]}, ...]} */
    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return filterValues;
    }
}
