// Stand-in for the host platform: SQL text with its bound parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();

    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String sqlText, Object... values) {
        sql.append(sqlText);
        if (values != null) {
            Collections.addAll(params, values);
        }
        return this;
    }

    /** Renders " field in (?,?,...)" and binds the values. */
    public SqlBuilder appendIn(String field, List<?> values) {
        sql.append(' ').append(field).append(" in (");
        for (int i = 0; i < values.size(); i++) {
            sql.append(i == 0 ? "?" : ",?");
        }
        sql.append(')');
        params.addAll(values);
        return this;
    }

    public SqlBuilder appendIn(String field, Object[] values) {
        return appendIn(field, Arrays.asList(values));
    }

    public String getSql() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }
}
