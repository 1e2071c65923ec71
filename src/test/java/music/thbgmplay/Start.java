package music.thbgmplay;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: Robolectric plays the phone, with this machine's /sdcard folder as its SD card and
 * target/phone keeping the app's settings from one start to the next.
 * Main is launched as the launcher does, then each word of -Dpress is pressed in turn: the button
 * of the dialog on screen with that label (an underscore stands for a space), else the key
 * KEYCODE_word. Run with: mvn -q test -Dtest=Start -Dpress="OK Z"
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	private Main main;

	@Test
	public void start() throws Exception {
		File kept = new File("target/phone/" + Main.PREFS_NAME + ".xml");
		File prefs = new File(RuntimeEnvironment.getApplication().getDataDir(), "shared_prefs/" + kept.getName());
		if (kept.exists()) {
			prefs.getParentFile().mkdirs();
			Files.copy(kept.toPath(), prefs.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The phone's player takes every song file it is handed.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		main = Robolectric.buildActivity(Main.class, launch).setup().get();
		show("start");
		for (String word : System.getProperty("press", "").trim().split("\\s+")) {
			if (word.isEmpty()) continue;
			if (!pressButton(word.replace('_', ' '))) {
				AppTest.key(main, KeyEvent.keyCodeFromString("KEYCODE_" + word));
			}
			show(word);
		}
		Main.playnext = false;
		Main.thread.playstop = true;
		Main.thread.join(2000);
		if (prefs.exists()) {
			kept.getParentFile().mkdirs();
			Files.copy(prefs.toPath(), kept.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	private boolean pressButton(String label) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (!(dialog instanceof AlertDialog) || !dialog.isShowing()) return false;
		for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
			Button button = ((AlertDialog) dialog).getButton(which);
			if (button != null && label.contentEquals(button.getText())) {
				button.performClick();
				return true;
			}
		}
		return false;
	}

	private void show(String step) {
		AppTest.tick();
		System.out.println("== " + step + ": " + main.getTitle());
		for (int id : new int[] {R.id.txtsong, R.id.txttouhou, R.id.txtLooped, R.id.txtTime}) {
			System.out.println("   " + ((TextView) main.findViewById(id)).getText());
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("   dialog: " + shadowOf(dialog).getTitle()
					+ (dialog instanceof AlertDialog ? " / " + shadowOf((AlertDialog) dialog).getMessage() : ""));
		}
		if (ShadowToast.getLatestToast() != null) System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
	}
}
