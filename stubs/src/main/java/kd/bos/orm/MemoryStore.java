// Stand-in for the host platform (kd.bos): the database, held in memory. It is filled from one
// JSON data file, {"context": {"userId": 1, "orgId": 100}, "data": {"entity": [{record}]}}, each
// record's values read through the schema: references as ids, entries as arrays of records.
package kd.bos.orm;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

public class MemoryStore {

    private static Map<String, List<Map<String, Object>>> tables = new HashMap<>();
    private static Map<String, Map<Object, Map<String, Object>>> index = new HashMap<>();
    private static long nextId = 1L;

    public static void load(Path dataFile) throws IOException {
        load(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
    }

    public static synchronized void load(String json) {
        JSONObject root = JSON.parseObject(json);
        Map<String, List<Map<String, Object>>> newTables = new HashMap<>();
        Map<String, Map<Object, Map<String, Object>>> newIndex = new HashMap<>();
        nextId = 1_000_000L;
        JSONObject data = root.getJSONObject("data");
        for (String entity : data.keySet()) {
            DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
            List<Map<String, Object>> records = new ArrayList<>();
            Map<Object, Map<String, Object>> byId = new LinkedHashMap<>();
            for (Object item : data.getJSONArray(entity)) {
                Map<String, Object> record = toRecord(type, (JSONObject) item);
                records.add(record);
                byId.put(record.get("id"), record);
            }
            newTables.put(entity, records);
            newIndex.put(entity, byId);
        }
        tables = newTables;
        index = newIndex;
        JSONObject context = root.getJSONObject("context");
        RequestContext.set(new RequestContext(context.getLongValue("userId"), context.getLongValue("orgId")));
    }

    public static List<Map<String, Object>> table(String entity) {
        List<Map<String, Object>> records = tables.get(entity);
        return records == null ? Collections.<Map<String, Object>>emptyList() : records;
    }

    /** The record of entity with this id, or null. */
    public static Map<String, Object> find(String entity, Object id) {
        Map<Object, Map<String, Object>> byId = index.get(entity);
        if (byId == null || id == null) {
            return null;
        }
        return byId.get(id instanceof Number ? ((Number) id).longValue() : Long.valueOf(id.toString()));
    }

    private static Map<String, Object> toRecord(DynamicObjectType type, JSONObject item) {
        for (String name : item.keySet()) {
            if (type.getProperty(name) == null) {
                throw new IllegalArgumentException(type.getName() + " has no field " + name);
            }
        }
        Map<String, Object> record = new HashMap<>();
        for (DynamicProperty property : type.getProperties()) {
            String name = property.getName();
            Object value = item.get(name);
            if (DynamicProperty.ENTRY.equals(property.getKind())) {
                List<Map<String, Object>> rows = new ArrayList<>();
                JSONArray items = item.getJSONArray(name);
                if (items != null) {
                    for (Object row : items) {
                        rows.add(toRecord(property.getItemType(), (JSONObject) row));
                    }
                }
                record.put(name, rows);
            } else if ("id".equals(name) && value == null) {
                record.put(name, nextId++);
            } else {
                record.put(name, toValue(property, value));
            }
        }
        return record;
    }

    /** A value of the data file as the database holds it; an empty one as its column's default. */
    public static Object toValue(DynamicProperty property, Object value) {
        switch (property.getKind()) {
            case DynamicProperty.LONG:
            case DynamicProperty.REF:
                return value == null || value.toString().isEmpty() ? 0L : Long.valueOf(value.toString());
            case DynamicProperty.INT:
                return value == null ? 0 : Integer.valueOf(value.toString());
            case DynamicProperty.DECIMAL:
                return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
            case DynamicProperty.BOOLEAN:
                return value != null && ("1".equals(value.toString()) || "true".equals(value.toString()));
            case DynamicProperty.DATE:
                return value == null ? null : toDate(value.toString());
            default:
                return value == null ? "" : value.toString();
        }
    }

    private static Object toDate(String text) {
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }
}
