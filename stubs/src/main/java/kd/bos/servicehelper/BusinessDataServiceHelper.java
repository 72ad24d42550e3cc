// Stand-in for the host platform (kd.bos): loads whole data entities, references as loaded
// objects and entries as collections; a select list names the fields filled.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.MemoryQuery;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return MemoryQuery.load(entityName, selectProperties, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pkArray, DynamicObjectType type) {
        List<DynamicObject> objects = new ArrayList<>();
        for (Object pk : pkArray) {
            DynamicObject object = MemoryQuery.loadById(type.getName(), pk);
            if (object != null) {
                objects.add(object);
            }
        }
        return objects.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] objects = load(entityName, selectProperties, filters);
        return objects.length == 0 ? null : objects[0];
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return MemoryQuery.loadById(entityName, pk);
    }

    /**
     * This stub has no cache: it reads the stored object each time, the same as loadSingle(pk,
     * entityName), while the platform's version serves the object from a cache.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return MemoryQuery.loadById(entityName, pk);
    }
}
