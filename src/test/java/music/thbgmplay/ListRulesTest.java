/*
 * Runs the list readers listsong and listplaylist directly on the test thread. It checks the
 * outcome codes they leave in Main.errorlevel, the song, game and path arrays they fill, and how
 * they pull Main.songselect back into range. Two tests go through the Playlist editor and then
 * build thsonglist, which is where the expected playlist change shows up. Lists are written to
 * disk with the AppTest helpers before each read.
 */
package music.thbgmplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** The rules of listsong, listplaylist and the playlist that the list jobs rest on. */
public class ListRulesTest extends AppTest {

	/**
	 * Runs listsong synchronously, so its result can be read as soon as run returns; loaded picks
	 * the start or the reload code range.
	 */
	static int load(String listpath, boolean loaded) {
		Main.listpath = listpath;
		Main.loaded = loaded;
		new listsong().run();
		return Main.errorlevel;
	}

	@Test
	public void listsongReportsEachOutcomeAs2xxAtStartAnd1xxOnReload() throws IOException {
		String dir = HOME + "/list";
		for (boolean loaded : new boolean[] {false, true}) {
			// For each case the last digit stays the same and only the hundreds change: 202 at
			// start is 102 on reload.
			int base = loaded ? 100 : 200;
			new File(HOME, "list/a.txt").delete();
			// Each step adds one more thing to disk: no folder, then a plain file in its place, an
			// empty folder, a list without songs, and finally a list whose song file exists.
			assertEquals(base + 2, load(HOME + "/none", loaded));
			write(new File(HOME, "file"), new byte[1]);
			assertEquals(base + 3, load(HOME + "/file", loaded));
			assertEquals(base + 4, load(dir, loaded));
			list("a.txt");
			assertEquals(base + 5, load(dir, loaded));
			songs("曲;Song");
			assertEquals(base + 1, load(dir, loaded));
		}
	}

	@Test
	public void listsongReadsEachLineKindAcrossFilesInNameOrder() throws IOException {
		wav("a.wav", 4000, 1, 8, new byte[10]);
		write(new File(HOME, "th07/b.wav"), new byte[1]);
		list("2.txt.bak", "a.wav;1;2;3;二;Two", "a.wav;0;0", "**a.wav;0;0;A;注;Comment");
		String second = "##第二;Second\n%%path=" + HOME + "/th07\nb.wav;ff;0;A;三;Three\nmissing.wav;0;0;A;無;None\n";
		write(new File(HOME, "list/3.txt"), second.getBytes(StandardCharsets.UTF_8));
		write(new File(HOME, "list/1.txt"), "a.wav;0;0;A;孤;Lone\n".getBytes(StandardCharsets.UTF_8));
		write(new File(HOME, "list/note.doc"), "##X;X\n".getBytes(StandardCharsets.UTF_8));
		// Only Two and Three are kept. The short line, the ** line, missing.wav, the header-less
		// line of 1.txt and note.doc add nothing, and the order Two then Three follows the file
		// names, .bak included.
		assertEquals(201, load(HOME + "/list", false));
		assertEquals(2, Main.totalsong);
		assertEquals(2, Main.totaltouhou);
		assertArrayEquals(new String[] {"Two", "Three"}, Main.songnameE);
		assertArrayEquals(new String[] {"Game", "Second"}, Main.touhoutitleE);
		// Paths gain a trailing slash, and the start column is hex, so ff becomes 255.
		assertArrayEquals(new String[] {HOME + "/th06/", HOME + "/th07/"}, Main.path);
		assertArrayEquals(new int[] {1, 255}, Main.startpos);
	}

	@Test
	public void aSelectionPastTheNewEndGoesBackToTheFirstSong() throws IOException {
		songs("一;One", "二;Two", "三;Three");
		load(HOME + "/list", false);
		Main.songselect = 2;
		songs("一;One", "二;Two");
		// Reloading with two songs leaves selection 2 past the end, so it falls back to 0.
		load(HOME + "/list", true);
		assertEquals(0, Main.songselect);
		Main.songselect = 1;
		write(new File(HOME, "playlist.lst"), ("%%path=" + HOME + "/th06\na.wav;0;0;A;一;One\n").getBytes(StandardCharsets.UTF_8));
		new listplaylist().run();
		assertEquals(0, Main.songselect);
		Main.songselect = 2;
		// A playlist whose only file is missing also brings the selection back to 0.
		write(new File(HOME, "playlist.lst"), ("%%path=" + HOME + "/th06\nmissing.wav;0;0;A;無;None\n").getBytes(StandardCharsets.UTF_8));
		new listplaylist().run();
		assertEquals(0, Main.songselect);
	}

	@Test
	public void applyingAPlaylistWhileStoppedResetsTheSelection() throws IOException {
		songs("一;One", "二;Two", "三;Three");
		load(HOME + "/list", false);
		Main.songselect = 2;
		Playlist editor = Robolectric.buildActivity(Playlist.class).setup().get();
		// Tapping the first row on the left puts that song in the playlist, and the new count
		// shows once thsonglist has been built.
		editor.<android.widget.ListView>findViewById(R.id.ListViewLeft).performItemClick(null, 0, 0);
		Robolectric.buildActivity(thsonglist.class).setup();
		assertEquals(0, Main.songselect);
		assertEquals(1, Main.totalsong);
	}

	@Test
	public void anEmptyPlaylistDeletesItsFileAndRestoresTheLibrary() throws IOException {
		songs("一;One", "二;Two");
		File saved = new File(HOME, "playlist.lst");
		write(saved, ("%%path=" + HOME + "/th06\na.wav;0;0;A;二;Two\n").getBytes(StandardCharsets.UTF_8));
		launch();
		waitFor(() -> Main.totalsong == 1);
		Playlist editor = Robolectric.buildActivity(Playlist.class).setup().get();
		// Removing the playlist's only song leaves the playlist empty.
		editor.<android.widget.ListView>findViewById(R.id.ListViewRight).performItemClick(null, 0, 0);
		Robolectric.buildActivity(thsonglist.class).setup();
		assertFalse(saved.exists());
		assertEquals(2, Main.totalsong);
		assertEquals("One", Main.songnameE[0]);
	}

	@Test
	public void aPositionThatIsNotHexIsReportedAsAReadError() throws IOException {
		songs("一;One");
		list("b.txt", "a.wav;XYZ;0;2EE0;二;Two");
		// XYZ is not a hex position, and a start read reports it as plain 2 rather than in the 2xx
		// range.
		assertEquals(2, load(HOME + "/list", false));
		Main.errorlevel = 0;
		write(new File(HOME, "playlist.lst"), ("%%path=" + HOME + "/th06\na.wav;0;0;A;一;One\na.wav;0;ZZ;A;二;Two\n").getBytes(StandardCharsets.UTF_8));
		new listplaylist().run();
		assertEquals(2, Main.errorlevel);
		// The bad second line keeps the playlist from being used, even though its first line is
		// fine.
		assertEquals(0, Main.playlist);
	}
}
