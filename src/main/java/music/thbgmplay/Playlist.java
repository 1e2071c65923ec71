/*
 * Lets the user build a playlist from the song catalogue: the left list shows every song in Main's
 * underscore-prefixed arrays, the right list shows the playlist kept in Main's p-prefixed arrays,
 * whose shared length is Main.playlist. Tapping a left row appends that song's nine fields to the
 * end of each playlist array, and tapping a right row removes that entry from all of them. Both
 * paths resize every array to the new count, set a new right adapter so the list rereads them, and
 * set Main.changed. Main.language 0 shows the fields without the E suffix, 1 those with it.
 */
package music.thbgmplay;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class Playlist extends Activity {
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playlist);
		
		ListView Leftlist = (ListView)findViewById(R.id.ListViewLeft);
		Leftlist.setAdapter(new LeftAdapter(this));
		ListView Rightlist = (ListView)findViewById(R.id.ListViewRight);
		Rightlist.setAdapter(new RightAdapter(this));
		
		// Keeps a reference to the activity, because inside the anonymous listeners this names the
		// listener, and each rebuilt adapter needs a Context.
		Playlist playlist = this;
		Rightlist.setOnItemClickListener(new ListView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Removal assumes every array holds exactly the old Main.playlist entries; the
				// count drops first so each new array is one shorter, elements before position
				// copy across and those after shift down one. With four entries and position 1,
				// index 0 stays and indices 2 and 3 move to 1 and 2; repeating this for all nine
				// arrays keeps them aligned by index.
				Main.playlist--;
				
				String[] tmp = new String[Main.playlist];
				System.arraycopy(Main.ppath, 0, tmp, 0, position);
				System.arraycopy(Main.ppath, position+1, tmp, position, Main.ppath.length-(position+1));
				Main.ppath = new String[Main.playlist];
				System.arraycopy(tmp, 0, Main.ppath, 0, tmp.length);
				
				tmp = new String[Main.playlist];				
				System.arraycopy(Main.pfilename, 0, tmp, 0, position);
				System.arraycopy(Main.pfilename, position+1, tmp, position, Main.pfilename.length-(position+1));
				Main.pfilename = new String[Main.playlist];
				System.arraycopy(tmp, 0, Main.pfilename, 0, tmp.length);
				
				tmp = new String[Main.playlist];
				System.arraycopy(Main.ptitle, 0, tmp, 0, position);
				System.arraycopy(Main.ptitle, position+1, tmp, position, Main.ptitle.length-(position+1));
				Main.ptitle = new String[Main.playlist];
				System.arraycopy(tmp, 0, Main.ptitle, 0, tmp.length);
				
				tmp = new String[Main.playlist];
				System.arraycopy(Main.ptitleE, 0, tmp, 0, position);
				System.arraycopy(Main.ptitleE, position+1, tmp, position, Main.ptitleE.length-(position+1));
				Main.ptitleE = new String[Main.playlist];
				System.arraycopy(tmp, 0, Main.ptitleE, 0, tmp.length);
				
				tmp = new String[Main.playlist];
				System.arraycopy(Main.ptouhou, 0, tmp, 0, position);
				System.arraycopy(Main.ptouhou, position+1, tmp, position, Main.ptouhou.length-(position+1));
				Main.ptouhou = new String[Main.playlist];
				System.arraycopy(tmp, 0, Main.ptouhou, 0, tmp.length);
				
				tmp = new String[Main.playlist];
				System.arraycopy(Main.ptouhouE, 0, tmp, 0, position);
				System.arraycopy(Main.ptouhouE, position+1, tmp, position, Main.ptouhouE.length-(position+1));
				Main.ptouhouE = new String[Main.playlist];
				System.arraycopy(tmp, 0, Main.ptouhouE, 0, tmp.length);
				
				int[] tmp1 = new int[Main.playlist];
				System.arraycopy(Main.pstart, 0, tmp1, 0, position);
				System.arraycopy(Main.pstart, position+1, tmp1, position, Main.pstart.length-(position+1));
				Main.pstart = new int[Main.playlist];
				System.arraycopy(tmp1, 0, Main.pstart, 0, tmp1.length);
				
				tmp1 = new int[Main.playlist];
				System.arraycopy(Main.pintro, 0, tmp1, 0, position);
				System.arraycopy(Main.pintro, position+1, tmp1, position, Main.pintro.length-(position+1));
				Main.pintro = new int[Main.playlist];
				System.arraycopy(tmp1, 0, Main.pintro, 0, tmp1.length);
				
				tmp1 = new int[Main.playlist];
				System.arraycopy(Main.ploop, 0, tmp1, 0, position);
				System.arraycopy(Main.ploop, position+1, tmp1, position, Main.ploop.length-(position+1));
				Main.ploop = new int[Main.playlist];
				System.arraycopy(tmp1, 0, Main.ploop, 0, tmp1.length);
				
				// A fresh adapter makes the list reread Main.playlist and the shortened arrays.
				Rightlist.setAdapter(new RightAdapter(playlist));
				Rightlist.setSelection(Main.playlist);
				Main.changed = true;
			}
		});		
		
		Leftlist.setOnItemClickListener(new ListView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The count rises first; a non-null ptitle is taken to mean the playlist arrays
				// already exist, and each is grown by one with existing entries kept at their
				// indexes.
				Main.playlist++;
				if (Main.ptitle != null) {
					String[] tmp = new String[Main.playlist];
					System.arraycopy(Main.ppath, 0, tmp, 0, Main.ppath.length);
					Main.ppath = new String[Main.playlist];
					System.arraycopy(tmp, 0, Main.ppath, 0, tmp.length);
					
					tmp = new String[Main.playlist];
					System.arraycopy(Main.pfilename, 0, tmp, 0, Main.pfilename.length);
					Main.pfilename = new String[Main.playlist];
					System.arraycopy(tmp, 0, Main.pfilename, 0, tmp.length);
	
					System.arraycopy(Main.ptitle, 0, tmp, 0, Main.ptitle.length);
					Main.ptitle = new String[Main.playlist];
					System.arraycopy(tmp, 0, Main.ptitle, 0, tmp.length);
					
					tmp = new String[Main.playlist];
					System.arraycopy(Main.ptitleE, 0, tmp, 0, Main.ptitleE.length);
					Main.ptitleE = new String[Main.playlist];
					System.arraycopy(tmp, 0, Main.ptitleE, 0, tmp.length);					

					tmp = new String[Main.playlist];
					System.arraycopy(Main.ptouhou, 0, tmp, 0, Main.ptouhou.length);
					Main.ptouhou = new String[Main.playlist];
					System.arraycopy(tmp, 0, Main.ptouhou, 0, tmp.length);
					
					tmp = new String[Main.playlist];
					System.arraycopy(Main.ptouhouE, 0, tmp, 0, Main.ptouhouE.length);
					Main.ptouhouE = new String[Main.playlist];
					System.arraycopy(tmp, 0, Main.ptouhouE, 0, tmp.length);
					
					int[] tmp1 = new int[Main.playlist];
					System.arraycopy(Main.pstart, 0, tmp1, 0, Main.pstart.length);
					Main.pstart = new int[Main.playlist];
					System.arraycopy(tmp1, 0, Main.pstart, 0, tmp1.length);
					
					tmp1 = new int[Main.playlist];
					System.arraycopy(Main.pintro, 0, tmp1, 0, Main.pintro.length);
					Main.pintro = new int[Main.playlist];
					System.arraycopy(tmp1, 0, Main.pintro, 0, tmp1.length);

					tmp1 = new int[Main.playlist];
					System.arraycopy(Main.ploop, 0, tmp1, 0, Main.ploop.length);
					Main.ploop = new int[Main.playlist];
					System.arraycopy(tmp1, 0, Main.ploop, 0, tmp1.length);

				}
				else {
					// On the first add the arrays are allocated at the new count, which is 1 when
					// Main.playlist started from 0.
					Main.ppath = new String[Main.playlist];
					Main.pfilename = new String[Main.playlist];
					Main.ptitle = new String[Main.playlist];
					Main.ptitleE = new String[Main.playlist];
					Main.ptouhou = new String[Main.playlist];
					Main.ptouhouE = new String[Main.playlist];
					Main.pstart = new int[Main.playlist];
					Main.pintro = new int[Main.playlist];
					Main.ploop = new int[Main.playlist];
				}
				
				// The new last slot, index Main.playlist - 1, takes the tapped catalogue row's
				// value from each of the nine catalogue arrays.
				Main.ppath[Main.playlist-1] = Main._path[position];
				Main.pfilename[Main.playlist-1] = Main._filename[position];
				Main.ptitle[Main.playlist-1] = Main._songname[position];
				Main.ptitleE[Main.playlist-1] = Main._songnameE[position];
				Main.ptouhou[Main.playlist-1] = Main._touhoutitle[position];
				Main.ptouhouE[Main.playlist-1] = Main._touhoutitleE[position];
				Main.pstart[Main.playlist-1] = Main._startpos[position];
				Main.pintro[Main.playlist-1] = Main._intropos[position];
				Main.ploop[Main.playlist-1] = Main._looppos[position];
				Rightlist.setAdapter(new RightAdapter(playlist));
				// Scrolls the right list to the entry just added.
				Rightlist.setSelection(Main.playlist-1);
				Main.changed = true;
			}
		});
	}

	/**
	 * Adapter for the catalogue: its row count is Main._totalsong, each row reads _songname and
	 * _touhoutitle (or their E variants) at the same index, and getItem and getItemId both return
	 * the position itself.
	 */
	private static class LeftAdapter extends BaseAdapter {
		private LayoutInflater lister;
		
		public LeftAdapter(Context context) {
			lister = LayoutInflater.from(context);
		}
		
		public int getCount() {
			return Main._totalsong;
		}
		
		public Object getItem(int position) {
			return position;
		}
		
		public long getItemId(int position) {
			return position;
		}
		
		public View getView(int position, View listed, ViewGroup parent) {
			list listing;
			// reuse the recycled row and its view holder
			if (listed == null) {
				listed = lister.inflate(R.layout.playlisting, null);
				listing = new list();
				listing.text = (TextView) listed.findViewById(R.id.txtsongname);
				listing.text2 = (TextView) listed.findViewById(R.id.txttouhouname);
				listed.setTag(listing);
			} else {
				listing = (list) listed.getTag();
			}
			
			// Language 0 uses the plain fields and 1 the E fields; any other value leaves a
			// recycled row showing its previous text.
			if (Main.language == 0) {
				listing.text.setText(Main._songname[position]);
				listing.text2.setText(Main._touhoutitle[position]);
			} else if (Main.language == 1) {
				listing.text.setText(Main._songnameE[position]);
				listing.text2.setText(Main._touhoutitleE[position]);
			}
			return listed;
		}
		
		/**
		 * View holder kept in the row's tag, so findViewById runs only when a row is first
		 * inflated.
		 */
		static class list {
			TextView text;
			TextView text2;				
		}
	}

	/**
	 * Same row layout and holder pattern as LeftAdapter, but it counts Main.playlist and reads the
	 * p-prefixed arrays; both click handlers set a new instance after each change so the list
	 * picks up the new count.
	 */
	private static class RightAdapter extends BaseAdapter {
		private LayoutInflater lister;
		
		public RightAdapter(Context context) {
			lister = LayoutInflater.from(context);
		}
		
		public int getCount() {
			return Main.playlist;
		}
		
		public Object getItem(int position) {
			return position;
		}
		
		public long getItemId(int position) {
			return position;
		}
		
		public View getView(int position, View listed, ViewGroup parent) {
			list listing;
			// reuse the recycled row and its view holder
			if (listed == null) {
				listed = lister.inflate(R.layout.playlisting, null);
				listing = new list();
				listing.text = (TextView) listed.findViewById(R.id.txtsongname);
				listing.text2 = (TextView) listed.findViewById(R.id.txttouhouname);
				listed.setTag(listing);
			} else {
				listing = (list) listed.getTag();
			}
			
			// Indexes the playlist arrays, which the click handlers size to exactly Main.playlist.
			if (Main.language == 0) {
				listing.text.setText(Main.ptitle[position]);
				listing.text2.setText(Main.ptouhou[position]);
			} else if (Main.language == 1) {
				listing.text.setText(Main.ptitleE[position]);
				listing.text2.setText(Main.ptouhouE[position]);
			}
			return listed;
		}
		
		static class list {
			TextView text;
			TextView text2;				
		}
	}
}
