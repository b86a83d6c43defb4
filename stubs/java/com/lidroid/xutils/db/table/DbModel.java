// Stand-in for xUtils 2.x DbModel: one result row of a free query, column name to text value.
package com.lidroid.xutils.db.table;

import java.util.HashMap;

public class DbModel {
    private final HashMap<String, String> values = new HashMap<String, String>();

    public void add(String column, String value) {
        values.put(column, value);
    }

    public int getInt(String column) {
        return Integer.valueOf(values.get(column));
    }
}
