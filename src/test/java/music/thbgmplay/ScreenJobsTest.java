/*
 * Goes through Main's screens as a user would: the first-run dialogs, the missing SD card, and the
 * list and playlist loaded at start. It also covers the song list, the playlist editor, the Config
 * screen with its save, refresh and reset, and the About dialog. Menus are clicked through
 * Robolectric shadows, and open builds the screen they start from the next started Intent. press
 * clicks dialog buttons and idles the main looper, so the work behind a button is done before the
 * asserts.
 */
package music.thbgmplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The jobs of the screens: one test each, from Main's start and menus. */
public class ScreenJobsTest extends AppTest {

	/**
	 * Idling after the click runs what the button posted, such as a follow-up dialog.
	 */
	static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void firstRunCopiesTheListsAndSavesTheSettings() {
		// Clearing the prefs and the folder makes this the first start.
		prefs().edit().clear().commit();
		delete(HOME);
		launch();
		AlertDialog first = dialog();
		assertEquals("東方BGMPlay", dialogTitle());
		press(first, AlertDialog.BUTTON_POSITIVE);
		// The positive button copies 12 list files and README.TXT, makes the game folders (th125
		// among them), and records that the first run is over.
		assertEquals(12, new File(HOME, "list").list().length);
		assertTrue(new File(HOME, "README.TXT").exists());
		assertTrue(new File(HOME, "th125").isDirectory());
		assertFalse(prefs().getBoolean("first", true));
		tick();
		// With only the copied lists on disk, the load finds no song.
		assertEquals("List Loaded, but no song found!", ShadowToast.getTextOfLatestToast());
		AlertDialog done = dialog();
		// Neutral on the closing dialog opens the help, and negative opens the history.
		press(done, AlertDialog.BUTTON_NEUTRAL);
		assertEquals("How to Use?", dialogTitle());
		press(done, AlertDialog.BUTTON_NEGATIVE);
		assertEquals("Version History", dialogTitle());
	}

