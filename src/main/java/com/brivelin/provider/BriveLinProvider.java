/*
 * Exposes a local SQLite store of items, sources and labels through Android's ContentProvider
 * interface, mapping content URIs under the "com.brivelin" authority to integer codes with one
 * static UriMatcher. Each operation matches the URI first. It then either runs a fixed
 * grouped-count query or asks buildSimpleSelection or buildExpandedSelection for a
 * SelectionBuilder naming the table or join and the URI-derived filters, and appends the caller's
 * selection. Most paths read the signed-in user's id from BriveLinCentral, so a user must be
 * loaded before they run. Writes notify observers of the URI, applyBatch runs operations inside
 * one transaction, and deleting the base URI drops and recreates the whole database.
 */
package com.brivelin.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.brivelin.base.BriveLinCentral;
import com.brivelin.utils.SelectionBuilder;

import java.io.FileNotFoundException;
import java.util.ArrayList;

/**
 * 照片流数据的ContentProvider, 封装对PhotoFeedDatabase的访问
 */
public class BriveLinProvider extends ContentProvider {

    /**
     * Created in onCreate and replaced by deleteDatabase; each operation reads this field at call
     * time, so it picks up a replacement helper.
     */
    private BriveLinDatabase mOpenHelper;

    /**
     * Match codes returned by sUriMatcher: 1xx codes are item URIs, 2xx are sources, 3xx are
     * labels, and the x50 codes are per-month counts.
     */
    private static final int ITEMS = 100;
    private static final int ITEMS_ID = 101;
    private static final int ITEMS_ITEM_ID = 102;
    private static final int ITEMS_ID_LIKES = 103;
    private static final int ITEMS_ID_COMMENTS = 104;
    private static final int ITEMS_ID_LABELS = 105;
    private static final int ITEMS_ID_SOURCES = 106;
    private static final int ITEMS_BY_MONTH = 150;
    private static final int SOURCES = 200;
    private static final int SOURCES_ITEMS = 201;
    private static final int SOURCES_ITEMS_BY_MONTH = 250;
    private static final int LABELS = 300;
    private static final int LABELS_ITEMS = 301;
    private static final int LABELS_ITEMS_BY_MONTH = 350;

    /**
     * Built once when the class loads and shared by all instances and threads that call match.
     */
    private static final UriMatcher sUriMatcher = buildUriMatcher();

    /**
     * A "*" matches exactly one path segment, so "items/abc" gives ITEMS_ID while
     * "items/abc/likes" gives ITEMS_ID_LIKES. A URI matching no pattern gives NO_MATCH (-1), which
     * falls to the default branch of every switch below.
     */
    private static UriMatcher buildUriMatcher() {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

        final String authority = "com.brivelin";

        matcher.addURI(authority, "items", ITEMS);
        matcher.addURI(authority, "items/*", ITEMS_ID);
        matcher.addURI(authority, "items/*/itemsId", ITEMS_ITEM_ID);
        matcher.addURI(authority, "items/*/likes", ITEMS_ID_LIKES);
        matcher.addURI(authority, "items/*/comments", ITEMS_ID_COMMENTS);
        matcher.addURI(authority, "items/*/labels", ITEMS_ID_LABELS);
        matcher.addURI(authority, "items/*/sources", ITEMS_ID_SOURCES);
        matcher.addURI(authority, "items_by_month", ITEMS_BY_MONTH);

        matcher.addURI(authority, "sources", SOURCES);
        matcher.addURI(authority, "sources/*", SOURCES_ITEMS);
        matcher.addURI(authority, "sources/*/months", SOURCES_ITEMS_BY_MONTH);

        matcher.addURI(authority, "labels", LABELS);
        matcher.addURI(authority, "labels/*", LABELS_ITEMS);
        matcher.addURI(authority, "labels/*/months", LABELS_ITEMS_BY_MONTH);

        return matcher;
    }

    @Override
    public boolean onCreate() {
        // Only the helper object is built here; returning true reports a successful load to the
        // framework.
        mOpenHelper = new BriveLinDatabase(getContext());
        return true;
    }

    /**
     * 删除数据库
     */
    private void deleteDatabase() {
        // The old helper is closed before its file is deleted, and a new helper is stored
        // afterwards, so later calls on mOpenHelper reach a fresh database rather than a closed
        // helper.
        mOpenHelper.close();
        BriveLinDatabase.deleteDatabase(getContext());
        mOpenHelper = new BriveLinDatabase(getContext());
    }

    /**
     * The label and source joins end with the user id they were built with; this puts the
     * signed-in user's id in its place, so a join follows the account that is signed in now.
     */
    private static String forSignedInUser(String join) {
        // Keeps the join text up to and including its last '='. For example, a join ending
        // "...user_id=7" with signed-in id 12 becomes "...user_id=12". If the text has no '=',
        // lastIndexOf gives -1, the kept prefix is empty, and only the id remains.
        return join.substring(0, join.lastIndexOf('=') + 1) + BriveLinCentral.getInstance().getData().user.userId;
    }

