// Stand-in for the host platform (kd.bos): the data of a form, one DynamicObject of the form's
// type with the defaults of its form file. setValue raises propertyChanged in the plugins.
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormDataModel implements IDataModel {

    private final FormView view;
    private final DynamicObject dataEntity;

    public FormDataModel(FormView view, DynamicObjectType type, Map<String, Object> defaults) {
        this.view = view;
        this.dataEntity = new DynamicObject(type);
        if (defaults != null) {
            for (Map.Entry<String, Object> entry : defaults.entrySet()) {
                dataEntity.set(entry.getKey(), MemoryStore.toValue(type.getProperty(entry.getKey()), entry.getValue()));
            }
        }
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public Object getValue(String name) {
        return dataEntity.get(name);
    }

    @Override
    public Object getValue(String name, int rowIndex) {
        for (DynamicProperty property : dataEntity.getDynamicObjectType().getProperties()) {
            if (DynamicProperty.ENTRY.equals(property.getKind()) && property.getItemType().getProperty(name) != null) {
                return dataEntity.getDynamicObjectCollection(property.getName()).get(rowIndex).get(name);
            }
        }
        return getValue(name);
    }

    @Override
    public void setValue(String name, Object value) {
        DynamicProperty property = dataEntity.getDynamicObjectType().getProperty(name);
        if (property == null) {
            throw new IllegalArgumentException(dataEntity.getDynamicObjectType().getName() + " has no field " + name);
        }
        Object oldValue = dataEntity.get(name);
        Object newValue = value;
        if (property.isRef() && value != null && !(value instanceof DynamicObject)) {
            newValue = BusinessDataServiceHelper.loadSingle(value, property.getRefEntity());
        } else if (DynamicProperty.MULREF.equals(property.getKind())) {
            DynamicObjectCollection rows = new DynamicObjectCollection(property.getItemType(), dataEntity);
            for (Object item : value == null ? new ArrayList<Object>() : (Collection<?>) value) {
                DynamicObject ref = item instanceof DynamicObject ? (DynamicObject) item
                        : BusinessDataServiceHelper.loadSingle(item, property.getRefEntity());
                DynamicObject row = rows.addNew();
                row.set("fbasedataid", ref);
                row.set("fbasedataid_id", ref.getPkValue());
            }
            newValue = rows;
        }
        dataEntity.set(name, newValue);
        if (!Objects.equals(oldValue, newValue)) {
            PropertyChangedArgs args = new PropertyChangedArgs(property, new ChangeData[]{new ChangeData(oldValue)});
            for (AbstractFormPlugin plugin : view.getPlugins()) {
                plugin.propertyChanged(args);
            }
        }
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryName) {
        return dataEntity.getDynamicObjectCollection(entryName);
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection entryEntity) {
    }
}