	@Test
	public void withoutAnSdCardCloseFinishesMain() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		launch();
		// Removed storage shows an error whose button closes Main.
		assertEquals("SDCARD Error!", dialogTitle());
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
	}

	@Test
	public void theListIsLoadedAtStart() throws IOException {
		wav("a.wav", 4000, 1, 8, data(12000));
		// Only the last of the three lines is read: the ** line is skipped, and so is gone.wav,
		// which does not exist.
		list("a.txt", "** a.wav;0;0;1;skipped;Skipped", "gone.wav;0;0;1;無;Gone", "a.wav;10;1A;2EE0;曲;Song");
		launch();
		assertEquals(1, Main.totalsong);
		// Positions are hex, so 10, 1A and 2EE0 read as 16, 26 and 12000.
		assertEquals(0x10, Main.startpos[0]);
		assertEquals(0x1A, Main.intropos[0]);
		assertEquals(0x2EE0, Main.looppos[0]);
		assertEquals("List Loaded!", ShadowToast.getTextOfLatestToast());
		assertEquals("Song: 曲", text(R.id.txtsong));
		// Titles show in Japanese, since no language is chosen.
		assertEquals("Game: ゲーム", text(R.id.txttouhou));
	}

	@Test
	public void songListShowsTheCountsAndATapPlays() throws IOException {
		songs("一;One", "二;Two");
		launch();
		shadowOf(main).clickMenuItem(R.id.thsonglist);
		thsonglist songs = open(thsonglist.class, main);
		assertEquals("Songs in list: 2", ((TextView) songs.findViewById(R.id.ListSong)).getText().toString());
		assertEquals("Songs in library: 2", ((TextView) songs.findViewById(R.id.ListTotalSong)).getText().toString());
		assertEquals("Games: 1", ((TextView) songs.findViewById(R.id.ListTotalTouhou)).getText().toString());
		assertEquals("Song List (2 songs)", songs.getTitle().toString());
		ListView rows = songs.findViewById(R.id.ListView01);
		assertEquals(2, rows.getAdapter().getCount());
		// Tapping row 1 selects that song, starts it and closes the list.
		rows.performItemClick(null, 1, 1);
		assertEquals(1, Main.songselect);
		assertTrue(Main.thread.isAlive());
		assertTrue(songs.isFinishing());
	}

	@Test
	public void playlistEditorSavesThePlaylist() throws IOException {
		songs("一;One", "二;Two");
		launch();
		shadowOf(main).clickMenuItem(R.id.thsonglist);
		ActivityController<thsonglist> songs = Robolectric.buildActivity(thsonglist.class, shadowOf(main).getNextStartedActivity()).setup();
		shadowOf(songs.get()).clickMenuItem(R.id.playlist);
		Playlist editor = open(Playlist.class, songs.get());
		ListView left = editor.findViewById(R.id.ListViewLeft);
		ListView right = editor.findViewById(R.id.ListViewRight);
		// Adds both songs, then removes the first one from the right, leaving Two.
		left.performItemClick(null, 0, 0);
		left.performItemClick(null, 1, 1);
		right.performItemClick(null, 0, 0);
		assertEquals(1, right.getAdapter().getCount());
		editor.finish();
		// The playlist is applied when the song list comes back to the front.
		songs.pause().resume();
		assertEquals(1, Main.totalsong);
		assertEquals("Two", Main.songnameE[0]);
		String saved = new String(Files.readAllBytes(new File(HOME, "playlist.lst").toPath()), StandardCharsets.UTF_8);
		// The file is written with CRLF line ends, a ## game line, the path with a slash at the
		// end, and lowercase hex positions.
		assertEquals("##ゲーム;Game\r\n%%path=" + HOME + "/th06/\r\na.wav;0;0;2ee0;二;Two\r\n", saved);
	}

	@Test
	public void thePlaylistIsLoadedAtStart() throws IOException {
		songs("一;One", "二;Two");
		write(new File(HOME, "playlist.lst"), ("##ゲーム;Game\n%%path=" + HOME + "/th06\na.wav;0;0;2ee0;二;Two\n").getBytes(StandardCharsets.UTF_8));
		launch();
		// The playlist may still be loading when launch returns, so the test waits for it.
		waitFor(() -> Main.playlist == 1);
		assertEquals(1, Main.totalsong);
		assertEquals("Two", Main.songnameE[0]);
		assertEquals("Game", Main.touhoutitleE[0]);
		// _totalsong keeps the library's count of 2 while the playlist shows 1.
		assertEquals(2, Main._totalsong);
	}

	/**
	 * Launches Main and opens Config through its menu, as a user does.
	 */
	Config config() {
		launch();
		shadowOf(main).clickMenuItem(R.id.config);
		return open(Config.class, main);
	}

	/** Turns every box and field of Config away from its default. */
	static void changeAll(Config config) {
		// Each box starts opposite to the value reset restores (loop on, the rest off), so one
		// click flips each of them.
		for (int box : new int[] {R.id.chkShuffle, R.id.chkLoop, R.id.chkDecoder, R.id.chkNotice}) config.findViewById(box).performClick();
		((EditText) config.findViewById(R.id.txtValue)).setText("5");
		((EditText) config.findViewById(R.id.txtFade)).setText("7");
		((EditText) config.findViewById(R.id.txtPath)).setText("/sdcard/other");
	}

	@Test
	public void settingsAreSavedOnBack() {
		Config config = config();
		changeAll(config);
		config.findViewById(R.id.btnLangOpt).performClick();
		// Item 1 of the language dialog is English.
		shadowOf(dialog()).clickOnItem(1);
		assertEquals("Song title language: English", ((TextView) config.findViewById(R.id.ConfigLangDesc)).getText().toString());
		// Back goes through onKeyDown, which must save every setting and close the screen.
		config.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(config.isFinishing());
		SharedPreferences saved = prefs();
		assertTrue(saved.getBoolean("shuffle", false));
		assertFalse(saved.getBoolean("loopforever", true));
		assertTrue(saved.getBoolean("useOGGDecoder", false));
		assertTrue(saved.getBoolean("showNotice", false));
		assertEquals(5, saved.getInt("loop", 0));
		assertEquals(7, saved.getInt("fadetime", 0));
		assertEquals("/sdcard/other", saved.getString("listpath", null));
		assertEquals(1, saved.getInt("lang", 0));
	}

	@Test
	public void refreshReloadsTheList() throws IOException {
		songs("一;One", "二;Two");
		Config config = config();
		// The new list is written after Config opens, so only a refresh can find its song.
		list("b.txt", "a.wav;0;0;2EE0;三;Three");
		config.findViewById(R.id.btnRefresh).performClick();
		// Confirming starts the reload, and its result comes later in a dialog titled List
		// Refresh.
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> "List Refresh".equals(dialogTitle()));
		assertEquals("List update complete!\nTotal BGM found: 3!", shadowOf(dialog()).getMessage().toString());
		assertEquals(3, Main.totalsong);
	}

	@Test
	public void resetPutsTheDefaultsBack() {
		Config config = config();
		changeAll(config);
		// A language other than the default, so the reset must also put 0 back.
		Main.language = 1;
		config.findViewById(R.id.btnReset).performClick();
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		// Reset fills the fields, the boxes and Main's values with the defaults: 3 loops, 10
		// seconds of fade, the default list folder, loop forever on and the rest off.
		assertEquals("3", ((EditText) config.findViewById(R.id.txtValue)).getText().toString());
		assertEquals("10", ((EditText) config.findViewById(R.id.txtFade)).getText().toString());
		assertEquals("/sdcard/THBGMPlay/list/", ((EditText) config.findViewById(R.id.txtPath)).getText().toString());
		assertArrayEquals(new boolean[] {true, false, false, false}, new boolean[] {
				((CheckBox) config.findViewById(R.id.chkLoop)).isChecked(),
				((CheckBox) config.findViewById(R.id.chkShuffle)).isChecked(),
				((CheckBox) config.findViewById(R.id.chkDecoder)).isChecked(),
				((CheckBox) config.findViewById(R.id.chkNotice)).isChecked()});
		assertEquals(3, Main.loop);
		assertEquals(10, Main.fadetime);
		assertEquals("/sdcard/THBGMPlay/list/", Main.listpath);
		assertTrue(Main.loopforever);
		assertFalse(Main.isShuffle);
		assertFalse(Main.externalOGGdecoder);
		assertFalse(Main.showNotice);
		assertEquals(0, Main.language);
	}

	@Test
	public void aboutShowsTheVersionAndItsHistory() {
		launch();
		shadowOf(main).clickMenuItem(R.id.About);
		assertEquals("東方BGMPlay Ver1.0", dialogTitle());
		// The neutral button of the About dialog opens the version history.
		press(dialog(), AlertDialog.BUTTON_NEUTRAL);
		assertEquals("Version History", dialogTitle());
	}
}
