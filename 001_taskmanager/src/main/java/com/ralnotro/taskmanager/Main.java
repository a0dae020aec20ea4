/*
 * Shows device memory and the running applications, and lets the user stop, exclude, switch to or
 * inspect each one. onResume calls refreshList, which recycles the old rows' SinglePackage
 * objects, clears the adapter and rebuilds it from Collector: a caption with the reused memory
 * header, then the active, background and excluded sections. Each application row owns a
 * SinglePackage whose memory and stop callbacks are posted through mHandler before they touch the
 * adapter. Tapping a row opens a command dialog; stopping marks the row busy until its callback
 * removes it or enables it again.
 */
package com.ralnotro.taskmanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralnotro.taskmanager.util.Collector;
import com.ralnotro.taskmanager.util.Manager;
import com.ralnotro.taskmanager.util.Preferences;
import com.ralnotro.taskmanager.util.SinglePackage;
import com.ralnotro.taskmanager.util.StateAdapter;
import com.ralnotro.taskmanager.util.StateAdapter.ListItem;
import com.ralnotro.taskmanager.util.Utils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The launcher screen: memory header, then active, background and excluded applications. An
 * application row keeps its SinglePackage in extra and its section caption in meta.
 */
public class Main extends Activity implements AdapterView.OnItemClickListener {
	/**
	 * Menu item ids. onCreateOptionsMenu adds them in this order with the same order value, so an
	 * id is also the item's position, and doActionAdditional switches on the same values.
	 */
	private static final int MENU_OPTIONS_REFRESH = 0;
	private static final int MENU_OPTIONS_CLEARALL = 1;
	private static final int MENU_OPTIONS_CLEARIGNORE = 2;
	private static final int MENU_OPTIONS_SERVICES = 3;
	private static final int MENU_OPTIONS_HISTORY = 4;
	private static final int MENU_OPTIONS_INFORMATION = 5;
	private static final int MENU_OPTIONS_SETTINGS = 6;
	private static final int MENU_OPTIONS_ABOUT = 7;

	/**
	 * Commands of an application row, in the order of its dialog.
	 */
	private static final int COMMAND_EXPAND = 0;
	private static final int COMMAND_STOP = 1;
	private static final int COMMAND_STATUS = 2;
	private static final int COMMAND_EXCLUDE = 3;

