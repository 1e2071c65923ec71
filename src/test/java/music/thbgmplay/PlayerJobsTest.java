/*
 * Drives the player through Main's buttons, keys, seek bar and settings. It checks what reaches
 * the AudioTrack or the phone's media player, the loop count, the selection, and what the screen
 * and notification show. Playback runs on Main.thread rather than the test thread, so each test
 * waits on PlayWav's static state or on the recorded buffers. Preferences are written before
 * launch, while Main fields set after launch take effect directly.
 */
package music.thbgmplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The jobs of the player: one test each, from the buttons and keys of Main. */
public class PlayerJobsTest extends AppTest {

	/**
	 * Writes one preference before launch; a value that is neither Boolean nor Integer fails the
	 * cast.
	 */
	static void prefs(String key, Object value) {
		android.content.SharedPreferences.Editor editor = prefs().edit();
		if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
		else editor.putInt(key, (Integer) value);
		editor.commit();
	}

	static byte[] concat(byte[] a, byte[] b) {
		byte[] out = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, out, a.length, b.length);
		return out;
	}

	@Test
	public void playAndPause() throws IOException {
		songs("曲;Song");
		launch();
		play();
		// Z while playing pauses, and the play button then resumes from the held position.
		key(main, KeyEvent.KEYCODE_Z);
		waitFor(() -> Main.thread.mixline.getPlayState() == AudioTrack.PLAYSTATE_PAUSED);
		int at = PlayWav.songpos;
		sleep(100);
		// The position must not move during 100 ms of pause.
		assertEquals(at, PlayWav.songpos);
		click(R.id.BtnPlay);
		waitFor(() -> PlayWav.songpos != at);
		assertTrue(Main.thread.isAlive());
	}

	@Test
	public void wavPlaysFromTheStartThenLoopsFromIntroToLoopEnd() throws IOException {
		byte[] d = wav("a.wav", 4000, 1, 8, data(10000));
		// Positions are hex: start 0, intro 0x7D0 = 2000 and loop end 0x2328 = 9000 bytes into the
		// data.
		list("a.txt", "a.wav;0;7D0;2328;曲;Song");
		launch();
		click(R.id.BtnPlay);
		byte[] heard = playedBytes(6);
		AudioTrack track = Main.thread.mixline;
		assertEquals(4000, track.getSampleRate());
		assertEquals(1, track.getChannelCount());
		assertEquals(AudioFormat.ENCODING_PCM_8BIT, track.getAudioFormat());
		byte[] loop = Arrays.copyOfRange(d, 2000, 9000);
		// The expected sound is bytes 0 to 9000 once, then 2000 to 9000 again and again; six
		// writes are compared with its first 24000 bytes.
		byte[] expected = concat(concat(concat(Arrays.copyOf(d, 9000), loop), loop), loop);
		assertArrayEquals(Arrays.copyOf(expected, 24000), heard);
		assertTrue(PlayWav.looped >= 2);
	}

	@Test
	public void datPlaysFromStartAndLoopsRelativeToIt() throws IOException {
		byte[] file = concat("ZWAV".getBytes(), data(200000));
		write(new File(HOME, "th06/b.dat"), file);
		// Start 0x10, intro 0x1000 and loop end 0x20000; the intro and loop end count from the
		// start, not from the file's first byte.
		list("b.txt", "b.dat;10;1000;20000;曲;Song");
		launch();
		click(R.id.BtnPlay);
		byte[] heard = playedBytes(2);
		// The first write runs from byte 16 to 16 + 0x20000, the loop end. The rest of the two
		// writes, which total 2 * 88200 bytes, resumes at 16 + 0x1000.
		byte[] expected = concat(Arrays.copyOfRange(file, 16, 16 + 0x20000), Arrays.copyOfRange(file, 16 + 0x1000, 16 + 0x1000 + 2 * 88200 - 0x20000));
		assertArrayEquals(expected, heard);
	}

	@Test
	public void oggWithTheOwnDecoderReachesTheAudioTrackAndLoops() throws IOException {
		ogg("tone.ogg", "c.ogg");
		// Intro 0xFA0 = 4000 and loop end 0x4E20 = 20000.
		list("c.txt", "c.ogg;0;FA0;4E20;曲;Song");
		launch();
		// Turns on the app's own OGG decoder for this play; the next test, which leaves it off,
		// goes through the phone's media player.
		Main.externalOGGdecoder = true;
		click(R.id.BtnPlay);
		assertFalse(Arrays.equals(new byte[8000], playedBytes(5)));
		assertEquals(PlayWav.type.OGG, PlayWav.playertype);
		assertEquals(8000, Main.thread.mixline.getSampleRate());
		// 4000 frames a write; the loop runs from frame 2000 to frame 10000.
		synchronized (played) {
			assertEquals(Arrays.asList(0, 1, 1, 2), loops.subList(1, 5));
		}
	}

	@Test
	public void oggWithThePhonesPlayerLoopsInMilliseconds() throws IOException {
		ogg("tone.ogg", "c.ogg");
		list("c.txt", "c.ogg;0;FA0;1F40;曲;Song");
		List<MediaPlayer> players = new ArrayList<>();
		// Every media player reports a length of 10000 ms, and each player created is collected so
		// its state can be read.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		launch();
		click(R.id.BtnPlay);
		waitFor(() -> !players.isEmpty() && shadowOf(players.get(0)).getState() == ShadowMediaPlayer.State.STARTED);
		// Moves the shadow clock 600 ms forward so the player's position advances and the loop
		// jump can happen.
		ShadowSystemClock.advanceBy(Duration.ofMillis(600));
		waitFor(() -> PlayWav.looped >= 1 && players.get(0).getCurrentPosition() == 250);
		// The AudioTrack stays stopped, because the sound comes from the media player.
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, Main.thread.mixline.getPlayState());
	}

	@Test
	public void stopEndsPlaybackWithoutAdvancing() throws IOException {
		songs("曲;Song", "曲2;Song2");
		launch();
		// Z from stopped starts play, and X stops it.
		key(main, KeyEvent.KEYCODE_Z);
		waitFor(() -> PlayWav.songpos > 0);
		PlayWav playing = Main.thread;
		key(main, KeyEvent.KEYCODE_X);
		waitFor(() -> !playing.isAlive());
		tick();
		// Stop leaves the selection on the first song rather than moving to the next.
		assertEquals(0, Main.songselect);
		assertFalse(Main.thread.isAlive());
	}

	@Test
	public void nextAndBackWrapAround() throws IOException {
		songs("一;One", "二;Two", "三;Three");
		launch();
		// With three songs, Back from 0 wraps to 2 and Next from 2 wraps to 0. Right moves on,
		// left moves back, and down moves on as Next does.
		click(R.id.BtnBack);
		assertEquals(2, Main.songselect);
		click(R.id.BtnNext);
		assertEquals(0, Main.songselect);
		key(main, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(1, Main.songselect);
		key(main, KeyEvent.KEYCODE_DPAD_LEFT);
		key(main, KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(2, Main.songselect);
		key(main, KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(0, Main.songselect);
	}

	@Test
	public void seekMovesToTheWholeSecondChosen() throws IOException {
		byte[] d = wav("a.wav", 4000, 1, 8, data(40000));
		// 40000 bytes at 4000 a second make ten seconds of sound; loop end 0x9C40 = 40000.
		list("a.txt", "a.wav;0;0;9C40;曲;Song");
		launch();
		play();
		click(R.id.BtnPlay);
		waitFor(() -> Main.thread.mixline.getPlayState() == AudioTrack.PLAYSTATE_PAUSED);
		SeekBar bar = main.findViewById(R.id.songpos);
		bar.setProgress(55);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		// The chosen spot is cut to a whole second: 20000 bytes, that is five seconds at 4000
		// bytes each.
		assertEquals(20000, Main.changepos);
		// Drops what was heard before the seek, so the next buffer is the first one after it.
		synchronized (played) {
			played.clear();
		}
		click(R.id.BtnPlay);
		// changepos counts the 44-byte header, so the data heard starts at 20000 - 44 = 19956.
		assertArrayEquals(Arrays.copyOfRange(d, 20000 - 44, 24000 - 44), playedBytes(1));
	}

	@Test
	public void afterTheLoopCountTheSongFadesIntoTheNext() throws IOException {
		songs("一;One", "二;Two");
		prefs("loopforever", false);
		// Two loops and one second of fade; with loopforever off, the song must end and the next
		// one start.
		prefs("loop", 2);
		prefs("fadetime", 1);
		launch();
		long start = System.currentTimeMillis();
		click(R.id.BtnPlay);
		waitFor(() -> Main.songselect == 1 && Main.thread.isAlive());
		// At least 750 ms pass before the switch, which rules out jumping ahead without playing or
		// fading.
		assertTrue(System.currentTimeMillis() - start >= 750);
	}

	@Test
	public void missingFilesAreSkippedThreeTimesThenReported() throws IOException {
		songs("一;One", "二;Two", "三;Three");
		launch();
		// The file is deleted after launch, so the list still has three entries but none of them
		// can play.
		new File(HOME, "th06/a.wav").delete();
		click(R.id.BtnPlay);
		waitFor(() -> dialog() != null && dialog().isShowing());
		assertEquals("Too many files not found!", shadowOf(dialog()).getMessage().toString());
		// After the report, both the selection and the missing count are back at 0.
		assertEquals(0, Main.songselect);
		assertEquals(0, Main.missfile);
	}

	@Test
	public void screenShowsEnglishTitlesLoopCountAndTime() throws IOException {
		wav("a.wav", 4000, 1, 8, data(12000));
		list("a.txt", "a.wav;0;0;2B1100;曲;Song");
		prefs("lang", 1);
		prefs("loopforever", false);
		// Set before launch, these sound values drive the time shown instead of the 4000 Hz file:
		// 0x2B1100 = 2822400 bytes at 44100 * 2 * 2 = 176400 bytes a second is 16 seconds.
		Main.sndfreq = 44100;
		Main.sndchannel = 2;
		Main.sndbit = 16;
		launch();
		assertEquals("Song: Song", text(R.id.txtsong));
		assertEquals("Game: Game", text(R.id.txttouhou));
		// 3 is the loop count Main uses when none is saved.
		assertEquals("Looped: 0 / 3", text(R.id.txtLooped));
		assertEquals("0:00 / 0:16", text(R.id.txtTime));
	}

	@Test
	public void noticeShowsTheSongWhilePlayingOnly() throws IOException {
		songs("曲;Song");
		prefs("showNotice", true);
		launch();
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		click(R.id.BtnPlay);
		waitFor(() -> shadowOf(nm).getNotification(Main.appid) != null);
		// The notice title uses the Japanese name, since no language is set.
		assertEquals("Song: 曲", shadowOf(shadowOf(nm).getNotification(Main.appid)).getContentTitle().toString());
		click(R.id.BtnStop);
		waitFor(() -> shadowOf(nm).getNotification(Main.appid) == null);
	}

	@Test
	public void aCallPausesPlaybackUntilIdle() throws IOException {
		songs("曲;Song");
		launch();
		play();
		TelephonyManager phone = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);
		// Ringing must pause the track and idle must resume it, with no button pressed.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		waitFor(() -> Main.thread.mixline.getPlayState() == AudioTrack.PLAYSTATE_PAUSED);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		waitFor(() -> Main.thread.mixline.getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
	}
}
