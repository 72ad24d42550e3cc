// Stand-in for the host platform (kd.bos): one changed value.
package kd.bos.entity.datamodel.events;

public class ChangeData {

    private final Object oldValue;

    public ChangeData(Object oldValue) {
        this.oldValue = oldValue;
    }

    public Object getOldValue() {
        return oldValue;
    }
}
