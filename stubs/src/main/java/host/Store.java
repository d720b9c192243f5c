/* Stand-in of the host platform: its in-memory data store, holding entity types and records by entity name. */
package host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.base.AbstractBasedataController;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;

/** Entity types and records by entity name; a record's key is its "id". */
public class Store {
    private static Store current;
    private long lastId = 900000L;
    private final Map<String, List<String>> operationServices = new LinkedHashMap<>();
    private final Map<String, DynamicObjectType> types = new LinkedHashMap<>();
    private final Map<String, Map<String, DynamicObject>> rows = new LinkedHashMap<>();
    private final Map<String, String> controllers = new LinkedHashMap<>();
    private final Map<String, Map<String, DynamicObject>> cache = new LinkedHashMap<>();

    /** The store of the open host; the host's service helpers read and write it. */
    public Store() {
        current = this;
    }

    public static Store current() {
        return current;
    }

    public DynamicObjectType type(String entity) {
        return types.computeIfAbsent(entity, kd.bos.entity.BasedataEntityType::new);
    }

    /** The host's entity cache of that entity: records kept beside the stored ones, found by key too. */
    public Map<String, DynamicObject> cache(String entity) {
        return cache.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** Declares a query entity: it reads the records of its main entity. */
    public QueryEntityType queryType(String entity, String mainEntity) {
        QueryEntityType type = new QueryEntityType(entity, mainEntity);
        types.put(entity, type);
        return type;
    }

    /** Binds an operation service plug-in class to an entity's operation (as its metadata does). */
    public void addOperationService(String entity, String operateKey, String pluginClass) {
        operationServices.computeIfAbsent(entity + "." + operateKey, k -> new ArrayList<>()).add(pluginClass);
    }

    public List<String> operationServices(String entity, String operateKey) {
        return operationServices.getOrDefault(entity + "." + operateKey, List.of());
    }

    /** Registers the controller class of a base data entity (as its metadata names it). */
    public void setController(String entity, String controllerClass) {
        controllers.put(entity, controllerClass);
    }

    /** A new instance of the entity's controller; null where it has none. */
    public AbstractBasedataController controller(String entity) {
        try {
            String className = controllers.get(entity);
            return className == null ? null : (AbstractBasedataController) Class.forName(className).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stores the record; one without an id gets a new one, as a save does. */
    public void put(DynamicObject row) {
        if (row.get("id") == null || "0".equals(String.valueOf(row.get("id")))) {
            row.set("id", ++lastId);
        }
        keep(row);
    }

    /** Stores the record under the key it has, 0 too (a preset record a script gives). */
    public void keep(DynamicObject row) {
        rows.computeIfAbsent(row.getDynamicObjectType().getName(), k -> new LinkedHashMap<>())
                .put(String.valueOf(row.get("id")), row);
    }

    /** Takes a saved record back out, or puts back its earlier state (a rollback). */
    public void remove(DynamicObject row, DynamicObject old) {
        delete(row.getDynamicObjectType().getName(), row.get("id"));
        if (old != null) {
            put(old);
        }
    }

    public DynamicObject get(String entity, Object id) {
        DynamicObject row = rows.getOrDefault(entity, Map.of()).get(String.valueOf(id));
        return row != null ? row : cache(entity).get(String.valueOf(id));
    }

    /** A base data field's value given as a key becomes that record (null where none has it). */
    public Object reference(IDataEntityProperty property, Object value) {
        if (property instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            return get(((BasedataProp) property).getBaseEntityId(), value);
        }
        if (property instanceof kd.bos.entity.property.BooleanProp && value instanceof String) {
            return Boolean.valueOf((String) value);
        }
        if (property instanceof kd.bos.entity.property.MultiLangTextProp && value instanceof String) {
            return new kd.bos.dataentity.entity.OrmLocaleValue((String) value);
        }
        return value;
    }

    /** The records of the entity that the filter selects; all of them for no filter. */
    public List<DynamicObject> query(String entity, QFilter filter) {
        return query(entity, java.util.Collections.singletonList(filter));
    }

    /** The records of the entity that meet all the filters (null ones left out). */
    public List<DynamicObject> query(String entity, Collection<QFilter> filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject row : rowsRead(entity)) {
            if (filters.stream().allMatch(filter -> filter == null || matches(row, filter))) {
                result.add(row);
            }
        }
        return result;
    }

    /** The records that all the filters (nulls skipped) select. */
    public List<DynamicObject> query(String entity, QFilter[] filters) {
        return query(entity, filters == null ? List.of() : Arrays.asList(filters));
    }

    /** The records a query of the entity reads: a query entity's are its main entity's. */
    private Collection<DynamicObject> rowsRead(String entity) {
        return rows.getOrDefault(entityRead(entity), Map.of()).values();
    }

    private String entityRead(String entity) {
        DynamicObjectType type = types.get(entity);
        return type instanceof QueryEntityType ? ((QueryEntityType) type).getEntityName() : entity;
    }

    /** Deletes a record; deleting from a query entity deletes the main entity's record. */
    public void delete(String entity, Object id) {
        rows.getOrDefault(entityRead(entity), new LinkedHashMap<>()).remove(String.valueOf(id));
    }

    /** Each nested condition is joined left to right with its "and" or "or". */
    public static boolean matches(DynamicObject row, QFilter filter) {
        boolean result = matchesOne(row, filter);
        for (Object[] nest : filter.getNests()) {
            boolean next = matches(row, (QFilter) nest[1]);
            result = "or".equals(nest[0]) ? result || next : result && next;
        }
        return result;
    }

    private static boolean matchesOne(DynamicObject row, QFilter filter) {
        // a number in the place of the property is that number, as in the always-true "1 = 1"
        Object value = filter.getProperty().matches("\\d+") ? Integer.valueOf(filter.getProperty()) : valueAt(row, filter.getProperty());
        Object given = filter.getValue() instanceof QFilter.Field ? valueAt(row, ((QFilter.Field) filter.getValue()).getName()) : filter.getValue();
        switch (filter.getCP().trim().toLowerCase()) {
            case "=":
                return compare(value, given) == 0;
            case "<>":
            case "!=":
                return compare(value, given) != 0;
            case ">":
                return value != null && compare(value, given) > 0;
            case ">=":
                return value != null && compare(value, given) >= 0;
            case "<":
                return value != null && compare(value, given) < 0;
            case "<=":
                return value != null && compare(value, given) <= 0;
            case "in":
                return values(given).stream().anyMatch(item -> compare(value, item) == 0);
            case "not in":
                return values(given).stream().noneMatch(item -> compare(value, item) == 0);
            case "like":
                return value != null && likePattern(String.valueOf(given)).matcher(String.valueOf(value)).matches();
            case "ftlike":
                return ftlike(row, filter.getProperty(), String.valueOf(given));
            case "is null":
                return value == null;
            case "is not null":
                return value != null;
            default:
                throw new IllegalArgumentException("unknown compare operator: " + filter.getCP());
        }
    }

    /**
     * Full-text match: any of the fields holds any of the terms, ignoring case. The list's fast search gives
     * "fields#terms" (fields comma separated, terms separated by char 8); otherwise the field is the property itself.
     */
    private static boolean ftlike(DynamicObject row, String property, String given) {
        String[] fieldsTerms = given.split("#", 2);
        String[] fields = fieldsTerms.length == 2 ? fieldsTerms[0].split(",") : new String[] {property};
        for (String field : fields) {
            Object value = valueAt(row, field);
            for (String term : fieldsTerms[fieldsTerms.length - 1].split(String.valueOf((char) 8))) {
                if (value != null && String.valueOf(value).toLowerCase().contains(term.toLowerCase())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Walks a dotted path such as "org.id"; a multi-language text gives its text, a record its id. "org_id" is the
     * key of the base data field "org", as "org.id" is.
     */
    public static Object valueAt(DynamicObject row, String path) {
        Object value = row;
        for (String part : path.split("\\.")) {
            if (!(value instanceof DynamicObject)) {
                return null;
            }
            DynamicObject record = (DynamicObject) value;
            String field = part.endsWith("_id") ? part.substring(0, part.length() - 3) : part;
            value = record.get(record.getDynamicObjectType().findProperty(field) instanceof BasedataProp ? field : part);
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        return value instanceof DynamicObject ? ((DynamicObject) value).get("id") : value;
    }

    private static int compare(Object left, Object right) {
        if (left == null || right == null) {
            return left == right ? 0 : -1;
        }
        if (left instanceof Number && right instanceof Number) {
            return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString()));
        }
        if (left instanceof Boolean || right instanceof Boolean) {
            return bool(left).compareTo(bool(right));
        }
        if (left instanceof java.util.Date && right instanceof java.util.Date) {
            return Long.compare(((java.util.Date) left).getTime(), ((java.util.Date) right).getTime());
        }
        return String.valueOf(left).compareTo(String.valueOf(right));
    }

    /** A boolean compares with true/false, 1/0 and '1'/'0'. */
    private static Boolean bool(Object value) {
        return Boolean.TRUE.equals(value) || "true".equals(String.valueOf(value)) || "1".equals(String.valueOf(value));
    }

    /** The values of an "in": a collection, an array, a sub-query's first column (run on the database) or the one value. */
    private static Collection<?> values(Object given) {
        if (given instanceof String && ((String) given).toLowerCase().startsWith("select ")) {
            return Database.query((String) given, null, resultSet -> {
                List<Object> keys = new ArrayList<>();
                while (resultSet.next()) {
                    keys.add(resultSet.getObject(1));
                }
                return keys;
            });
        }
        return given instanceof Collection ? (Collection<?>) given
                : given instanceof Object[] ? List.of((Object[]) given) : List.of(given);
    }

    private static Pattern likePattern(String like) {
        StringBuilder regex = new StringBuilder();
        for (char c : like.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }
}
