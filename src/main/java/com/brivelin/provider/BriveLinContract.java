package com.brivelin.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract class for interacting with {@link BriveLinProvider}.
 */
public class BriveLinContract {

    /**
     * Holds only constants and static URI helpers, so it is never instantiated.
     */
    private BriveLinContract() {
    }

	/**
	 * Stored revisions default to 0 in the items table, so this value never matches the default of
	 * any row.
	 */
	public static final long NO_REVISION = -1;

    /**
     * This must equal the authority the provider is registered under, or none of the URIs below
     * resolve.
     */
    public static final String CONTENT_AUTHORITY = "com.brivelin";

    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    private static final String PATH_ITEMS = "items";
    private static final String PATH_ITEMS_BY_MONTH = "items_by_month";
    /**
     * Appended after an item id, so it yields items/{id}/itemsId rather than a top-level path.
     */
    private static final String PATH_ITEMS_ID = "itemsId";
	private static final String PATH_MONTHS = "months";
    private static final String PATH_COMMENTS = "comments";
    private static final String PATH_LIKES = "likes";
    private static final String PATH_LABELS = "labels";
    private static final String PATH_SOURCES = "sources";
    private static final String PATH_REFRESH = "refresh";

	public interface SyncColumns {
        /** Revision number */
		String REVISION = "revision";
	}
		
	/**
	 * These strings are the live column names in BriveLinDatabase. Changing one renames the
	 * column, and the schema version must change with it.
	 */
	public interface ItemColumns {
        /** Item ID. Source specific item ID.
		 * SQLite 3 INTEGER	*/
		String ITEM_ID = "item_id";

		/** Owner ID. Owner of the item data.
		 * SQLite 3 INTEGER	*/
		String ITEM_OWNER_ID = "item_owner_id";
		
		/** User ID. Contact id of the item or the user
		 * SQLite 3 INTEGER	*/
		String ITEM_USER_ID = "item_user_id";

        /** Local ID. Local id for storing item
		 * SQLite 3 INTEGER	*/
		String ITEM_LOCAL_ID = "item_local_id";

		/** Local Path. Local path for storing item
		 * SQLite 3 TEXT	*/
		String ITEM_LOCAL_PATH = "item_local_path";

		/** Local Folder. Folder for storing a list of items, 
		 * Use this folder when holding a file list type of file.
		 * SQLite 3 TEXT	*/
		String ITEM_LOCAL_FOLDER = "item_local_folder";

		/** Local Fingerprint. Hash of a file.
		 * SQLite 3 TEXT	*/
		String ITEM_LOCAL_FINGERPRINT = "item_local_fingerprint";

		/** Local Fingerprint Algorithm. Hash algorithm used for the hash.
		 * SQLite 3 INTEGER DEFAULT 0.  */
		String ITEM_LOCAL_FINGERPRINT_ALGORITHM = "item_local_fingerprint_algorithm";

		/** Item State of Upload Completion. 
		 * SQLite 3 INTEGER DEFAULT 0.  */
		String ITEM_STATE_UPLOAD = "item_state_upload";
		
		/** Item year and month. 
		 * SQLite 3 INTEGER DEFAULT 0.  */
		String ITEM_YEARMONTH = "item_yearmonth";
		
		/** Item Modify timestamp.
		 * SQLite 3 INTEGER DEFAULT 0.*/
		String ITEM_MODIFIED = "item_modified";

		/** Item Upload timestamp.
		 * SQLite 3 INTEGER DEFAULT 0.*/
		String ITEM_UPLOADED = "item_uploaded";

		/** Item Creation timestamp.
		 * SQLite 3 INTEGER DEFAULT 0.*/
		String ITEM_CREATED = "item_created";

		/** Item Height.
		 * SQLite 3 INTEGER DEFAULT 0.*/
		String ITEM_HEIGHT = "item_height";
	
		/** Item Width.
		 * SQLite 3 INTEGER DEFAULT 0.*/
		String ITEM_WIDTH = "item_width";
	
		/** Item Type.
		 * SQLite 3 TEXT NOT NULL.*/
		String ITEM_TYPE = "item_type";

		/** Item Content Type.
		 * SQLite 3 TEXT NOT NULL.*/
		String ITEM_CONTENT_TYPE = "item_content_type";

