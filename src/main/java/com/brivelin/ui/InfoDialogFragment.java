/*
 * Shows a frameless dialog that describes the first entry in the shared selection held by
 * SelectionTemp. onCreateView queries the content provider for that entry's caption, creation time
 * and size. It then builds two lists: the user's labels that the entry carries, and the loaded
 * sources it belongs to. Last, it asks the REST client for metadata, and the reply fills in the
 * model line. Both adapters run their queries in their constructors, and each row draws its cover
 * thumbnail through the fragment's ImageFetcher, either from the server or from MediaStore.
 */
package com.brivelin.ui;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.brivelin.R;
import com.brivelin.base.BriveLinCentral;
import com.brivelin.model.Label;
import com.brivelin.model.MetaTags;
import com.brivelin.model.Source;
import com.brivelin.network.BriveLinRestClient;
import com.brivelin.network.http.StatusResponseHandler;
import com.brivelin.provider.BriveLinContract;
import com.brivelin.ui.widgets.PFTextView;
import com.brivelin.utils.ImageCache;
import com.brivelin.utils.ImageFetcher;
import com.brivelin.utils.SelectionTemp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Every query here reads the selection when the view is created. The selection must already hold
 * an entry before this dialog is shown.
 */
public class InfoDialogFragment extends SherlockDialogFragment {

    private PFTextView mModelText;
    /**
     * Created in onCreateView before either adapter, because both adapters' getView calls load
     * cover images through it.
     */
    private ImageFetcher mImageFetcher;

    private AlbumAdapter oAlbumAdapter;
    private ListView oAlbumListView;
    private SourcesAdapter oSourcesAdapter;
    private ListView oSourcesListView;

    /**
     * Prints the full English month name, a two-digit day, a four-digit year and a 12-hour time
     * with an AM/PM marker, whatever the device locale is.
     */
    private static SimpleDateFormat oDateFormat = new SimpleDateFormat("MMMMM dd yyyy hh:mm aa", Locale.ENGLISH);

    /**
     * Takes no arguments and sets none, so what the dialog shows depends only on SelectionTemp at
     * the time its view is created.
     */
    static InfoDialogFragment newInstance() {
        InfoDialogFragment f = new InfoDialogFragment();
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_FRAME drops the standard dialog frame and title, so the inflated layout is
        // drawn directly with the Sherlock dialog theme.
        setStyle(STYLE_NO_FRAME, R.style.Theme_Sherlock_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The memory-cache share is given as the fraction 0.25f, and the cache is registered with
        // the activity's fragment manager just below.
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getSherlockActivity(), "cache");
        cacheParams.setMemCacheSizePercent(getSherlockActivity(), 0.25f);

        mImageFetcher = new ImageFetcher(getSherlockActivity(), 150);
        mImageFetcher.setLoadingImage(R.drawable.empty_photo);
        mImageFetcher.addImageCache(getSherlockActivity().getSupportFragmentManager(), cacheParams);

        // Inflating with a null parent means any layout_ attributes on the layout's root element
        // are ignored.
        View mRootView = inflater.inflate(R.layout.dialogfragment_image_info, null);

        // Albums ListView
        oAlbumListView = (ListView) mRootView.findViewById(R.id.info_album_listview);
        // The albums list falls back to the albums_empty view when it has no rows, while the
        // sources list has no empty view and simply stays blank.
        oAlbumListView.setEmptyView(mRootView.findViewById(R.id.albums_empty));
        // The adapter's constructor runs its provider query at once, so the rows exist before the
        // list is first drawn.
        oAlbumAdapter = new AlbumAdapter(getSherlockActivity());
        oAlbumListView.setAdapter(oAlbumAdapter);

        // Sources ListView
        oSourcesListView = (ListView) mRootView.findViewById(R.id.info_sources_listview);
        oSourcesAdapter = new SourcesAdapter(getSherlockActivity());
        oSourcesListView.setAdapter(oSourcesAdapter);

        mModelText = (PFTextView) mRootView.findViewById(R.id.info_model);

        // Only the first selected entry is looked up, with four columns read by name below.
        CursorLoader loader = new CursorLoader(getSherlockActivity(),
                                               BriveLinContract.Items
                                                       .buildItemItemIdUri(String.valueOf(SelectionTemp.getSelection().get(0))),
                                               new String[] { "item_caption", "item_created", "item_height",
                                                              "item_width" }, null, null, "item_created DESC");
        // Calling loadInBackground directly runs the query synchronously on the current thread, so
        // the cursor is ready, or null, on the next line.
        Cursor c = loader.loadInBackground();

        PFTextView mCaption = (PFTextView) mRootView.findViewById(R.id.info_caption);
        PFTextView mDimensions = (PFTextView) mRootView.findViewById(R.id.info_dimensions);
        PFTextView mDate = (PFTextView) mRootView.findViewById(R.id.info_date);

        if (c != null) {
            c.moveToFirst();

            String sCaption = c.getString(c.getColumnIndex("item_caption"));

            // A caption that is null or has zero length hides the caption view rather than leaving
            // an empty line.
            if (sCaption != null && sCaption.length() > 0) {
                mCaption.setText(sCaption);
            } else {
                mCaption.setVisibility(View.GONE);
            }
            // The stored value is treated as milliseconds since the epoch, because that is what
            // Date(long) expects.
            long ldate = c.getLong(c.getColumnIndex("item_created"));
            mDate.setText(oDateFormat.format(new Date(ldate)));
            // Width comes first and height second, and both are inserted as strings into the
            // info_dimensions format resource.
            mDimensions.setText(String.format(getString(R.string.info_dimensions),
                                              c.getString(c.getColumnIndex("item_width")),
                                              c.getString(c.getColumnIndex("item_height"))));
            c.close();
        } else {
            // Without a cursor, all three rows are hidden together, and the dialog then shows only
            // the lists and, later, the model.
            mCaption.setVisibility(View.GONE);
            mDate.setVisibility(View.GONE);
            mDimensions.setVisibility(View.GONE);
        }

        // The metadata request for the first selected entry runs in parallel with the rows already
        // filled in above.
        BriveLinRestClient.getItemMetatags(SelectionTemp.getSelection().get(0), oItemsInfoRestResponse);
        return mRootView;
    }

