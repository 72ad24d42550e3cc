// Stand-in for the host platform (kd.bos): a property of a DynamicObjectType, typed by its kind.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    public static final String TEXT = "text";
    public static final String MLTEXT = "mltext";
    public static final String LONG = "long";
    public static final String INT = "int";
    public static final String DECIMAL = "decimal";
    public static final String BOOLEAN = "boolean";
    public static final String DATE = "date";
    /** A reference to one record of refEntity. */
    public static final String REF = "ref";
    /** Several references to refEntity, held as rows of itemType (fbasedataid, fbasedataid_id). */
    public static final String MULREF = "mulref";
    /** An entry: a collection of rows of itemType. */
    public static final String ENTRY = "entry";

    private final String name;
    private final String kind;
    private final String refEntity;
    private final DynamicObjectType itemType;

    public DynamicProperty(String name, String kind, String refEntity, DynamicObjectType itemType) {
        this.name = name;
        this.kind = kind;
        this.refEntity = refEntity;
        this.itemType = itemType;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public boolean isRef() {
        return REF.equals(kind);
    }

    public boolean isCollection() {
        return ENTRY.equals(kind) || MULREF.equals(kind);
    }
}
