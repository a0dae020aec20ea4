/*
 * List adapter over one list of rows of three kinds: captions holding a resource id in meta,
 * entries with title, subtitle, hint text and an enabled, disabled or busy state, and custom rows
 * that show a caller's View unchanged. Every access to the list is synchronized on the adapter,
 * and getView binds the row for a position according to its kind. None of the add, remove, move or
 * clear methods calls notifyDataSetChanged, so callers must do it. notifyDisabled blocks clicks on
 * entry rows for 500 ms.
 */
package com.ralnotro.taskmanager.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnotro.taskmanager.R;

import java.util.ArrayList;

public class StateAdapter extends BaseAdapter {
	/**
	 * A row whose title and subtitle are fixed, while signature (shown as the hint), meta, state
	 * and extra may change after creation.
	 */
	public static class ListItem {
		private ListItem(String title, String subtitle, String signature, int meta, boolean enabled) {
			this.title     = title;
			this.subtitle  = subtitle;
			this.signature = signature;
			this.meta      = meta;

			this.state     = enabled ? STATE_ENABLED : STATE_DISABLED;
			this.type      = TYPE_ITEM;
		}
		
		/**
		 * Used for captions and custom rows, which then overwrite type; meta and state start at -1
		 * and signature stays null.
		 */
		private ListItem(String title) {
			this.title     = title;
			this.subtitle  = null;
			
			this.meta      = -1;
			this.state     = -1;
			this.type      = TYPE_ITEM;
		}

		public boolean isCustom() {
			return this.type == TYPE_CUSTOM;
		}
		
		public boolean isCaption() {
			return this.type == TYPE_CAPTION;
		}
		
		public boolean isItem() {
			return this.type == TYPE_ITEM;
		}
		
		public final String title;
		public final String subtitle;
		
		public String signature;
		public Object extra;
		public int    meta;
		public int    state;
		private int   type;
		
		private View view;
	}
	
	public static final int STATE_ENABLED  = 0;
	public static final int STATE_DISABLED = 1;
	public static final int STATE_BUSY     = 2;
	
	private static final int TYPE_ITEM     = 0;
	private static final int TYPE_CAPTION  = 1;
	/**
	 * -1 equals the platform's ignore view type, so custom rows are never handed a recycled view,
	 * and TYPES counts only the other two kinds.
	 */
	private static final int TYPE_CUSTOM   = -1;
	
	private static final int TYPES         = 2;
	
	private static final Handler HANDLER = new Handler();
	
	private final ArrayList<ListItem> mList = new ArrayList<ListItem>();
	private final Runnable mDisabledPositionRunnable = () -> mDisabledPosition = 0;
	private final Context mContext;
	private final ColorStateList[] mTextColors;
	/**
	 * While this is above 0, entry rows are not clickable; the runnable resets it to 0.
	 */
	private int mDisabledPosition = 0;
	
	public StateAdapter(Context context) {
		mContext      = context;
		// May be null; index 0 colours the title and index 1 the subtitle and hint.
		mTextColors   = Utils.getTextColors(context, android.R.attr.preferenceStyle);
	}
	
	public void clear() {
		synchronized (this) {
			mList.clear();
		}
	}
	
	private boolean isSingleTitle(int position, int title) {
		ListItem data = getItem(position);
		
		//a caption that is last or followed by another caption
		return data.isCaption() && data.meta == title && (position == mList.size() - 1 || getItem(position + 1).isCaption());
	}
	
	/**
	 * Removes at most one caption: with captions A and B followed by an entry, removeSingleTitle
	 * with A's id drops A, while B stays because an entry follows it.
	 */
	public void removeSingleTitle(int title) {
		synchronized (this) {
			for (int scnt = 0; scnt < mList.size(); scnt++) {
				if (isSingleTitle(scnt, title)) {
					mList.remove(scnt);
					break;
				}
			}
		}
	}
	
	@Override
	public int getItemViewType(int position) {
		return getItem(position).type;
	}
	
	@Override
	public int getViewTypeCount() {
		return TYPES;
	}
	
	private View makeCaption(View view, String title) {
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(getPreferenceCategoryId(), null, false);
		}
		
		// The caption layout's root may itself be the TextView.
		TextView titleView = view instanceof TextView ? (TextView) view : (TextView) view.findViewById(android.R.id.title);
		
		//the layout may have no title view
		if (titleView != null) {
			titleView.setText(title);
		}
		
