/*
 * Runs the player screen. It restores settings from shared preferences. On first run it creates
 * the song folders and copies the bundled list files and a readme out of the assets, then starts
 * background loaders that fill the static per-song arrays. Playback runs on a PlayWav thread held
 * in the static thread field. Buttons, D-pad, Z/X keys, the seek bar and an auto-advance check
 * steer it by setting its flags and calling notify under its monitor, or by replacing it with a
 * new PlayWav for the song at songselect. Two timers poll this shared state to show pending
 * errorlevel messages, titles, elapsed time and progress, and setnotice relies on onCreate having
 * set context and NM first.
 */
package music.thbgmplay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class Main extends Activity {
	/**
	 * Status code read by the 500 ms UI task, which shows the matching message and resets it to 0;
	 * the first-run copy sets 2 when an I/O call fails.
	 */
	static int errorlevel=0;

	/**
	 * These defaults are replaced in onCreate from shared preferences, whose fallbacks differ:
	 * shuffle, notice and the external decoder all fall back to false there.
	 */
	static boolean isShuffle = true;
	static boolean fadeout = true;
	static boolean showNotice = true;
	static int fadetime = 10;
	static int language = 0; // 0=jp, 1=en
	static boolean changed = false;
	static boolean externalOGGdecoder=true;
	private static ImageButton BtnPlay,BtnStop,BtnNext,BtnBack;
	private static SeekBar playbar;
	private static ProgressBar songpos;
	public static NotificationManager NM;
	public static Notification notification;
	public static Intent notificationIntent;
	public static PendingIntent contentIntent;
	public static Context context;

	/**
	 * Parallel per-song arrays indexed by songselect, each with one slot to start so index 0 is
	 * valid before a list loads. Every new PlayWav takes its file, start, intro and loop values
	 * from the same index, and looppos is treated as a byte length when converted to seconds.
	 */
	static String[] path = new String[1];
	static String[] filename = new String[1];
	static int[] startpos = new int[1];
	static int[] intropos = new int[1];
	static int[] looppos = new int[1];
	static String[] touhoutitle = new String[1];
	static String[] touhoutitleE = new String[1];
	static String[] songname = new String[1];
	static String[] songnameE = new String[1];
	static int _totalsong=0;
	static String[] _path = new String[1];
	static String[] _filename = new String[1];
	static int[] _startpos = new int[1];
	static int[] _intropos = new int[1];
	static int[] _looppos = new int[1];
	static String[] _touhoutitle = new String[1];
	static String[] _touhoutitleE = new String[1];
	static String[] _songname = new String[1];
	static String[] _songnameE = new String[1];
	static int totalsong=0;
	static int totaltouhou=0;
	static int songselect=0;
	static int songpercent=0;
	static int changepos=0;
	static int tmpgetpos=0;
	/**
	 * Gives thread a non-null value that is never started, so the isAlive checks in the handlers
	 * work before the first Play.
	 */
	static PlayWav thread = new PlayWav(path[songselect] + filename[songselect], startpos[songselect], intropos[songselect], looppos[songselect]);
	/**
	 * When set and the player has ended, the 500 ms UI task selects and starts the next song; both
	 * stop actions clear it.
	 */
	static boolean playnext=false;
	static boolean tryfade=false;
	static boolean loaded=false;
	static boolean first=true;
	static int missfile=0;
	static boolean loopforever;
	/**
	 * Marks songs already picked in the current shuffle round, one slot per song; it is created
	 * lazily with totalsong slots and replaced by a fresh array when a round completes or when
	 * Play starts a new thread under shuffle.
	 */
	static boolean[] shufflemem;
	/**
	 * Whole seconds, later split into minutes and seconds for the time label.
	 */
	static int totaltime, totaltimeS, totaltimeM, playtime, playtimeS, playtimeM;
	
	/**
	 * Together these give the bytes per second used for every byte-to-time conversion: 44100 * 2 *
	 * 16 / 8 = 176400.
	 */
	public static int sndfreq=44100;
	public static int sndchannel=2;
	public static int sndbit=16;
	
	/**
	 * Captured at class load and read again in onCreate; a new player is started only when this
	 * equals MEDIA_MOUNTED, whichever folder diskpath points at.
	 */
	static String storagestate=Environment.getExternalStorageState();
	static String diskpath="";
	/**
	 * If this folder is readable it becomes diskpath instead of /sdcard, and it also counts as
	 * usable storage in the startup checks.
	 */
	static final File nand = new File("/nand");
	/**
	 * Name of the shared preferences file used for every read and write of the settings.
	 */
	public static final String PREFS_NAME = "thbgmplay.cfg";

	public static int playlist=0;
	public static String[] pfilename;
	public static int[] pstart;
	public static int[] pintro;
	public static int[] ploop;
	public static String[] ppath;
	public static String[] ptitle;
	public static String[] ptitleE;
	public static String[] ptouhou;
	public static String[] ptouhouE;
	static String listpath;
	static int loop;  // 0 = infinity, 1, 2, 3...

	/**
	 * Id passed to both notify and cancel, so the ongoing notification is replaced in place or
	 * removed.
	 */
	public static int appid=76289042;

	final Random rand = new Random();

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Shows or removes the now-playing notification, and does nothing at all unless showNotice is
	 * set. A notification is posted only when value is true and the player thread is running; any
	 * other call cancels it.
	 */
	public static void setnotice(boolean value) {
		if (showNotice) {
			if (value && thread != null && thread.isAlive()) {
				// The ticker and title use the Japanese or English song name depending on
				// language, and the detail line uses the matching game title.
				if (language==0) Main.notification = new Notification(R.drawable.ic_config, String.format(Main.context.getString(R.string.txtsong), Main.songname[Main.songselect]), 0);
				else Main.notification = new Notification(R.drawable.ic_config, String.format(Main.context.getString(R.string.txtsong), Main.songnameE[Main.songselect]), 0);
				Main.notificationIntent = new Intent(Main.context, Main.class);
				Main.contentIntent = PendingIntent.getActivity(Main.context, 0, Main.notificationIntent, 0);
				// An ongoing notification is not removed by the user's clear-all action, so it
				// stays until cancel is called.
				Main.notification.flags |= Notification.FLAG_ONGOING_EVENT;
				if (language==0) Main.notification.setLatestEventInfo(Main.context, String.format(Main.context.getString(R.string.txtsong), Main.songname[Main.songselect]), Main.touhoutitle[Main.songselect], Main.contentIntent);
				else Main.notification.setLatestEventInfo(Main.context, String.format(Main.context.getString(R.string.txtsong), Main.songnameE[Main.songselect]), Main.touhoutitleE[Main.songselect], Main.contentIntent);
				NM.notify(appid, Main.notification);
			} else {
				NM.cancel(appid);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		setTitle(getResources().getString(R.string.app_name_long));
		// restore settings
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
// activity
		context=Main.this;
// notification
		NM = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Builds a default notification so the shared notification fields are non-null before
		// setnotice first runs.
		Main.notification = new Notification(R.drawable.ic_config, "THBGMPlay", 0);
		Main.notificationIntent = new Intent(context, Main.class);
		Main.contentIntent = PendingIntent.getActivity(context, 0, Main.notificationIntent, 0);
		Main.notification.flags |= Notification.FLAG_ONGOING_EVENT;
//Detect target path to /nand or /sdcard
		if (nand.canRead()) 
			diskpath = "/nand";
		else
			diskpath = "/sdcard";
//restore from settings

		first = settings.getBoolean("first",true);
		// The listpath fallback is built from diskpath, so the /nand-or-/sdcard choice just above
		// must run first.
		loopforever = settings.getBoolean("loopforever",true);
		loop = settings.getInt("loop", 3);
		listpath = settings.getString("listpath", diskpath+"/THBGMPlay/list");
		language = settings.getInt("lang", 0);
		externalOGGdecoder = settings.getBoolean("useOGGDecoder",false);
		showNotice = settings.getBoolean("showNotice",false);
		isShuffle = settings.getBoolean("shuffle", false);
		fadetime = settings.getInt("fadetime", 10);
		// Read again here because the class-load value may be stale when the activity is
		// recreated.
		storagestate=Environment.getExternalStorageState();
		// With neither mounted external storage nor a readable /nand, an error dialog is shown and
		// its button closes the activity.
		if (!storagestate.equals(Environment.MEDIA_MOUNTED) && nand.canRead() == false) { 
			AlertDialog.Builder nommc = new AlertDialog.Builder(this);
			nommc.setTitle("SDCARD Error!");
			nommc.setMessage("This program requires SDCARD for reading external BGM list.\n");
			nommc.setPositiveButton("Close", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
				int which) {
					finish();
				}});
			nommc.show();
		}
		
		// First run: the dialog's OK handler does all folder creation, asset copying, preference
		// saving and list loading.
		if ((storagestate.equals(Environment.MEDIA_MOUNTED) || nand.canRead())&& first == true) {
			AlertDialog.Builder firstime = new AlertDialog.Builder(this);
			firstime.setTitle("東方BGMPlay");
			firstime.setMessage("This is the first time you run 東方 BGMPlay.\n" +
			                    "東方 BGMPlay will create songlist onto \"" + diskpath + "/THBGMPlay/\".\n Click OK to continue.");
			firstime.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
				int which) {
					Toast.makeText(Main.this,"Create folder and song lists...", Toast.LENGTH_SHORT).show();
					// mkdirs also creates missing parent folders and simply returns false when a
					// folder already exists, so repeating this is harmless.
					new File(diskpath+"/THBGMPlay").mkdirs();
					File dir = new File(diskpath+"/THBGMPlay/list/");
					File th06=new File(diskpath+"/THBGMPlay/th06/");
					File th07=new File(diskpath+"/THBGMPlay/th07/");
					File th08=new File(diskpath+"/THBGMPlay/th08/");
					File th09=new File(diskpath+"/THBGMPlay/th09/");
					File th10=new File(diskpath+"/THBGMPlay/th10/");
					File th11=new File(diskpath+"/THBGMPlay/th11/");
					File th12=new File(diskpath+"/THBGMPlay/th12/");
					File th75=new File(diskpath+"/THBGMPlay/th075/");
					File th95=new File(diskpath+"/THBGMPlay/th095/");
					File th105=new File(diskpath+"/THBGMPlay/th105/");
					File th123=new File(diskpath+"/THBGMPlay/th123/");
					File th125=new File(diskpath+"/THBGMPlay/th125/");
					AssetManager file = getAssets();
					try {
						dir.mkdirs();
						th06.mkdirs();
						th07.mkdirs();
						th08.mkdirs();
						th09.mkdirs();
						th10.mkdirs();
						th11.mkdirs();
						th12.mkdirs();
						th75.mkdirs();
						th95.mkdirs();
						th105.mkdirs();
						th123.mkdirs();
						th125.mkdirs();
						// Each file in the assets' list folder is copied byte for byte in 1 KiB
						// chunks into the new list folder.
						String[] listfile=file.list("list");
						for (int i=0; i<listfile.length; i++)  {
							InputStream in = file.open("list/" + listfile[i]);
							OutputStream out = new FileOutputStream(dir+"/"+listfile[i]);
							byte[] buf = new byte[1024];
							int len;
							// read returns -1 at end of stream, which ends the loop.
							while ((len = in.read(buf)) > 0){
								out.write(buf, 0, len);
							}
							in.close();
							out.close();
						} //create list
						
						
						InputStream in = file.open("README.TXT");
						OutputStream out = new FileOutputStream(diskpath + "/THBGMPlay/README.TXT");
						byte[] buf = new byte[1024];
						int len;
						while ((len = in.read(buf)) > 0){
							out.write(buf, 0, len);
						}
						in.close();
						out.close();

					} catch (java.io.IOException e) {
						// The copy stops at the first failure, but first is still cleared and
						// saved below, so the first-run setup is not offered again.
						errorlevel=2;
					}
					// Saving first as false makes later launches take the normal list-loading path
					// instead of this dialog.
					first = false;
// save to settings
					SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean("loopforever", loopforever);
					editor.putInt("loop", loop);
					// The saved list path ends with a slash, unlike the fallback used when no
					// value was saved.
					editor.putString("listpath", diskpath + "/THBGMPlay/list/");
					editor.putInt("lang", language);
					editor.putBoolean("first", first);
					editor.putBoolean("useOGGDecoder",externalOGGdecoder);
					editor.putBoolean("showNotice", showNotice);
					editor.putBoolean("shuffle", isShuffle);
					editor.putInt("fadetime", fadetime);
					editor.commit();
// load songlist
					listsong list = new listsong();
					list.start();
					
					AlertDialog.Builder firstime = new AlertDialog.Builder(Main.this);
					firstime.setTitle("東方BGMPlay");
					firstime.setMessage("List creation complete. Please copy BGM files from the game into individual folder inside "+
					                diskpath + "/THBGMPlay folder");
					firstime.setPositiveButton("OK", null);
					firstime.setNeutralButton("How to Use?", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Dialog dlgreadme = new Dialog(Main.this);
							dlgreadme.setTitle("How to Use?");
							dlgreadme.setContentView(R.layout.readme);
							dlgreadme.setCancelable(true);
							dlgreadme.show();
						}
					});
					firstime.setNegativeButton("Version History", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Dialog dlgreadme = new Dialog(Main.this);
							dlgreadme.setTitle("Version History");
							dlgreadme.setContentView(R.layout.version);
							dlgreadme.setCancelable(true);
							dlgreadme.show();
						}
					});
					firstime.show();
				}});
			firstime.show();
		} //first play
		// Normal start: the loader is started and the code spins until that thread has ended, so
		// the song arrays are filled before the UI and players read them.
		if (first == false && loaded == false){
			Toast load = Toast.makeText(this,"Loading BGM list...", Toast.LENGTH_LONG);
			load.setGravity(Gravity.CENTER, 0, 0);
			listsong list = new listsong();
			list.start();
			while (list.isAlive()) {
			}
			// The playlist loader starts only when the playlist file exists and is not empty; this
			// check uses a fixed /sdcard path rather than diskpath.
			File plstMapCheck = new File("/sdcard/THBGMPlay/playlist.lst");
			if (plstMapCheck.exists() && plstMapCheck.length() != 0) {
				listplaylist plist = new listplaylist(); plist.start();
			}
		}


		// Held by the UI task so it can poll the call state every tick.
		TelephonyManager telephone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		playbar=(SeekBar)findViewById(R.id.songpos);
		playbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			 @Override
			  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
			 @Override
			  public void onStartTrackingTouch(SeekBar seekBar) {lockbar = true;}
			 @Override
			  public void onStopTrackingTouch(SeekBar seekBar) {
				// Converts the bar percentage into a byte offset rounded down to whole seconds.
				// Example: looppos 17,640,000 bytes (100 s at 176400 B/s) and progress 25 give 100
				// * 25 / 100 = 25 s, so changepos = 25 * 176400 = 4,410,000.
				changepos = (int)((float)looppos[songselect]/(float)(sndfreq*sndchannel*sndbit/8)*playbar.getProgress()*(float)(sndfreq*sndchannel*sndbit/8)/100/(sndfreq*sndchannel*sndbit/8))*(sndfreq*sndchannel*sndbit/8);
				// Adds startpos, also rounded down to whole seconds. Example: startpos 352,800
				// adds 2 s, so changepos becomes 4,762,800.
				changepos += (int)((float)startpos[songselect]/(float)(sndfreq*sndchannel*sndbit/8))*(sndfreq*sndchannel*sndbit/8);
				// changepos is already computed before playseek is raised. notify may only be
				// called while holding the thread's monitor, and it wakes a player waiting on
				// itself so it sees the flag.
				synchronized (thread) {
					thread.playseek=true;
					thread.notify();
			   	}
					// Releases the bar so the position task can move it again.
					lockbar = false;
			  }
		});

		BtnPlay=(ImageButton)findViewById(R.id.BtnPlay);
		BtnPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A running player only has its pause flag toggled, with the button icon showing
				// the action the next press will take.
				if (thread.isAlive()) {
					if (thread.playpause == true) {
						BtnPlay.setImageResource(R.drawable.btn_pause);
						synchronized (thread) {
							thread.playpause=false;
							thread.notify();
						}
					} else {
						BtnPlay.setImageResource(R.drawable.btn_play);
						synchronized (thread) {
							thread.playpause=true;
							thread.notify();
						}	
					}// playpause
				} else if (!thread.isAlive() && storagestate.equals(Environment.MEDIA_MOUNTED)) {
					// With no running player and mounted storage, a new player is started for the
					// current selection.
					BtnPlay.setImageResource(R.drawable.btn_pause);

					// Starting playback under shuffle begins a new round with no songs marked as
					// played.
					if (isShuffle)
						shufflemem = new boolean[totalsong];

					thread = new PlayWav(path[songselect] + filename[songselect], startpos[songselect], intropos[songselect], looppos[songselect]);
					thread.start();

				}
			}});
		BtnStop=(ImageButton)findViewById(R.id.BtnStop);
		BtnStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stop resets the icon at once and clears playnext so the UI task does not start
				// another song after this one ends.
				BtnPlay.setImageResource(R.drawable.btn_play);
				playnext = false;
				if (thread.isAlive()){
					thread.playstop=true;
					// A paused player is also unpaused and woken, so it can act on playstop.
					if (thread.playpause == true) {
						synchronized (thread) {
							thread.playpause=false;
							thread.notify();
						} // playpause off
					}
				} // isAlive
			}}); // Stop
		BtnNext=(ImageButton)findViewById(R.id.BtnNext);
		BtnNext.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View V) { 
				// With nothing playing, Next only moves the selection and does not start a player.
				if (thread.isAlive() == false) {
					if (isShuffle) {
						// The totalsong check is needed because Random.nextInt(0) throws
						// IllegalArgumentException.
						if (totalsong != 0)  songselect = rand.nextInt(totalsong);
					} else {
						songselect++;
						// Wraps to the first song. Example: totalsong 5 and songselect 4 become 5,
						// which is greater than 4, so songselect becomes 0.
						if (songselect > totalsong-1) songselect = 0; } } 
				if (thread.isAlive()) {
					if (isShuffle) {
						// Created here if Play never started a shuffle round, for example when
						// shuffle was switched on during playback.
						if (shufflemem == null) {
							shufflemem = new boolean[totalsong];
						}
						int chksongtrue,i;
						while(true) {
							chksongtrue = 0;
							// Counts only the leading run of already-played flags and stops at the
							// first unplayed slot.
							for (i = 0; i < shufflemem.length; i++ ) {
								if (shufflemem[i]) chksongtrue++;
								else break;
							}
							// When that run reaches totalsong, a fresh all-false array starts a
							// new round.
							if (chksongtrue==totalsong) shufflemem = new boolean[totalsong];
							// Draws random indexes until an unplayed one comes up, marks it, and
							// leaves the loop with it selected.
							songselect = rand.nextInt(shufflemem.length);
							if (!shufflemem[songselect]) {
									shufflemem[songselect] = true;
									break;
								}
						} // while
					} else {	
						songselect++;
						if (songselect > totalsong-1) songselect = 0;
					} // isShuffle
					// The old player is told to stop, and a new player for the new selection is
					// started right after.
					thread.playstop=true;
					if (thread.playpause == true) {
						BtnPlay.setImageResource(R.drawable.btn_play);
						synchronized (thread) {
							thread.playpause=false;
							thread.notify();
						}
					}
					// The new player is started only on mounted storage; otherwise the old one is
					// still told to stop.
					if (storagestate.equals(Environment.MEDIA_MOUNTED)) {
						thread = new PlayWav(path[songselect]+filename[songselect], startpos[songselect], intropos[songselect], looppos[songselect]);
						thread.start();
					} //play
				} //isAlive
			}}); // button Next
		BtnBack=(ImageButton)findViewById(R.id.BtnBack);
		BtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back follows the same rules as Next, but moves the selection backwards when
				// shuffle is off.
				if (thread.isAlive() == false) {
					if (isShuffle) {
						if (totalsong != 0)  songselect = rand.nextInt(totalsong);
					} else {
						if (totalsong > 0) songselect--;
						// Wraps to the last song. Example: totalsong 5 and songselect 0 give -1,
						// which becomes 4. With totalsong 0 the selection is left unchanged.
						if (songselect < 0) songselect = totalsong-1; } } 
				if (thread.isAlive()) {
					if (isShuffle) {
						if (shufflemem == null) {
							shufflemem = new boolean[totalsong];
						}
						int chksongtrue,i;
						while(true) {
							chksongtrue = 0;
							for (i = 0; i < shufflemem.length; i++ ) {
								if (shufflemem[i]) chksongtrue++;
								else break;
							}
							if (chksongtrue==totalsong) shufflemem = new boolean[totalsong];
							songselect = rand.nextInt(shufflemem.length);
							if (!shufflemem[songselect]) {
									shufflemem[songselect] = true;
									break;
								}
						} // while
					} else {	
						if (totalsong > 0) songselect--;
						if (songselect < 0) songselect = totalsong-1;
					}
					thread.playstop=true;
					if (thread.playpause == true) {
						BtnPlay.setImageResource(R.drawable.btn_play);
						synchronized (thread) {
							thread.playpause=false;
							thread.notify();
						}
					}
					if (storagestate.equals(Environment.MEDIA_MOUNTED)) {
						thread = new PlayWav(path[songselect]+filename[songselect], startpos[songselect], intropos[songselect], looppos[songselect]);
						thread.start();
					}
				} // isAlive
			}}); // button Back
		final TextView txtTime = (TextView)findViewById(R.id.txtTime);
		final String fmtTime = getString(R.string.txtTime);

		// Runs on the Timer thread every 500 ms and posts its work to handler, so all view changes
		// happen on the thread that created the activity.
		uiUpdate = new TimerTask() {
			@Override
			public void run() {
					handler.post(new Runnable(){
					@Override
					public void run(){
						// ERRORLEVELS:
						// 201-205: Music List Loaded, Warning
						// 0	  : nothing
						// 1      : list not found
						// 2      : disk error
						// 3-5    : BGM file error
				switch (errorlevel) {
				  case 1:
						errorlevel=0;
						Toast error1 = Toast.makeText(Main.this, "Listfile not found!", Toast.LENGTH_SHORT);
						error1.setGravity(Gravity.CENTER, 0, 0);
						error1.show();
						break;
				  case 2:
						errorlevel=0;
						BtnPlay.setImageResource(R.drawable.btn_play);
						AlertDialog.Builder error2 = new AlertDialog.Builder(Main.this);
						error2.setTitle("WARNING!");
						error2.setMessage("DISK I/O ERROR!");
						error2.setPositiveButton("Close",null);
						error2.show();
						break;
				  case 3:
						errorlevel=0;
						BtnPlay.setImageResource(R.drawable.btn_play);
						AlertDialog.Builder error3 = new AlertDialog.Builder(Main.this);
						error3.setTitle("ERROR!");
						error3.setMessage("ZUN Wav data error or not ZWAV .DAT file!");
						error3.setPositiveButton("Close",null);
						error3.show();
						break;
				  case 4:
						errorlevel=0;
						BtnPlay.setImageResource(R.drawable.btn_play);
						AlertDialog.Builder error4 = new AlertDialog.Builder(Main.this);
						error4.setTitle("ERROR!");
						error4.setMessage("Invalid BGM file!");
						error4.setPositiveButton("Close",null);
						error4.show();
						break;
				  case 5:
						errorlevel=0;
						BtnPlay.setImageResource(R.drawable.btn_play);
						// Clears the missing-file count along with the code, so the count starts
						// again from zero.
						missfile=0;
						AlertDialog.Builder error5 = new AlertDialog.Builder(Main.this);
						error5.setTitle("ERROR!");
						error5.setMessage("Too many files not found!");
						error5.setPositiveButton("Close",null);
						error5.show();
						break;
				  case 201:
						errorlevel=0;
						Toast error201 = Toast.makeText(Main.this, "List Loaded!", Toast.LENGTH_LONG);
						error201.setGravity(Gravity.CENTER, 0, 0);
						error201.show();
						break;
				  case 202:
						errorlevel=0;
						Toast error202 = Toast.makeText(Main.this, "List Load failed! Cannot access path!", Toast.LENGTH_LONG);
						error202.setGravity(Gravity.CENTER, 0, 0);
						error202.show();
						break;
				  case 203:
						errorlevel=0;
						Toast error203 = Toast.makeText(Main.this, "List load failed! Please config the path correctly!", Toast.LENGTH_LONG);
						error203.setGravity(Gravity.CENTER, 0, 0);
						error203.show();
						break;
				  case 204:
						errorlevel=0;
						Toast error204 = Toast.makeText(Main.this, "List load failed! There is no list found!", Toast.LENGTH_LONG);
						error204.setGravity(Gravity.CENTER, 0, 0);
						error204.show();
						break;
				  case 205:
						errorlevel=0;
						Toast error205 = Toast.makeText(Main.this, "List Loaded, but no song found!", Toast.LENGTH_LONG);
						error205.setGravity(Gravity.CENTER, 0, 0);
						error205.show();
						break;
				} // case errorlevel
				// Keeps the play button icon in step with the player, including state changes made
				// by key presses or by the player ending.
				if (thread.isAlive() && thread.playpause) BtnPlay.setImageResource(R.drawable.btn_play);
				if (thread.isAlive() && !thread.playpause) BtnPlay.setImageResource(R.drawable.btn_pause);
				if (!thread.isAlive()) BtnPlay.setImageResource(R.drawable.btn_play);

				TextView txtsong = (TextView)findViewById(R.id.txtsong);
				String fmtsong = getString(R.string.txtsong);
				String fmtdSong = null;
				if (language == 0) fmtdSong = String.format(fmtsong, songname[songselect] );
				else if (language == 1) fmtdSong = String.format(fmtsong, songnameE[songselect]);
				txtsong.setText(fmtdSong);
				TextView txttouhou = (TextView)findViewById(R.id.txttouhou);
				String fmttouhou = getString(R.string.txttouhou);
				String fmtdtouhou = null;
				if (language == 0) fmtdtouhou = String.format(fmttouhou, touhoutitle[songselect] );
				else if (language == 1) fmtdtouhou = String.format(fmttouhou, touhoutitleE[songselect]);

				txttouhou.setText(fmtdtouhou);
				TextView txtLooped = (TextView)findViewById(R.id.txtLooped);
				String fmtLooped = getString(R.string.txtLooped);
				String fmtdLooped;
				// The looped count is shown without a limit when looping forever or when loop is
				// 0; otherwise it is shown as count / loop.
				if (loop==0 || loopforever) fmtdLooped = String.format(fmtLooped,PlayWav.looped,"");
				else fmtdLooped = String.format(fmtLooped,PlayWav.looped," / "+loop);
				txtLooped.setText(fmtdLooped);
				// While paused, the time label flips visibility on each 500 ms tick, so it blinks
				// half a second on and half a second off.
				if (thread.playpause) {
					switch (txtTime.getVisibility()) {
					case View.VISIBLE:
						txtTime.setVisibility(View.INVISIBLE);
						break;
					case View.INVISIBLE:
						txtTime.setVisibility(View.VISIBLE);
						break;
					}
				} else txtTime.setVisibility(View.VISIBLE);
				// Any non-idle call state, ringing or in a call, sets callin on the running
				// player, and idle clears it; each change is followed by a notify.
				if (telephone.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
					if (thread.isAlive()) {
						synchronized (thread) {
							thread.callin=true;
							thread.notify();
						}
					}
				} else if (thread.isAlive()) {
					synchronized (thread) {
						thread.callin=false;
						thread.notify();
					}
				}
				// Auto-advance: once playnext is set and the player has ended, the next song is
				// chosen with the same shuffle or wrap rules as the Next button.
				if (playnext && !thread.isAlive()) {
					if (isShuffle) {
						if (shufflemem == null) {
							shufflemem = new boolean[totalsong];
						}
						int chksongtrue,i;
						while(true) {
							chksongtrue = 0;
							for (i = 0; i < shufflemem.length; i++ ) {
								if (shufflemem[i]) chksongtrue++;
								else break;
							}
							if (chksongtrue==totalsong) shufflemem = new boolean[totalsong];
							songselect = rand.nextInt(shufflemem.length);
							if (!shufflemem[songselect]) {
									shufflemem[songselect] = true;
									break;
								}
						} // while
					} else {	
						songselect++;
						if (songselect > totalsong-1) songselect = 0;
					} // isShuffle
					// Cleared before the new player starts, so a single playnext leads to a single
					// advance.
					playnext=false;
					thread = new PlayWav(path[songselect]+filename[songselect], startpos[songselect], intropos[songselect], looppos[songselect]);
					thread.start();
				} // playnext
					}}); }}; // handler, run, timertask

		// Runs every 250 ms and converts the player's position into elapsed time and a bar
		// percentage; how songpos is read depends on the player type.
		uiUpdate2 = new TimerTask() {
			@Override
			public void run () {
				handler2.post(new Runnable(){
					@Override
					public void run(){
						// Removes the notification whenever no player is running.
						if ((thread != null) && thread.isAlive() == false) {
							if (showNotice) {
								setnotice(false);
							}
						}
						// For WAVE, songpos is a byte count. Example: 8,820,000 bytes / 176400 =
						// 50 s, and 8,820,000 out of a looppos of 17,640,000 gives 50 percent.
						if (PlayWav.playertype == PlayWav.type.WAVE) {
							playtime = PlayWav.songpos/(sndfreq*sndchannel*sndbit/8);
							songpercent = (int)((float)PlayWav.songpos/100/((float)looppos[songselect]/(float)100)*100);
						}
						// Here songpos is in milliseconds. Example: 50000 ms * 176400 / 17,640,000
						// = 500; times 100 gives 50000; the integer division by 1000 gives 50
						// percent.
						if (PlayWav.playertype == PlayWav.type.OGG && !PlayWav.useDecoder ) {
							playtime = PlayWav.songpos/1000;
							songpercent = (int)((float)PlayWav.songpos*sndfreq*sndchannel*(sndbit/8)/(looppos[songselect])*100)/1000;
						}
						// The arithmetic treats songpos as sample frames of 4 bytes each, so
						// 441000 gives 441000 * 4 / 176400 = 10 s. looppos / 4 converts the length
						// to frames for the percentage.
						if (PlayWav.playertype == PlayWav.type.OGG && PlayWav.useDecoder) {
							playtime = PlayWav.songpos*sndchannel*sndbit/8/(sndfreq*sndchannel*sndbit/8);
							songpercent = (int)((float)PlayWav.songpos/100/(looppos[songselect]/sndchannel/(sndbit/8)/(float)100)*100);
						}
							// Total length is looppos in whole seconds. Example: 17,640,000 /
							// 176400 = 100 s, split below into 1 minute 40 seconds.
							totaltime = looppos[songselect]/(sndfreq*sndchannel*sndbit/8);
							playtimeS = playtime%60;
							playtimeM = playtime/60;
							totaltimeS = totaltime%60;
							totaltimeM = totaltime/60;
						
							String fmtdTime = String.format(fmtTime, playtimeM, playtimeS, totaltimeM,totaltimeS);
							txtTime.setText(fmtdTime);
							songpos = (ProgressBar)findViewById(R.id.songpos);
							// Skipped while the user is dragging, so the thumb is not pulled back
							// under the finger.
							if (!lockbar) songpos.setProgress(songpercent);
					}}); }}; //handler, timertask
					
		// Both tasks start at once and repeat with a fixed delay: 500 ms for the UI task and 250
		// ms for the position task.
		t.schedule(uiUpdate,0,500);
		t2.schedule(uiUpdate2,0,250);
	} //onCreate

	/**
	 * Created when the activity is constructed, so posted Runnables run on that thread's looper,
	 * the UI thread.
	 */
	Handler handler = new Handler();
	Timer t = new Timer();
	Handler handler2 = new Handler();
	Timer t2 = new Timer();
	TimerTask uiUpdate, uiUpdate2;
	/**
	 * Shared between the seek bar listener and the position task.
	 */
	boolean lockbar = false;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	/**
	 * Song list and settings open their own activities; About shows a dialog with a version
	 * history button.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.thsonglist:
			startActivity(new Intent(this, thsonglist.class));
			return true;
		case R.id.config:
			startActivity(new Intent(this, Config.class));
			return true;
			case R.id.About:
				AlertDialog.Builder about = new AlertDialog.Builder(this);
				about.setTitle(getString(R.string.app_name)+" Ver"+getString(R.string.version));
				about.setMessage("THBGMPlay\ncreated by exampleuser01\n\nTouhou Project copyrighted by Team Shanghai Alice.\n\nOGG Playback based on J-OGG Library.\nJ-OGG copyrighted by Alex Example.\n\nThis software is free software, use it at your own risk." +
						"\nFor more information, please check your "+diskpath+"/THBGMPlay for readme.");
				about.setPositiveButton("Close", null);
				about.setNeutralButton("Version History", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Dialog dlgreadme = new Dialog(Main.this);
							dlgreadme.setTitle("Version History");
							dlgreadme.setContentView(R.layout.version);
							dlgreadme.setCancelable(true);
							dlgreadme.show();
						}
					});
				about.show();
				return true;
			default:return false;
		}
	}

	/**
	 * The D-pad and the Z and X keys repeat the Back, Next, Play and Stop actions. A repeat count
	 * of 0 means a held key acts only once.
	 */
	public boolean onKeyDown (int keyCode, KeyEvent event) {
		//left or up
		if ( (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_UP) && event.getRepeatCount() == 0) {
			// Left or up behaves like the Back button: with nothing playing it only moves the
			// selection.
			if (thread.isAlive() == false) {
				if ( isShuffle) {
					if (totalsong != 0)  songselect = rand.nextInt(totalsong);
				} else {
					if (totalsong > 0) songselect--;
					if (songselect < 0) songselect = totalsong-1;
				}
			} 
			if (thread.isAlive()) {
				if (isShuffle) {
					if (shufflemem == null) shufflemem = new boolean[totalsong];
					int chksongtrue,i;
					while(true) {
						chksongtrue = 0;
						for (i = 0; i < shufflemem.length; i++ ) {
							if (shufflemem[i]) chksongtrue++;
							else break;
						}
						if (chksongtrue==totalsong) shufflemem = new boolean[totalsong];
						songselect = rand.nextInt(shufflemem.length);
						if (!shufflemem[songselect]) {
								shufflemem[songselect] = true;
								break;
						}
					}
				} else {	
					if (totalsong > 0) songselect--;
					if (songselect < 0) songselect = totalsong-1;
				} //isShuffle
				// The old player is stopped, and unpaused if needed so it can see playstop, before
				// the replacement is started.
				thread.playstop=true;
				if (thread.playpause == true) {
					BtnPlay.setImageResource(R.drawable.btn_play);
					synchronized (thread) {
						thread.playpause=false;
						thread.notify();
					}
				}
				if (storagestate.equals(Environment.MEDIA_MOUNTED)) {
					thread = new PlayWav(path[songselect]+filename[songselect], startpos[songselect], intropos[songselect], looppos[songselect]);
					thread.start();
				}//if mount
			} // isAlive
			return true;
		} // dpad left/up repeat 0
		//right or down
		if ( (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) && event.getRepeatCount() == 0) {
			// Right or down behaves like the Next button.
			if (thread.isAlive() == false) {
				if ( isShuffle) {
					if (totalsong != 0) songselect = rand.nextInt(totalsong);
				} else {
					songselect++;
					if (songselect > totalsong-1) songselect = 0;
				}
			} 
			if (thread.isAlive()) {
				if (isShuffle) {
					if (shufflemem == null) shufflemem = new boolean[totalsong];
					int chksongtrue,i;
					while(true) {
						chksongtrue = 0;
						for (i = 0; i < shufflemem.length; i++ ) {
							if (shufflemem[i]) chksongtrue++;
							else break;
						}
						if (chksongtrue==totalsong) shufflemem = new boolean[totalsong];
						songselect = rand.nextInt(shufflemem.length);
						if (!shufflemem[songselect]) {
								shufflemem[songselect] = true;
								break;
						}
					}
				} else {	
					songselect++;
					if (songselect > totalsong-1) songselect = 0;
				}
				thread.playstop=true;
				if (thread.playpause == true) {
					BtnPlay.setImageResource(R.drawable.btn_play);
					synchronized (thread) {
						thread.playpause=false;
						thread.notify();
					}
				}
				if (storagestate.equals(Environment.MEDIA_MOUNTED)) {
					thread = new PlayWav(path[songselect]+filename[songselect], startpos[songselect], intropos[songselect], looppos[songselect]);
					thread.start();
				}
			} //isAlive
			return true;
		} // dpad right/down 
		//play/pause Z
		if (keyCode == KeyEvent.KEYCODE_Z && event.getRepeatCount() == 0) {
			// Z toggles pause or starts a player, but unlike the Play button it does not start a
			// new shuffle round.
			if (thread.isAlive()) {
				if (thread.playpause == true) {
					BtnPlay.setImageResource(R.drawable.btn_pause);
					synchronized (thread) {
						thread.playpause=false;
						thread.notify();
					}
				} else {
					BtnPlay.setImageResource(R.drawable.btn_play);
					synchronized (thread) {
						thread.playpause=true;
						thread.notify();
					}	
				}// playpause
			} else if (!thread.isAlive() && storagestate.equals(Environment.MEDIA_MOUNTED)) {
					BtnPlay.setImageResource(R.drawable.btn_pause);
					thread = new PlayWav(path[songselect] + filename[songselect], startpos[songselect], intropos[songselect], looppos[songselect]);
					thread.start();
			} // notplayed
			return true;
		} // play/pause
		//stop X
		if (keyCode == KeyEvent.KEYCODE_X && event.getRepeatCount() == 0) {
			// X matches the Stop button, except that playnext is cleared only when a player is
			// running.
			BtnPlay.setImageResource(R.drawable.btn_play);
			if (thread.isAlive()){
				playnext = false;
				thread.playstop=true;
				if (thread.playpause == true) {
					synchronized (thread) {
						thread.playpause=false;
						thread.notify();
					} // playpause off
				}
			} // isAlive
			return true;
		} // stop
		// Any other key, or a repeat of a handled key, goes to the default handling.
		return super.onKeyDown(keyCode, event);
		}
	}
