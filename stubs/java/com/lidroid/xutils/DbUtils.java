// Stand-in for xUtils 2.x DbUtils: maps simple bean classes to SQLite tables (values always bound).
package com.lidroid.xutils;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.SqlInfo;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.db.table.DbModel;
import com.lidroid.xutils.exception.DbException;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class DbUtils {
    private static final HashMap<String, DbUtils> OPEN = new HashMap<String, DbUtils>();
    private final SQLiteDatabase db;
    private final HashMap<Class<?>, Tab> tables = new HashMap<Class<?>, Tab>();

    /** A bean class as a table: its columns, and the index of its id column (-1 if none). */
    private static class Tab {
        String name;
        final List<Field> fields = new ArrayList<Field>();
        final List<String> columns = new ArrayList<String>();
        int id = -1;
        boolean auto;
        boolean created;
    }

    private DbUtils(SQLiteDatabase db) {
        this.db = db;
    }

    public static DbUtils create(Context context, String dbName) {
        return open(context.getDatabasePath(dbName));
    }

    public static DbUtils create(Context context, String dbDir, String dbName) {
        return open(new File(dbDir, dbName));
    }

    private static synchronized DbUtils open(File file) {
        DbUtils dbUtils = OPEN.get(file.getAbsolutePath());
        if (dbUtils == null) {
            file.getAbsoluteFile().getParentFile().mkdirs();
            dbUtils = new DbUtils(SQLiteDatabase.openOrCreateDatabase(file, null));
            OPEN.put(file.getAbsolutePath(), dbUtils);
        }
        return dbUtils;
    }

    public void createTableIfNotExist(Class<?> entityType) throws DbException {
        table(entityType);
    }

    public <T> T findFirst(Selector selector) throws DbException {
        List<T> list = find(selector, " LIMIT 1");
        return list.isEmpty() ? null : list.get(0);
    }

    public <T> List<T> findAll(Selector selector) throws DbException {
        return find(selector, "");
    }

    public <T> List<T> findAll(Class<T> entityType) throws DbException {
        return rows(entityType, "", new ArrayList<Object>());
    }

    public <T> T findById(Class<T> entityType, Object idValue) throws DbException {
        Tab t = idTable(entityType);
        List<T> list = rows(entityType, " WHERE " + t.columns.get(t.id) + " = ?", new ArrayList<Object>(Arrays.asList(idValue)));
        return list.isEmpty() ? null : list.get(0);
    }

    public long count(Selector selector) throws DbException {
        List<Object> args = new ArrayList<Object>();
        String sql = "SELECT COUNT(*) n FROM " + table(selector.getEntityType()).name + where(selector.getWhere(), args);
        return findDbModelFirst(new SqlInfo(sql, args.toArray())).getInt("n");
    }

    /**
     * The new row id is written back into the bean's auto id field (see insert), while xUtils'
     * save leaves the bean as it is and only saveBindingId sets the id.
     */
    public void save(Object entity) throws DbException {
        insert(entity, false);
    }

    /**
     * Each bean is saved on its own with no transaction around the loop, so rows written before a
     * failure stay, unlike xUtils, which runs saveAll in one transaction and rolls every row back
     * when one fails.
     */
    public void saveAll(List<?> entities) throws DbException {
        for (Object entity : entities) {
            save(entity);
        }
    }

    /** Replaces the row with the bean's id, or inserts a new row when the auto id is still 0. */
    public void saveOrUpdate(Object entity) throws DbException {
        Tab t = table(entity.getClass());
        insert(entity, t.id >= 0 && !(t.auto && idValue(t, entity) == 0));
    }

    public void update(Object entity, String... columns) throws DbException {
        Tab t = idTable(entity.getClass());
        List<Object> args = new ArrayList<Object>(Arrays.asList(value(t.fields.get(t.id), entity)));
        update(entity, " WHERE " + t.columns.get(t.id) + " = ?", args, columns);
    }

    public void update(Object entity, WhereBuilder whereBuilder, String... columns) throws DbException {
        List<Object> args = new ArrayList<Object>();
        update(entity, where(whereBuilder, args), args, columns);
    }

    public void updateAll(List<?> entities, String... columns) throws DbException {
        for (Object entity : entities) {
            update(entity, columns);
        }
    }

    public void delete(Object entity) throws DbException {
        Tab t = idTable(entity.getClass());
        run("DELETE FROM " + t.name + " WHERE " + t.columns.get(t.id) + " = ?",
                new ArrayList<Object>(Arrays.asList(value(t.fields.get(t.id), entity))), false);
    }

    public void delete(Class<?> entityType, WhereBuilder whereBuilder) throws DbException {
        List<Object> args = new ArrayList<Object>();
        run("DELETE FROM " + table(entityType).name + where(whereBuilder, args), args, false);
    }

    public void deleteAll(List<?> entities) throws DbException {
        if (entities == null) return;
        for (Object entity : entities) {
            delete(entity);
        }
    }

    public void execNonQuery(String sql) throws DbException {
        try {
            db.execSQL(sql);
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
    }

    public List<DbModel> findDbModelAll(SqlInfo sqlInfo) throws DbException {
        List<DbModel> models = new ArrayList<DbModel>();
        try {
            Cursor c = db.rawQuery(sqlInfo.getSql(), strings(Arrays.asList(sqlInfo.getBindArgs())));
            try {
                while (c.moveToNext()) {
                    DbModel model = new DbModel();
                    for (int i = 0; i < c.getColumnCount(); i++) {
                        model.add(c.getColumnName(i), c.getString(i));
                    }
                    models.add(model);
                }
            } finally {
                c.close();
            }
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
        return models;
    }

    public DbModel findDbModelFirst(SqlInfo sqlInfo) throws DbException {
        List<DbModel> models = findDbModelAll(sqlInfo);
        return models.isEmpty() ? null : models.get(0);
    }

    // ---- mapping and SQL ----

    @SuppressWarnings("unchecked")
    private <T> List<T> find(Selector selector, String limit) throws DbException {
        List<Object> args = new ArrayList<Object>();
        String clause = where(selector.getWhere(), args) + selector.getOrderBy() + limit;
        return (List<T>) rows(selector.getEntityType(), clause, args);
    }

    /**
     * Querying a bean type whose table is missing creates the table through table() and gives an
     * empty list, unlike xUtils, whose findAll returns null when the table does not exist.
     */
    private <T> List<T> rows(Class<T> type, String clause, List<Object> args) throws DbException {
        Tab t = table(type);
        List<T> list = new ArrayList<T>();
        try {
            Cursor c = db.rawQuery("SELECT * FROM " + t.name + clause, strings(args));
            try {
                while (c.moveToNext()) {
                    java.lang.reflect.Constructor<T> constructor = type.getDeclaredConstructor();
                    constructor.setAccessible(true);
                    T entity = constructor.newInstance();
                    for (int i = 0; i < t.fields.size(); i++) {
                        int index = c.getColumnIndex(t.columns.get(i));
                        if (index >= 0) read(t.fields.get(i), entity, c, index);
                    }
                    list.add(entity);
                }
            } finally {
                c.close();
            }
        } catch (RuntimeException e) {
            throw new DbException(e);
        } catch (ReflectiveOperationException e) {
            throw new DbException(e);
        }
        return list;
    }

    private void insert(Object entity, boolean replace) throws DbException {
        Tab t = table(entity.getClass());
        StringBuilder columns = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        List<Object> args = new ArrayList<Object>();
        for (int i = 0; i < t.fields.size(); i++) {
            if (i == t.id && t.auto && !replace) continue;
            columns.append(args.isEmpty() ? "" : ",").append(t.columns.get(i));
            marks.append(args.isEmpty() ? "?" : ",?");
            args.add(value(t.fields.get(i), entity));
        }
        long rowId = run((replace ? "REPLACE" : "INSERT") + " INTO " + t.name + " (" + columns + ") VALUES (" + marks + ")", args, true);
        if (t.auto && !replace) {
            Field f = t.fields.get(t.id);
            try {
                f.set(entity, f.getType() == long.class || f.getType() == Long.class ? (Object) rowId : (Object) (int) rowId);
            } catch (IllegalAccessException e) {
                throw new DbException(e);
            }
        }
    }

    private void update(Object entity, String clause, List<Object> whereArgs, String[] columns) throws DbException {
        Tab t = table(entity.getClass());
        List<String> wanted = Arrays.asList(columns);
        StringBuilder set = new StringBuilder();
        List<Object> args = new ArrayList<Object>();
        for (int i = 0; i < t.fields.size(); i++) {
            if (i == t.id || !(wanted.isEmpty() || wanted.contains(t.columns.get(i)))) continue;
            set.append(args.isEmpty() ? "" : ",").append(t.columns.get(i)).append(" = ?");
            args.add(value(t.fields.get(i), entity));
        }
        args.addAll(whereArgs);
        run("UPDATE " + t.name + " SET " + set + clause, args, false);
    }

    private long run(String sql, List<Object> args, boolean insert) throws DbException {
        try {
            SQLiteStatement statement = db.compileStatement(sql);
            try {
                for (int i = 0; i < args.size(); i++) {
                    DatabaseUtils.bindObjectToProgram(statement, i + 1, plain(args.get(i)));
                }
                return insert ? statement.executeInsert() : statement.executeUpdateDelete();
            } finally {
                statement.close();
            }
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
    }

    private static String where(WhereBuilder whereBuilder, List<Object> args) {
        if (whereBuilder == null || whereBuilder.args().isEmpty()) return "";
        args.addAll(whereBuilder.args());
        return " WHERE " + whereBuilder.sql();
    }

    private Tab idTable(Class<?> type) throws DbException {
        Tab t = map(type);
        if (t.id < 0) throw new DbException("no id column in " + type.getName());
        return table(type);
    }

    private synchronized Tab table(Class<?> type) throws DbException {
        Tab t = map(type);
        if (!t.created) {
            StringBuilder defs = new StringBuilder();
            for (int i = 0; i < t.fields.size(); i++) {
                defs.append(i == 0 ? "" : ", ").append(t.columns.get(i)).append(' ')
                        .append(sqlType(t.fields.get(i).getType()));
                if (i == t.id) defs.append(t.auto ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY");
            }
            execNonQuery("CREATE TABLE IF NOT EXISTS " + t.name + " (" + defs + ")");
            t.created = true;
        }
        return t;
    }

    private synchronized Tab map(Class<?> type) {
        Tab t = tables.get(type);
        if (t != null) return t;
        t = new Tab();
        Table table = type.getAnnotation(Table.class);
        t.name = table != null && table.name().length() > 0 ? table.name() : type.getName().replace('.', '_');
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) || Modifier.isTransient(m) || sqlType(f.getType()) == null) continue;
                f.setAccessible(true);
                Id id = f.getAnnotation(Id.class);
                Column column = f.getAnnotation(Column.class);
                String name = f.getName();
                if (id != null && id.column().length() > 0) name = id.column();
                else if (column != null && column.column().length() > 0) name = column.column();
                if (id != null || (t.id < 0 && (name.equals("id") || name.equals("_id")))) t.id = t.fields.size();
                t.fields.add(f);
                t.columns.add(name);
            }
        }
        if (t.id >= 0) {
            Class<?> idType = t.fields.get(t.id).getType();
            t.auto = idType == int.class || idType == Integer.class || idType == long.class || idType == Long.class;
        }
        tables.put(type, t);
        return t;
    }

    private static String sqlType(Class<?> type) {
        if (type == String.class) return "TEXT";
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == boolean.class || type == Boolean.class || type == Date.class) return "INTEGER";
        if (type == float.class || type == Float.class || type == double.class || type == Double.class) return "REAL";
        return null;
    }

    private static long idValue(Tab t, Object entity) throws DbException {
        Object id = value(t.fields.get(t.id), entity);
        return id == null ? 0 : ((Number) id).longValue();
    }

    private static Object value(Field f, Object entity) throws DbException {
        try {
            return f.get(entity);
        } catch (IllegalAccessException e) {
            throw new DbException(e);
        }
    }

    private static void read(Field f, Object entity, Cursor c, int i) throws IllegalAccessException {
        Class<?> type = f.getType();
        if (c.isNull(i)) {
            if (!type.isPrimitive()) f.set(entity, null);
        } else if (type == int.class || type == Integer.class) {
            f.set(entity, c.getInt(i));
        } else if (type == long.class || type == Long.class) {
            f.set(entity, c.getLong(i));
        } else if (type == float.class || type == Float.class) {
            f.set(entity, c.getFloat(i));
        } else if (type == double.class || type == Double.class) {
            f.set(entity, c.getDouble(i));
        } else if (type == boolean.class || type == Boolean.class) {
            f.set(entity, c.getInt(i) != 0);
        } else if (type == Date.class) {
            f.set(entity, new Date(c.getLong(i)));
        } else {
            f.set(entity, c.getString(i));
        }
    }

    private static Object plain(Object v) {
        if (v instanceof Date) return ((Date) v).getTime();
        if (v instanceof Boolean) return (Boolean) v ? 1L : 0L;
        return v;
    }

    private static String[] strings(List<Object> args) {
        String[] s = new String[args.size()];
        for (int i = 0; i < s.length; i++) {
            s[i] = String.valueOf(plain(args.get(i)));
        }
        return s;
    }
}