		/** Item Caption.
		 * SQLite 3 TEXT.*/
		String ITEM_CAPTION = "item_caption";

		/** Item Size.
		 * SQLite 3 INTEGER DEFAULT 0.*/
		String ITEM_SIZE = "item_size";

		/** Item Size uploaded.
		 * SQLite 3 INTEGER DEFAULT 0.*/
		String ITEM_UPLOADSIZE = "item_uploadedsize";

		/** Flag for deletion.
		 * SQLite 3 INTEGER DEFAULT 0.*/
		String ITEM_DELETED = "item_deleted";
    }

	/**
	 * Adds _ID from BaseColumns and REVISION from SyncColumns to the item column names.
	 */
	public static class Items implements ItemColumns,
			SyncColumns, BaseColumns {
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_ITEMS).build();

		/** {@link Uri} for items grouped by month. */
		public static final Uri CONTENT_URI_BY_MONTH = BASE_CONTENT_URI.buildUpon().appendPath(PATH_ITEMS_BY_MONTH)
                .build();

		public static final Uri CONTENT_URI_UPDATE = BASE_CONTENT_URI.buildUpon().appendPath(PATH_REFRESH)
                .build();

		/** Default "ORDER BY" clause. */
		public static final String DEFAULT_SORT = ITEM_CREATED + " DESC";

		/** Build {@link Uri} for requested {@link #ITEM_ID}. */
		public static Uri buildItemUri(String feedId) {
			return CONTENT_URI.buildUpon().appendPath(feedId).build();
		}

		/** Build {@link Uri} for requested {@link #ITEM_ID}. */
		public static Uri buildItemItemIdUri(String feedId) {
			return CONTENT_URI.buildUpon().appendPath(feedId).appendPath(PATH_ITEMS_ID).build();
		}

		/** Build {@link Uri} for requested {@link #ITEM_ID}. */
		public static Uri buildCommentsUri(String feedId) {
			// This item-scoped form, items/{id}/comments, differs from Comments.CONTENT_URI, which
			// is comments at the top level.
			return CONTENT_URI.buildUpon().appendPath(feedId).appendPath(PATH_COMMENTS).build();
		}

		/** Build {@link Uri} for requested {@link #ITEM_ID}. */
		public static Uri buildLikesUri(String feedId) {
			return CONTENT_URI.buildUpon().appendPath(feedId).appendPath(PATH_LIKES).build();
		}

		/** Build {@link Uri} for requested {@link #ITEM_ID}. */
		public static Uri buildSourcesUri(String feedId) {
			return CONTENT_URI.buildUpon().appendPath(feedId).appendPath(PATH_SOURCES).build();
		}

		/** Build {@link Uri} for requested {@link #ITEM_ID}. */
		public static Uri buildLabelsUri(String feedId) {
			return CONTENT_URI.buildUpon().appendPath(feedId).appendPath(PATH_LABELS).build();
		}

