/*
 * Checks the PlayWav rules and Main's song choice that the player jobs rest on. It covers which
 * .dat signatures are accepted, when the missing-file count clears, how shuffle picks songs and
 * how endless looping keeps going without a fade, and how the time blinks during pause. It also
 * covers what a file that is not a song does, and that the own OGG decoder writes only filled
 * bytes. Some tests start or run a PlayWav directly instead of going through Main's buttons.
 */
package music.thbgmplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** The rules of PlayWav and Main's song choice that the player jobs rest on. */
public class PlayerRulesTest extends AppTest {

	void playDat(byte[] signature) throws IOException {
		Main.errorlevel = 0;
		byte[] file = new byte[200000];
		System.arraycopy(signature, 0, file, 0, 4);
		write(new File(HOME, "th06/b.dat"), file);
		Main.thread = new PlayWav(HOME + "/th06/b.dat", 4, 0, 100000);
		Main.thread.start();
	}

	@Test
	public void datNeedsOneOfItsThreeSignatures() throws IOException {
		list("b.txt");
		launch();
		// Each accepted signature must reach a position and stop with no error.
		for (byte[] signature : new byte[][] {"ZWAV".getBytes(), {0x22, 0, 0x13, (byte) 0xa9}, "THWA".getBytes()}) {
			playDat(signature);
			waitFor(() -> PlayWav.songpos > 0);
			Main.thread.playstop = true;
			waitFor(() -> !Main.thread.isAlive());
			assertEquals(0, Main.errorlevel);
		}
		// A RIFF head is none of the three accepted signatures and brings up the error dialog.
		playDat("RIFF".getBytes());
		waitFor(() -> dialog() != null && dialog().isShowing());
		assertEquals("ZUN Wav data error or not ZWAV .DAT file!", shadowOf(dialog()).getMessage().toString());
	}

	@Test
	public void aSongThatPlaysClearsTheMissingFileCount() throws IOException {
		songs("一;One");
		launch();
		// A count left over from earlier misses is cleared once a song plays.
		Main.missfile = 2;
		play();
		assertEquals(0, Main.missfile);
	}

	@Test
	public void shufflePlaysEverySongOnceBeforeRepeating() throws IOException {
		songs("一;1", "二;2", "三;3", "四;4", "五;5");
		launch();
		Main.isShuffle = true;
		click(R.id.BtnPlay);
		Set<Integer> chosen = new HashSet<>();
		for (int i = 0; i < 5; i++) {
			// Next and Back alternate, and each of the five presses picks a song not yet chosen in
			// this round.
			click(i % 2 == 0 ? R.id.BtnNext : R.id.BtnBack);
			chosen.add(Main.songselect);
		}
		assertEquals(5, chosen.size());
		// With every song used, a new round begins and playback goes on.
		click(R.id.BtnNext);
		assertTrue(Main.thread.isAlive());
	}

	@Test
	public void loopingForeverNeverFadesOut() throws IOException {
		songs("一;One", "二;Two");
		launch();
		// Loop forever is on by default, so a count of 1 and a one-second fade must not end or
		// fade the song.
		Main.loop = 1;
		Main.fadetime = 1;
		click(R.id.BtnPlay);
		for (int i = 0; i < 3; i++) tick();
		assertTrue(PlayWav.looped > 1);
		assertEquals(0, Main.songselect);
		assertEquals(1.0f, PlayWav.volume, 0);
	}

	@Test
	public void whilePausedTheTimeBlinks() throws IOException {
		songs("一;One");
		launch();
		click(R.id.BtnPlay);
		click(R.id.BtnPlay);
		Set<Integer> seen = new HashSet<>();
		for (int i = 0; i < 4; i++) {
			// Each tick lasts about 600 ms; over four of them the time must be seen both visible
			// and invisible.
			tick();
			seen.add(main.findViewById(R.id.txtTime).getVisibility());
		}
		assertEquals(Set.of(View.VISIBLE, View.INVISIBLE), seen);
		click(R.id.BtnStop);
		tick();
		assertFalse(Main.thread.isAlive());
		assertEquals(View.VISIBLE, main.findViewById(R.id.txtTime).getVisibility());
	}

	@Test
	public void aFileThatIsNoSongMakesNoSound() throws IOException {
		write(new File(HOME, "th06/song"), data(1000));
		// run is called on the test thread, so it returns only when the job is over.
		PlayWav noExtension = new PlayWav(HOME + "/th06/song", 0, 0, 100);
		noExtension.run();
		assertNull(noExtension.mixline);
		// A file with no extension opens no track and sets no error.
		assertEquals(0, Main.errorlevel);
		write(new File(HOME, "th06/bad.ogg"), data(1000));
		Main.externalOGGdecoder = true;
		PlayWav notOgg = new PlayWav(HOME + "/th06/bad.ogg", 0, 0, 100);
		notOgg.run();
		assertNull(notOgg.mixline);
		// Random bytes named .ogg, with the own decoder on, end with error 4 and no track.
		assertEquals(4, Main.errorlevel);
	}

	@Test
	public void theDecoderWritesNoGapWhereItsBlocksDoNotFillTheBuffer() throws IOException {
		ogg("stereo.ogg", "d.ogg");
		// Loop end 0x19D70 = 105840 bytes.
		list("d.txt", "d.ogg;0;0;19D70;曲;Song");
		launch();
		Main.externalOGGdecoder = true;
		click(R.id.BtnPlay);
		playedBytes(3);
		synchronized (played) {
			// 44100 Hz stereo fills 88192 of its 88200 bytes a pass; the rest must not be written.
			for (byte[] written : played.subList(0, 3)) {
				// A tail left unwritten would leave these last 8 bytes all zero.
				assertFalse(Arrays.equals(new byte[8], Arrays.copyOfRange(written, written.length - 8, written.length)));
			}
		}
	}
}