    /**
     * Built when the fragment is constructed, so it already exists when onCreateView passes it to
     * getItemMetatags. On success, Gson maps the JSON onto MetaTags fields by name.
     */
    StatusResponseHandler oItemsInfoRestResponse = new StatusResponseHandler() {
        @Override
        public void onSuccess(JsonElement response) {
            MetaTags meta = new Gson().fromJson(response, MetaTags.class);
            showMetaTags(meta);
        }

        @Override
        public void onFailure(Throwable e) {
            e.printStackTrace();
            // A failed metadata request closes the whole dialog, unless the user closed it first.
            if (getDialog() != null)
                dismiss();
        }
    };

    private void showMetaTags(final MetaTags meta) {
        // Views are touched only on the UI thread, whichever thread delivers the response. A
        // dialog closed before the response has nothing to show it in.
        if (getSherlockActivity() == null)
            return;
        getSherlockActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The model field keeps its layout visibility unless the metadata carries a model.
                // The make, when there is one, follows after two spaces.
                if (meta.model != null) {
                    mModelText.setVisibility(View.VISIBLE);
                    mModelText.setText(meta.model + (meta.make != null ? "  " + meta.make : ""));
                }
            }
        });
    }

    /**
     * Rows are the user's own labels whose ids appear in the label_id column of the entry's labels
     * query.
     */
    private class AlbumAdapter extends BaseAdapter {

        /**
         * Filled once, in the constructor, and never refreshed while the dialog is open.
         */
        private List<Label> aAlbums = new ArrayList<Label>();
        private LayoutInflater mInflater;

        public AlbumAdapter(Context context) {
            mInflater = LayoutInflater.from(context);

            CursorLoader loader = new CursorLoader(getSherlockActivity(),
                                                   BriveLinContract.Items
                                                           .buildLabelsUri(String.valueOf(SelectionTemp.getSelection().get(0))), null,
                                                   null, null, "item_created DESC");

            Cursor c = loader.loadInBackground();
            if (c != null) {
                c.moveToFirst();

                // Each cursor row is matched against the whole list, so rows keep cursor order.
                // For example, cursor label ids 3 and 7 against user labels 7 and 9 give one row,
                // label 7, and id 3 is dropped because the user has no such label.
                List<Label> myLabels = BriveLinCentral.getInstance().getData().user.labels;

                for (int i = 0; i < c.getCount(); i++) {
                    for (int j = 0; j < myLabels.size(); j++) {
                        if (myLabels.get(j).id == c.getLong(c.getColumnIndex("label_id"))) {
                            aAlbums.add(myLabels.get(j));
                        }
                    }
                    // The cursor moves forward once per outer pass, and the getCount bound stops
                    // the loop at the last row.
                    c.moveToNext();
                }
                c.close();
            }
        }

        @Override
        public int getCount() {
            return aAlbums.size();
        }

        @Override
        public Object getItem(int position) {
            return aAlbums.get(position);
        }

        @Override
        public long getItemId(int position) {
            return aAlbums.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new row is inflated on every call, and convertView is not reused.
            View view = mInflater.inflate(R.layout.item_albums_listview, null);

            view.setClickable(false);

            PFTextView title = ((PFTextView) view.findViewById(R.id.album_item_title));
            title.setText(aAlbums.get(position).label);

            CheckBox cbSelected = (CheckBox) view.findViewById(R.id.album_item_checkbox);
            // The shared row layout includes a selection checkbox, which this read-only list
            // hides.
            cbSelected.setVisibility(View.GONE);

            // Each getView call runs a fresh provider query for this label. Its row count becomes
            // the number shown in the title, and its first row is the cover.
            Cursor c = getCover(getItemId(position));
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                ImageView image = (ImageView) view.findViewById(R.id.album_item_imageview);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // For example, a label named Trips with 12 items gets the title Trips (12). A
                // label with no items keeps its plain name and has no cover.
                title.setText(aAlbums.get(position).label + " (" + c.getCount() + ")");
                // Indexes follow the projection in getCover: 1 is item_state_upload, 2 is
                // item_local_id, 4 is item_id. When the state is 0, the cover comes from the
                // server's medium rendition. Otherwise it comes from the MediaStore image of the
                // local id, scaled down.
                if (c.getLong(1) == 0) {
                    // The result is the REST client's absolute form of
                    // users/<userId>/images/<item_id>/raw, and "/medium" is added before loading.
                    String url = BriveLinRestClient.getAbsoluteUrl(String.format("users/%1$s/images/%2$s/raw",
                                                                                  BriveLinCentral.getInstance().getData().user.userId,
                                                                                  c.getString(4)));
                    mImageFetcher.loadImage(url + "/" + "medium", image);
                } else {
                    mImageFetcher.loadImage(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon()
                            .appendPath(c.getString(2)).build(), image);
                }
                // Closed only after the cover URL or URI has been built from it, since both read
                // columns from the current row.
                c.close();
            }
            return view;
        }

        /**
         * Queries the Labels URI with the label id appended and sorts newest first, so the first
         * row is the label's most recent item. It returns null when the fragment is no longer
         * attached to an activity.
         */
        private Cursor getCover(long id_label) {
            Cursor cursor = null;
            if (getSherlockActivity() != null) {
                String[] projection = new String[] { "items._id", "item_state_upload", "item_local_id",
                                                     "item_created", "item_id" };
                CursorLoader loader = new CursorLoader(getSherlockActivity(), BriveLinContract.Labels.CONTENT_URI.buildUpon()
                        .appendPath(String.valueOf(id_label)).build(), projection, null, null, "item_created DESC");
                cursor = loader.loadInBackground();
            }
            return cursor;
        }
    }

    /**
     * Same layout and cover logic as AlbumAdapter. Here the rows are the loaded sources matched on
     * source_id, and titles carry no item count.
     */
    private class SourcesAdapter extends BaseAdapter {

        private List<Source> aSources = new ArrayList<Source>();
        private LayoutInflater mInflater;

        public SourcesAdapter(Context context) {
            mInflater = LayoutInflater.from(context);

            CursorLoader loader = new CursorLoader(getSherlockActivity(),
                                                   BriveLinContract.Items
                                                           .buildSourcesUri(String.valueOf(SelectionTemp.getSelection().get(0))), null,
                                                   null, null, "item_created DESC");

            Cursor c = loader.loadInBackground();
            if (c != null) {
                c.moveToFirst();

                // Sources come from the central data object itself, not from the user record, and
                // unmatched source ids are skipped.
                List<Source> mySources = BriveLinCentral.getInstance().getData().sources;

                for (int i = 0; i < c.getCount(); i++) {
                    for (int j = 0; j < mySources.size(); j++) {
                        if (mySources.get(j).id == c.getLong(c.getColumnIndex("source_id"))) {
                            aSources.add(mySources.get(j));
                        }
                    }
                    c.moveToNext();
                }
                c.close();
            }
        }

        @Override
        public int getCount() {
            return aSources.size();
        }

        @Override
        public Object getItem(int position) {
            return aSources.get(position);
        }

        @Override
        public long getItemId(int position) {
            return aSources.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = mInflater.inflate(R.layout.item_albums_listview, null);

            view.setClickable(false);

            PFTextView title = ((PFTextView) view.findViewById(R.id.album_item_title));
            title.setText(aSources.get(position).name);

            CheckBox cbSelected = (CheckBox) view.findViewById(R.id.album_item_checkbox);
            cbSelected.setVisibility(View.GONE);

            Cursor c = getCover(getItemId(position));
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                ImageView image = (ImageView) view.findViewById(R.id.album_item_imageview);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Column 1 is item_state_upload, as in the album list. A value of 0 loads the
                // server's medium rendition of item_id, and any other value loads the MediaStore
                // image of item_local_id.
                if (c.getLong(1) == 0) {
                    String url = BriveLinRestClient.getAbsoluteUrl(String.format("users/%1$s/images/%2$s/raw",
                                                                                  BriveLinCentral.getInstance().getData().user.userId,
                                                                                  c.getString(4)));
                    mImageFetcher.loadImage(url + "/" + "medium", image);
                } else {
                    mImageFetcher.loadImage(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon()
                            .appendPath(c.getString(2)).build(), image);
                }
                c.close();
            }
            return view;
        }

        /**
         * Queries the Sources URI with the source id appended, newest first, so the first row
         * supplies the cover. It passes the current activity without a null check.
         */
        private Cursor getCover(long id_source) {
            String[] projection = new String[] { "items._id", "item_state_upload", "item_local_id",
                                                 "item_created", "item_id" };
            CursorLoader loader = new CursorLoader(getSherlockActivity(), BriveLinContract.Sources.CONTENT_URI.buildUpon()
                    .appendPath(String.valueOf(id_source)).build(), projection, null, null, "item_created DESC");
            return loader.loadInBackground();
        }
    }
}
