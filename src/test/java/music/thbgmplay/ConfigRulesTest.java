/*
 * Checks how the Config screen's fields and boxes write straight into Main's static settings. Each
 * test builds Config with Robolectric, changes a view, and then reads Main's fields or the
 * notification right away, with no save step in between. The last test runs Config without Main
 * and checks that a destroyed Config leaves Main.errorlevel alone.
 */
package music.thbgmplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;

/** The rules of the Config fields that the settings jobs rest on. */
public class ConfigRulesTest extends AppTest {

	Config config;

	/**
	 * Sets a field's text. The asserts that follow read Main right after, so the change must reach
	 * Main while typing, not when the screen is left.
	 */
	void type(int id, String text) {
		((EditText) config.findViewById(id)).setText(text);
	}

	@Test
	public void aZeroIsIgnoredAndAnEmptyFieldSetsOne() {
		launch();
		config = Robolectric.buildActivity(Config.class).setup().get();
		type(R.id.txtValue, "4");
		type(R.id.txtFade, "6");
		// Typing 0 after 4 and 6 must keep 4 and 6, because a zero is dropped rather than stored.
		type(R.id.txtValue, "0");
		type(R.id.txtFade, "0");
		assertEquals(4, Main.loop);
		assertEquals(6, Main.fadetime);
		// An empty field is not dropped the way a zero is; it sets the value to 1.
		type(R.id.txtValue, "");
		type(R.id.txtFade, "");
		assertEquals(1, Main.loop);
		assertEquals(1, Main.fadetime);
		type(R.id.txtPath, "/sdcard/a");
		// An empty path, unlike an empty number, keeps the last path typed.
		type(R.id.txtPath, "");
		assertEquals("/sdcard/a", Main.listpath);
	}

	@Test
	public void loopForeverTurnsTheCountAndFadeFieldsOff() {
		launch();
		config = Robolectric.buildActivity(Config.class).setup().get();
		// Loop forever is on by default, so the count field starts disabled; one click turns
		// looping forever off.
		assertFalse(config.findViewById(R.id.txtValue).isEnabled());
		config.findViewById(R.id.chkLoop).performClick();
		assertTrue(config.findViewById(R.id.txtValue).isEnabled());
		assertTrue(config.findViewById(R.id.txtFade).isEnabled());
		assertTrue(Main.fadeout);
		assertFalse(Main.loopforever);
		// A second click turns looping forever back on, which also turns fade off and sets
		// tryfade.
		config.findViewById(R.id.chkLoop).performClick();
		assertFalse(config.findViewById(R.id.txtFade).isEnabled());
		assertFalse(Main.fadeout);
		assertTrue(Main.tryfade);
	}

	@Test
	public void turningTheNoticeOffRemovesIt() throws IOException {
		songs("曲;Song");
		launch();
		Main.showNotice = true;
		click(R.id.BtnPlay);
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(nm).getNotification(Main.appid) != null);
		config = Robolectric.buildActivity(Config.class).setup().get();
		config.findViewById(R.id.chkNotice).performClick();
		assertFalse(Main.showNotice);
		assertNull(shadowOf(nm).getNotification(Main.appid));
	}

	@Test
	public void aClosedScreenNoLongerTakesTheRefreshResult() {
		ActivityController<Config> screen = Robolectric.buildActivity(Config.class).setup();
		key(screen.get(), KeyEvent.KEYCODE_BACK);
		// Back comes first, then the full close, so the screen is gone before any refresh result
		// arrives.
		screen.pause().stop().destroy();
		// After the close, a result of 101 is set and the clock is run; it must still be 101, so
		// nothing of the closed screen reads it.
		Main.errorlevel = 101;
		tick();
		assertEquals(101, Main.errorlevel);
	}
}
