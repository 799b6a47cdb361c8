/*
 * Stores one row per attachment file in the attachments table of instabug.db. insert records the
 * name, path, type, encrypted flag and report id; updateEncryption rewrites the flag; the deletes
 * and count work by row id or report. Each call gets its database through database(), which reads
 * the context Instabug.start stored.
 */
package com.instabug.library.internal.storage.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.instabug.library.Instabug;
import com.instabug.library.model.Attachment;

/**
 * The attachments table of the SDK's database, one row for each stored attachment file.
 */
public class AttachmentsDbHelper {
    static final String TABLE = "attachments";
    private static OpenHelper helper;

    /** Stores the attachment of the report with the given id and sets the attachment's row id. */
    public static long insert(Attachment attachment, String reportId) {
        ContentValues values = new ContentValues();
        values.put("name", attachment.getName());
        values.put("local_path", attachment.getLocalPath());
        values.put("type", attachment.getType() == null ? null : attachment.getType().name());
        // SQLite has no boolean, so the flag is stored as 1 or 0, matching the NOT NULL DEFAULT 0
        // column.
        values.put("encrypted", attachment.isEncrypted() ? 1 : 0);
        values.put("report_id", reportId);
        // insert gives -1 when the row can't be added, and that -1 becomes the attachment's id.
        long id = database().insert(TABLE, null, values);
        attachment.setId(id);
        return id;
    }

    /** Records whether the attachment's file is stored encrypted. */
    public static void updateEncryption(Attachment attachment) {
        ContentValues values = new ContentValues();
        values.put("encrypted", attachment.isEncrypted() ? 1 : 0);
        // An id of -1 means no row id is known, so the row is found by its file path instead;
        // every row with that path is updated.
        if (attachment.getId() != -1) {
            database().update(TABLE, values, "_id = ?", new String[]{String.valueOf(attachment.getId())});
        } else {
            database().update(TABLE, values, "local_path = ?", new String[]{attachment.getLocalPath()});
        }
    }

    public static void delete(long id) {
        database().delete(TABLE, "_id = ?", new String[]{String.valueOf(id)});
    }

    public static void delete(String name, String reportId) {
        database().delete(TABLE, "name = ? AND report_id = ?", new String[]{name, reportId});
    }

    /** The number of rows, for the report with the given id. */
    public static long count(String reportId) {
        return android.database.DatabaseUtils.queryNumEntries(database(), TABLE, "report_id = ?", new String[]{reportId});
    }

    private static synchronized SQLiteDatabase database() {
        Context context = Instabug.getApplicationContext();
        // The helper is rebuilt whenever start has stored a different context, compared by
        // identity, so a new application never uses a helper opened on an old one.
        if (helper == null || helper.context != context) {
            helper = new OpenHelper(context);
        }
        return helper.getWritableDatabase();
    }

    private static class OpenHelper extends SQLiteOpenHelper {
        final Context context;

        OpenHelper(Context context) {
            // Version 1 of instabug.db; onCreate runs only when the database is first created, to
            // build the table.
            super(context, "instabug.db", null, 1);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
                    + " local_path TEXT, type TEXT, encrypted INTEGER NOT NULL DEFAULT 0, report_id TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private AttachmentsDbHelper() {
    }
}
