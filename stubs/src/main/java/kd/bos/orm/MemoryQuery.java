// Stand-in for the host platform (kd.bos): the ORM over MemoryStore. A record is joined with one
// row of each entry that the select, filters or order name (a record without rows keeps one empty
// row), every joined row is tested against the filters, and the selected paths are read from it.
package kd.bos.orm;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class MemoryQuery {

    private static final Pattern ALIAS = Pattern.compile("(?i)^(.+?)\\s+as\\s+(\\S+)$");
    private static final Pattern YEAR = Pattern.compile("(?i)^YEAR\\((.+)\\)$");
    private static final Pattern OPERATOR = Pattern.compile("[-+*/]");

    /** The selected columns of a query: their names and kinds (references read as ids). */
    public static class Result {
        public final List<String> names = new ArrayList<>();
        public final List<String> kinds = new ArrayList<>();
        public final List<Object[]> rows = new ArrayList<>();
    }

    private static class Row {
        final Map<String, Object> record;
        final Map<String, Map<String, Object>> entryRows;

        Row(Map<String, Object> record, Map<String, Map<String, Object>> entryRows) {
            this.record = record;
            this.entryRows = entryRows;
        }
    }

    private static class Value {
        final Object value;
        final String kind;

        Value(Object value, String kind) {
            this.value = value;
            this.kind = kind;
        }
    }

    public static Result query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        List<String[]> items = new ArrayList<>();
        Set<String> entries = new HashSet<>();
        for (String item : splitList(selectFields)) {
            Matcher matcher = ALIAS.matcher(item);
            String expr = matcher.matches() ? matcher.group(1).trim() : item;
            items.add(new String[]{expr, matcher.matches() ? matcher.group(2) : item});
            for (String operand : OPERATOR.split(expr)) {
                addEntry(type, operand.trim(), entries);
            }
        }
        boolean perEntryRow = !entries.isEmpty();
        List<Row> rows = select(type, entries, filters, orderBy, perEntryRow);
        Result result = new Result();
        for (String[] item : items) {
            result.names.add(item[1]);
            result.kinds.add(kindOf(type, item[0]));
        }
        for (Row row : rows) {
            Object[] values = new Object[items.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = evaluate(type, row, items.get(i)[0]);
            }
            result.rows.add(values);
        }
        return result;
    }

    public static List<DynamicObject> load(String entity, String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        Map<String, Set<String>> selection = selection(type, selectFields);
        Map<String, DynamicObject> loaded = new HashMap<>();
        List<DynamicObject> objects = new ArrayList<>();
        for (Row row : select(type, new HashSet<String>(), filters, orderBy, false)) {
            objects.add(toObject(type, row.record, selection, loaded));
        }
        return objects;
    }

    /** The record of entity with this id, all fields loaded, or null. */
    public static DynamicObject loadById(String entity, Object id) {
        Map<String, Object> record = MemoryStore.find(entity, id);
        return record == null ? null
                : toObject(EntityMetadataCache.getDataEntityType(entity), record, null, new HashMap<String, DynamicObject>());
    }

    private static List<Row> select(DynamicObjectType type, Set<String> entries, QFilter[] filters, String orderBy,
                                    boolean perEntryRow) {
        Set<String> joined = new HashSet<>(entries);
        if (filters != null) {
            for (QFilter filter : filters) {
                addEntries(type, filter, joined);
            }
        }
        List<String[]> orders = new ArrayList<>();
        for (String order : splitList(orderBy)) {
            String[] parts = order.trim().split("\\s+");
            orders.add(new String[]{parts[0], parts.length > 1 ? parts[1] : "asc"});
            addEntry(type, parts[0], joined);
        }
        List<Row> rows = new ArrayList<>();
        for (Map<String, Object> record : MemoryStore.table(type.getName())) {
            boolean recordMatched = false;
            for (Map<String, Map<String, Object>> entryRows : joinEntries(record, new ArrayList<>(joined))) {
                Row row = new Row(record, entryRows);
                if (test(type, row, filters) && (perEntryRow || !recordMatched)) {
                    rows.add(row);
                    recordMatched = true;
                }
            }
        }
        for (int i = orders.size() - 1; i >= 0; i--) {
            final String path = orders.get(i)[0];
            Comparator<Row> comparator = (a, b) -> compareValues(resolve(type, a, path).value, resolve(type, b, path).value);
            rows.sort("desc".equalsIgnoreCase(orders.get(i)[1]) ? comparator.reversed() : comparator);
        }
        return rows;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Map<String, Object>>> joinEntries(Map<String, Object> record, List<String> entries) {
        List<Map<String, Map<String, Object>>> joined = new ArrayList<>();
        joined.add(new HashMap<String, Map<String, Object>>());
        for (String entry : entries) {
            List<Map<String, Object>> entryRows = (List<Map<String, Object>>) record.get(entry);
            List<Map<String, Map<String, Object>>> next = new ArrayList<>();
            for (Map<String, Map<String, Object>> partial : joined) {
                for (Map<String, Object> entryRow : entryRows.isEmpty() ? Collections.<Map<String, Object>>singletonList(null) : entryRows) {
                    Map<String, Map<String, Object>> copy = new HashMap<>(partial);
                    copy.put(entry, entryRow);
                    next.add(copy);
                }
            }
            joined = next;
        }
        return joined;
    }

    private static void addEntries(DynamicObjectType type, QFilter filter, Set<String> entries) {
        addEntry(type, filter.getProperty(), entries);
        for (QFilter nest : filter.getNests()) {
            addEntries(type, nest, entries);
        }
    }

    private static void addEntry(DynamicObjectType type, String path, Set<String> entries) {
        Matcher year = YEAR.matcher(path);
        String first = (year.matches() ? year.group(1) : path).trim().split("\\.")[0];
        DynamicProperty property = type.getProperty(first);
        if (property != null && DynamicProperty.ENTRY.equals(property.getKind())) {
            entries.add(first);
        }
    }

    private static boolean test(DynamicObjectType type, Row row, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !test(type, row, filter)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean test(DynamicObjectType type, Row row, QFilter filter) {
        boolean result = compare(resolve(type, row, filter.getProperty()).value, filter.getCP(), filter.getValue());
        for (int i = 0; i < filter.getNests().size(); i++) {
            boolean nest = test(type, row, filter.getNests().get(i));
            result = filter.isAnd(i) ? result && nest : result || nest;
        }
        return result;
    }

    private static boolean compare(Object value, String cp, Object expected) {
        switch (cp.trim().toLowerCase()) {
            case "=":
                return equal(value, expected);
            case "!=":
            case "<>":
                return value != null && !equal(value, expected);
            case ">":
                return value != null && compareValues(value, expected) > 0;
            case ">=":
                return value != null && compareValues(value, expected) >= 0;
            case "<":
                return value != null && compareValues(value, expected) < 0;
            case "<=":
                return value != null && compareValues(value, expected) <= 0;
            case "in":
                return in(value, expected);
            case "not in":
                return value != null && !in(value, expected);
            case "like":
                return value != null && value.toString().matches(
                        ("\\Q" + expected + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"));
            case "ftlike":
                return value != null && value.toString().contains(expected.toString().replace("%", ""));
            default:
                throw new IllegalArgumentException("unknown compare type " + cp);
        }
    }

    private static boolean in(Object value, Object expected) {
        Collection<?> candidates = expected instanceof Collection ? (Collection<?>) expected
                : expected instanceof Object[] ? Arrays.asList((Object[]) expected) : Collections.singletonList(expected);
        for (Object candidate : candidates) {
            if (equal(value, candidate)) {
                return true;
            }
        }
        return false;
    }

    private static boolean equal(Object value, Object expected) {
        if (value == null || expected == null) {
            return value == expected;
        }
        if (value instanceof Boolean) {
            String text = expected.toString();
            return (Boolean) value == ("1".equals(text) || "true".equalsIgnoreCase(text));
        }
        if (value instanceof Number) {
            BigDecimal number = toDecimal(expected);
            return number != null && toDecimal(value).compareTo(number) == 0;
        }
        if (value instanceof Date && expected instanceof Date) {
            return ((Date) value).getTime() == ((Date) expected).getTime();
        }
        return value.toString().equals(expected.toString());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && toDecimal(b) != null) {
            return toDecimal(a).compareTo(toDecimal(b));
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal toDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        try {
            return value == null ? null : new BigDecimal(value.toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Object evaluate(DynamicObjectType type, Row row, String expr) {
        if (!OPERATOR.matcher(expr).find()) {
            return resolve(type, row, expr).value;
        }
        // Operators are applied strictly left to right with no precedence, unlike SQL: "a+b*c"
        // with a=1, b=2, c=3 gives (1+2)*3 = 9 here, where a database gives 7.
        Matcher operators = OPERATOR.matcher(expr);
        String[] operands = OPERATOR.split(expr);
        BigDecimal result = operand(type, row, operands[0]);
        for (int i = 1; i < operands.length && operators.find(); i++) {
            BigDecimal next = operand(type, row, operands[i]);
            switch (operators.group()) {
                case "+":
                    result = result.add(next);
                    break;
                case "-":
                    result = result.subtract(next);
                    break;
                case "*":
                    result = result.multiply(next);
                    break;
                default:
                    result = result.divide(next, MathContext.DECIMAL128);
            }
        }
        return result;
    }

    private static BigDecimal operand(DynamicObjectType type, Row row, String operand) {
        String text = operand.trim();
        BigDecimal number = toDecimal(text);
        if (number != null) {
            return number;
        }
        Object value = resolve(type, row, text).value;
        // A null field counts as zero in arithmetic in this stub, whereas SQL arithmetic with a
        // null operand gives null: "qty*price" with qty null gives 0 here.
        return value == null ? BigDecimal.ZERO : toDecimal(value);
    }

    private static String kindOf(DynamicObjectType type, String expr) {
        if (OPERATOR.matcher(expr).find()) {
            return DynamicProperty.DECIMAL;
        }
        String kind = resolve(type, null, expr).kind;
        return DynamicProperty.REF.equals(kind) ? DynamicProperty.LONG : kind;
    }

    /** Reads a path from a joined row (or, with no row, only its kind). */
    @SuppressWarnings("unchecked")
    private static Value resolve(DynamicObjectType type, Row row, String path) {
        Matcher year = YEAR.matcher(path.trim());
        if (year.matches()) {
            Date date = (Date) resolve(type, row, year.group(1)).value;
            if (date == null) {
                return new Value(null, DynamicProperty.INT);
            }
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            return new Value(calendar.get(Calendar.YEAR), DynamicProperty.INT);
        }
        String[] names = path.trim().split("\\.");
        Map<String, Object> record = row == null ? null : row.record;
        DynamicObjectType current = type;
        int start = 0;
        DynamicProperty first = type.getProperty(names[0]);
        if (first != null && DynamicProperty.ENTRY.equals(first.getKind())) {
            record = row == null ? null : row.entryRows.get(names[0]);
            current = first.getItemType();
            start = 1;
            if (names.length == 1) {
                return new Value(record == null ? null : record.get("id"), DynamicProperty.LONG);
            }
        }
        Object value = null;
        String kind = null;
        for (int i = start; i < names.length; i++) {
            DynamicProperty property = current.getProperty(names[i]);
            if (property == null) {
                throw new IllegalArgumentException(current.getName() + " has no field " + names[i] + " (" + path + ")");
            }
            value = record == null ? null : record.get(names[i]);
            kind = property.getKind();
            if (i < names.length - 1) {
                if (!property.isRef()) {
                    throw new IllegalArgumentException(names[i] + " is no reference (" + path + ")");
                }
                if ("id".equals(names[i + 1]) && i + 1 == names.length - 1) {
                    return new Value(value, DynamicProperty.LONG);
                }
                current = EntityMetadataCache.getDataEntityType(property.getRefEntity());
                record = record == null ? null : MemoryStore.find(property.getRefEntity(), value);
            }
        }
        return new Value(value, kind);
    }

    /** The fields a load fills: header names, and for each entry the names of its fields. */
    private static Map<String, Set<String>> selection(DynamicObjectType type, String selectFields) {
        List<String> items = splitList(selectFields);
        if (items.isEmpty()) {
            return null;
        }
        Map<String, Set<String>> selection = new LinkedHashMap<>();
        for (String item : items) {
            String[] names = item.split("\\.");
            DynamicProperty property = type.getProperty(names[0]);
            if (property == null) {
                throw new IllegalArgumentException(type.getName() + " has no field " + names[0]);
            }
            Set<String> fields = selection.computeIfAbsent(names[0], key -> new HashSet<String>());
            if (DynamicProperty.ENTRY.equals(property.getKind())) {
                if (names.length == 1) {
                    fields.addAll(namesOf(property.getItemType()));
                } else if (property.getItemType().getProperty(names[1]) == null) {
                    throw new IllegalArgumentException(names[0] + " has no field " + names[1]);
                } else {
                    fields.add(names[1]);
                }
            }
        }
        return selection;
    }

    private static Set<String> namesOf(DynamicObjectType type) {
        Set<String> names = new HashSet<>();
        for (DynamicProperty property : type.getProperties()) {
            names.add(property.getName());
        }
        return names;
    }

    private static DynamicObject toObject(DynamicObjectType type, Map<String, Object> record,
                                          Map<String, Set<String>> selection, Map<String, DynamicObject> loaded) {
        return fill(new DynamicObject(type), record, selection, loaded);
    }

    @SuppressWarnings("unchecked")
    private static DynamicObject fill(DynamicObject object, Map<String, Object> record,
                                      Map<String, Set<String>> selection, Map<String, DynamicObject> loaded) {
        DynamicObjectType type = object.getDynamicObjectType();
        object.set("id", record.get("id"));
        for (DynamicProperty property : type.getProperties()) {
            String name = property.getName();
            if (selection != null && !selection.containsKey(name)) {
                continue;
            }
            Object value = record.get(name);
            if (property.isRef()) {
                object.set(name, loadRef(property.getRefEntity(), value, loaded));
            } else if (DynamicProperty.ENTRY.equals(property.getKind())) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(name);
                Map<String, Set<String>> rowSelection = null;
                if (selection != null) {
                    rowSelection = new HashMap<>();
                    for (String field : selection.get(name)) {
                        rowSelection.put(field, Collections.<String>emptySet());
                    }
                }
                for (Map<String, Object> row : (List<Map<String, Object>>) value) {
                    rows.add(toObject(property.getItemType(), row, rowSelection, loaded));
                }
            } else {
                object.set(name, value);
            }
        }
        return object;
    }

    private static DynamicObject loadRef(String entity, Object id, Map<String, DynamicObject> loaded) {
        String key = entity + "#" + id;
        if (loaded.containsKey(key)) {
            return loaded.get(key);
        }
        Map<String, Object> record = MemoryStore.find(entity, id);
        if (record == null) {
            return null;
        }
        DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        loaded.put(key, object);
        return fill(object, record, null, loaded);
    }

    private static List<String> splitList(String list) {
        List<String> items = new ArrayList<>();
        if (list != null) {
            for (String item : list.split(",")) {
                if (!item.trim().isEmpty()) {
                    items.add(item.trim());
                }
            }
        }
        return items;
    }
}