    @Override
    public String getType(final Uri uri) {
        // Only ITEMS_ID and ITEMS_ITEM_ID report a single-item type; the month counts and per-item
        // label and source lists report the item dir type. Likes and comments have their own
        // types, but query, update and delete throw for those codes because neither builder has a
        // case for them.
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case ITEMS:
            case LABELS_ITEMS:
            case SOURCES_ITEMS: {
                return "vnd.android.cursor.dir/vnd.brivelin.item";
            }
            case ITEMS_ID:
            case ITEMS_ITEM_ID: {
                return "vnd.android.cursor.item/vnd.brivelin.item";
            }
            case ITEMS_ID_COMMENTS: {
                return "vnd.android.cursor.dir/vnd.brivelin.comment";
            }
            case ITEMS_ID_LIKES: {
                return "vnd.android.cursor.dir/vnd.brivelin.like";
            }
            case SOURCES: {
                return "vnd.android.cursor.dir/vnd.brivelin.source";
            }
            case LABELS: {
                return "vnd.android.cursor.dir/vnd.brivelin.label";
            }
            case ITEMS_ID_SOURCES:
            case ITEMS_ID_LABELS:
            case SOURCES_ITEMS_BY_MONTH:
            case LABELS_ITEMS_BY_MONTH:
            case ITEMS_BY_MONTH: {
                return "vnd.android.cursor.dir/vnd.brivelin.item";
            }
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }

    }

    /**
     * 查询方法, mOpenHelper.getReadableDatabase()来获取数据库操作对象.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // The three month-count codes are answered directly here; every other code goes through
        // buildExpandedSelection in the default branch.
        final SQLiteDatabase db = mOpenHelper.getReadableDatabase();

        final int match = sUriMatcher.match(uri);
        switch (match) {
            //按item_yearmonth分组统计数量, 返回一个有两列的cursor,一列为 _count,另一列为item_yearmonth
            case ITEMS_BY_MONTH: {
                SelectionBuilder builder = new SelectionBuilder();
                builder.table("items");
                // Counts are limited to the current user, so BriveLinCentral must already hold a
                // user when this runs.
                builder.where("item_user_id=?",
                        String.valueOf(BriveLinCentral.getInstance().getData().user.userId));
                // The caller's selection is added after the user filter, so it can narrow the
                // count but not widen it to other users.
                builder.where(selection, selectionArgs);

                // 这是一个groupby操作的例子,使用别名_count, 获得相应item_yearmonth
                projection = new String[] { "COUNT(*) as _count", "item_yearmonth" };
                // Groups rows by item_yearmonth with no HAVING clause, newest first. The caller's
                // projection and sortOrder are ignored, so each row holds just a count and its
                // month.
                return builder.query(db, projection, "item_yearmonth", null,
                        "item_created DESC", null);
            }

            case LABELS_ITEMS_BY_MONTH: {
                // The label id comes from a "labels/<id>/months" URI. The count is limited to that
                // label and to the current user, over the label join built for the signed-in
                // account.
                String itemLabelId = BriveLinContract.Labels.getLabelId(uri);
                SelectionBuilder builder = new SelectionBuilder();
                builder.table(forSignedInUser(BriveLinDatabase.Tables.LABELS_ITEMS_EXTEND)).where("item_user_id=?",
                        String.valueOf(BriveLinCentral.getInstance().getData().user.userId));
                builder.where("label_id=?", itemLabelId);
                builder.where(selection, selectionArgs);

                projection = new String[] { "COUNT(*) as _count", "item_yearmonth" };
                return builder.query(db, projection, "item_yearmonth", null,
                        "item_created DESC", null);
            }

            case SOURCES_ITEMS_BY_MONTH: {
                // Same as the label case, but over the source join and filtered by the source id
                // taken from "sources/<id>/months".
                String itemSourceId = BriveLinContract.Sources.getSourceId(uri);

                SelectionBuilder builder = new SelectionBuilder();
                builder.table(forSignedInUser(BriveLinDatabase.Tables.SOURCES_ITEMS_EXTEND)).where("item_user_id=?",
                        String.valueOf(BriveLinCentral.getInstance().getData().user.userId));
                builder.where("source_id=?", itemSourceId);
                builder.where(selection, selectionArgs);

                projection = new String[] { "COUNT(*) as _count", "item_yearmonth" };
                return builder.query(db, projection, "item_yearmonth", null,
                        "item_created DESC", null);
            }

            default: {
                Cursor cursor = null;
                // When BriveLinCentral.isEmptyToken() is true, no query runs and null is returned,
                // so callers must handle a null cursor.
                if (!BriveLinCentral.isEmptyToken()) {
                    // buildExpandedSelection throws UnsupportedOperationException for unknown
                    // codes, likes and comments, but only when a token is present, because this
                    // branch is skipped otherwise.
                    final SelectionBuilder builder = buildExpandedSelection(uri, match);
                    cursor = builder.where(selection, selectionArgs).query(db, projection, sortOrder);
                }
                return cursor;
            }
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        final int match = sUriMatcher.match(uri);
        switch (match) {
            case ITEMS: {
                // With CONFLICT_REPLACE, a row that clashes on a unique key is removed and the new
                // one inserted, so a repeated insert overwrites instead of failing. The returned
                // row id, or -1 on error, becomes the id in the returned URI.
                long id = db.insertWithOnConflict("items", "_id", values,
                        SQLiteDatabase.CONFLICT_REPLACE);
                // The false argument means observers of this URI are told to refresh without a
                // network sync being requested.
                getContext().getContentResolver().notifyChange(uri, null, false);
                return BriveLinContract.Items.buildItemUri(String.valueOf(id));
            }

            case SOURCES: {
                db.insertWithOnConflict("sources_items", "_id", values,
                        SQLiteDatabase.CONFLICT_REPLACE);
                getContext().getContentResolver().notifyChange(uri, null, false);
                // The returned URI is built from the "_id" entry in values rather than from the
                // insert result, so values should carry "_id"; if it is absent, getAsString yields
                // null.
                return BriveLinContract.Sources.buildSourceUri(values.getAsString("_id"));
            }

            case LABELS: {
                db.insertWithOnConflict("labels_items", "_id", values,
                        SQLiteDatabase.CONFLICT_REPLACE);
                getContext().getContentResolver().notifyChange(uri, null, false);
                return BriveLinContract.Labels.buildLabelUri(values.getAsString("_id"));
            }

            default: {
                // Only the three collection URIs accept inserts; per-item, per-label, per-source
                // and month URIs all end here.
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }

        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        // URI-derived filters come first, then the caller's selection. Observers are notified even
        // when zero rows were changed.
        final SelectionBuilder builder = buildSimpleSelection(uri);
        int retVal = builder.where(selection, selectionArgs).update(db, values);
        getContext().getContentResolver().notifyChange(uri, null, false);
        return retVal;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int retVal;
        // The bare base URI removes the whole database instead of rows; 1 is returned as the count
        // whatever the database held.
        if (BriveLinContract.BASE_CONTENT_URI.equals(uri)) {
            deleteDatabase();
            getContext().getContentResolver().notifyChange(uri, null, false);
            retVal = 1;
        } else {
            final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            // Other URIs delete only rows matching the URI filters plus the caller's selection,
            // and return the number of rows removed.
            final SelectionBuilder builder = buildSimpleSelection(uri);
            retVal = builder.where(selection, selectionArgs).delete(db);
            getContext().getContentResolver().notifyChange(uri, null, false);
        }
        return retVal;
    }

    /** {@inheritDoc} */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // If any operation throws, setTransactionSuccessful is never reached and endTransaction in
        // the finally block rolls back every operation in the batch.
        db.beginTransaction();
        try {
            final int numOperations = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[numOperations];
            for (int i = 0; i < numOperations; i++) {
                // Passing the results array and index lets an operation use back-references to
                // results of earlier operations in the same batch.
                results[i] = operations.get(i).apply(this, results, i);
            }
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Build a simple {@link SelectionBuilder} to match the requested {@link Uri}. Used by
     * {@link #update} and {@link #delete}.
     */
    private SelectionBuilder buildSimpleSelection(Uri uri) {
        // For every code this builds the same table and filters as buildExpandedSelection, but it
        // matches the URI itself because update and delete have no match code at hand.
        final SelectionBuilder builder = new SelectionBuilder();
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case ITEMS: {
                return builder.table("items").where(
                        "item_user_id=?",
                        String.valueOf(BriveLinCentral.getInstance().getData().user.userId));
            }
            case ITEMS_ITEM_ID: {
                // ITEMS_ITEM_ID filters on the item_id column while ITEMS_ID below filters on _id,
                // although both take their value from Items.getId(uri).
                final String itemId = BriveLinContract.Items.getId(uri);
                return builder.table("items").where("item_id=?", itemId)
                        .where("item_user_id=?",
                                String.valueOf(BriveLinCentral.getInstance().getData().user.userId));
            }
            case ITEMS_ID: {
                final String itemId = BriveLinContract.Items.getId(uri);
                return builder.table("items").where("_id=?", itemId)
                        .where("item_user_id=?",
                                String.valueOf(BriveLinCentral.getInstance().getData().user.userId));
            }
            case ITEMS_ID_LABELS: {
                final String itemId = BriveLinContract.Items.getId(uri);
                return builder.table(forSignedInUser(BriveLinDatabase.Tables.LABELS_ITEMS_EXTEND))
                        .where("item_id=?", itemId).where("item_user_id=?",
                                String.valueOf(BriveLinCentral.getInstance().getData().user.userId));
            }
            case ITEMS_ID_SOURCES: {
                final String itemId = BriveLinContract.Items.getId(uri);
                return builder.table(forSignedInUser(BriveLinDatabase.Tables.SOURCES_ITEMS_EXTEND))
                        .where("item_id=?", itemId).where("item_user_id=?",
                                String.valueOf(BriveLinCentral.getInstance().getData().user.userId));
            }
            // LABELS and SOURCES add no user filter, so an update or delete here covers every row
            // of the table that the caller's selection admits.
            case LABELS: {
                return builder.table("labels_items");
            }
            case LABELS_ITEMS: {
                // Unlike the per-item and per-month cases, this adds no item_user_id clause; it
                // filters only by label_id on the join built for the signed-in user.
                final String itemLabelId = BriveLinContract.Labels.getLabelId(uri);
                return builder.table(forSignedInUser(BriveLinDatabase.Tables.LABELS_ITEMS_EXTEND)).where("label_id=?", itemLabelId);
            }
            case SOURCES: {
                return builder.table("sources_items");
            }
            case SOURCES_ITEMS: {
                final String itemSourceId = BriveLinContract.Sources.getSourceId(uri);
                return builder.table(forSignedInUser(BriveLinDatabase.Tables.SOURCES_ITEMS_EXTEND)).where("source_id=?",
                        itemSourceId);
            }
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
    }

    /**
     * 根据Uri的匹配类型来构建选择建造者, 返回的SelectionBuilder对应该Uri所指的表及过滤条件.
     * Build a {@link SelectionBuilder} to match the requested {@link Uri}.
     * This is only used by {@link #query}.
     */
    private SelectionBuilder buildExpandedSelection(Uri uri, int match) {
        // Takes the match code already computed by query, so the URI is not matched a second time.
        final SelectionBuilder builder = new SelectionBuilder();
        switch (match) {
            case ITEMS: {
                return builder.table("items").where(
                        "item_user_id=?",
                        String.valueOf(BriveLinCentral.getInstance().getData().user.userId));
            }
            case ITEMS_ITEM_ID: {
                final String itemId = BriveLinContract.Items.getId(uri);
                return builder.table("items").where("item_id=?", itemId)
                        .where("item_user_id=?",
                                String.valueOf(BriveLinCentral.getInstance().getData().user.userId));
            }
            case ITEMS_ID: {
                final String itemId = BriveLinContract.Items.getId(uri);
                return builder.table("items").where("_id=?", itemId)
                        .where("item_user_id=?",
                                String.valueOf(BriveLinCentral.getInstance().getData().user.userId));
            }
            case ITEMS_ID_LABELS: {
                final String itemId = BriveLinContract.Items.getId(uri);
                return builder.table(forSignedInUser(BriveLinDatabase.Tables.LABELS_ITEMS_EXTEND))
                        .where("item_id=?", itemId).where("item_user_id=?",
                                String.valueOf(BriveLinCentral.getInstance().getData().user.userId));
            }
            case ITEMS_ID_SOURCES: {
                final String itemId = BriveLinContract.Items.getId(uri);
                return builder.table(forSignedInUser(BriveLinDatabase.Tables.SOURCES_ITEMS_EXTEND))
                        .where("item_id=?", itemId).where("item_user_id=?",
                                String.valueOf(BriveLinCentral.getInstance().getData().user.userId));
            }
            case LABELS: {
                return builder.table("labels_items");
            }
            case LABELS_ITEMS: {
                final String itemLabelId = BriveLinContract.Labels.getLabelId(uri);
                return builder.table(forSignedInUser(BriveLinDatabase.Tables.LABELS_ITEMS_EXTEND)).where(
                        "label_id=?", itemLabelId);
            }
            case SOURCES: {
                return builder.table("sources_items");
            }
            case SOURCES_ITEMS: {
                final String itemSourceId = BriveLinContract.Sources.getSourceId(uri);
                return builder.table(forSignedInUser(BriveLinDatabase.Tables.SOURCES_ITEMS_EXTEND)).where("source_id=?",
                        itemSourceId);
            }
            default: {
                // Reached by likes, comments and NO_MATCH URIs; the month codes never get here
                // because query handles them before calling this method.
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // No URI serves files: every call throws UnsupportedOperationException rather than
        // FileNotFoundException.
        final int match = sUriMatcher.match(uri);
        switch (match) {
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
    }
}
