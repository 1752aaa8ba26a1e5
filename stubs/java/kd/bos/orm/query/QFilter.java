// Stand-in for the host platform: a filter on entity properties.
package kd.bos.orm.query;

public class QFilter {
    public QFilter(String property, String cp, Object value) {
        throw new UnsupportedOperationException("filled by #3");
    }

    public QFilter(String property, String cp, Object value, boolean valueIsField) {
        throw new UnsupportedOperationException("filled by #3");
    }

    public static QFilter fromSerializedString(String serialized) {
        throw new UnsupportedOperationException("filled by #3");
    }

    public static QFilter join(String property, String joinEntityProperty, QFilter joinFilter) {
        throw new UnsupportedOperationException("filled by #3");
    }

    public static QFilter joinSQL(String entityName, String joinSql) {
        throw new UnsupportedOperationException("filled by #3");
    }

    public static QFilter of(String expression, Object... params) {
        throw new UnsupportedOperationException("filled by #3");
    }

    public static QFilter sqlExpress(String property, String cp, String sqlExpression) {
        throw new UnsupportedOperationException("filled by #3");
    }

    public QFilter and(QFilter other) {
        throw new UnsupportedOperationException("filled by #3");
    }

    public QFilter or(QFilter other) {
        throw new UnsupportedOperationException("filled by #3");
    }

    public QFilter[] toArray() {
        throw new UnsupportedOperationException("filled by #3");
    }

    public String toSerializedString() {
        throw new UnsupportedOperationException("filled by #3");
    }
}
