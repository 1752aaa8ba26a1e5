// Stand-in for the host platform: a filter on entity properties, rendered to SQL by the ORM.
package kd.bos.orm.query;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.OrmQuery;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Pattern EXPRESSION =
            Pattern.compile("^\\s*(\\S+)\\s*(=|!=|<>|>=|<=|>|<|(?i:not like|like|not in|in))\\s*(.+?)\\s*$");

    private enum Kind { COMPARE, FIELD, SQL, JOIN_SQL, JOIN }

    private final Kind kind;

    private final String property;

    private final String cp;

    private final Object value;

    private QFilter joinFilter;

    /** Filters joined to this one, in order: {"and" or "or", QFilter}. */
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(Kind.COMPARE, property, cp, normalize(value));
    }

    /** With valueIsField, value names a second property: property cp value. */
    public QFilter(String property, String cp, Object value, boolean valueIsField) {
        this(valueIsField ? Kind.FIELD : Kind.COMPARE, property, cp, valueIsField ? value : normalize(value));
    }

    private QFilter(Kind kind, String property, String cp, Object value) {
        this.kind = kind;
        this.property = property;
        this.cp = cp == null ? null : cp.trim().toLowerCase();
        this.value = value;
    }

    private static Object normalize(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            return new ArrayList<>(Arrays.asList((Object[]) value));
        }
        return value;
    }

    public static QFilter fromSerializedString(String serialized) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(serialized)))) {
            return (QFilter) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new KDException("not a serialized filter: " + e.getMessage(), e);
        }
    }

    /** Joins the entity of joinEntityProperty ("entity.property") on property = that property, under joinFilter. */
    public static QFilter join(String property, String joinEntityProperty, QFilter joinFilter) {
        QFilter filter = new QFilter(Kind.JOIN, property, null, joinEntityProperty);
        filter.joinFilter = joinFilter;
        return filter;
    }

    /** Adds join text to the query; it refers to the main table by the entity number. */
    public static QFilter joinSQL(String entityName, String joinSql) {
        return new QFilter(Kind.JOIN_SQL, entityName, null, joinSql);
    }

    /** "property op ?" with a parameter, or "property op otherProperty", or "property op literal". */
    public static QFilter of(String expression, Object... params) {
        Matcher m = EXPRESSION.matcher(expression);
        if (!m.matches()) {
            throw new KDException("cannot read filter expression: " + expression);
        }
        String right = m.group(3);
        if ("?".equals(right)) {
            return new QFilter(m.group(1), m.group(2), params[0]);
        }
        if (right.matches("[A-Za-z_][\\w.]*")) {
            return new QFilter(m.group(1), m.group(2), right, true);
        }
        return new QFilter(m.group(1), m.group(2), right.startsWith("'") ? right.substring(1, right.length() - 1) : right);
    }

    /** property cp (sqlExpression). */
    public static QFilter sqlExpress(String property, String cp, String sqlExpression) {
        return new QFilter(Kind.SQL, property, cp, sqlExpression);
    }

    /** Joins other to this filter with AND; this filter is changed and returned. */
    public QFilter and(QFilter other) {
        nests.add(new Object[]{"and", other});
        return this;
    }

    /** Joins other to this filter with OR; this filter is changed and returned. */
    public QFilter or(QFilter other) {
        nests.add(new Object[]{"or", other});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String toSerializedString() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(this);
        } catch (IOException e) {
            throw new KDException(e.getMessage(), e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /** The SQL condition of this filter on the query, its values added to params. */
    public String toSql(OrmQuery query, List<Object> params) {
        String sql = ownSql(query, params);
        for (Object[] nest : nests) {
            if (nest[1] != null) {
                sql = "(" + sql + " " + nest[0] + " " + ((QFilter) nest[1]).toSql(query, params) + ")";
            }
        }
        return sql;
    }

    private String ownSql(OrmQuery query, List<Object> params) {
        switch (kind) {
            case JOIN_SQL:
                query.addJoin((String) value);
                return "1 = 1";
            case JOIN:
                query.joinEntity(property, (String) value);
                return joinFilter == null ? "1 = 1" : joinFilter.toSql(query, params);
            case SQL:
                return query.column(property) + " " + cp + " (" + value + ")";
            case FIELD:
                return query.column(property) + " " + operator() + " " + query.column((String) value);
            default:
                return compareSql(query.column(property), params);
        }
    }

    private String operator() {
        return "!=".equals(cp) ? "<>" : cp;
    }

    private String compareSql(String column, List<Object> params) {
        if ("in".equals(cp) || "not in".equals(cp)) {
            List<?> values = value instanceof List ? (List<?>) value : Arrays.asList(value);
            if (values.isEmpty()) {
                return "in".equals(cp) ? "1 = 0" : "1 = 1";
            }
            params.addAll(values);
            return column + " " + cp + " (" + "?,".repeat(values.size() - 1) + "?)";
        }
        if (value == null && ("=".equals(cp) || "!=".equals(cp) || "<>".equals(cp))) {
            return column + ("=".equals(cp) ? " is null" : " is not null");
        }
        params.add(value);
        return column + " " + operator() + " ?";
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (nests.isEmpty() ? "" : " ...");
    }
}
