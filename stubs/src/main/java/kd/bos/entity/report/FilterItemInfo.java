// Stand-in for the host platform (kd.bos): one chosen filter value: the field (".id" for base
// data), the value (a Long, a List of Long, or a String) and how it compares ("=" or "in").
package kd.bos.entity.report;

public class FilterItemInfo {

    private final String propName;
    private final Object value;
    private final String compareType;

    public FilterItemInfo(String propName, Object value, String compareType) {
        this.propName = propName;
        this.value = value;
        this.compareType = compareType;
    }

    public String getPropName() {
        return propName;
    }

    public Object getValue() {
        return value;
    }

    public String getCompareType() {
        return compareType;
    }
}
