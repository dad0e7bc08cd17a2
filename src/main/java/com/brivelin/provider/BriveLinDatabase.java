/*
 * Defines and maintains the SQLite schema behind the provider: an items table, comment and like
 * tables, and two link tables that tie label ids and source ids to items through item_id.
 * SQLiteOpenHelper runs onCreate on first open and onUpgrade when the stored version is lower than
 * DATABASE_VERSION. onCreate builds the tables, then the indexes, then the delete triggers,
 * because a trigger needs its items table to exist. Tables, Qualified, Triggers and References
 * only hold the SQL fragments that these statements are built from.
 */
package com.brivelin.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.brivelin.base.BriveLinCentral;

/**
 * Helper for managing {@link SQLiteDatabase} that stores data for
 * {@link BriveLinProvider}.
 */
public class BriveLinDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "brivelin.db";
    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade on existing installs, and
     * onUpgrade's check on oldVersion must be kept in step with it.
     */
    private static final int DATABASE_VERSION = 2;

    public interface Tables {
        String ITEMS = "items";
        String COMMENTS = "comments";
        String LIKES = "likes";
        String LABELS_ITEMS = "labels_items";
        /**
         * The user id is concatenated once, when this interface is first initialized; the
         * provider swaps in the signed-in user's id each time it uses a join. The filter sits in
         * the ON clause of a LEFT JOIN. Label rows for other users' items therefore still appear, with null item columns,
         * instead of being filtered out.
         */
        String LABELS_ITEMS_EXTEND = "labels_items LEFT JOIN items ON items.item_id=labels_items.label_item_id AND items.item_user_id="
                + BriveLinCentral.getInstance().getData().user.userId;
        /**
         * ITEMS, COMMENTS and the other plain names are compile-time constants that are inlined
         * where they are used, so only reading an EXTEND field initializes this interface and runs
         * the user-id lookup.
         */
        String SOURCES_ITEMS = "sources_items";
        /**
         * Same join shape as the labels join, keyed on source_item_id, with the user id fixed in
         * the same way.
         */
        String SOURCES_ITEMS_EXTEND = "sources_items LEFT JOIN items ON items.item_id=sources_items.source_item_id AND items.item_user_id="
                + BriveLinCentral.getInstance().getData().user.userId;
    }

    /**
     * Table-prefixed column names, such as "labels_items.label_item_id", so that SQL which touches
     * more than one table names its columns without ambiguity.
     */
    private interface Qualified {
        String ITEM_ITEMS_ID = Tables.ITEMS + "." + BriveLinContract.ItemColumns.ITEM_ID;
        String ITEMS_USER_ID = Tables.ITEMS + "." + BriveLinContract.ItemColumns.ITEM_USER_ID;
        String LABELS_ITEMS_ID = Tables.LABELS_ITEMS + "." + BriveLinContract.LabelColumns.LABEL_ITEM_ID;
        String SOURCES_ITEMS_ID = Tables.SOURCES_ITEMS + "." + BriveLinContract.SourceColumns.SOURCE_ITEM_ID;
    }

    private interface Triggers {
        // Triggers that delete labels and sources when an item is deleted;
        // the comment and like trigger names are only dropped on upgrade.
        String ITEM_COMMENTS_DELETE = "item_comments_delete";
        String ITEM_LIKES_DELETE = "item_likes_delete";
        String ITEMS_LABELS_DELETE = "items_labels_delete";
        String ITEMS_SOURCES_DELETE = "items_sources_delete";
    }

    private interface References {
        /**
         * Expands to "REFERENCES items(item_id)" and is appended after a column's type, so child
         * rows point at items by item_id rather than by _id.
         */
        String ITEM_ITEM_ID = "REFERENCES " + Tables.ITEMS + "(" + BriveLinContract.ItemColumns.ITEM_ID + ")";
    }

    public BriveLinDatabase(Context context) {
        // The null argument selects the default cursor factory.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id is the only unique key. ON CONFLICT REPLACE means an insert that reuses an existing
        // _id replaces that row instead of failing. item_id defaults to 0 and is not unique, so
        // several rows can share one item_id. Inserts that omit item_type or item_content_type
        // fail because of NOT NULL.
        db.execSQL("CREATE TABLE " + Tables.ITEMS + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + BriveLinContract.SyncColumns.REVISION + " INTEGER DEFAULT 0,"
                + BriveLinContract.ItemColumns.ITEM_ID + " INTEGER DEFAULT 0,"
                + BriveLinContract.ItemColumns.ITEM_CREATED + " INTEGER DEFAULT 0,"
                + BriveLinContract.ItemColumns.ITEM_MODIFIED + " INTEGER DEFAULT 0,"
                + BriveLinContract.ItemColumns.ITEM_UPLOADED + " INTEGER DEFAULT 0,"
                + BriveLinContract.ItemColumns.ITEM_OWNER_ID + " INTEGER DEFAULT 0,"
                + BriveLinContract.ItemColumns.ITEM_USER_ID + " INTEGER DEFAULT 0,"
                + BriveLinContract.ItemColumns.ITEM_LOCAL_ID + " INTEGER DEFAULT 0, "
                + BriveLinContract.ItemColumns.ITEM_LOCAL_PATH + " TEXT, "
                + BriveLinContract.ItemColumns.ITEM_LOCAL_FOLDER + " TEXT, "
                + BriveLinContract.ItemColumns.ITEM_LOCAL_FINGERPRINT + " TEXT, "
                + BriveLinContract.ItemColumns.ITEM_LOCAL_FINGERPRINT_ALGORITHM + " INTEGER DEFAULT 0, "
                + BriveLinContract.ItemColumns.ITEM_STATE_UPLOAD + " INTEGER DEFAULT 0,"
                + BriveLinContract.ItemColumns.ITEM_YEARMONTH + " INTEGER DEFAULT 0, "
                + BriveLinContract.ItemColumns.ITEM_HEIGHT + " INTEGER DEFAULT 0,"
                + BriveLinContract.ItemColumns.ITEM_WIDTH + " INTEGER DEFAULT 0,"
                + BriveLinContract.ItemColumns.ITEM_TYPE + " TEXT NOT NULL,"
                + BriveLinContract.ItemColumns.ITEM_CONTENT_TYPE + " TEXT NOT NULL, "
                + BriveLinContract.ItemColumns.ITEM_CAPTION + " TEXT, "
                + BriveLinContract.ItemColumns.ITEM_SIZE + " INTEGER DEFAULT 0, "
                + BriveLinContract.ItemColumns.ITEM_UPLOADSIZE + " INTEGER DEFAULT 0, "
                + BriveLinContract.ItemColumns.ITEM_DELETED + " INTEGER DEFAULT 0, "
                + "UNIQUE (" + BaseColumns._ID + ") ON CONFLICT REPLACE)");

        // Comments attach to an item through comment_item_id, which matches items.item_id.
        db.execSQL("CREATE TABLE " + Tables.COMMENTS + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + BriveLinContract.CommentColumns.COMMENT_ITEM_ID + " INTEGER " + References.ITEM_ITEM_ID + ","
                + BriveLinContract.CommentColumns.COMMENT_CREATED + " INTEGER DEFAULT 0, "
                + BriveLinContract.CommentColumns.COMMENT_FROM_ID + " INTEGER DEFAULT 0, "
                + BriveLinContract.CommentColumns.COMMENT_FROM_NAME + " TEXT,"
                + BriveLinContract.CommentColumns.COMMENT_CONTENT + " TEXT, "
                + "UNIQUE (" + BaseColumns._ID + ") ON CONFLICT REPLACE)");

        // Likes link to items in the same way as comments, through like_item_id.
        db.execSQL("CREATE TABLE " + Tables.LIKES + " ("
                + BaseColumns._ID + "  INTEGER PRIMARY KEY AUTOINCREMENT,"
                + BriveLinContract.LikeColumns.LIKE_ITEM_ID + " INTEGER " + References.ITEM_ITEM_ID + ","
                + BriveLinContract.LikeColumns.LIKE_CREATED + " INTEGER DEFAULT 0, "
                + BriveLinContract.LikeColumns.LIKE_FROM_ID + " INTEGER DEFAULT 0, "
                + BriveLinContract.LikeColumns.LIKE_FROM_NAME + " TEXT,"
                + "UNIQUE (" + BaseColumns._ID + ") ON CONFLICT REPLACE)");

        // Each row pairs one label_id with one item_id, so an item with three labels has three
        // rows here.
        db.execSQL("CREATE TABLE " + Tables.LABELS_ITEMS + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + BriveLinContract.LabelColumns.LABEL_ID + " INTEGER DEFAULT 0, "
                + BriveLinContract.LabelColumns.LABEL_ITEM_ID + " INTEGER " + References.ITEM_ITEM_ID + ","
                + "UNIQUE (" + BaseColumns._ID + ") ON CONFLICT REPLACE)");

        db.execSQL("CREATE TABLE " + Tables.SOURCES_ITEMS + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + BriveLinContract.SourceColumns.SOURCE_ID + " INTEGER DEFAULT 0, "
                + BriveLinContract.SourceColumns.SOURCE_ITEM_ID + " INTEGER " + References.ITEM_ITEM_ID + ","
                + "UNIQUE (" + BaseColumns._ID + ") ON CONFLICT REPLACE)");

        // The item_created index serves the contract's default sort, item_created DESC. The
        // link-table indexes cover both columns so that lookups from either side, and the trigger
        // deletes on the item-id columns, avoid full scans.
        db.execSQL("CREATE INDEX items_item_id_idx ON items(item_id)");
        db.execSQL("CREATE INDEX items_item_local_id_idx ON items(item_local_id)");
        db.execSQL("CREATE INDEX items_item_created_idx ON items(item_created)");
        db.execSQL("CREATE INDEX items_item_yearmonth_idx ON items(item_yearmonth)");
        db.execSQL("CREATE INDEX items_item_state_upload_idx ON items(item_state_upload)");
        db.execSQL("CREATE INDEX labels_items_label_id_idx ON labels_items(label_id)");
        db.execSQL("CREATE INDEX labels_items_label_item_id_idx ON labels_items(label_item_id)");
        db.execSQL("CREATE INDEX sources_items_source_id_idx ON sources_items(source_id)");
        db.execSQL("CREATE INDEX sources_items_source_item_id_idx ON sources_items(source_item_id)");

        createItemsDeleteTriggers(db);
    }

    private void createItemsDeleteTriggers(SQLiteDatabase db) {
        // Runs once for each deleted items row, using old.item_id. For example, deleting an item
        // whose item_id is 42 removes every labels_items row whose label_item_id is 42. Because
        // item_id is not unique, this also drops those links for any other item row that shares
        // 42.
        db.execSQL("CREATE TRIGGER " + Triggers.ITEMS_LABELS_DELETE + " AFTER DELETE ON " + Tables.ITEMS
                + " BEGIN"
                + " DELETE FROM " + Tables.LABELS_ITEMS
                + "  WHERE " + Qualified.LABELS_ITEMS_ID + "=old." + BriveLinContract.ItemColumns.ITEM_ID
                + "; END;");
        db.execSQL("CREATE TRIGGER " + Triggers.ITEMS_SOURCES_DELETE + " AFTER DELETE ON " + Tables.ITEMS
                + " BEGIN"
                + " DELETE FROM " + Tables.SOURCES_ITEMS
                + "  WHERE " + Qualified.SOURCES_ITEMS_ID + "=old." + BriveLinContract.ItemColumns.ITEM_ID
                + "; END;");
    }

    /**
     * Upgrading from 1 to 2 gives oldVersion 1, which is not 2, so every table and its data is
     * dropped and rebuilt empty. Upgrading from 2 to a later version does nothing here.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion != 2) {
            // Drop everything and recreate the schema.
            db.execSQL("DROP TRIGGER IF EXISTS " + Triggers.ITEM_LIKES_DELETE);
            db.execSQL("DROP TRIGGER IF EXISTS " + Triggers.ITEM_COMMENTS_DELETE);
            db.execSQL("DROP TRIGGER IF EXISTS " + Triggers.ITEMS_LABELS_DELETE);
            db.execSQL("DROP TRIGGER IF EXISTS " + Triggers.ITEMS_SOURCES_DELETE);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.ITEMS);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.COMMENTS);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.LIKES);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.LABELS_ITEMS);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.SOURCES_ITEMS);
            // The triggers were dropped first and are created again inside onCreate.
            onCreate(db);
        }
    }

    /**
     * Delete the database file associated with the given context.
     */
    public static void deleteDatabase(Context context) {
        // Removes the file by name. The next helper that opens the database finds no file and runs
        // onCreate again.
        context.deleteDatabase(DATABASE_NAME);
    }
}
