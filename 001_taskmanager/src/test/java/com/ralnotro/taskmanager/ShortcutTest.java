/*
 * Follows the home-screen shortcut from creation to use. Launching Shortcut with
 * ACTION_CREATE_SHORTCUT must return a result that names the shortcut, gives it an icon and
 * targets Shortcut itself. Launching that target asks for confirmation before clearing memory. The
 * negative button must finish with nothing killed, while the positive one kills the single listed
 * app, shows the cleared toast and finishes. Device.Kills collects every kill in KILLED, which
 * both launches share, so the negative case must come first to see it empty.
 */
package com.ralnotro.taskmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.ralnotro.taskmanager.widget.Shortcut;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.Kills.class)
public class ShortcutTest {

	@Test
	@SuppressWarnings("deprecation")
	public void shortcutAsksThenClearsMemory() throws Exception {
		Device.processes("u0_a35 812 120 com.example.mail");
		Shortcut create = Robolectric.buildActivity(Shortcut.class, new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
		Intent result = shadowOf(create).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
		assertEquals(create.getString(R.string.text_clear), result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		assertNotNull(result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON));
		// The returned shortcut intent is reused for both launches below, just as the launcher
		// would start it.
		Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(Shortcut.class.getName(), shortcut.getComponent().getClassName());

		Shortcut no = Robolectric.buildActivity(Shortcut.class, shortcut).setup().get();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling the main looper runs whatever the click posted, so isFinishing and KILLED are
		// read after that work is done.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(no.isFinishing());
		assertEquals(List.of(), Device.Kills.KILLED);

		Shortcut yes = Robolectric.buildActivity(Shortcut.class, shortcut).setup().get();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(yes.getString(R.string.dialog_message_clearmemory), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The kill and the toast are checked only after the looper has run the work posted by the
		// positive click.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("com.example.mail"), Device.Kills.KILLED);
		assertEquals(yes.getString(R.string.text_cleared), ShadowToast.getTextOfLatestToast());
		assertTrue(yes.isFinishing());
	}
}
