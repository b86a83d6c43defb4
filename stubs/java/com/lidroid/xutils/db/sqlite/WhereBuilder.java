// Stand-in for xUtils 2.x WhereBuilder: "col op value" terms joined by AND.
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WhereBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final StringBuilder text = new StringBuilder();
    private final List<Object> args = new ArrayList<Object>();

    public static WhereBuilder b(String column, String op, Object value) {
        return new WhereBuilder().and(column, op, value);
    }

    public WhereBuilder and(String column, String op, Object value) {
        String join = args.isEmpty() ? "" : " AND ";
        sql.append(join).append(column).append(' ').append(op).append(" ?");
        text.append(join).append(column).append(' ').append(op).append(' ').append(literal(value));
        args.add(value);
        return this;
    }

    /** The terms with "?" placeholders, for binding {@link #args()}. */
    public String sql() {
        return sql.toString();
    }

    public List<Object> args() {
        return args;
    }

    /** The terms with their values written in, for splicing into raw SQL. */
    @Override
    public String toString() {
        return text.toString();
    }

    private static String literal(Object v) {
        if (v == null) return "NULL";
        if (v instanceof Boolean) return (Boolean) v ? "1" : "0";
        if (v instanceof Date) return String.valueOf(((Date) v).getTime());
        if (v instanceof Number) return v.toString();
        return "'" + v.toString().replace("'", "''") + "'";
    }
}
