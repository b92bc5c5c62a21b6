/*
 * Opens the app's customers SQLite database, creates its single customers table the first time,
 * and adds one row for each call to insertCustomer.
 */
package com.valneno.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The customers' database: one row for each registered customer.
 */
public class DBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "customers.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases; onCreate runs only
     * when the database file does not exist yet.
     */
    private static final int DATABASE_VERSION = 1;

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLite assigns id; insertCustomer writes every other column under the same name.
        db.execSQL("CREATE TABLE customers (id INTEGER PRIMARY KEY AUTOINCREMENT, names TEXT, esimLanguage TEXT, "
                + "idType TEXT, phone TEXT, dob TEXT, paymentVerified INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only schema so far.
    }

    /**
     * paymentVerified is 1 once the registration payment is verified.
     */
    public void insertCustomer(String names, String esimLanguage, String idType, String phone, String dob, int paymentVerified) {
        ContentValues values = new ContentValues();
        values.put("names", names);
        values.put("esimLanguage", esimLanguage);
        values.put("idType", idType);
        values.put("phone", phone);
        values.put("dob", dob);
        values.put("paymentVerified", paymentVerified);
        // Each call adds a new row; nothing checks for an existing customer with the same data.
        getWritableDatabase().insert("customers", null, values);
    }
}
