package com.ralderia.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralderia.app.data.model.BaseItem;

import java.util.ArrayList;

/** The app's SQLite database. Tables are made on demand by createTable, each with an _id key. */
public class DatabaseHelper extends SQLiteOpenHelper {
    public static final String DB_NAME = "app.db";

    private SQLiteDatabase db;

    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void open() {
        if (!isOpen()) {
            db = getWritableDatabase();
        }
    }

    @Override
    public synchronized void close() {
        super.close();
        db = null;
    }

    public boolean isOpen() {
        return db != null && db.isOpen();
    }

    public SQLiteDatabase getDatabase() {
        open();
        return db;
    }

    /** Columns are (name, SQL type) pairs. */
    public void createTable(String table, ArrayList<? extends BaseItem> columns) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table)
                .append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (BaseItem column : columns) {
            sql.append(", ").append(column.getKey()).append(' ').append(column.getValue());
        }
        getDatabase().execSQL(sql.append(')').toString());
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        return getDatabase().query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public long insert(String table, ContentValues values) {
        return getDatabase().insert(table, null, values);
    }

    /** Deletes the rows whose column keyColumn equals the argument. */
    public int delete(String table, String keyColumn, String[] args) {
        return getDatabase().delete(table, keyColumn + "=?", args);
    }

    public boolean isTableExist(String table) {
        Cursor cursor = getDatabase().rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[] { table });
        try {
            return cursor.moveToNext();
        } finally {
            cursor.close();
        }
    }

    public boolean isColumnExist(String table, String column) {
        Cursor cursor = getDatabase().query(table, null, null, null, null, null, null, "1");
        try {
            return cursor.getColumnIndex(column) >= 0;
        } finally {
            cursor.close();
        }
    }

    /** A column of createTable: its name and SQL type. */
    public static class Column extends BaseItem {
        public Column(String name, String type) {
            super(name, type);
        }
    }

    public int update(String table, ContentValues values, String keyColumn, String[] args) {
        return getDatabase().update(table, values, keyColumn + "=?", args);
    }
}
