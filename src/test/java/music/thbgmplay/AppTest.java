package music.thbgmplay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

/** Runs the app as the start does: /sdcard/THBGMPlay made afresh, Main launched, the UI's clock run. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static final File HOME = new File("/sdcard/THBGMPlay");
	Main main;
	/** Every buffer that reached an AudioTrack, in order, and the loop count as it was written. */
	final List<byte[]> played = new ArrayList<>();
	final List<Integer> loops = new ArrayList<>();
	private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
		synchronized (played) {
			if (played.size() < 50) {
				played.add(data.clone());
				loops.add(PlayWav.looped);
			}
		}
	};

	@Before
	public void setUpPhone() {
		delete(HOME);
		new File(HOME, "list").mkdirs();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowAudioTrack.addAudioDataListener(listener);
		prefs().edit().putBoolean("first", false).commit();
		Main.loaded = false;
		Main.playlist = 0;
		Main.ptitle = null;
		Main.changed = false;
		Main.songselect = 0;
		Main.missfile = 0;
		Main.errorlevel = 0;
		Main.playnext = false;
		Main.shufflemem = null;
		Main.fadeout = true;
		Main.tryfade = false;
	}

	@After
	public void stopPlayback() throws InterruptedException {
		Main.playnext = false;
		Main.thread.playstop = true;
		Main.thread.playpause = false;
		Main.thread.callin = false;
		synchronized (Main.thread) {
			Main.thread.notify();
		}
		Main.thread.join(5000);
		if (main != null) {
			main.t.cancel();
			main.t2.cancel();
		}
		if (Config.context != null) ((Config) Config.context).t.cancel();
		ShadowAudioTrack.removeAudioDataListener(listener);
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(Main.PREFS_NAME, 0);
	}

	Main launch() {
		main = Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		tick();
		return main;
	}

	<T extends Activity> T open(Class<T> screen, Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Lets the UI timers fire once or twice. */
	static void tick() {
		for (int i = 0; i < 3; i++) {
			sleep(200);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Runs the UI's clock until done holds, asking it once a round, for five seconds at most. */
	void waitFor(BooleanSupplier done) {
		for (int i = 0; !done.getAsBoolean(); i++) {
			if (i == 100) throw new AssertionError("timed out");
			sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** The title of the dialog shown last, an AlertDialog or a plain one. */
	static String dialogTitle() {
		return shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString();
	}

	/** a.wav, three seconds of 4000 Hz 8-bit mono, listed once for each "title;titleE". */
	static void songs(String... titles) throws IOException {
		wav("a.wav", 4000, 1, 8, data(12000));
		for (int i = 0; i < titles.length; i++) titles[i] = "a.wav;0;0;2EE0;" + titles[i];
		list("a.txt", titles);
	}

	/** Delivers a key as the phone does: down, then up, through the screen's dispatchKeyEvent. */
	static void key(Activity screen, int code) {
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	void click(int id) {
		main.findViewById(id).performClick();
	}

	void play() {
		click(R.id.BtnPlay);
		waitFor(() -> PlayWav.songpos > 0);
	}

	/** Writes a list file in the list folder, for the game "ゲーム;Game" in th06. */
	static void list(String name, String... songs) throws IOException {
		StringBuilder out = new StringBuilder("** test list\n##ゲーム;Game\n%%path=" + HOME + "/th06\n");
		for (String song : songs) out.append(song).append('\n');
		write(new File(HOME, "list/" + name), out.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Random sound data, the same for the same length. */
	static byte[] data(int length) {
		byte[] data = new byte[length];
		new Random(length).nextBytes(data);
		return data;
	}

	/** A WAV file in th06 with a 44-byte header. */
	static byte[] wav(String name, int rate, int channels, int bits, byte[] data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write("RIFF\0\0\0\0WAVEfmt \20\0\0\0\1\0".getBytes(StandardCharsets.ISO_8859_1));
		out.write(new byte[] {(byte) channels, 0, (byte) rate, (byte) (rate >> 8), 0, 0});
		out.write(new byte[6]);
		out.write(new byte[] {(byte) bits, 0});
		out.write("data\0\0\0\0".getBytes(StandardCharsets.ISO_8859_1));
		out.write(data);
		write(new File(HOME, "th06/" + name), out.toByteArray());
		return data;
	}

	/** Copies the test file resource into th06 as name. */
	static void ogg(String resource, String name) throws IOException {
		write(new File(HOME, "th06/" + name), AppTest.class.getResourceAsStream(resource).readAllBytes());
	}

	static void write(File file, byte[] bytes) throws IOException {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(bytes);
		}
	}

	static void delete(File file) {
		File[] files = file.listFiles();
		if (files != null) for (File f : files) delete(f);
		file.delete();
	}

	/** The bytes that reached the AudioTrack, from the first buffer on. */
	byte[] playedBytes(int count) {
		waitFor(() -> played.size() >= count);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		synchronized (played) {
			for (int i = 0; i < count; i++) out.write(played.get(i), 0, played.get(i).length);
		}
		return out.toByteArray();
	}
}
