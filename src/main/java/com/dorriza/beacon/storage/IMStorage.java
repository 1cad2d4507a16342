/*
 * Keeps a queue of message strings in a SQLite table named message, one row per string, with an
 * auto-increment msg_id. add appends a row, and list reads every row as a map with the keys id and
 * data. update and delete address a row by that id, and popAll returns all rows and then empties
 * the table. onCreate builds the table when the database file is first created. onUpgrade does
 * nothing, so a version change keeps the existing table and its rows.
 */
package com.dorriza.beacon.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IMStorage extends SQLiteOpenHelper {

    public IMStorage(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        //创建表
        db.execSQL("CREATE TABLE [message] (\n" +
                "  [msg_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \n" +
                "  [data] TEXT);\n");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Synchronized on this object so that an insert cannot land between popAll's read and its
     * delete.
     */
    public synchronized void add(String data){
        ContentValues cv = new ContentValues();
        cv.put("data", data);
        getWritableDatabase().insert("message", null, cv);
    }

    /**
     * The id is the msg_id in text form, as returned under the key id by list, for example "3". An
     * unknown id deletes nothing.
     */
    public void delete(String id){
        getWritableDatabase().delete("message", "msg_id=?", new String[]{id});
    }

    public void update(String id, String data){
        ContentValues cv = new ContentValues();
        cv.put("data", data);
        getWritableDatabase().update("message", cv, "msg_id=?", new String[]{id});
    }

    public List<Map<String, Object>> list(){
        List<Map<String, Object>> ret = new ArrayList<>();
        // The query has no order clause, so the rows come back in whatever order SQLite returns
        // them.
        Cursor cursor = getReadableDatabase().query("message", new String[]{"msg_id", "data"}, null, null, null, null, null);
        while (cursor.moveToNext()){
            int id = cursor.getInt(0);
            String data = cursor.getString(1);

            Map<String, Object> o = new HashMap<>();
            o.put("id", id);
            o.put("data", data);

            ret.add(o);
        }
        cursor.close();

        return ret;
    }

    /**
     * Reads and then clears the table as one step under this object's lock, which add takes too, so
     * two popAll calls do not return the same rows and a row added meanwhile is not deleted unread;
     * update and delete do not take this lock.
     */
    public List<Map<String, Object>> popAll(){
        SQLiteDatabase db = getWritableDatabase();

        synchronized (this) {
            List<Map<String, Object>> ret = list();
            db.delete("message", null, null);

            return ret;
        }
    }
}
