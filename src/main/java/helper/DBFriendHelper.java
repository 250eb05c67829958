package helper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local database: apm_sys_friend (the member idcd's friends; typ 'old' is an accepted one)
 * and apm_sys_visit (the pages visited, with the time in ms).
 */
public class DBFriendHelper extends SQLiteOpenHelper {
    private SQLiteDatabase db;

    public DBFriendHelper(Context context) {
        super(context, "renrenstep.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table apm_sys_friend(idcd text, typ text, acvtor text, nc text, mid integer)");
        db.execSQL("create table apm_sys_visit(page text, tm integer)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void open() {
        db = getWritableDatabase();
    }

    public Cursor query(String sql) {
        return db.rawQuery(sql, null);
    }
}