	/**
	 * Medium date and time for the install and update rows of the details dialog; the default
	 * locale is read once, when the class loads.
	 */
	private static final DateFormat FORMATTER = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());

	/**
	 * Display density, set in onCreate.
	 */
	public static float SCREEN_DENSITY = 1f;

	/**
	 * Created with the activity, on its thread; SinglePackage callbacks post through it so each
	 * adapter change after a memory or stop result runs there.
	 */
	private final Handler mHandler = new Handler();
	private StateAdapter mAdapter;
	private ListView mListView;
	/**
	 * Inflated once and added again as a custom row on each rebuild, so its button listener is set
	 * only once.
	 */
	private View mHeader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SCREEN_DENSITY = getResources().getDisplayMetrics().density;

		// Content layout
		mListView = new ListView(this);
		mListView.setOnItemClickListener(this);
		LinearLayout bodyLayout = new LinearLayout(this);
		bodyLayout.setOrientation(LinearLayout.VERTICAL);
		bodyLayout.addView(mListView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		setContentView(bodyLayout);
		Utils.resetListPadding(mListView);

		// Memory header, kept across rebuilds
		mHeader = LayoutInflater.from(this).inflate(R.layout.list_header, mListView, false);
		// Clears memory: killAllProcesses gets the inverse of the ignoreActive setting, then a
		// toast and a full rebuild show what is left.
		mHeader.findViewById(android.R.id.button1).setOnClickListener(v -> {
			Manager.killAllProcesses(!Preferences.ignoreActive, false);
			Utils.showToast(R.string.text_cleared, false);
			refreshList();
		});

		mAdapter = new StateAdapter(this);
		mListView.setAdapter(mAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Also runs right after onCreate, so this is the first fill too; coming back from Settings
		// or another screen rebuilds the list with fresh data.
		refreshList();
	}

	@Override
	protected void onDestroy() {
		recyclePackages();
		super.onDestroy();
	}

	private void recyclePackages() {
		// Only application rows carry a SinglePackage in extra; the instanceof test skips caption
		// and header rows.
		for (int i = 0; i < mAdapter.getCount(); i++) {
			if (mAdapter.getItem(i).extra instanceof SinglePackage) {
				((SinglePackage) mAdapter.getItem(i).extra).recycle();
			}
		}
	}

	/*
	 * Rebuild the list
	 */
	private void refreshList() {
		// Must come before clear, because once the adapter is emptied the old packages can no
		// longer be reached to recycle them.
		recyclePackages();
		mAdapter.clear();

		mAdapter.addCaption(null, R.string.divider_title_memory);
		mAdapter.addCustom(mHeader);
		// The header view is reused, so its texts and bar are refreshed on every rebuild.
		refreshHeader();

		// One snapshot serves both passes, so each header lands under active or under background
		// by its flag at this moment, never both.
		ArrayList<Collector.ProcessHeader> headers = Collector.getProcessHeaders();
		addPackages(headers, true, R.string.divider_title_active);
		addPackages(headers, false, R.string.divider_title_background);
		// Null matches every entry, so all excluded packages are listed whatever their active
		// state.
		addPackages(Collector.getExcluded(), null, R.string.divider_title_excluded);

		// Called only after all sections are built, so each caption is checked against its final
		// rows; the tests expect an empty section's caption to be absent.
		mAdapter.removeSingleTitle(R.string.divider_title_active);
		mAdapter.removeSingleTitle(R.string.divider_title_background);
		mAdapter.removeSingleTitle(R.string.divider_title_excluded);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Adds a caption and the headers whose active flag is the given one (any, when null). Each row
	 * asks for the memory of its package and shows it as its hint.
	 */
	private void addPackages(ArrayList<Collector.ProcessHeader> headers, Boolean active, int caption) {
		// The caption is added even when no header matches; refreshList removes such captions
		// later.
		mAdapter.addCaption(null, caption);
		for (Collector.ProcessHeader header : headers) {
			// A null active means no filter; otherwise the header's flag must equal it, so active
			// true skips a background header.
			if (active == null || header.active == active) {
				// The caption id goes in as meta, which onItemClick reads to tell excluded rows
				// apart; the subtitle is the package name every command uses.
				final ListItem item = mAdapter.addItem(header.title, header.name, null, caption, true);
				item.extra = new SinglePackage(header.name, (packageName, memory) -> mHandler.post(() -> {
					// Memory is divided by 1024 and shown with one decimal, so 51200 reads 50.0
					// MB; the default locale picks the decimal sign.
					item.signature = String.format(Locale.getDefault(), "%.1f MB", memory / 1024f);
					mAdapter.notifyDataSetChanged();
				}));
			}
		}
	}

	private void refreshHeader() {
		Collector.MemoryInfo mi = Collector.getMemoryInfo();
		((TextView) mHeader.findViewById(android.R.id.text1)).setText(mi.memory);
		((TextView) mHeader.findViewById(android.R.id.text2)).setText(mi.processes + " / " + mi.services);
		ProgressBar bar = (ProgressBar) mHeader.findViewById(android.R.id.progress);
		// The bar's range is Manager.MEMORY_SIZE, so mi.progress is read on that scale.
		bar.setMax(Manager.MEMORY_SIZE);
		bar.setProgress(mi.progress);
	}

	/*
	 * Item click listener (application commands)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final ListItem item = mAdapter.getItem(position);
		// Captions, the header and rows still busy stopping get no dialog, which keeps a second
		// stop from starting on the same row.
		if (!mAdapter.isItemClickable(position) || !item.isItem() || item.state != StateAdapter.STATE_ENABLED) {
			return;
		}

		final boolean excluded = item.meta == R.string.divider_title_excluded;
		// The order must match the COMMAND constants, because the dialog passes the tapped index
		// as which; the last entry reads include or exclude by section.
		String[] commands = { getString(R.string.menu_expand), getString(R.string.menu_stop), getString(R.string.menu_status),
				getString(excluded ? R.string.menu_include : R.string.menu_exclude) };
		new AlertDialog.Builder(this).setTitle(item.title).setItems(commands, (dialog, which) -> {
			switch (which) {
			case COMMAND_EXPAND:
				Manager.switchToProcess(item.subtitle);
				break;
			case COMMAND_STOP:
				if (excluded) {
					new AlertDialog.Builder(this).setTitle(R.string.dialog_caption_confirmation).setMessage(R.string.dialog_message_stopexcluded)
							.setPositiveButton(R.string.dialog_button_stop, (d, w) -> stopPackage(item))
							.setNegativeButton(R.string.dialog_button_no, null).show();
				} else {
					stopPackage(item);
				}
				break;
			case COMMAND_STATUS:
				showDetails(item);
				break;
			case COMMAND_EXCLUDE:
				if (excluded) {
					Collector.deleteExcluded(item.subtitle);
				} else {
					Collector.addExcluded(item.subtitle);
				}
				// Excluding or including moves the package to another section, hence the full
				// rebuild.
				refreshList();
				break;
			}
		}).show();
	}

	/**
	 * The row stays busy while its package stops; a stopped package's row goes, else the row is
	 * enabled again.
	 */
	private void stopPackage(final ListItem item) {
		item.state = StateAdapter.STATE_BUSY;
		mAdapter.notifyDataSetChanged();
		((SinglePackage) item.extra).stop((packageName, killed) -> mHandler.post(() -> {
			// The row is searched again by identity because a rebuild may have run during the
			// stop; -1 means it is no longer listed.
			int position = -1;
			for (int i = 0; i < mAdapter.getCount(); i++) {
				if (mAdapter.getItem(i) == item) {
					position = i;
				}
			}
			// A killed package that is still listed loses its row and removeSingleTitle gets its
			// caption; in every other case, including a killed row that a rebuild already dropped,
			// the item is set enabled again.
			if (killed && position >= 0) {
				mAdapter.remove(position);
				mAdapter.removeSingleTitle(item.meta);
				mAdapter.notifyDisabled(position);
			} else {
				item.state = StateAdapter.STATE_ENABLED;
			}
			// Memory figures change after a stop, so the header is refreshed either way.
			refreshHeader();
			mAdapter.notifyDataSetChanged();
		}), false, false);
	}

	private void showDetails(ListItem item) {
		// Each entry is a label and a value, shown in the two text views of list_dialog.
		ArrayAdapter<String[]> detailsAdapter = new ArrayAdapter<String[]>(this, 0) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = (convertView != null) ? convertView : LayoutInflater.from(Main.this).inflate(R.layout.list_dialog, parent, false);
				((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position)[0]);
				((TextView) view.findViewById(android.R.id.text2)).setText(getItem(position)[1]);
				return view;
			}
		};

		// A package the package manager doesn't know shows only its processes, services and tasks.
		String packageName = item.subtitle;
		PackageInfo info = null;
		// Any exception from the lookup leaves info null, not only an unknown name.
		try {
			info = Application.obtainPackageManager().getPackageInfo(packageName, 0);
		} catch (Exception e) {
		}
		if (info != null) {
			// The UID row comes first, as "UID 10035 com.example.mail" in ScreensTest; the dates
			// and the system flag come after the process, service and task rows.
			detailsAdapter.add(new String[] { getString(R.string.status_title, info.applicationInfo.uid), packageName });
		}
		for (Collector.Process process : Collector.getAttachedProcesses(packageName)) {
			detailsAdapter.add(new String[] { getString(R.string.status_process, process.id), process.name });
		}
		for (Collector.Service service : Collector.getServices(packageName, true, true)) {
			detailsAdapter.add(new String[] { getString(R.string.status_service, service.id, service.foreground ? "FG" : "BG"), service.className });
		}
		for (Collector.Task task : Collector.getTasks(packageName)) {
			detailsAdapter.add(new String[] { getString(R.string.status_task, task.id), task.name });
		}
		if (info != null) {
			detailsAdapter.add(new String[] { getString(R.string.status_installdate), FORMATTER.format(info.firstInstallTime) });
			detailsAdapter.add(new String[] { getString(R.string.status_updatedate), FORMATTER.format(info.lastUpdateTime) });
			if ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
				// The system-app row has no value, so its second text view gets null.
				detailsAdapter.add(new String[] { getString(R.string.status_systemapp), null });
			}
		}

		// The adapter gets no click listener, so the rows only display; OK closes the dialog.
		new AlertDialog.Builder(this).setTitle(item.title).setPositiveButton(android.R.string.ok, null).setAdapter(detailsAdapter, null).show();
	}

	/*
	 * Menu
	 */
	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Only refresh always sits in the action bar.
		menu.add(0, MENU_OPTIONS_REFRESH, 0, R.string.menu_refresh).setIcon(R.drawable.ic_action_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(0, MENU_OPTIONS_CLEARALL, 0, R.string.menu_clearall);
		menu.add(0, MENU_OPTIONS_CLEARIGNORE, 0, R.string.menu_clearignore);
		menu.add(0, MENU_OPTIONS_SERVICES, 0, R.string.menu_services);
		menu.add(0, MENU_OPTIONS_HISTORY, 0, R.string.menu_history);
		menu.add(0, MENU_OPTIONS_INFORMATION, 0, R.string.menu_information);
		menu.add(0, MENU_OPTIONS_SETTINGS, 0, R.string.menu_settings);
		menu.add(0, MENU_OPTIONS_ABOUT, 0, R.string.menu_about);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		doActionAdditional(item.getItemId());
		return true;
	}

	/**
	 * The one handler of the menu commands.
	 */
	public void doActionAdditional(int id) {
		switch (id) {
		case MENU_OPTIONS_REFRESH:
			refreshList();
			mListView.setSelection(0);
			break;
		case MENU_OPTIONS_CLEARALL:
			confirm(R.string.dialog_message_clearall, () -> {
				// No-root and success each get a toast; any other result shows none, but the list
				// is rebuilt either way.
				int result = Manager.clearAllProcessesIncludeLowLevel();
				if (result == Manager.CLEAR_LOW_LEVEL_NO_ROOT) {
					Utils.showToast(R.string.text_root, false);
				} else if (result == Manager.CLEAR_LOW_LEVEL_SUCCESS) {
					Utils.showToast(R.string.text_cleared, false);
				}
				refreshList();
			});
			break;
		case MENU_OPTIONS_CLEARIGNORE:
			confirm(R.string.dialog_message_clearexcluded, () -> {
				Collector.clearExcluded();
				refreshList();
			});
			break;
		case MENU_OPTIONS_SERVICES:
			startActivity(new Intent(this, Services.class));
			break;
		case MENU_OPTIONS_HISTORY:
			startActivity(new Intent(this, History.class));
			break;
		case MENU_OPTIONS_INFORMATION:
			startActivity(new Intent(this, Information.class));
			break;
		case MENU_OPTIONS_SETTINGS:
			startActivity(new Intent(this, Settings.class));
			break;
		case MENU_OPTIONS_ABOUT:
			new AlertDialog.Builder(this).setTitle(R.string.caption).setMessage(Utils.getProgramVersion()).setPositiveButton(android.R.string.ok, null).show();
			break;
		}
	}

	private void confirm(int message, Runnable action) {
		// The action runs only from the positive button; the negative one just dismisses.
		new AlertDialog.Builder(this).setTitle(R.string.dialog_caption_confirmation).setMessage(message)
				.setPositiveButton(R.string.dialog_button_yes, (dialog, which) -> action.run())
				.setNegativeButton(R.string.dialog_button_no, null).show();
	}
}
