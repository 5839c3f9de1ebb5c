/*
 * Stand-in for Cloudant's javase/android SQLite module (cloudant-sync-datastore-javase/-android),
 * which no registry serves. When not on an Android runtime, cloudant-sync-datastore-core loads this
 * class by name and calls open(File) (null = in-memory). It runs Cloudant's SQL on Android's own
 * SQLiteDatabase.
 */
package com.cloudant.sync.internal.sqlite.sqlite4java;

import android.database.sqlite.SQLiteDatabase;

import com.cloudant.sync.internal.android.ContentValues;
import com.cloudant.sync.internal.sqlite.Cursor;
import com.cloudant.sync.internal.sqlite.SQLDatabase;

import java.io.File;
import java.sql.SQLException;
import java.util.Map;

public class SQLiteWrapper extends SQLDatabase {
    private final SQLiteDatabase db;

    private SQLiteWrapper(File file) {
        db = file == null ? SQLiteDatabase.create(null) : SQLiteDatabase.openOrCreateDatabase(file, null);
        filename = file == null ? null : file.getAbsolutePath();
    }

    public static SQLiteWrapper open(File file) {
        return new SQLiteWrapper(file);
    }

    private static android.content.ContentValues toAndroid(ContentValues values) {
        android.content.ContentValues result = new android.content.ContentValues();
        for (Map.Entry<String, Object> entry : values.valueSet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value == null)
                result.putNull(key);
            else if (value instanceof byte[])
                result.put(key, (byte[]) value);
            else if (value instanceof Long)
                result.put(key, (Long) value);
            else if (value instanceof Integer)
                result.put(key, (Integer) value);
            else if (value instanceof Boolean)
                result.put(key, (Boolean) value);
            else if (value instanceof Double)
                result.put(key, (Double) value);
            else if (value instanceof Float)
                result.put(key, (Float) value);
            else
                result.put(key, value.toString());
        }
        return result;
    }

    @Override
    public void execSQL(String sql, Object[] args) throws SQLException {
        try {
            db.execSQL(sql, args);
        } catch (RuntimeException e) {
            throw new SQLException(e);
        }
    }

    @Override
    public void execSQL(String sql) throws SQLException {
        try {
            db.execSQL(sql);
        } catch (RuntimeException e) {
            throw new SQLException(e);
        }
    }

    @Override
    public void compactDatabase() {
        db.execSQL("VACUUM");
    }

    @Override
    public int getVersion() {
        return db.getVersion();
    }

    @Override
    public void open() {
        // opened in the constructor
    }

    @Override
    public void close() {
        db.close();
    }

    @Override
    public boolean isOpen() {
        return db.isOpen();
    }

    @Override
    public void beginTransaction() {
        db.beginTransaction();
    }

    @Override
    public void endTransaction() {
        db.endTransaction();
    }

    @Override
    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    @Override
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return db.update(table, toAndroid(values), whereClause, whereArgs);
    }

    @Override
    public Cursor rawQuery(String sql, String[] args) throws SQLException {
        try {
            return new AndroidCursor(db.rawQuery(sql, args));
        } catch (RuntimeException e) {
            throw new SQLException(e);
        }
    }

    @Override
    public int delete(String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }

    @Override
    public long insert(String table, ContentValues values) {
        return db.insert(table, null, toAndroid(values));
    }

    @Override
    public long insertWithOnConflict(String table, ContentValues values, int conflictAlgorithm) {
        return db.insertWithOnConflict(table, null, toAndroid(values), conflictAlgorithm);
    }

    /**
     * Cloudant's cursor over an Android cursor; the column type codes are the same.
     */
    private static class AndroidCursor implements Cursor {
        private final android.database.Cursor cursor;

        AndroidCursor(android.database.Cursor cursor) {
            this.cursor = cursor;
        }

        public int getCount() { return cursor.getCount(); }
        public int getColumnCount() { return cursor.getColumnCount(); }
        public int columnType(int index) { return cursor.getType(index); }
        public String columnName(int index) { return cursor.getColumnName(index); }
        public boolean moveToFirst() { return cursor.moveToFirst(); }
        public String getString(int index) { return cursor.getString(index); }
        public int getInt(int index) { return cursor.getInt(index); }
        public long getLong(int index) { return cursor.getLong(index); }
        public float getFloat(int index) { return cursor.getFloat(index); }
        public byte[] getBlob(int index) { return cursor.getBlob(index); }
        public boolean isAfterLast() { return cursor.isAfterLast(); }
        public boolean moveToNext() { return cursor.moveToNext(); }
        public void close() { cursor.close(); }
        public int getColumnIndex(String name) { return cursor.getColumnIndex(name); }
        public int getColumnIndexOrThrow(String name) { return cursor.getColumnIndexOrThrow(name); }
    }
}
