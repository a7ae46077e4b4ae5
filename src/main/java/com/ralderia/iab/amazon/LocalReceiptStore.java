package com.ralderia.iab.amazon;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Receipts kept on the device in SQLite, one row per receipt: receipt id, store user id and SKU.
 */
public class LocalReceiptStore {

    private static final String TABLE = "receipts";

    private final SQLiteOpenHelper helper;
    private SQLiteDatabase db;

    public LocalReceiptStore(Context context) {
        helper = new SQLiteOpenHelper(context, "iab_receipts.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (receipt_id TEXT PRIMARY KEY, user_id TEXT, sku TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public void open() {
        db = helper.getWritableDatabase();
    }

    public void close() {
        helper.close();
        db = null;
    }

    /**
     * The receipt of this user for this SKU, or null when there is none.
     */
    public StoredReceipt find(String userId, String sku) {
        Cursor cursor = db.query(TABLE, new String[] { "receipt_id", "user_id" }, "user_id = ? AND sku = ?",
                new String[] { userId, sku }, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return new StoredReceipt(cursor.getString(0), cursor.getString(1));
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    public void save(String receiptId, String userId, String sku) {
        ContentValues values = new ContentValues();
        values.put("receipt_id", receiptId);
        values.put("user_id", userId);
        values.put("sku", sku);
        db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void remove(String userId, String sku) {
        db.delete(TABLE, "user_id = ? AND sku = ?", new String[] { userId, sku });
    }
}
