// Stand-in for the host platform: entity queries, loads and saves on the entity tables, SQL built from the definitions.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public DynamicObject getById(String entityName, Object pk) {
        DynamicObject[] found = loadByIds(EntityMetadataCache.getDataEntityType(entityName), Collections.singletonList(pk));
        return found.length == 0 ? null : found[0];
    }

    public IDataEntityType getDataEntityType(String entityName) {
        return EntityMetadataCache.getDataEntityType(entityName);
    }

    /** A new row: every property empty, every entry collection empty. */
    public DynamicObject newDynamicObject(DynamicObjectType type) {
        DynamicObject row = new DynamicObject(type);
        for (IDataEntityProperty p : type.getProperties().values()) {
            DynamicProperty prop = (DynamicProperty) p;
            row.getValues().put(prop.getName(), prop.getEntryType() == null ? null : new DynamicObjectCollection());
        }
        return row;
    }

    /** Rows shaped by the select: "a.b" is read into a nested row a; a reference alone reads as its id. */
    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return queryRows(entityName, selectFields, filters, orderBys, top, true);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return queryDataSet(algoKey, entityName, selectFields, filters, null);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        List<Row> rows = new ArrayList<>();
        for (DynamicObject row : queryRows(entityName, selectFields, filters, orderBys, -1, false)) {
            rows.add(new Row(row.getValues()));
        }
        return new DataSet(rows);
    }

    /**
     * Rows of the select items ("path [alias]", "*", "entry.*"), each value under its alias or path;
     * nested, "a.b" goes into a row a of its own (null when all its values are).
     */
    public DynamicObjectCollection queryRows(String entityName, String selectFields, QFilter[] filters,
                                             String orderBys, int top, boolean nested) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        OrmQuery query = new OrmQuery(type);
        Map<String, String> items = new LinkedHashMap<>();
        for (String item : selectFields.split(",")) {
            String[] parts = item.trim().split("\\s+");
            if (parts[0].isEmpty()) {
                continue;
            }
            if (parts[0].endsWith("*")) {
                DynamicObjectType owner = type;
                String prefix = "";
                if (parts[0].length() > 1) {
                    prefix = parts[0].substring(0, parts[0].length() - 1);
                    owner = ((DynamicProperty) type.getProperty(prefix.substring(0, prefix.length() - 1))).getEntryType();
                }
                for (IDataEntityProperty p : owner.getProperties().values()) {
                    if (((DynamicProperty) p).getEntryType() == null) {
                        String name = prefix + ((DynamicProperty) p).getName();
                        items.put(name, query.column(name));
                    }
                }
            } else {
                items.put(parts.length > 1 ? parts[1] : parts[0], query.column(parts[0]));
            }
        }
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("select ");
        List<String> keys = new ArrayList<>(items.keySet());
        for (int i = 0; i < keys.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(items.get(keys.get(i))).append(" c").append(i);
        }
        String where = query.where(filters, params);
        String order = query.orderBy(orderBys);
        sql.append(query.from()).append(where).append(order).append(top > 0 ? " limit " + top : "");
        DynamicObjectCollection result = new DynamicObjectCollection();
        try (DataSet ds = DB.queryDataSet(ORM.class.getName(), DBRoute.of(type.getDBRouteKey()), sql.toString(), params.toArray())) {
            for (Row r : ds) {
                DynamicObject row = new DynamicObject(type);
                for (int i = 0; i < keys.size(); i++) {
                    put(row, keys.get(i), r.get("c" + i), nested);
                }
                collapse(row);
                result.add(row);
            }
        }
        return result;
    }

    private static void put(DynamicObject row, String key, Object value, boolean nested) {
        int dot = key.indexOf('.');
        if (!nested || dot < 0) {
            row.getValues().put(key, value);
            return;
        }
        String head = key.substring(0, dot);
        if (!(row.getValues().get(head) instanceof DynamicObject)) {
            DynamicProperty prop = row.getDataEntityType() == null ? null : (DynamicProperty) row.getDataEntityType().getProperty(head);
            DynamicObjectType subType = prop == null ? null : prop.getEntryType() != null ? prop.getEntryType()
                    : prop.getRefEntity() != null ? EntityMetadataCache.getDataEntityType(prop.getRefEntity()) : null;
            row.getValues().put(head, new DynamicObject(subType));
        }
        put((DynamicObject) row.getValues().get(head), key.substring(dot + 1), value, true);
    }

    /** Nested rows whose values are all null become null. */
    private static void collapse(DynamicObject row) {
        for (Map.Entry<String, Object> value : row.getValues().entrySet()) {
            if (value.getValue() instanceof DynamicObject) {
                DynamicObject sub = (DynamicObject) value.getValue();
                collapse(sub);
                if (sub.getValues().values().stream().allMatch(v -> v == null)) {
                    value.setValue(null);
                }
            }
        }
    }

    /** Full rows matching the filters, in order. */
    public DynamicObject[] load(String entityName, QFilter[] filters, String orderBy) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        OrmQuery query = new OrmQuery(type);
        List<Object> params = new ArrayList<>();
        String pk = type.getName() + "." + type.getProperty("id").getAlias();
        String where = query.where(filters, params);
        String order = query.orderBy(orderBy);
        String orderColumns = order.isEmpty() ? "" : ", " + order.substring(" order by ".length()).replaceAll("(?i) (asc|desc)", "");
        String sql = "select " + pk + " c0" + orderColumns + query.from() + where + order;
        LinkedHashSet<Object> ids = new LinkedHashSet<>();
        try (DataSet ds = DB.queryDataSet(ORM.class.getName(), DBRoute.of(type.getDBRouteKey()), sql, params.toArray())) {
            for (Row r : ds) {
                ids.add(r.get("c0"));
            }
        }
        return loadByIds(type, new ArrayList<>(ids));
    }

    /**
     * Full rows by id, in the order of the ids: references as rows of their entity (one level deep;
     * an id of 0 is no reference), entries as collections.
     */
    public DynamicObject[] loadByIds(DynamicObjectType type, List<Object> ids) {
        Map<Object, DynamicObject> rows = readRows(type, type.getProperty("id").getAlias(), ids, true);
        List<DynamicObject> result = new ArrayList<>(ids.size());
        for (Object id : ids) {
            DynamicObject row = rows.get(id instanceof Number ? (Object) ((Number) id).longValue() : id);
            if (row != null) {
                result.add(row);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    /** Rows of type whose column is one of the values, by id; deep reads references and entries. */
    private Map<Object, DynamicObject> readRows(DynamicObjectType type, String column, List<Object> values, boolean deep) {
        Map<Object, DynamicObject> rows = new LinkedHashMap<>();
        if (values.isEmpty()) {
            return rows;
        }
        String sql = "select * from " + type.getAlias() + " where " + column + " in (" + "?,".repeat(values.size() - 1) + "?)";
        try (DataSet ds = DB.queryDataSet(ORM.class.getName(), DBRoute.of(type.getDBRouteKey()), sql, values.toArray())) {
            for (Row r : ds) {
                DynamicObject row = new DynamicObject(type);
                for (IDataEntityProperty p : type.getProperties().values()) {
                    DynamicProperty prop = (DynamicProperty) p;
                    if (prop.getEntryType() == null) {
                        row.getValues().put(prop.getName(), r.get(prop.getAlias()));
                    }
                }
                if (type.getParentColumn() != null) {
                    row.getValues().put(type.getParentColumn(), r.get(type.getParentColumn()));
                }
                rows.put(row.getPkValue(), row);
            }
        }
        if (deep && !rows.isEmpty()) {
            readReferences(type, rows.values());
            readEntries(type, rows);
        }
        return rows;
    }

    private void readReferences(DynamicObjectType type, java.util.Collection<DynamicObject> rows) {
        for (IDataEntityProperty p : type.getProperties().values()) {
            DynamicProperty prop = (DynamicProperty) p;
            if (prop.getRefEntity() == null) {
                continue;
            }
            MainEntityType target = EntityMetadataCache.getDataEntityType(prop.getRefEntity());
            LinkedHashSet<Object> ids = new LinkedHashSet<>();
            for (DynamicObject row : rows) {
                Object id = row.getValues().get(prop.getName());
                if (id != null && !Long.valueOf(0L).equals(id) && !"".equals(id) && !"0".equals(id)) {
                    ids.add(id);
                }
            }
            Map<Object, DynamicObject> targets = readRows(target, target.getProperty("id").getAlias(), new ArrayList<>(ids), false);
            for (DynamicObject row : rows) {
                row.getValues().put(prop.getName(), targets.get(row.getValues().get(prop.getName())));
            }
        }
    }

    private void readEntries(DynamicObjectType type, Map<Object, DynamicObject> parents) {
        for (IDataEntityProperty p : type.getProperties().values()) {
            DynamicObjectType entryType = ((DynamicProperty) p).getEntryType();
            if (entryType == null) {
                continue;
            }
            Map<Object, DynamicObjectCollection> byParent = new HashMap<>();
            for (Map.Entry<Object, DynamicObject> parent : parents.entrySet()) {
                DynamicObjectCollection entries = new DynamicObjectCollection();
                parent.getValue().getValues().put(((DynamicProperty) p).getName(), entries);
                byParent.put(parent.getKey(), entries);
            }
            Map<Object, DynamicObject> entries = readRows(entryType, entryType.getParentColumn(), new ArrayList<>(parents.keySet()), false);
            readReferences(entryType, entries.values());
            List<DynamicObject> ordered = new ArrayList<>(entries.values());
            ordered.sort((a, b) -> Long.compare(a.getLong("id"), b.getLong("id")));
            for (DynamicObject entry : ordered) {
                byParent.get(entry.getValues().remove(entryType.getParentColumn())).add(entry);
            }
        }
    }

    /**
     * Inserts new rows (no id, or id 0: a new id is set in place) and rows whose id is not stored
     * yet; updates the others, with the values they hold. Entries given are written anew.
     */
    public Object[] save(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            DynamicObjectType type = row.getDataEntityType();
            Object pk = row.getPkValue();
            boolean isNew = pk == null || Long.valueOf(0L).equals(pk) || "".equals(pk);
            if (isNew) {
                pk = DB.genLongId(type.getAlias());
                row.set("id", pk);
            }
            DBRoute route = DBRoute.of(type.getDBRouteKey());
            String pkColumn = type.getProperty("id").getAlias();
            boolean exists = !isNew && DB.query(route, "select 1 from " + type.getAlias() + " where " + pkColumn + " = ?",
                    new Object[]{pk}, java.sql.ResultSet::next);
            writeRow(row, route, exists, null, null);
            for (IDataEntityProperty p : type.getProperties().values()) {
                DynamicProperty prop = (DynamicProperty) p;
                if (prop.getEntryType() == null || !(row.getValues().get(prop.getName()) instanceof List)) {
                    continue;
                }
                DynamicObjectType entryType = prop.getEntryType();
                DB.execute(route, "delete from " + entryType.getAlias() + " where " + entryType.getParentColumn() + " = ?", new Object[]{pk});
                for (DynamicObject entry : (List<DynamicObject>) row.getValues().get(prop.getName())) {
                    if (isNew || entry.getPkValue() == null || Long.valueOf(0L).equals(entry.getPkValue())) {
                        entry.getValues().put("id", DB.genLongId(entryType.getAlias()));
                    }
                    writeRow(entry, route, false, entryType.getParentColumn(), pk);
                }
            }
        }
        return rows;
    }

    private static void writeRow(DynamicObject row, DBRoute route, boolean update, String parentColumn, Object parentId) {
        DynamicObjectType type = row.getDataEntityType();
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties().values()) {
            DynamicProperty prop = (DynamicProperty) p;
            if (prop.getEntryType() != null || !row.getValues().containsKey(prop.getName()) || "id".equals(prop.getName())) {
                continue;
            }
            Object value = row.getValues().get(prop.getName());
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            if (value == null && prop.getRefEntity() != null) {
                value = 0L;
            }
            if (value != null || update) {
                columns.add(prop.getAlias());
                values.add(value);
            }
        }
        String pkColumn = type.getProperty("id").getAlias();
        if (update) {
            if (columns.isEmpty()) {
                return;
            }
            values.add(row.getPkValue());
            DB.execute(route, "update " + type.getAlias() + " set " + String.join(" = ?, ", columns) + " = ? where "
                    + pkColumn + " = ?", values.toArray());
            return;
        }
        columns.add(0, pkColumn);
        values.add(0, row.getPkValue());
        if (parentColumn != null) {
            columns.add(parentColumn);
            values.add(parentId);
        }
        DB.execute(route, "insert into " + type.getAlias() + "(" + String.join(", ", columns) + ") values ("
                + "?,".repeat(columns.size() - 1) + "?)", values.toArray());
    }
}
