/*
 * Shows the user's albums, taken from the labels in BriveLinCentral's user data, as a grid of
 * square cells with a cover image, an item count and the age of the newest item. AlbumAdapter
 * queries the content provider once per label to build each cell. It keeps a master list and a
 * visible list, so the search box can filter and the action-bar spinner can re-sort without
 * querying again. An edit action mode turns taps into toggles of album ids in the shared
 * SelectionTemp selection and offers deletion through a dialog fragment. A "close_photo"
 * broadcast, registered in onCreateView and unregistered in onDestroy, ends editing and reloads
 * the albums.
 */
package com.brivelin.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.CursorLoader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.brivelin.R;
import com.brivelin.base.BriveLinApplication;
import com.brivelin.base.BriveLinCentral;
import com.brivelin.model.Label;
import com.brivelin.network.BriveLinRestClient;
import com.brivelin.provider.BriveLinContract;
import com.brivelin.ui.widgets.PFTextView;
import com.brivelin.utils.ImageCache;
import com.brivelin.utils.ImageFetcher;
import com.brivelin.utils.MixPanelUtils;
import com.brivelin.utils.SelectionTemp;
import com.brivelin.utils.TimeAgo;
import com.brivelin.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class AlbumsFragment extends SherlockFragment {

	/**
	 * Created in onCreateView; the receiver and the text watcher check it for null before use.
	 */
	private AlbumAdapter oAlbumsAdapter;
	private GridView oAlbumsGridView;
	/**
	 * Set when the edit menu item starts the action mode, and reset to null only in onDestroy.
	 */
	private ActionMode mActionMode = null;
	/**
	 * One fetcher serves every grid cell; onResume and onPause toggle it, and onDestroy closes its
	 * cache.
	 */
	private ImageFetcher mImageFetcher;

	/**
	 * Key for the tapped album's label text, sent to AlbumsBoardActivity next to the long
	 * "extra_external_id".
	 */
	public static final String EXTRA_EXTERNAL_NAME = "extra_name";

	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Ends any edit session and reloads the albums from BriveLinCentral, so counts and
			// covers reflect changes made elsewhere; a typed search term filters them again.
			if ("close_photo".equals(action)) {
				if (mActionMode != null)
					mActionMode.finish();
				if (oAlbumsAdapter != null) {
					oAlbumsAdapter.refreshData();
					if (getView() != null)
						oAlbumsAdapter.filter(((EditText) getView().findViewById(R.id.albums_search_edittext)).getText().toString());
					oAlbumsAdapter.notifyDataSetChanged();
				}
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		getSherlockActivity().getSupportActionBar().setDisplayOptions(
				ActionBar.DISPLAY_SHOW_CUSTOM);
		// This placeholder custom view is replaced further down by the view holding the sort
		// spinner.
		getSherlockActivity().getSupportActionBar().setCustomView(
				R.layout.actionbar_title_center);
		getSherlockActivity().getSupportActionBar().setDisplayShowHomeEnabled(
				true);
		getSherlockActivity().getSupportActionBar().setHomeButtonEnabled(true);
		getSherlockActivity().getSupportActionBar().setIcon(
				R.drawable.ic_action_menu);

		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
				getActivity(), "cache");
		// Gives the in-memory cache a share of 0.25, i.e. one quarter, as the percent argument.
		cacheParams.setMemCacheSizePercent(getActivity(), 0.25f);
		mImageFetcher = new ImageFetcher(getSherlockActivity(), 500);
		mImageFetcher.setLoadingImage(R.drawable.empty_photo);
		mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(),
				cacheParams);

		View mRootView = inflater.inflate(R.layout.fragment_albums, null);
		oAlbumsGridView = (GridView) mRootView
				.findViewById(R.id.albums_gridview);
		oAlbumsAdapter = new AlbumAdapter(getSherlockActivity());
		oAlbumsGridView.setAdapter(oAlbumsAdapter);
		// The empty view also appears when a search term matches no album, because the filtered
		// list's size is the adapter count.
		oAlbumsGridView.setEmptyView(mRootView
				.findViewById(R.id.albums_empty));
		oAlbumsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The id is the label id returned by AlbumAdapter.getItemId for this cell.
				if (id >= 0) {
					// Outside edit mode a tap opens the album; inside it the tap only toggles the
					// album's selection.
					if (oAlbumsAdapter.bEditEnabled == false) {
						MixPanelUtils.getInstance(getSherlockActivity())
								.trackMixPanelEvent("albums_album_click", null);
						Intent i = new Intent(getActivity(),
								AlbumsBoardActivity.class);
						i.putExtra("extra_external_id", id);
						i.putExtra(EXTRA_EXTERNAL_NAME,
								((AlbumItem) oAlbumsAdapter.getItem(position)).content);
						startActivity(i);
						getSherlockActivity()
								.overridePendingTransition(
										R.anim.slide_in_from_right,
										R.anim.slide_out_to_left);
					} else {
						MixPanelUtils.getInstance(getSherlockActivity())
								.trackMixPanelEvent("albums_album_selected",
										null);
						// A tap on a selected album removes its id and a tap on an unselected one
						// adds it, so this path never adds an id twice.
						if (SelectionTemp.getSelection().contains(
								oAlbumsAdapter.getItemId(position)))
							SelectionTemp.getSelection().remove(
									oAlbumsAdapter.getItemId(position));
						else
							SelectionTemp.getSelection().add(
									oAlbumsAdapter.getItemId(position));
						// Redraws the cells so the check marks match the new selection.
						oAlbumsAdapter.notifyDataSetChanged();
					}
				}
			}
		});

		// The order matters: position 0 sorts by date and any other position sorts by name, as in
		// AlbumAdapter.setOrder.
		ArrayList<CharSequence> aNavLabels = new ArrayList<CharSequence>();
		aNavLabels.add(getString(R.string.album_by_date));
		aNavLabels.add(getString(R.string.album_by_name));

		View mMenuCustomNav = LayoutInflater.from(getSherlockActivity())
				.inflate(R.layout.actionbar_board, null);
		ArrayAdapter<CharSequence> list = new NavAdapter(getSherlockActivity(),
				R.layout.spinner_dropdown_item_header, aNavLabels);
		list.setDropDownViewResource(R.layout.spinner_dropdown_item);
		IcsSpinner spinner = (IcsSpinner) mMenuCustomNav
				.findViewById(R.id.spinner);
		spinner.setAdapter(list);
		getSherlockActivity().getSupportActionBar().setCustomView(
				mMenuCustomNav,
				new ActionBar.LayoutParams(Gravity.CENTER));
		spinner.setOnItemSelectedListener(new IcsAdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(IcsAdapterView<?> parent, View view,
					int position, long id) {
				MixPanelUtils.getInstance(getSherlockActivity())
						.trackMixPanelEvent("albums_topbar_selected", null);
				// Both lists are re-sorted, so a later search keeps the chosen order.
				oAlbumsAdapter.setOrder(position);
			}

			@Override
			public void onNothingSelected(IcsAdapterView<?> parent) {

			}
		});

		EditText oSearch = (EditText) mRootView
				.findViewById(R.id.albums_search_edittext);
		oSearch.addTextChangedListener(filterTextWatcher);

		// Must pair with the unregisterReceiver call in onDestroy.
		IntentFilter filter = new IntentFilter("close_photo");
		getSherlockActivity().registerReceiver(receiver, filter);

		return mRootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The edit item exists only when the host is an ActionActivity, so edit mode cannot start
		// from other hosts.
		if (ActionActivity.class.isInstance(getActivity())) {
			inflater.inflate(R.menu.menu_board, menu);
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		// Unknown items go to the superclass. Home is consumed with no action, and edit starts the
		// action mode and then switches the adapter to edit mode.
		switch (item.getItemId()) {
		default:
			return super.onOptionsItemSelected(item);
		case android.R.id.home:
			break;
		case R.id.menu_board_edit:
			MixPanelUtils.getInstance(getSherlockActivity())
					.trackMixPanelEvent("albums_edit_click", null);
			// Creating the action mode resets SelectionTemp, so every edit session starts with
			// nothing selected.
			mActionMode = getSherlockActivity().startActionMode(
					new EditActionModeCallback());
			oAlbumsAdapter.setEditMode(true);
			break;
		}
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		mImageFetcher.setExitTasksEarly(false);
	}

	public void onPause() {
		super.onPause();
		mImageFetcher.setExitTasksEarly(true);
		// Called on pause, together with the early-exit flag that onResume clears again.
		mImageFetcher.flushCache();
	}

	void showDeleteDialog() {
		// Any dialog still tagged "delete_album" is removed in the same transaction that shows the
		// new one, so only one is present. Adding to the back stack lets Back dismiss it.
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag("delete_album");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		DialogFragment newFragment = DeleteAlbumsDialogFragment.newInstance();
		newFragment.show(ft, "delete_album");
	}

	void showShareEmailDialog() {
	}

	/**
	 * aOriginal holds every album that has items; aAlbums is the filtered subset that the grid
	 * shows. Both hold the same AlbumItem objects, and each getView call inflates a fresh cell.
	 */
	private class AlbumAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private List<AlbumItem> aAlbums = new ArrayList<AlbumItem>();
		private List<AlbumItem> aOriginal = new ArrayList<AlbumItem>();
		/**
		 * The fragment's click listener reads this flag directly to choose between opening and
		 * selecting.
		 */
		private boolean bEditEnabled = false;

		public AlbumAdapter(Context ctx) {
			mInflater = LayoutInflater.from(ctx);
			refreshData();
		}

		/**
		 * Runs one query per label on the calling thread, since loadInBackground is called
		 * directly. Labels with no non-deleted items are left out of the grid. If the user's
		 * labels are null, the method returns before clearing, so the old lists stay.
		 */
		public void refreshData() {
			if (BriveLinCentral.getInstance().getData().user.labels == null)
				return;
			List<Label> aOriginalAlbums = BriveLinCentral.getInstance()
					.getData().user.labels;
			aAlbums.clear();
			aOriginal.clear();
			// The @n markers are cursor column indexes: 1 upload state, 2 local id, 3 created
			// time, 4 item id.
			String[] projection = {
					"items._id", /* @0 */
					"item_state_upload", /* @1 */
					"item_local_id", /* @2 */
					"item_created", /* @3 */
					"item_id", /* @4 */
			};
			if (aOriginalAlbums != null)
				for (int index = 0; index < aOriginalAlbums.size(); index++) {
					CursorLoader loader = new CursorLoader(getActivity(),
							BriveLinContract.Labels
									.buildLabelUri(String
											.valueOf(aOriginalAlbums.get(index).id)),
							projection, "item_deleted=0", null,
							"item_created DESC");
					Cursor c = loader.loadInBackground();
					// Rows come newest first, so the first row supplies the cover and time. For
					// example, a label with 3 live items gets count 3 and the newest item's
					// created time.
					if (c != null && c.getCount() > 0) {
						c.moveToFirst();
						AlbumItem ai = new AlbumItem(aOriginalAlbums
								.get(index).id, aOriginalAlbums.get(index).label,
								c.getCount(), c.getLong(3), c.getLong(2),
								c.getLong(4), c.getInt(1));
						aAlbums.add(ai);
						aOriginal.add(ai);
						c.close();
					} else if (c != null) {
						c.close();
					}
				}
			// Date order is the default and matches the spinner's first entry.
			Collections.sort(aAlbums, new timeComparable());
			Collections.sort(aOriginal, new timeComparable());
		}

		/**
		 * Position 0 sorts by time and any other position sorts by name. The current filter is not
		 * reapplied; the visible subset is only reordered in place.
		 */
		public void setOrder(int pos) {
			if (pos == 0) {
				Collections.sort(aAlbums, new timeComparable());
				Collections.sort(aOriginal, new timeComparable());
			} else {
				Collections.sort(aAlbums, new nameComparable());
				Collections.sort(aOriginal, new nameComparable());
			}
			notifyDataSetChanged();
		}

		public void setEditMode(boolean enabled) {
			bEditEnabled = enabled;
			notifyDataSetChanged();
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

		/**
		 * Rebuilds the visible list as a case-insensitive substring match in aOriginal's current
		 * order, and an empty string restores every album. For example, "TRI" matches "Summer
		 * trip". Needs a non-null string, and the caller must notify the grid.
		 */
		public void filter(String s) {
			aAlbums.clear();
			for (int i = 0; i < aOriginal.size(); i++) {
				if ((s.length() > 0
						&& aOriginal
								.get(i)
								.content
								.toLowerCase(Locale.ENGLISH)
								.contains(s.toLowerCase(Locale.ENGLISH)) || (s
						.length() == 0))) {
					aAlbums.add(aOriginal.get(i));
				}
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			View view = mInflater.inflate(R.layout.item_square_gridview, null);
			holder = new ViewHolder();

			holder.title = (PFTextView) view.findViewById(R.id.square_item_title);
			holder.subtitle = (PFTextView) view.findViewById(R.id.square_item_subtitle);
			holder.image = (ImageView) view.findViewById(R.id.square_item_imageview);
			holder.count = (PFTextView) view.findViewById(R.id.square_item_count);
			holder.layout = (LinearLayout) view
					.findViewById(R.id.square_item_count_layout);

			// Half of the screen width left after 30dp. For example, 720px at density 2.0 gives
			// (720 - 60) / 2 = 330px for both the image's side and the text width.
			int width = (getResources().getDisplayMetrics().widthPixels - (int) (30 * getResources()
					.getDisplayMetrics().density)) / 2;

			// The same params object goes to the subtitle, so both text rows get this width.
			ViewGroup.LayoutParams params = holder.title.getLayoutParams();
			params.width = width;
			holder.title.setLayoutParams(params);
			holder.subtitle.setLayoutParams(params);

			holder.title.setText(Utils.capitalize(aAlbums.get(position).content));
			RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) holder.image
					.getLayoutParams();
			imageParams.width = width;
			imageParams.height = width;
			holder.image.setLayoutParams(imageParams);

			// The count bar spans the cell and is pinned to its bottom right, with a 10px bottom
			// margin in pixels, not dp.
			RelativeLayout.LayoutParams paramsCount = new RelativeLayout.LayoutParams(width,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			paramsCount.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			paramsCount.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			paramsCount.setMargins(0, 0, 0, 10);
			holder.layout.setLayoutParams(paramsCount);

			holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			holder.count.setText(String.valueOf(aAlbums.get(position).count));
			// The subtitle shows the age of the album's newest item.
			holder.subtitle.setText(TimeAgo.time(aAlbums.get(position).time,
					getActivity(), false));

			// INVISIBLE keeps the check's space outside edit mode. Making it non-clickable lets
			// the tap reach the grid's item listener.
			ImageView check = (ImageView) view.findViewById(R.id.item_album_check);
			check.setVisibility(bEditEnabled ? View.VISIBLE : View.INVISIBLE);
			check.setClickable(false);
			// The else belongs to the inner if, so the image is chosen only in edit mode.
			if (bEditEnabled)
				if (SelectionTemp.getSelection().contains(
						aAlbums.get(position).id))
					check.setImageResource(R.drawable.board_item_checked);
				else
					check.setImageResource(R.drawable.board_item_unchecked);

			// A state of 0 loads the "medium" rendition of the cover from the server by user id
			// and item_id. Any other upload state loads the device image keyed by item_local.
			if (aAlbums.get(position).state == 0) {
				String url = BriveLinRestClient.getAbsoluteUrl(String.format(
						"users/%1$s/images/%2$s/raw", BriveLinCentral
								.getInstance().getData().user.userId,
						aAlbums.get(position).item_id));
				mImageFetcher.loadImage(url + "/" + "medium", holder.image);
			} else {
				// For example, local id 42 gives the external images URI with "/42" appended.
				mImageFetcher.loadImage(MediaStore.Images.Media.EXTERNAL_CONTENT_URI
						.buildUpon()
						.appendPath(
								String.valueOf(aAlbums.get(position).item_local))
						.build(), holder.image);
			}

			return view;
		}

	}

	/**
	 * Holds the cell's views only inside one getView call; it is never stored as a tag.
	 */
	static class ViewHolder {
		PFTextView title;
		PFTextView subtitle;
		PFTextView count;
		ImageView image;
		LinearLayout layout;
	}

	/**
	 * String.compareTo is case-sensitive by character code, so "Zoo" sorts before "apple". A null
	 * label would throw.
	 */
	public class nameComparable implements Comparator<AlbumItem> {

		@Override
		public int compare(AlbumItem o1, AlbumItem o2) {
			return o1.content.compareTo(o2.content);
		}
	}

	/**
	 * Orders newest first: times 200 and 100 give -1, so 200 comes first. It compares instead of
	 * subtracting, so large long times cannot overflow the int result.
	 */
	public class timeComparable implements Comparator<AlbumItem> {

		@Override
		public int compare(AlbumItem o1, AlbumItem o2) {
			return (o1.time > o2.time) ? -1 : ((o1.time == o2.time) ? 0 : 1);
		}

	}

	/**
	 * One album cell: the label's id and text, its live item count, and the created time, local
	 * id, server id and upload state of its newest item, which is the cover.
	 */
	private class AlbumItem {
		long id;
		String content;
		int count;
		long time;
		long item_local;
		long item_id;
		int state;

		AlbumItem(long idalbum, String caption, int count, long timestamp,
				long local, long itemid, int statecover) {
			this.id = idalbum;
			this.content = caption;
			this.count = count;
			this.time = timestamp;
			this.item_local = local;
			this.item_id = itemid;
			this.state = statecover;
		}
	}

	/**
	 * Refilters on every change to the search box.
	 */
	private TextWatcher filterTextWatcher = new TextWatcher() {

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (s != null && oAlbumsAdapter != null) {
				oAlbumsAdapter.filter(s.toString());
				oAlbumsAdapter.notifyDataSetChanged();
				oAlbumsAdapter.notifyDataSetInvalidated();
			}
		}

		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * The edit session's lifecycle: selection is reset on creation and cleared on destruction, and
	 * the adapter leaves edit mode at the end.
	 */
	private final class EditActionModeCallback implements ActionMode.Callback {

		@Override
		public boolean onCreateActionMode(ActionMode mode,
				com.actionbarsherlock.view.Menu menu) {
			mode.getMenuInflater().inflate(R.menu.menu_album_edit, menu);
			SelectionTemp.reset();
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode,
				com.actionbarsherlock.view.Menu menu) {
			// Returning false tells the action mode that the menu did not change.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode,
				com.actionbarsherlock.view.MenuItem item) {
			boolean ret = false;
			switch (item.getItemId()) {
			case R.id.menu_album_delete:
				MixPanelUtils.getInstance(getSherlockActivity())
						.trackMixPanelEvent("albums_delete_click", null);
				// With nothing selected, the app-level error dialog is shown instead of the delete
				// dialog.
				if (SelectionTemp.getSelection().size() == 0)
					((BriveLinApplication) getSherlockActivity().getApplication())
							.onCreateDialog(getSherlockActivity(),
									R.string.login_alert_title_error,
									R.string.no_items_selected,
									R.string.login_alert_continue, null);
				else {
					showDeleteDialog();
				}
				ret = true;
				break;
			default:
				// Any other item leaves edit mode but returns false, and does not finish the
				// action mode.
				oAlbumsAdapter.setEditMode(false);
				break;
			}
			return ret;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Runs whenever the mode ends, including through finish() in the receiver and in
			// onDestroy, so check marks disappear and the selection is emptied.
			SelectionTemp.getSelection().clear();
			oAlbumsAdapter.setEditMode(false);
		}
	}

	void showShareDialog() {
		AlertDialog.Builder ad = new AlertDialog.Builder(getSherlockActivity())
				.setCancelable(true);
		// The list has a single entry, so only position 0 can be clicked in the dialog.
		ArrayList<ItemMenu> aMenuItems = new ArrayList<AlbumsFragment.ItemMenu>();
		aMenuItems.add(new ItemMenu(getString(R.string.share_email),
				R.drawable.ic_share_email, 1));
		final ItemMenu[] aMItem = aMenuItems.toArray(new ItemMenu[aMenuItems
				.size()]);

		ListAdapter adapter = new ArrayAdapter<ItemMenu>(getSherlockActivity(),
				R.layout.item_menu_more, aMItem) {
			// One holder field is shared by all rows and reassigned on every call before use,
			// taken from the reused view's tag when a view is recycled.
			ViewHolder holder;

			class ViewHolder {
				PFTextView title;
				ImageView icon;

			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				LayoutInflater inflater = (LayoutInflater) getSherlockActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				if (convertView == null) {
					convertView = inflater.inflate(R.layout.item_menu_more,
							null);
					holder = new ViewHolder();
					holder.title = (PFTextView) convertView
							.findViewById(R.id.contextmenu_share_text);
					holder.icon = (ImageView) convertView
							.findViewById(R.id.contextmenu_share_icon);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				holder.title.setText(aMItem[position].text);
				holder.icon.setImageResource(aMItem[position].icon);

				return convertView;
			}

		};

		ad.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialoginterface,
					int position) {
				
				switch (position) {
				case 0: {
					showShareEmailDialog();
					MixPanelUtils.getInstance(getSherlockActivity())
							.trackMixPanelEvent("albums_share_email_click",
									null);
				}
					break;
				default: {				
					((BriveLinApplication) getSherlockActivity().getApplication())
							.onCreateDialog(getSherlockActivity(),
									R.string.login_alert_title_beta_version,
									R.string.login_alert_feature_not_enabled,
									R.string.login_alert_continue, null);
				}
					break;
				}
			}
		});

		ad.show();
	}

	public static class ItemMenu {
		public final String text;
		public final int icon;
		public final int action;

		/**
		 * Integer arguments are unboxed into the int fields, so a null icon or action throws.
		 */
		public ItemMenu(final String text, final Integer icon,
				final Integer action) {
			this.text = text;
			this.icon = icon;
			this.action = action;
		}

		/**
		 * ArrayAdapter's default row rendering uses this text.
		 */
		public String toString() {
			return text;
		}
	}

	/**
	 * The closed spinner shows a header-styled row, and the open list shows padded dropdown rows.
	 * Both read labels from mObjects.
	 */
	public class NavAdapter extends ArrayAdapter<CharSequence> {
		/**
		 * The 10 is overwritten in the constructor by the padding_topboard dimension.
		 */
		private int value = 10;
		private LayoutInflater mInflater;
		private ArrayList<CharSequence> mObjects;

		public NavAdapter(final Context context, final int textViewResourceId,
				ArrayList<CharSequence> objects) {
			// The superclass gets no objects, so the item count, items and row text come from mObjects.
			super(context, textViewResourceId);
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.mObjects = objects;
			// getDimension returns pixels as a float, and the cast drops the fraction.
			value = (int) context.getResources().getDimension(
					R.dimen.padding_topboard);
		}

		@Override
		public int getCount() {
			return mObjects.size();
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so the selection listener's id equals its position.
			return position;
		}

		@Override
		public CharSequence getItem(int position) {
			return mObjects.get(position);
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			CharSequence i = mObjects.get(position);
			PFTextView site = (PFTextView) mInflater.inflate(
					R.layout.spinner_dropdown_item, null);
			site.setText(i);
			site.setPadding(value, value, value, value);
			return site;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = mInflater.inflate(
					R.layout.spinner_dropdown_item_header, null);
			CharSequence i = mObjects.get(position);
			PFTextView tt = (PFTextView) view.findViewById(android.R.id.text1);
			tt.setText(i);
			return view;
		}

	}

	@Override
	public void onDestroy() {
		// Finishing the mode runs onDestroyActionMode, which clears the selection and edit mode
		// before the fragment goes away.
		if (mActionMode != null) {
			mActionMode.finish();
			mActionMode = null;
		}

		// Unregistered only while the activity is still reachable.
		if (getSherlockActivity() != null) {
			getSherlockActivity().unregisterReceiver(receiver);
		}

		super.onDestroy();
		// Called after super.onDestroy, as the last step.
		mImageFetcher.closeCache();
	}

}
