// Stand-in for the host platform (kd.bos): the filter values a search is clicked with.
package kd.bos.form.events;

import java.util.Map;

import kd.bos.form.control.events.SearchClickEvent;

public class FilterContainerSearchClickArgs {

    private final Map<String, Object> values;
    private final SearchClickEvent searchClickEvent;

    public FilterContainerSearchClickArgs(Map<String, Object> values, SearchClickEvent searchClickEvent) {
        this.values = values;
        this.searchClickEvent = searchClickEvent;
    }

    public Object getFilterValue(String fieldName) {
        return values.get(fieldName);
    }

    public SearchClickEvent getSearchClickEvent() {
        return searchClickEvent;
    }
}
