/*
 * Static pass-throughs for SQLiteDatabase's statement, query and write calls: each hands its
 * arguments, in order, to db and returns the result unchanged, so db must not be null.
 */
package com.ixnodor.agent.app.mobile.g2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The agent's wrapper of SQLiteDatabase: each call returns what the database returns and throws
 * what it throws.
 */
public class SQLiteDatabaseInjector {
    public static void execSQL(SQLiteDatabase db, String sql) {
        db.execSQL(sql);
    }

    /**
     * The caller must close the returned cursor; ? placeholders in selection are filled from
     * selectionArgs.
     */
    public static Cursor query(SQLiteDatabase db, String table, String[] columns, String selection,
                               String[] selectionArgs, String groupBy, String having, String orderBy) {
        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    /**
     * Returns the new row id, or -1 on error; conflictAlgorithm is one of SQLiteDatabase's
     * CONFLICT_ constants.
     */
    public static long insertWithOnConflict(SQLiteDatabase db, String table, String nullColumnHack,
                                            ContentValues values, int conflictAlgorithm) {
        return db.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
    }

    /**
     * Returns the number of rows removed; a null whereClause removes every row.
     */
    public static int delete(SQLiteDatabase db, String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }

    public static int update(SQLiteDatabase db, String table, ContentValues values, String whereClause,
                             String[] whereArgs) {
        return db.update(table, values, whereClause, whereArgs);
    }
}
