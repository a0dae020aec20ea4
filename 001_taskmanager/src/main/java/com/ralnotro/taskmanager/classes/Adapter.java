/*
 * Backs a ListView from a list of maps, each holding a title, source, description and an integer
 * row type under short string keys. getView picks a builder for each type: dividers, captions and
 * regular rows are built or recycled. Each built view is tagged, so a recycled view of another
 * kind is rebuilt rather than reused, while the three custom types return views stored in public
 * fields. The divider drawable and caption height are read from the theme once, in the
 * constructor. notifyDisabled starts a short-lived thread that, for half a second, makes isEnabled
 * refuse rows at or after a given position.
 */
package com.ralnotro.taskmanager.classes;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnotro.taskmanager.Main;
import com.ralnotro.taskmanager.R;
import com.ralnotro.taskmanager.utils.SettingsContainer;
import com.ralnotro.taskmanager.utils.Support;
import com.ralnotro.taskmanager.utils.SystemDump;
import com.ralnotro.taskmanager.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Custom adapter for ListView
 */
public class Adapter extends BaseAdapter {
	/** Caption */
	public static final int TYPE_CAPTION = 1;

	/** Divider */
	public static final int TYPE_DIVIDER = 0;

	/** Custom view */
	public static final int TYPE_CUSTOM_1 = 5;

	/** Custom view */
	public static final int TYPE_CUSTOM_2 = 6;

	/** Custom view */
	public static final int TYPE_CUSTOM_3 = 7;

	/** Interactive element */
	public static final int TYPE_ITEM = 2;

	/** Interactive element(disabled) */
	public static final int TYPE_ITEM_DISABLED = 3;

	/** Interactive element(progress indication) */
	public static final int TYPE_ITEM_PROCESSING = 4;

	/**
	 * Must exceed the largest type value (7) because getItemViewType returns the stored type as
	 * is, and the framework expects values below this count.
	 */
	public static final int TYPES = 8;
	/**
	 * Keys used in every row map; both add methods write all four, and getView and isEquals read
	 * them back.
	 */
	public static final String POINTER_TITLE = "p0";
	public static final String POINTER_SOURCE = "p1";
	public static final String POINTER_DESCRIPTION = "p2";
	public static final String POINTER_TYPE = "i";

	public View mCustom1; // custom view for TYPE_CUSTOM_1
	public View mCustom2; // custom view for TYPE_CUSTOM_2
	public View mCustom3; // custom view for TYPE_CUSTOM_3

	/**
	 * Boxed Integer tags compared with equals in the make methods; a recycled view whose tag
	 * differs is discarded and a new one is built.
	 */
	private static final Object TAG_ELEMENT = 0; // list item
	private static final Object TAG_CAPTION = 1; // caption
	private static final Object TAG_DIVIDER = 2; // divider

	/**
	 * 0 means no range is disabled; a positive value makes isEnabled refuse rows at or after it.
	 */
	private int mDisabledPosition = 0; // first disabled (processed) position
	private DisableThread mDisableThread = null; // processing thread

	private ArrayList<Map<String, Object>> mList;
	private Context mContext;

	private final int DIVIDER_RESOURCE;
	private final int DEFAULT_CAPTION_HEIGHT;

	/**
	 * Constructor
	 * @param context
	 * @param list list
	 */
	public Adapter(Context context, ArrayList<Map<String, Object>> list) {
		mList = list;
		mContext = context;
		// Fallback kept if resolving the theme's list divider throws.
		int resource = android.R.drawable.divider_horizontal_dark;

		try {
			TypedValue typedValue = new TypedValue();
			context.getTheme().resolveAttribute(android.R.attr.listDivider, typedValue, true);
			resource = typedValue.resourceId;
		} catch (Exception e) {}

		DIVIDER_RESOURCE = resource;

		// Resolves the theme's list separator style; its height attribute becomes the caption
		// height below.
		TypedValue typedValue = new TypedValue();
		context.getTheme().resolveAttribute(android.R.attr.listSeparatorTextViewStyle, typedValue, true);

		int size = 0;

		// The height is tried under layout_height first, then under height; if both lookups throw,
		// captions wrap their content.
		try {
			int[] attrs = { android.R.attr.layout_height };
			TypedArray styleArray = context.obtainStyledAttributes(typedValue.resourceId, attrs);
			size = styleArray.getLayoutDimension(0, "layout_height");
			styleArray.recycle();
		} catch (Exception ee) {
			try {
				int[] attrs = { android.R.attr.height };
				TypedArray styleArray = context.obtainStyledAttributes(typedValue.resourceId, attrs);
				size = styleArray.getLayoutDimension(0, "height");
				styleArray.recycle();
			} catch (Exception eee) {
				size = ViewGroup.LayoutParams.WRAP_CONTENT;
			}
		}

		DEFAULT_CAPTION_HEIGHT = size;
	}

