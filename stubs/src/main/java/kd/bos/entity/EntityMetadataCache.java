// Stand-in for the host platform (kd.bos): metadata of data entities, read from schema.json, and
// of forms, read from forms/<formId>.json, both on the class path.
package kd.bos.entity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Entity and form types are built in this stub from JSON files on the class path and then cached
 * for as long as the class is loaded, while the platform's own EntityMetadataCache serves the
 * metadata that has been deployed to it.
 */
public class EntityMetadataCache {

    private static JSONObject schema;
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Map<String, JSONObject> FORMS = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String name) {
        return TYPES.computeIfAbsent(name, key -> {
            JSONObject form = getForm(key);
            MainEntityType type = new MainEntityType(key);
            if (form != null) {
                type.setAppId(form.getString("appId"));
                addProperties(type, form.getJSONObject("fields"));
            } else {
                JSONObject fields = getSchema().getJSONObject(key);
                if (fields == null) {
                    throw new IllegalArgumentException("no data entity " + key);
                }
                addProperties(type, fields);
            }
            return type;
        });
    }

    /** The form file of formId, or null when there is none. */
    public static JSONObject getForm(String formId) {
        JSONObject form = FORMS.get(formId);
        if (form == null) {
            form = read("forms/" + formId + ".json");
            if (form != null) {
                FORMS.put(formId, form);
            }
        }
        return form;
    }

    /**
     * Fields are written {"name": "type"}: text, mltext, long, int, decimal, boolean, date, the
     * name of the entity referred to, that name followed by [] for several references, or an
     * object holding the fields of an entry. Every type and entry row gets an "id".
     */
    public static void addProperties(DynamicObjectType type, JSONObject fields) {
        type.addProperty(new DynamicProperty("id", DynamicProperty.LONG, null, null));
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            type.addProperty(toProperty(field.getKey(), field.getValue()));
        }
    }

    public static DynamicProperty toProperty(String name, Object spec) {
        if (spec instanceof JSONObject) {
            DynamicObjectType entryType = new DynamicObjectType(name);
            addProperties(entryType, (JSONObject) spec);
            return new DynamicProperty(name, DynamicProperty.ENTRY, null, entryType);
        }
        String kind = spec.toString();
        switch (kind) {
            case DynamicProperty.TEXT:
            case DynamicProperty.MLTEXT:
            case DynamicProperty.LONG:
            case DynamicProperty.INT:
            case DynamicProperty.DECIMAL:
            case DynamicProperty.BOOLEAN:
            case DynamicProperty.DATE:
                return new DynamicProperty(name, kind, null, null);
            default:
                if (kind.endsWith("[]")) {
                    String refEntity = kind.substring(0, kind.length() - 2);
                    DynamicObjectType rowType = new DynamicObjectType(name);
                    rowType.addProperty(new DynamicProperty("fbasedataid", DynamicProperty.REF, refEntity, null));
                    rowType.addProperty(new DynamicProperty("fbasedataid_id", DynamicProperty.LONG, null, null));
                    return new DynamicProperty(name, DynamicProperty.MULREF, refEntity, rowType);
                }
                return new DynamicProperty(name, DynamicProperty.REF, kind, null);
        }
    }

    private static synchronized JSONObject getSchema() {
        if (schema == null) {
            schema = read("schema.json");
        }
        return schema;
    }

    private static JSONObject read(String resource) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return JSON.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + resource, e);
        }
    }
}
