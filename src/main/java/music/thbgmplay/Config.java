/*
 * Settings screen that edits the static playback fields on Main directly, so each change takes
 * effect at once, and writes them to shared preferences when Back is pressed. onCreate copies the
 * current Main values into checkboxes and text fields, then attaches listeners that write back to
 * Main on every click or keystroke. A Timer checks Main.errorlevel every 500 ms and posts to the
 * UI thread, which shows a dialog for codes 101 to 105 and resets the code to 0. onDestroy stops
 * the timer and drops queued posts.
 */
package music.thbgmplay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

//設定Activity
public class Config extends Activity {

	/**
	 * Set in onCreate and used by the timer's dialogs, so it points at the most recent Config
	 * instance.
	 */
	static Context context;
	/**
	 * The Timer runs uiUpdate on its own background thread, and handler, created during
	 * construction on the main thread, moves the dialog work back to the UI thread.
	 */
	Timer t = new Timer();
	TimerTask uiUpdate;
    final Handler handler = new Handler(); 
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.config);
		context = this;

		ImageView btnLangOpt = (ImageView) findViewById(R.id.btnLangOpt);
		final EditText txtValue = (EditText) findViewById(R.id.txtValue);
		final EditText txtFade = (EditText) findViewById(R.id.txtFade);
		final EditText txtPath = (EditText) findViewById(R.id.txtPath);
		final TextView txtamount1 = (TextView) findViewById(R.id.txtamount1);
		final TextView txtamount2 = (TextView) findViewById(R.id.txtamount2);
		final TextView txtFadeOut1 = (TextView) findViewById(R.id.txtFadeOut1);
		final TextView txtFadeOut2 = (TextView) findViewById(R.id.txtFadeOut2);
		final CheckBox chkShuffle = (CheckBox) findViewById(R.id.chkShuffle);
		final CheckBox chkloop = (CheckBox) findViewById(R.id.chkLoop);
		final CheckBox chkDecoder = (CheckBox) findViewById(R.id.chkDecoder);
		final CheckBox chkNotice = (CheckBox) findViewById(R.id.chkNotice);
		Button btnRefresh = (Button) findViewById(R.id.btnRefresh);
		Button btnReset = (Button) findViewById(R.id.btnReset);
		final TextView txtLangDesc = (TextView) findViewById(R.id.ConfigLangDesc);
		final String fmtLangDesc = getString(R.string.ConfigLangDescE);

		chkShuffle.setChecked(Main.isShuffle);
		chkShuffle.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (((CheckBox) v).isChecked()) {
					Main.isShuffle = true;
				} else {
					Main.isShuffle = false;
				}
			}
		});

		
		// The loop-checkbox block at the end of onCreate does not touch txtFade, so this line
		// alone decides whether the fade field starts enabled.
		txtFade.setEnabled(Main.fadeout);

		chkNotice.setChecked(Main.showNotice);
		chkNotice.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (((CheckBox) v).isChecked()) {
					Main.showNotice = true;
				} else {
					Main.showNotice = false;
					// Unchecking also cancels the notification posted under Main.appid, so it
					// disappears at once instead of staying until the next update.
					Main.NM.cancel(Main.appid);
					
				}
			}
		});
		chkloop.setChecked(Main.loopforever);
		chkloop.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				// Looping forever disables the loop count and fade-out inputs and turns fadeout
				// off. Unchecking turns fadeout back on, so after a click fadeout is always the
				// opposite of loopforever.
				if (((CheckBox) v).isChecked()) {
					txtValue.setEnabled(false);
					txtFade.setEnabled(false);
					txtamount1.setEnabled(false);
					txtamount2.setEnabled(false);
					txtFadeOut1.setEnabled(false);
					txtFadeOut2.setEnabled(false);
					Main.fadeout = false;
					Main.tryfade=true;
					Main.loopforever = true;
				} else {
					txtValue.setEnabled(true);
					txtFade.setEnabled(true);
					txtamount1.setEnabled(true);
					txtamount2.setEnabled(true);
					txtFadeOut1.setEnabled(true);
					txtFadeOut2.setEnabled(true);
					Main.fadeout = true;
					Main.loopforever = false;
				}
			}
		});
		chkDecoder.setChecked(Main.externalOGGdecoder);
		chkDecoder.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (((CheckBox) v).isChecked()) {
					Main.externalOGGdecoder = true;
				} else {
					Main.externalOGGdecoder = false;
				}
			}
		});

		btnRefresh.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// The refresh only starts after the user confirms; listsong is started with
				// start() from the dialog callback, not run directly here.
				AlertDialog.Builder refreshdlg = new AlertDialog.Builder(Config.this);
				refreshdlg.setTitle("Refresh?");
				refreshdlg
						.setMessage("Are you sure you want to refresh song list?");
				refreshdlg.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								listsong list = new listsong();
								list.start();
							}
						});
				refreshdlg.setNegativeButton("No", null);
				refreshdlg.show();
			}
		});

		btnReset.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder resetdlg = new AlertDialog.Builder(Config.this);
				resetdlg.setTitle("Reset Config?");
				resetdlg.setMessage("Are you sure you want to reset config to default setting?");
				resetdlg.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Defaults are loop forever with a count of 3, language 0 (日本語),
								// the list folder under diskpath, and a fade time of 10. The
								// widgets are then resynced to match, and setnotice(true) runs
								// last.
								Main.loopforever = true;
								Main.loop = 3;
								Main.language = 0;
								Main.listpath = Main.diskpath
										+ "/THBGMPlay/list/";
								Main.externalOGGdecoder = false;
								Main.showNotice = false;
								Main.isShuffle = false;
								Main.fadetime = 10;
								Main.fadeout = false;
								Main.tryfade = true;
								txtValue.setEnabled(false);
								txtFade.setEnabled(false);
								txtamount1.setEnabled(false);
								txtamount2.setEnabled(false);
								txtFadeOut1.setEnabled(false);
								txtFadeOut2.setEnabled(false);
								// Language 0 is labelled 日本語 to match index 0 of the choice list
								// in the language dialog.
								String fmtdLangDesc = String.format(fmtLangDesc, "日本語");
								txtLangDesc.setText(fmtdLangDesc);
								chkShuffle.setChecked(Main.isShuffle);
								chkloop.setChecked(Main.loopforever);
								chkDecoder.setChecked(Main.externalOGGdecoder);
								txtValue.setText(String.valueOf(Main.loop));
								txtPath.setText(Main.listpath);
								txtFade.setText(String.valueOf(Main.fadetime));
								chkNotice.setChecked(false);
								Main.setnotice(true);
							}
						});
				resetdlg.setNegativeButton("No", null);
				resetdlg.show();
			}
		});

		btnLangOpt.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The chosen index is stored as Main.language, so 0 means 日本語 and 1 means English,
				// the same mapping used in reset and at the end of onCreate.
				final CharSequence[] language = { "日本語", "English" };
				AlertDialog.Builder langopt = new AlertDialog.Builder(Config.this);
				langopt.setTitle("Song Title Language");
				langopt.setSingleChoiceItems(language, Main.language,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int choice) {
								Main.language = choice;
								if (choice == 0) {
									String fmtdLangDesc = String.format(fmtLangDesc, "日本語");
									txtLangDesc.setText(fmtdLangDesc);
								} else {
									String fmtdLangDesc = String.format(fmtLangDesc, "English");
									txtLangDesc.setText(fmtdLangDesc);
								}
								Main.setnotice(true);
								
							}
						});
				// A choice takes effect as soon as it is tapped; Ok only closes the dialog.
				langopt.setPositiveButton("Ok", null);
				langopt.show();
			}
		});
		// The text is set before the watchers are added, so these initial values do not run the
		// parse logic below.
		txtValue.setText(String.valueOf(Main.loop));

		txtPath.setText(Main.listpath);

		txtFade.setText(String.valueOf(Main.fadetime));

		txtValue.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				try {
					// A value of 0 is ignored and the previous count is kept. Empty or non-numeric
					// text, such as a cleared field, throws NumberFormatException and sets the
					// count to 1. For example, typing "12" fires twice, setting loop to 1 and then
					// to 12.
					if (Integer.parseInt(s.toString()) != 0) {

						Main.loop = Integer.parseInt(s.toString());
						// This only applies while the playback thread is alive. For example, if
						// PlayWav.looped is 2 and the user types 5, tryfade is set to true.
						if(Main.thread != null && Main.thread.isAlive()&&Main.loop > PlayWav.looped){
							Main.tryfade=true;
						}
					}
				} catch (NumberFormatException NFE) {
					Main.loop = 1;
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

		});

		txtFade.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				try {
					// Follows the same rules as the loop count: 0 keeps the previous fade time,
					// and empty or non-numeric text sets it to 1.
					if (Integer.parseInt(s.toString()) != 0) {
						Main.fadetime = Integer.parseInt(s.toString());
					}
				} catch (NumberFormatException NFE) {
					Main.fadetime = 1;
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

		});

		txtPath.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				try {
					// Empty text is skipped, so clearing the field keeps the last non-empty path
					// in Main.listpath.
					if (s.length() != 0) {
						Main.listpath = s.toString();
					}
				} catch (NullPointerException NPE) {

				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

		});

		// Applies the same rule as the loop checkbox click, so opening the screen sets
		// Main.fadeout and tryfade from loopforever even if the user never touches the box.
		if (chkloop.isChecked()) {
			txtValue.setEnabled(false);
			txtamount1.setEnabled(false);
			txtamount2.setEnabled(false);
			txtFadeOut1.setEnabled(false);
			txtFadeOut2.setEnabled(false);
			Main.fadeout = false;
			Main.tryfade = true;
			Main.loopforever = true;
		} else {
			txtValue.setEnabled(true);
			txtamount1.setEnabled(true);
			txtamount2.setEnabled(true);
			txtFadeOut1.setEnabled(true);
			txtFadeOut2.setEnabled(true);
			Main.fadeout = true;
			Main.loopforever = false;
		}
		
		// A language value other than 0 or 1 leaves this string null.
		String fmtdLangDesc = null;
		if(Main.language == 0){
			fmtdLangDesc = String.format(fmtLangDesc, "日本語");
		}else if(Main.language==1){
			fmtdLangDesc = String.format(fmtLangDesc, "English");
		}
		txtLangDesc.setText(fmtdLangDesc);
		
		uiUpdate = new TimerTask() {
			@Override
			public void run() {	
				handler.post(new Runnable() {
					public void run() {
						// Each recognised code is reset to 0 before its dialog is shown, so the
						// next tick 500 ms later does not show it again. Any other code is left as
						// is and skipped on every tick. Codes 101 and 105 show the same message.
						switch (Main.errorlevel){
						case 101:
							Main.errorlevel=0;
							AlertDialog.Builder error101=new AlertDialog.Builder(context);
							error101.setTitle("List Refresh");
							error101.setMessage("List update complete!\nTotal BGM found: "+Main._totalsong+"!");
							error101.setPositiveButton("OK", null);
							error101.show();
						break;
						case 102:
							Main.errorlevel=0;
							AlertDialog.Builder error102=new AlertDialog.Builder(context);
							error102.setTitle("ERROR!");
							error102.setMessage("Cannot access to \""+Main.listpath+"\"!");
							error102.setPositiveButton("Close",null);
							error102.show();
						break;
						case 103:
							Main.errorlevel=0;
							AlertDialog.Builder error103=new AlertDialog.Builder(context);
							error103.setTitle("ERROR!");
							error103.setMessage("\""+Main.listpath+"\" is not a folder!");
							error103.setPositiveButton("Close",null);
							error103.show();
						break;
						case 104:
							Main.errorlevel=0;
							AlertDialog.Builder error104=new AlertDialog.Builder(context);
							error104.setTitle("List Refresh");
							error104.setMessage("There is no BGM list found in \""+Main.listpath+"\"!");
							error104.setPositiveButton("OK", null);
							error104.show();
						break;
						case 105:
							Main.errorlevel=0;
							AlertDialog.Builder error105=new AlertDialog.Builder(context);
							error105.setTitle("List Refresh");
							error105.setMessage("List update complete!\nTotal BGM found: "+Main._totalsong+"!");
							error105.setPositiveButton("OK", null);
							error105.show();
						break;
						}
					}
				});
			}
		};
		// A delay of 0 means the first check runs right away instead of after the first interval.
		t.schedule(uiUpdate, 0,500); // poll every 500 ms
		
	}
	@Override
	protected void onDestroy() {
		// The poll ends with the screen, so no dialog is shown on a finished activity.
		t.cancel();
		// Cancelling the timer stops future ticks, but a Runnable already posted would still run;
		// clearing the handler's queue removes that as well.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {

			// Settings are saved only on a first Back press, not on a repeat. commit writes them
			// synchronously, so they are stored before finish closes the screen. fadeout and
			// tryfade are not among the saved keys.
			SharedPreferences settings = Config.this.getSharedPreferences(
					Main.PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("loopforever", Main.loopforever);
			editor.putInt("loop", Main.loop);
			editor.putString("listpath", Main.listpath);
			editor.putInt("lang", Main.language);
			editor.putBoolean("useOGGDecoder", Main.externalOGGdecoder);
			editor.putBoolean("showNotice",Main.showNotice);
			editor.putBoolean("shuffle", Main.isShuffle);
			editor.putInt("fadetime",Main.fadetime);
			editor.commit();
			
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	   }
}
