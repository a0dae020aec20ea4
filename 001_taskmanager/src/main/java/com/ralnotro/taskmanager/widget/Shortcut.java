/*
 * One activity serves two roles. When a launcher asks for ACTION_CREATE_SHORTCUT, it returns a
 * shortcut that opens this same activity. Any other launch shows a yes/no dialog that, on yes,
 * kills processes through Manager and shows a cleared message. Every path ends by finishing the
 * activity.
 */
package com.ralnotro.taskmanager.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import com.ralnotro.taskmanager.R;
import com.ralnotro.taskmanager.util.Manager;
import com.ralnotro.taskmanager.util.Preferences;
import com.ralnotro.taskmanager.utils.SystemDump;
import com.ralnotro.taskmanager.utils.Utils;

public class Shortcut extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (Intent.ACTION_CREATE_SHORTCUT.equals(getIntent().getAction())) {
			// Points the shortcut back at this class. Launched from the shortcut, the intent lacks
			// the CREATE_SHORTCUT action and so reaches the dialog branch.
			Intent shortcutIntent = new Intent(this, Shortcut.class);
			shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			
			Intent intent = new Intent();
			intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
			intent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
					getString(R.string.text_clear));
			intent.putExtra(Intent.EXTRA_SHORTCUT_ICON,
					BitmapFactory.decodeResource(getResources(),
							R.drawable.ic_launcher));
			
			setResult(RESULT_OK, intent);
			finish();
		} else {
			// Themes only the dialog, through a wrapper: Holo from Honeycomb on, otherwise the
			// classic theme.
			AlertDialog.Builder dialog = new AlertDialog.Builder(
					new ContextThemeWrapper(this,
							SystemDump.getSdkVersion() >= android.os.Build.VERSION_CODES.HONEYCOMB ? android.R.style.Theme_Holo
									: android.R.style.Theme));
			dialog.setTitle(R.string.dialog_caption_confirmation);
			dialog.setMessage(R.string.dialog_message_clearmemory);
			dialog.setPositiveButton(R.string.dialog_button_yes,
					new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog,
								int which) {
							// The first argument is true only when the ignoreActive preference is
							// off.
							Manager.killAllProcesses(!Preferences.ignoreActive, false);
							Utils.showMessage(Shortcut.this, R.string.text_cleared, false);
							finish();
						}
					});
			dialog.setNegativeButton(R.string.dialog_button_no,
					new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog,
								int which) {
							finish();
						}
					});
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			dialog.show();
		}		
	}
}
