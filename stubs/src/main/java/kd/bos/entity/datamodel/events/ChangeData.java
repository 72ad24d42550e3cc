// Stand-in for the host platform (kd.bos): one changed value.
package kd.bos.entity.datamodel.events;

public class ChangeData {

    private final Object dataEntity;
    private final Object oldValue;
    private final Object newValue;

    public ChangeData(Object dataEntity, Object oldValue, Object newValue) {
        this.dataEntity = dataEntity;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public Object getDataEntity() {
        return dataEntity;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }
}
