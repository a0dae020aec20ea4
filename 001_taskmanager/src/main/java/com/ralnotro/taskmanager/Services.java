/*
 * Shows running services from Collector in a StateAdapter, grouped under a foreground caption and
 * then a background caption. Each row keeps its Service object, and tapping a row opens a dialog
 * with the owning app's uid and package, the service id, its FG or BG state and its class name.
 * Refresh rebuilds the list and scrolls back to the top.
 */
package com.ralnotro.taskmanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnotro.taskmanager.util.Collector;
import com.ralnotro.taskmanager.util.Collector.Service;
import com.ralnotro.taskmanager.util.StateAdapter;
import com.ralnotro.taskmanager.util.Utils;

import java.util.ArrayList;

/**
 * Shows services, split into foreground and background ones.
 */
public class Services extends Activity implements AdapterView.OnItemClickListener {
	private static final int MENU_OPTIONS_REFRESH = 0;

	private StateAdapter mAdapter;
	private ListView mListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// Content layout
		mListView = new ListView(this);
		mListView.setOnItemClickListener(this);
		LinearLayout bodyLayout = new LinearLayout(this);
		bodyLayout.setOrientation(LinearLayout.VERTICAL);
		bodyLayout.addView(mListView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		setContentView(bodyLayout);
		Utils.resetListPadding(mListView);

		// Initialize content
		mAdapter = new StateAdapter(this);
		mListView.setAdapter(mAdapter);
		refreshList();
	}

	/*
	 * Refresh services
	 */
	private void refreshList() {
		// The same list is walked twice, so each group keeps the collector's order.
		ArrayList<Service> services = Collector.getServices(null, false, true);
		mAdapter.clear();

		// Draw foreground services
		boolean drawCaption = false;
		for (Service service: services) {
			if (service.foreground) {
				// The caption is added lazily, so a group with no services gets no header.
				if (!drawCaption) {
					drawCaption = true;
					mAdapter.addCaption(null, R.string.divider_title_foreground_services);
				}
				// The Service is stored in extra so onItemClick can recover it; rows whose extra
				// is null are ignored there.
				mAdapter.addItem(service.getTitle(), service.className, null, 0, true).extra = service;
			}
		}

		// Draw background services
		drawCaption = false;
		for (Service service: services) {
			if (!service.foreground) {
				if (!drawCaption) {
					drawCaption = true;
					mAdapter.addCaption(null, R.string.divider_title_background_services);
				}
				mAdapter.addItem(service.getTitle(), service.className, null, 0, true).extra = service;
			}
		}
		// The adapter is notified once, after all rows are added.
		mAdapter.notifyDataSetChanged();
	}

	/*
	 * Item click listener (show details)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Service service = (Service) mAdapter.getItem(position).extra;
		if (service != null) {
			// Resource 0 is passed because getView is overridden. Each item is a two-string array
			// holding a caption and a value, inflated from list_dialog and reusing convertView
			// when one is given.
			ArrayAdapter<String[]> detailsAdapter = new ArrayAdapter<String[]>(this, 0) {
				private LayoutInflater mInflater;

				{
					mInflater = LayoutInflater.from(Services.this);
				}

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					ViewGroup view = (ViewGroup) ((convertView != null) ? convertView : mInflater.inflate(R.layout.list_dialog, parent, false));
					((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position)[0]);
					((TextView) view.findViewById(android.R.id.text2)).setText(getItem(position)[1]);
					return view;
				}
			};

			// Prepare details content
			ApplicationInfo appInfo = null;
			// A failed lookup, such as for a package gone since collection, is swallowed, and the
			// uid row is then omitted.
			try {
				appInfo = Application.obtainPackageManager().getApplicationInfo(service.packageName, 0);
			} catch (Exception e) {
			}
			if (appInfo != null) {
				detailsAdapter.add(new String[] { getString(R.string.status_title, appInfo.uid), service.packageName });
			}
			String servicePackage = service.packageName;
			// For a class inside the package the prefix is cut, e.g. com.example.app plus
			// com.example.app.SyncService gives ".SyncService". A class named exactly like the
			// package would leave an empty string, so it falls back to the full name.
			String serviceTitle = service.className.startsWith(servicePackage) ? service.className.substring(servicePackage.length()) : service.className;
			if (serviceTitle.length() == 0) {
				serviceTitle = service.className;
			}
			detailsAdapter.add(new String[] { getString(R.string.status_service, service.id, service.foreground ? "FG" : "BG"), serviceTitle });

			// Show details dialog
			new AlertDialog.Builder(this).setTitle(service.getTitle()).setPositiveButton(android.R.string.ok, null).setAdapter(detailsAdapter, null).show();
		}
	}

	/*
	 * Menu
	 */
	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_OPTIONS_REFRESH, 0, R.string.menu_refresh).setIcon(R.drawable.ic_action_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case MENU_OPTIONS_REFRESH:
			refreshList();
			// Scrolls back to the top after the rebuild, since the old scroll position may no
			// longer match the new rows.
			mListView.setSelection(0);
			break;
		case android.R.id.home:
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

}