	@Override
	public int getItemViewType(int position) {
		// Falls back to 0 (TYPE_DIVIDER) when the lookup throws, for example when the map has no
		// type or it is not an Integer.
		int result = 0;

		try {
			result = (Integer) mList.get(position).get(POINTER_TYPE);
		} catch (Exception e) {}

		return result;
	}

	@Override
	public int getViewTypeCount() {
		return TYPES;
	}

	/**
	 * Prepare divider
	 * @param oldView old view for reusing
	 * @return divider
	 */
	public View makeDivider(View oldView) {
		ViewGroup group = null;
		
		// A recycled view is kept only when its tag marks it as a divider; a null oldView takes
		// the else branch and leaves group null, so a new one is built.
		if (oldView != null && !(oldView.getTag().equals(TAG_DIVIDER))) { // if something different
			group = null;
		} else {
			group = (ViewGroup) oldView;
		}
		
		if (group == null || !(group instanceof LinearLayout)) {
			group = new LinearLayout(mContext);
			View divider = new View(mContext);
			
			divider.setBackgroundResource(DIVIDER_RESOURCE);
			// The divider thickness is the density factor truncated to an int, with a minimum of 1
			// px: a factor of 1.5 gives 1 px and 3.0 gives 3 px.
			divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ((int) Main.SCREEN_DENSITY > 0) ? (int) Main.SCREEN_DENSITY : 1));
			
