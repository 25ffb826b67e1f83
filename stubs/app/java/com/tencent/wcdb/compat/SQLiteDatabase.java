// Stand-in for WCDB's com.tencent.wcdb.compat.SQLiteDatabase, written from the app's callers:
// WCDB's natives can't load under Robolectric and its compat package isn't served on Maven
// Central. It hands every call on to android.database.sqlite.SQLiteDatabase. Robolectric's SQLite
// has no FTS5 (and none of WCDB's tokenizers), so a CREATE VIRTUAL TABLE ... USING fts5 that fails
// makes an ordinary table with the same columns: rows are kept, and a MATCH on it fails, which
// the app's search answers with its LIKE fallback.
package com.tencent.wcdb.compat;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLiteDatabase {
    private static final Pattern FTS5_TABLE =
        Pattern.compile("(?is)\\s*CREATE\\s+VIRTUAL\\s+TABLE\\s+(IF\\s+NOT\\s+EXISTS\\s+)?(\\S+)\\s+USING\\s+fts5\\s*\\((.*)\\)\\s*");
    private final android.database.sqlite.SQLiteDatabase db;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** Opens the database at path, creating it and its folder when missing. */
    public static SQLiteDatabase openDatabase(String path) {
        File parent = new File(path).getParentFile();
        if (parent != null) parent.mkdirs();
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(path, null));
    }

    /** WCDB's inner handle; here the same object. */
    public SQLiteDatabase getInnerDB() {
        return this;
    }

    /** Tokenizers are WCDB's own; see the note at the top. */
    public void addTokenizer(String name) {
    }

    public void execSQL(String sql) {
        try {
            db.execSQL(sql);
        } catch (SQLiteException e) {
            Matcher fts = FTS5_TABLE.matcher(sql);
            if (!fts.matches()) throw e;
            StringBuilder columns = new StringBuilder();
            for (String column : fts.group(3).split(",")) {
                if (column.contains("=")) continue;
                columns.append(columns.length() == 0 ? "" : ", ").append(column.trim().replaceAll("(?i)\\s+UNINDEXED$", ""));
            }
            db.execSQL("CREATE TABLE " + (fts.group(1) == null ? "" : "IF NOT EXISTS ") + fts.group(2) + " (" + columns + ")");
        }
    }

    public void execSQL(String sql, Object[] bindArgs) {
        db.execSQL(sql, bindArgs);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return db.rawQuery(sql, selectionArgs);
    }

    public Cursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy, String limit) {
        return db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy, String limit) {
        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
        return db.insertOrThrow(table, nullColumnHack, values);
    }

    public long replace(String table, String nullColumnHack, ContentValues values) {
        return db.replace(table, nullColumnHack, values);
    }

    public long replaceOrThrow(String table, String nullColumnHack, ContentValues values) {
        return db.replaceOrThrow(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return db.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }
}
