/*
 * Shows the current song list held in Main's shared static arrays and lets the user pick a song to
 * play. Tapping a row stops any running PlayWav thread, starts a new one for that index and closes
 * the screen. On resume, if Main.changed is set, it swaps Main's current arrays to the playlist
 * arrays or back to the full arrays, saves or deletes the playlist file, and then restarts itself
 * so the labels and list are rebuilt. The adapter reads Main.totalsong and picks the name arrays
 * by Main.language.
 */
package music.thbgmplay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class thsonglist extends Activity
{
	public static ListView listing;
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.songlist);
		TextView ListSong=(TextView)findViewById(R.id.ListSong);
		String fmtListSong=getString(R.string.ListSong);
		// Main.totalsong is the size of the list now shown, while Main._totalsong counts the full
		// library.
		String fmtdListSong=String.format(fmtListSong,Main.totalsong);
		ListSong.setText(fmtdListSong);
		TextView ListTotalSong=(TextView)findViewById(R.id.ListTotalSong);
		String fmtListTotalSong=getString(R.string.ListTotalSong);
		String fmtdListTotalSong=String.format(fmtListTotalSong,Main._totalsong);
		ListTotalSong.setText(fmtdListTotalSong);
		TextView ListTotalTouhou=(TextView)findViewById(R.id.ListTotalTouhou);
		String fmtListTotalTouhou=getString(R.string.ListTotalTouhou);
		String fmtdListTotalTouhou=String.format(fmtListTotalTouhou,Main.totaltouhou);
		ListTotalTouhou.setText(fmtdListTotalTouhou);
		String fmtTitle=getString(R.string.ListTitle);
		String fmtdTitle=String.format(fmtTitle,Main._totalsong);
		setTitle(fmtdTitle);
		ListView listing=(ListView)findViewById(R.id.ListView01);
		listing.setAdapter(new EfficientAdapter(this));
		// Scrolls the list so it opens at the song chosen last.
		listing.setSelection(Main.songselect);
		listing.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView adapter,View view,int position,long id)
			{
				Main.songselect=position;
				if(Main.thread.isAlive())
				{
					// The old player is told to stop; if it is paused it is waiting on its own
					// monitor, so it is woken under that lock, since notify throws
					// IllegalMonitorStateException unless the caller holds the monitor.
					Main.thread.playstop=true;
					if(Main.thread.playpause)
					{
						synchronized(Main.thread)// notify
						{
							Main.thread.playpause=false;
							Main.thread.notify();
						}
					}
				}
				// Path and file name are joined into one file path, and the start, intro and loop
				// positions come from the parallel arrays at the same index.
				Main.thread=new PlayWav(Main.path[Main.songselect]+Main.filename[Main.songselect],Main.startpos[Main.songselect],Main.intropos[Main.songselect],Main.looppos[Main.songselect]);
				Main.thread.start();
				finish();
			}
		});
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater=getMenuInflater();
		inflater.inflate(R.menu.scroll,menu);
		return true;
	}
	@Override
	public void onResume()
	{
		super.onResume();
		if(Main.changed)
		{
			// A playlist count above zero selects the playlist arrays; otherwise the full library
			// arrays are restored.
			if(Main.playlist>0)
			{
				if(Main.thread.isAlive())
				{
					Main.thread.playstop=true;
					// A paused player is woken, so it sees playstop and ends.
					synchronized(Main.thread)
					{
						Main.thread.playpause=false;
						Main.thread.notify();
					}
				}
				// Indices from the old arrays mean nothing in the new set, so the selection goes
				// back to the first song.
				Main.songselect=0;
				Main.totalsong=Main.playlist;
				Main.touhoutitle=Main.ptouhou;
				Main.touhoutitleE=Main.ptouhouE;
				Main.path=Main.ppath;
				Main.filename=Main.pfilename;
				Main.startpos=Main.pstart;
				Main.intropos=Main.pintro;
				Main.looppos=Main.ploop;
				Main.songname=Main.ptitle;
				Main.songnameE=Main.ptitleE;
				Main.shufflemem=null;
				File file=new File("/sdcard/THBGMPlay/playlist.lst");
				try
				{
					FileOutputStream fos=new FileOutputStream(file);
					String lfcr="\r\n";
					String out="";
					String tmppath="";
					String tmptitle="";
					// Write a title header and a path line only when they change
					for(int i=0;i<Main.playlist;i++)
					{
						if(tmptitle!=Main.ptouhou[i])
						{
							tmptitle=Main.ptouhou[i];
							out+="##"+Main.ptouhou[i]+";"+Main.ptouhouE[i]+lfcr;
						}
						if(tmppath!=Main.ppath[i])
						{
							tmppath=Main.ppath[i];
							out+="%%path="+Main.ppath[i]+lfcr;
						}
						// Each entry is filename;start;intro;loop;title;English title, with the
						// positions as unpadded lowercase hex; for example start 4096, intro 0 and
						// loop 70000 are written as 1000;0;11170.
						out+=Main.pfilename[i]+";"+
							 Integer.toHexString(Main.pstart[i])+";"+
							 Integer.toHexString(Main.pintro[i])+";"+
							 Integer.toHexString(Main.ploop[i])+";"+
							 Main.ptitle[i]+";"+
							 Main.ptitleE[i]+
							 lfcr;
					}
					// Uses the platform default charset. A write error below is reported as error
					// level 2, a disk I/O error.
					fos.write(out.getBytes());
					fos.flush();
					fos.close();
				}
				catch(FileNotFoundException en)
				{
					// If the file cannot be opened or written, the array swap above still stands;
					// only the saved file is left out of step.
					Main.errorlevel=2;
				}
				catch(IOException ex)
				{
					Main.errorlevel=2;
				}
			}
			else
			{
				if(Main.thread.isAlive())
				{
					Main.thread.playstop=true;
					synchronized(Main.thread)
					{
						Main.thread.playpause=false;
						Main.thread.notify();
					}
					Main.songselect=0;
				}
				Main.songselect=0;
				Main.totalsong=Main._totalsong;
				Main.touhoutitle=Main._touhoutitle;
				Main.touhoutitleE=Main._touhoutitleE;
				Main.path=Main._path;
				Main.filename=Main._filename;
				Main.startpos=Main._startpos;
				Main.intropos=Main._intropos;
				Main.looppos=Main._looppos;
				Main.songname=Main._songname;
				Main.songnameE=Main._songnameE;
				File file=new File("/sdcard/THBGMPlay/playlist.lst");
				// The result of delete is ignored, so a missing file is not an error.
				file.delete();
			}
			// Cleared first so the restarted screen does not repeat the swap; the new instance
			// recomputes the labels and the adapter over the new arrays.
			Main.changed=false;
			startActivity(new Intent(this,thsonglist.class));
			finish();
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ret=false;
		// Only the playlist item is handled; any other item returns false and is left to default
		// handling.
		switch(item.getItemId())
		{
		case R.id.playlist:
			startActivity(new Intent(this,Playlist.class));
			ret=true;
		}
		return ret;
	}
	/**
	 * Item and id are both just the position; rows are recycled, with their two TextViews kept in
	 * the view's tag so findViewById runs only when a row is first inflated.
	 */
	private static class EfficientAdapter extends BaseAdapter
	{
		private LayoutInflater lister;
		public EfficientAdapter(Context context)
		{
			lister=LayoutInflater.from(context);
		}
		public int getCount()
		{
			// Must not exceed the length of the name arrays that getView indexes.
			return Main.totalsong;
		}
		public Object getItem(int position)
		{
			return position;
		}
		public long getItemId(int position)
		{
			return position;
		}
		public View getView(int position,View listed,ViewGroup parent)
		{
			list listing;
			if(listed==null)
			{
				listed=lister.inflate(R.layout.songlisting,null);
				listing=new list();
				listing.text=(TextView)listed.findViewById(R.id.txtsongname);
				listing.text2=(TextView)listed.findViewById(R.id.txttouhouname);
				listed.setTag(listing);
			}
			else
			{
				listing=(list)listed.getTag();
			}
			// Language 1 uses the English arrays; any value other than 0 or 1 leaves a recycled
			// row showing its previous text.
			if(Main.language==0)
			{
				listing.text.setText(Main.songname[position]);
				listing.text2.setText(Main.touhoutitle[position]);
				
			}
			else if(Main.language==1)
			{
				listing.text.setText(Main.songnameE[position]);
				listing.text2.setText(Main.touhoutitleE[position]);
				
			}
			return listed;
		}
		static class list
		{
			TextView text,text2;
		}
	}
}