		/** Read {@link #ITEM_ID} from {@link Items} {@link Uri}. */
		public static String getId(Uri uri) {
			// Segment 0 is "items" and segment 1 is the id, for every builder above. A URI with no
			// id segment, such as CONTENT_URI, throws IndexOutOfBoundsException.
			return uri.getPathSegments().get(1);
		}
	}

	public interface CommentColumns {
		/** Item ID. Source specific item ID of feed. 
		 * SQLite 3 INTEGER	*/
		String COMMENT_ITEM_ID = "comment_item_id";

		/** Creation timestamp. 
		 * SQLite 3 INTEGER DEFAULT 0.*/
		String COMMENT_CREATED = "comment_created";

		/** User ID.
		 * SQLite 3 INTEGER DEFAULT 0.*/
		String COMMENT_FROM_ID = "comment_from_id";
		
		/** User name.
		 * SQLite 3 TEXT*/
		String COMMENT_FROM_NAME = "comment_from_name";
		
		/** Comment of the feed.
		 * SQLite 3 TEXT.*/
		String COMMENT_CONTENT = "comment_content";
    }

	/**
	 * Comment to {@link Items}.
	 */
	public static class Comments implements CommentColumns, BaseColumns {
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_COMMENTS).build();

		/**
		 * Default "ORDER BY" clause.
		 */
		public static final String DEFAULT_SORT = COMMENT_CREATED + " DESC";

		/** Build {@link Uri} for requested comment. */
		public static Uri buildCommentUri(String commentId) {
			return CONTENT_URI.buildUpon().appendPath(commentId).build();
		}
	}
    
	public interface LikeColumns {
		/** Item ID. Associated source specific item ID of feed. 
		 * SQLite 3 INTEGER	*/
		String LIKE_ITEM_ID = "like_item_id";

		/** Creation timestamp. 
		 * SQLite 3 INTEGER DEFAULT 0.*/
		String LIKE_CREATED = "like_created";

		/** User ID.
		 * SQLite 3 INTEGER DEFAULT 0.*/
		String LIKE_FROM_ID = "like_from_id";
		
		/** User name.
		 * SQLite 3 TEXT*/
		String LIKE_FROM_NAME = "like_from_name";
	}

	/**
	 * Like to {@link Items}.
	 */
	public static class Likes implements LikeColumns, BaseColumns {
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_LIKES).build();

		/**
		 * Default "ORDER BY" clause.
		 */
		public static final String DEFAULT_SORT = LIKE_CREATED + " DESC";

		/**
		 * Build {@link Uri} for requested like.
		 */
		public static Uri buildLikeUri(String likeId) {
			return CONTENT_URI.buildUpon().appendPath(likeId).build();
		}
	}
    
	public interface LabelColumns {
        /** Label Item ID. Source specific item ID of feed
		 * SQLite 3 INTEGER	*/
		String LABEL_ITEM_ID = "label_item_id";
		
		/** Label ID.
		 * SQLite 3 INTEGER DEFAULT 0.*/
		String LABEL_ID = "label_id";
	}

	/**
	 * Label to {@link Items}.
	 */
	public static class Labels implements LabelColumns, BaseColumns {
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_LABELS).build();

		/**
		 * Default "ORDER BY" clause.
		 */
		public static final String DEFAULT_SORT = _ID + " DESC";

		/**
		 * Build {@link Uri} for requested {@link #LABEL_ID}.
		 */
		public static Uri buildLabelUri(String labelId) {
			return CONTENT_URI.buildUpon().appendPath(labelId).build();
		}

		/**
		 * Build {@link Uri} for months of requested {@link #LABEL_ID}.
		 */
		public static Uri buildLabelMonthUri(String labelId) {
			return CONTENT_URI.buildUpon().appendPath(labelId).appendPath(PATH_MONTHS).build();
		}

		/** Read {@link #LABEL_ID} from {@link Labels} {@link Uri}. */
		public static String getLabelId(Uri uri) {
			// Index 1 holds the label id both for labels/{id} and for labels/{id}/months.
			return uri.getPathSegments().get(1);
		}
	}
    
	public interface SourceColumns {
        /** Source Item ID. Source specific item ID of feed.
		 * SQLite 3 INTEGER	*/
		String SOURCE_ITEM_ID = "source_item_id";
		
		/** Source ID.
		 * SQLite 3 INTEGER DEFAULT 0.*/
		String SOURCE_ID = "source_id";
	}

	/**
	 * Source to {@link Items}.
	 */
	public static class Sources implements SourceColumns, BaseColumns {
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_SOURCES).build();

		/**
		 * Default "ORDER BY" clause.
		 */
		public static final String DEFAULT_SORT = _ID + " DESC";

		/**
		 * Build {@link Uri} for requested {@link #SOURCE_ID}.
		 */
		public static Uri buildSourceUri(String sourceId) {
			return CONTENT_URI.buildUpon().appendPath(sourceId).build();
		}

		/**
		 * Build {@link Uri} for months of requested {@link #SOURCE_ID}.
		 */
		public static Uri buildSourceMonthUri(String sourceId) {
			return CONTENT_URI.buildUpon().appendPath(sourceId).appendPath(PATH_MONTHS).build();
		}

		/** Read {@link #SOURCE_ID} from {@link Sources} {@link Uri}. */
		public static String getSourceId(Uri uri) {
			// Index 1 holds the source id both for sources/{id} and for sources/{id}/months.
			return uri.getPathSegments().get(1);
		}
	}
}