			group.addView(divider);
			group.setTag(TAG_DIVIDER);
		}
		
		return group;
	}

	/**
	 * Prepare caption
	 * @param oldView old view for reusing
	 * @param caption caption
	 * @return caption
	 */
	private View makeCaption(View oldView, String caption) {
		ViewGroup group = null;
		TextView clone = null;
		
		if (oldView != null && !(oldView.getTag().equals(TAG_CAPTION))) { // if something different
			group = null;
		} else {
			group = (ViewGroup) oldView;
		}
		
		if (group == null || !(group instanceof LinearLayout)) {
			group = new LinearLayout(mContext);
			// The platform's preference category layout supplies the caption text view, sized to
			// the height taken from the theme.
			clone = (TextView) LayoutInflater.from(mContext).inflate(android.R.layout.preference_category, null, false);
			group.addView(clone, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DEFAULT_CAPTION_HEIGHT));
			
			int padding = (int) Main.SCREEN_DENSITY; 
			padding = (padding > 0 ) ? padding : 1;
			
			group.setPadding(0, padding, 0, padding); // resolution correction
			group.setTag(TAG_CAPTION);
		} else {
			// A reused caption keeps its single TextView child, so only the text is replaced.
			clone = (TextView) group.getChildAt(0);
		}
		
		clone.setText(caption);
			
		return group;
	}

	/**
	 * Prepare list element
	 * @param oldView old view for reusing
	 * @param parent parent view
	 * @param title title
	 * @param packageName package name or service class
	 * @param summary summary
	 * @param enabled elements state
	 * @return list element
	 */
	private View inflate(View oldView, ViewGroup parent, Object title, Object packageName, Object summary, boolean enabled) {
		ViewGroup group = null;
		
		if (oldView != null && !(oldView.getTag().equals(TAG_ELEMENT))) { // if something different
			group = null;
		} else {
			group = (ViewGroup) oldView;
		}
		
		if (group == null || !(group instanceof LinearLayout)) {
			// The parent is passed only for layout parameters; the view is not attached here.
			group = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.list, parent, false);
			group.setTag(TAG_ELEMENT);
		}
		
		ImageView icon = (ImageView) group.findViewById(android.R.id.icon);
		TextView t1 = (TextView) group.findViewById(android.R.id.text1);
		TextView t2 = (TextView) group.findViewById(android.R.id.text2);
		TextView hint = (TextView) group.findViewById(android.R.id.hint);

		// The source value is used as the package name for the icon lookup, so it must be a String
		// whenever icons are loaded.
		if (SettingsContainer.sLoadIcons) {
			icon.setVisibility(View.VISIBLE);
			icon.setImageDrawable(Utils.getApkIcon(mContext, (String)packageName));
			
			if (SystemDump.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB) {
				// A half-transparent icon marks disabled and processing rows.
				Support.setAlpha(icon, (enabled) ? 1.0f : 0.5f);
			}
		} else {
			icon.setVisibility(View.GONE);
		}
		
		t1.setText((CharSequence) title);
		t2.setText((CharSequence) packageName);
		hint.setText((CharSequence) summary);
		// The hint is hidden when the summary is null or empty; TYPE_ITEM_DISABLED rows always
		// pass null, so their hint is always hidden.
		hint.setVisibility(((summary != null) && (((CharSequence) summary).length() > 0)) ? View.VISIBLE : View.GONE);
		
		group.setEnabled(enabled);
		t1.setEnabled(enabled);
		t2.setEnabled(enabled);
		hint.setEnabled(enabled);
		
		return group;
	}

	@Override
	public View getView(int position, View oldView, ViewGroup parent) {
		// Positions past the end return null instead of throwing.
		if (position >= mList.size()) {
			return null;
		}

		View result = null;

		switch ((Integer) mList.get(position).get(POINTER_TYPE)) {
			case TYPE_DIVIDER:
				result = makeDivider(oldView);
				break;

			case TYPE_CAPTION:
				result = makeCaption(oldView, (String) mList.get(position).get(POINTER_TITLE));
				break;

			case TYPE_ITEM:
				result = inflate(oldView, parent, mList.get(position).get(POINTER_TITLE), mList.get(position)
						.get(POINTER_SOURCE), mList.get(position).get(POINTER_DESCRIPTION), true);
				break;

			case TYPE_ITEM_DISABLED:
				result = inflate(oldView, parent, mList.get(position).get(POINTER_TITLE), mList.get(position)
						.get(POINTER_SOURCE), null, false);
				break;

			case TYPE_ITEM_PROCESSING:
				result = inflate(oldView, parent, mList.get(position).get(POINTER_TITLE), mList.get(position)
						.get(POINTER_SOURCE), mList.get(position).get(POINTER_DESCRIPTION), false);
				break;

			// Custom rows return the stored field views untouched, ignoring oldView.
			case TYPE_CUSTOM_1:
				result = mCustom1;
				break;

			case TYPE_CUSTOM_2:
				result = mCustom2;
				break;

			case TYPE_CUSTOM_3:
				result = mCustom3;
				break;
				
			// An unknown type hands back the recycled view as is.
			default:
				result = oldView;
				break;
		}

		return result;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		// Rows are not exposed through getItem; callers test their content with isEquals.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Check for content using equals()
	 * 
	 * @param position position
	 * @param pointer offset
	 * @param value value
	 * @return false if no element, otherwise result of equals()
	 */
	public boolean isEquals(int position, String pointer, Object value) {
		// The position must lie within the list; a missing key or a null value gives false.
		Object v = mList.get(position).get(pointer);
		
		if (v == null) { // if no element
			return false;
		}
		
		return v.equals(value);
	}

	/**
	 * Add item
	 * 
	 * @param title title
	 * @param source source
	 * @param description description
	 * @param type type
	 */
	public void add(Object title, Object source, Object description, int type) {
		Map<String, Object> map = new HashMap<String, Object>();

		map.put(POINTER_TITLE, title);
		map.put(POINTER_SOURCE, source);
		map.put(POINTER_DESCRIPTION, description);
		map.put(POINTER_TYPE, type);

		mList.add(map);
	}
	
	/**
	 * Insert item
	 * @param position position
	 * @param title title
	 * @param source source
	 * @param description description
	 * @param type type
	 */
	public void add(int position, Object title, Object source, Object description, int type) {
		// The position goes straight to ArrayList.add, so it must be between 0 and the current
		// size.
		Map<String, Object> map = new HashMap<String, Object>();

		map.put(POINTER_TITLE, title);
		map.put(POINTER_SOURCE, source);
		map.put(POINTER_DESCRIPTION, description);
		map.put(POINTER_TYPE, type);

		mList.add(position, map);
	}

	@Override
	public boolean isEnabled(int position) {
		int indicator = (Integer) mList.get(position).get(POINTER_TYPE);
		// A row is clickable when no disabled range is active or the row lies before it, and its
		// type is at least TYPE_ITEM, which covers items, disabled and processing rows and the
		// three custom types. For example, with mDisabledPosition 3 a TYPE_ITEM row at 2 is
		// enabled and one at 3 is not.
		return ((mDisabledPosition <= 0) || (position < mDisabledPosition)) && indicator >= TYPE_ITEM;
	}

	/**
	 * Set element to be inactive
	 * 
	 * @param pos position
	 */
	public void notifyDisabled(int pos) {
		// Interrupting the previous thread keeps it from clearing the new range when its own half
		// second ends.
		if (mDisableThread != null) {
			mDisableThread.interrupt();
		}

		mDisableThread = new DisableThread(pos);
	}

	/**
	 * Thread for disabling items from the given position for a short time
	 */
	private class DisableThread extends Thread {
		/**
		 * Constructor
		 * @param pos position
		 */
		public DisableThread(int pos) {
			// The range is set before the thread starts, so it takes effect at once, on the
			// calling thread.
			mDisabledPosition = pos;
			this.start();
		}

		@Override
		public void run() {
			try {
				// After 500 ms the range is cleared, unless an interrupt ended the sleep early or
				// arrived after it.
				Thread.sleep(500);
			} catch (Exception e) {
				return;
			}

			if (!this.isInterrupted()) {
				mDisabledPosition = 0;
				mDisableThread = null;
			}
		}
	};
}
