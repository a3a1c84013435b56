/*
 * Keeps a user id and password in a local SQLite table named USER. addUser inserts a row, getUser
 * reads every row and keeps the last one, and deleteUser empties the table. Each method opens and
 * closes its own database handle. A version change drops and recreates the table, losing any
 * stored rows.
 */
package com.obvalix.wv.Utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obvalix.wv.Beans.UserBean;

public class DBHandler extends SQLiteOpenHelper {

    /**
     * Raising this number makes onUpgrade run, which drops USER and every saved user with it.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "obvalix";

    // User table name
    private static final String TABLE_USER = "USER";

    // User table column names
    private static final String user_id = "user_id";
    private static final String password = "password";


    public DBHandler(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Columns have no declared type and there is no key, so values are stored as given and
        // repeated addUser calls add duplicate rows.
        String CREATE_USER_TABLE = "CREATE TABLE " + TABLE_USER + "("
                + user_id + "," + password + ")";
        db.execSQL(CREATE_USER_TABLE);
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER);

        // Create tables again
        onCreate(db);
    }

    // Adding new user
    public void addUser(UserBean user_bean)
    {
        // Earlier rows are kept, and getUser returns the last row it reads, so deleteUser must run
        // first to leave only the new user.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(user_id, user_bean.user_id);
        values.put(password, user_bean.password);

        // Inserting Row
        db.insert(TABLE_USER, null, values);
        db.close(); // Closing database connection
    }


    // Getting the stored user
    public UserBean getUser()
    {
        // On an empty table the bean is still returned, with both fields null.
        UserBean user_bean = new UserBean();
        String selectQuery = "SELECT  * FROM " + TABLE_USER;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // looping through all rows; the last row wins
        if (cursor.moveToFirst()) {
            do {
                user_bean.user_id = cursor.getString(cursor.getColumnIndex(user_id));
                user_bean.password = cursor.getString(cursor.getColumnIndex(password));

            } while (cursor.moveToNext());
        }

        // close db connection
        cursor.close();
        db.close();

        return user_bean;
    }

    // Deleting all users
    public void deleteUser() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes every row but keeps the table, so addUser works straight after.
        db.execSQL("delete from "+TABLE_USER);
        db.close();
    }
}
