// Stand-in for the host platform: the SQL of one entity query; resolves property paths to columns, adding the joins they need.
package kd.bos.orm;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;

public class OrmQuery {

    private final MainEntityType type;

    /** Table aliases of joined entities, by entity number. */
    private final Map<String, DynamicObjectType> joinedEntities = new LinkedHashMap<>();

    private final Map<String, String> joins = new LinkedHashMap<>();

    public OrmQuery(MainEntityType type) {
        this.type = type;
    }

    /** The SQL column of a property path; a number stands for itself. */
    public String column(String path) {
        String p = path.trim();
        if (p.matches("-?\\d+")) {
            return p;
        }
        int dot = p.indexOf('.');
        if (dot > 0 && joinedEntities.containsKey(p.substring(0, dot))) {
            return column(joinedEntities.get(p.substring(0, dot)), p.substring(0, dot), p.substring(dot + 1));
        }
        return column(type, type.getName(), p);
    }

    private String column(DynamicObjectType owner, String alias, String path) {
        int dot = path.indexOf('.');
        String head = dot > 0 ? path.substring(0, dot) : path;
        String rest = dot > 0 ? path.substring(dot + 1) : null;
        DynamicProperty prop = (DynamicProperty) owner.getProperty(head);
        if (prop == null && head.endsWith("_id") && rest == null) {
            prop = (DynamicProperty) owner.getProperty(head.substring(0, head.length() - 3));
        }
        if (prop == null) {
            throw new KDException("entity " + owner.getName() + " has no property " + head);
        }
        if (prop.getEntryType() != null) {
            DynamicObjectType entry = prop.getEntryType();
            joins.putIfAbsent(head, "left join " + entry.getAlias() + " " + head + " on " + head + "."
                    + entry.getParentColumn() + " = " + alias + "." + owner.getProperty("id").getAlias());
            return column(entry, head, rest == null ? "id" : rest);
        }
        String own = alias + "." + prop.getAlias();
        if (rest == null || "id".equals(rest)) {
            return own;
        }
        if (prop.getRefEntity() == null) {
            throw new KDException(owner.getName() + "." + head + " is not a reference");
        }
        MainEntityType target = EntityMetadataCache.getDataEntityType(prop.getRefEntity());
        String joinAlias = alias + "_" + head;
        joins.putIfAbsent(joinAlias, "left join " + target.getAlias() + " " + joinAlias + " on " + joinAlias + "."
                + target.getProperty("id").getAlias() + " = " + own);
        return column(target, joinAlias, rest);
    }

    public void addJoin(String joinSql) {
        joins.putIfAbsent(joinSql, joinSql);
    }

    /** Joins the entity of "entity.property" on that property = the main entity's property. */
    public void joinEntity(String property, String joinEntityProperty) {
        int dot = joinEntityProperty.indexOf('.');
        String entity = joinEntityProperty.substring(0, dot);
        MainEntityType joined = EntityMetadataCache.getDataEntityType(entity);
        joinedEntities.put(entity, joined);
        joins.putIfAbsent(entity, "inner join " + joined.getAlias() + " " + entity + " on "
                + column(joined, entity, joinEntityProperty.substring(dot + 1)) + " = " + column(property));
    }

    /** " where ..." of the filters, nulls skipped; empty when there is none. */
    public String where(QFilter[] filters, List<Object> params) {
        StringBuilder where = new StringBuilder();
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    where.append(where.length() == 0 ? " where " : " and ").append('(').append(filter.toSql(this, params)).append(')');
                }
            }
        }
        return where.toString();
    }

    /** " order by ..." of "path [asc|desc], ..."; empty when blank. */
    public String orderBy(String orderBys) {
        if (orderBys == null || orderBys.isBlank()) {
            return "";
        }
        StringBuilder order = new StringBuilder();
        for (String item : orderBys.split(",")) {
            String[] parts = item.trim().split("\\s+");
            order.append(order.length() == 0 ? " order by " : ", ").append(column(parts[0]));
            if (parts.length > 1) {
                order.append(' ').append(parts[1]);
            }
        }
        return order.toString();
    }

    /** " from table alias joins"; call after the columns, filters and order are resolved. */
    public String from() {
        return " from " + type.getAlias() + " " + type.getName() + " " + String.join(" ", joins.values());
    }
}
