// Stand-in for the host platform (kd.bos): the data of a form, header fields and entries.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {

    DynamicObject getDataEntity();

    Object getValue(String name);

    Object getValue(String name, int rowIndex);

    void setValue(String name, Object value);

    DynamicObjectCollection getEntryEntity(String entryName);

    void updateEntryCache(DynamicObjectCollection entryEntity);
}