		return view;
	}
	
	private int getPreferenceCategoryId() {
		int id = Utils.getResourceId(mContext, android.R.attr.preferenceCategoryStyle, android.R.attr.layout);
		// A result of 0 means the theme gave no caption layout, so the platform default is used.
		if (id == 0) {
			id = android.R.layout.preference_category;
		}
		
		return id;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ListItem item = getItem(position);
		
		if (item.isCustom()) {
			return item.view;
		} else if (item.isCaption()) {
			return makeCaption(view, item.title);
		} else if (item.isItem()) {
			ViewHolder holder;
			
			// The holder is made once per inflated view and kept in its tag; every field is set
			// again below because a recycled view keeps its last row's values.
			if (view == null) {
				view   = LayoutInflater.from(mContext).inflate(R.layout.list, parent, false);
				holder = new ViewHolder();
				
				view.setTag(holder);
				
				holder.image = (ImageView) view.findViewById(android.R.id.icon);
				holder.text1 = (TextView) view.findViewById(android.R.id.text1);
				holder.text2 = (TextView) view.findViewById(android.R.id.text2);
				holder.hint  = (TextView) view.findViewById(android.R.id.hint);
				
				if (mTextColors != null) {
					holder.text1.setTextColor(mTextColors[0]);
					holder.text2.setTextColor(mTextColors[1]);
					holder.hint.setTextColor(mTextColors[1]);
				}
			} else {
				holder = (ViewHolder) view.getTag();
			}
			
			boolean enabled = item.state == STATE_ENABLED;
			
			if (Preferences.loadIcons) {
				holder.image.setVisibility(View.VISIBLE);
				// The subtitle is what getApkIcon receives, and disabled or busy rows get a
				// half-transparent icon.
				holder.image.setImageDrawable(Utils.getApkIcon(item.subtitle));
				holder.image.setAlpha(enabled ? 1.0f : 0.5f);
			} else {
				holder.image.setVisibility(View.GONE);
			}
			
			holder.text1.setText(item.title);
			holder.text2.setText(item.subtitle);
			// Busy rows hide the hint, and an empty or null hint collapses the view.
			holder.hint.setText((item.state == STATE_BUSY) ? null : item.signature);
			holder.hint.setVisibility(((holder.hint.getText() != null) && holder.hint.getText().length() > 0) ? View.VISIBLE : View.GONE);
			
			view.setEnabled(enabled);
			holder.text1.setEnabled(enabled);
			holder.text2.setEnabled(enabled);
			holder.hint.setEnabled(enabled);
		}
		
		return view;
	}
	
	public ListItem addItem(String title, String description, String hint, int id, boolean enabled) {
		final ListItem item = new ListItem(title, description, hint, id, enabled);
		
		synchronized (this) {
			mList.add(item);
		}
		
		return item;
	}
	
	public ListItem addCaption(String title, int id) {
		final ListItem item = new ListItem(title != null ? title : mContext.getString(id));
		
		item.type = TYPE_CAPTION;
		item.meta = id;
		
		synchronized (this) {
			mList.add(item);
		}
		
		return item;
	}
	
	public ListItem addCustom(View view) {
		final ListItem item = new ListItem(null);
		
		item.type = TYPE_CUSTOM;
		item.view = view;
		
		synchronized (this) {
			mList.add(item);
		}
		
		return item;
	}
	
	@Override
	public boolean isEnabled(int position) {
		ListItem item = getItem(position);
		
		// Captions are not enabled, so the list does not let them be clicked or selected;
		// returning false from areAllItemsEnabled makes it ask for each position.
		return item.isCustom() || item.isItem();
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
	
	public boolean isItemClickable(int position) {
		// Captions and custom rows stay clickable even while entries are blocked.
		return mDisabledPosition <= 0 || !getItem(position).isItem();
	}
	
	public void notifyDisabled(int position) {
		mDisabledPosition = position;
		
		// Removing first restarts the 500 ms window on each call, so rapid calls keep entries
		// blocked until 500 ms after the last one.
		HANDLER.removeCallbacks(mDisabledPositionRunnable);
		HANDLER.postDelayed(mDisabledPositionRunnable, 500);
	}

	@Override
	public int getCount() {
		synchronized (this) {
			return mList.size();
		}
	}
	
	@Override
	public ListItem getItem(int position) {
		synchronized (this) {
			return mList.get(position);
		}
	}
	
	@Override
	public long getItemId(int id) {
		return 0;
	}
	
	public ListItem remove(int position) {
		synchronized (this) {
			return mList.remove(position);
		}
	}
	
	public ListItem move(int position, int desired) {
		synchronized (this) {
			// desired indexes the list after removal: moving 0 to 2 in [A, B, C] gives [B, C, A].
			final ListItem item = mList.remove(position);
			
			mList.add(desired, item);
			
			return item;
		}
	}
	
	private static class ViewHolder {
		public ImageView image;
		public TextView text1;
		public TextView text2;
		public TextView hint;
	}
}
