/*
 * Scans the song list directory for text files, sorts them by name and parses each into the
 * underscore-prefixed library arrays in Main, using the same line format as the playlist reader.
 * The library becomes the active song list after each file only while no playlist is active
 * (Main.playlist is 0), so a loaded playlist keeps precedence. Results are reported through
 * Main.errorlevel. The hundreds digit is 2 on the first load and 1 on later loads, and the first
 * load also sets Main.loaded. A read or number error sets errorlevel 2 instead and leaves
 * Main.loaded unchanged.
 */
package music.thbgmplay;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Comparator;

public class listsong extends Thread {
	//Load song list files
	public void run() {
		File listdir = new File(Main.listpath);
		Main.totaltouhou = 0;
		Main._totalsong = 0;
		String tmptouhoutitle = "";
		String tmptouhoutitleE = "";
		// The library restarts with one slot that holds placeholder titles, so an empty result
		// still has a name to show at index 0.
		Main._path = new String[1];
		Main._filename = new String[1];
		Main._startpos = new int[1];
		Main._intropos = new int[1];
		Main._looppos = new int[1];
		Main._touhoutitle = new String[1];
		Main._touhoutitleE = new String[1];
		Main._songname = new String[1];
		Main._songnameE = new String[1];
		// The placeholder goes into index 0 of the active arrays as they stand before this load,
		// and only when no playlist is active.
		if(Main.playlist == 0){
			Main.songname[0] = "曲はありません";
			Main.songnameE[0] = "No Song";
			Main.touhoutitle[0] = "曲はありません";
			Main.touhoutitleE[0] = "No Song";
		}
		Main._songname[0] = "曲はありません";
		Main._songnameE[0] = "No Song";
		Main._touhoutitle[0] = "曲はありません";
		Main._touhoutitleE[0] = "No Song";
		// Each early return below picks the 1xx or 2xx form of the same ending: 02 unreadable, 03
		// not a directory, 04 no text file, 05 no song, 01 success.
		if(listdir.canRead() == false){
			if(Main.loaded == true){
				Main.errorlevel = 102;
			}
			if(Main.loaded == false){
				Main.errorlevel = 202;
				Main.loaded = true;
			}
			return;
		}else{
			if(!listdir.isDirectory()){
				if(Main.loaded == true){
					Main.errorlevel = 103;
				}
				if(Main.loaded == false){
					Main.errorlevel = 203;
					Main.loaded = true;
				}
				return;
			}
		}
		FilenameFilter filter = new FilenameFilter(){
			// Accepts any name that contains .txt anywhere, so a name such as list.txt.bak is also
			// read.
			public boolean accept(File listdir, String txtlist){
				return txtlist.contains(".txt");
			}
		};
		File[] txtlist = listdir.listFiles(filter);
		// String order compares UTF-16 code units, so uppercase names sort before lowercase ones,
		// e.g. B.txt before a.txt. This order sets the order in which songs are numbered.
		Arrays.sort(txtlist, new Comparator<Object>(){
			public int compare(Object o1, Object o2){
				return ((File)o1).getName().compareTo(((File)o2).getName());
			}
		});
		if(txtlist.length == 0){
			if(Main.loaded == true){
				Main.errorlevel = 104;
			}
			if(Main.loaded == false){
				Main.errorlevel = 204;
				Main.loaded = true;
			}
			return;
		}
		//If playing, stop playback
		if(Main.thread.isAlive()){
			Main.thread.playstop = true;
		}
		// _totalsong runs across all files, so songs from later files are appended after those of
		// earlier files.
		Main._totalsong = 0;
		for(int i=0; i<txtlist.length; i++){
			try(FileInputStream fstream = new FileInputStream(txtlist[i].getAbsoluteFile())){
				DataInputStream in = new DataInputStream(fstream);
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				String strLine;
				String[] temp;
				String tmppath = null;
				while((strLine = br.readLine()) != null){
					//Checking that read line is path or touhou title or song data
					if(strLine.contains("**")){
						//lines containing ** are skipped
					}
					else{
						temp = strLine.split(";");
						if(temp[0].contains("##") && temp.length >= 2){
							//touhou title
							temp[0] = temp[0].replace("##", "");
							tmptouhoutitle = temp[0];
							tmptouhoutitleE = temp[1];
							// Counts every game title line read, even one that no playable song
							// follows.
							Main.totaltouhou++;
						}
						else{
							if(temp[0].contains("%%path=")){
								//read path
								temp[0] = temp[0].replace("%%path=", "");
								File chkpath = new File(temp[0]);
								tmppath = chkpath.getAbsolutePath() + "/";
							}
							//Checking song data
							else{
								if(temp.length >= 6){
									if(new File(tmppath + temp[0]).exists()){
										// Uses the same grow-by-one scheme as the playlist reader:
										// all nine arrays gain one slot when the count reaches
										// their length.
										if(Main._touhoutitle.length == Main._totalsong){
											//Resizing Array
											String[] _tmptitle = new String[Main._touhoutitle.length+1];
											String[] _tmptitleE = new String[Main._touhoutitleE.length+1];
											String[] _tmppath = new String[Main._path.length+1];
											String[] _tmpfilename = new String[Main._filename.length+1];
											int[] _tmpstartpos = new int[Main._startpos.length+1];
											int[] _tmpintropos = new int[Main._intropos.length+1];
											int[] _tmplooppos = new int[Main._looppos.length+1];
											String[] _tmpsongname = new String[Main._songname.length+1];
											String[] _tmpsongnameE = new String[Main._songnameE.length+1];
											System.arraycopy(Main._touhoutitle,0,_tmptitle,0,Main._touhoutitle.length);
											System.arraycopy(Main._touhoutitleE,0,_tmptitleE,0,Main._touhoutitleE.length);
											System.arraycopy(Main._path,0,_tmppath,0,Main._touhoutitle.length);
											System.arraycopy(Main._filename,0,_tmpfilename,0,Main._filename.length);
											System.arraycopy(Main._startpos,0,_tmpstartpos,0,Main._startpos.length);
											System.arraycopy(Main._intropos,0,_tmpintropos,0,Main._intropos.length);
											System.arraycopy(Main._looppos,0,_tmplooppos,0,Main._looppos.length);
											System.arraycopy(Main._songname,0,_tmpsongname,0,Main._songname.length);
											System.arraycopy(Main._songnameE,0,_tmpsongnameE,0,Main._songnameE.length);
											//allocation
											Main._touhoutitle = _tmptitle;
											Main._touhoutitleE = _tmptitleE;
											Main._path = _tmppath;
											Main._filename = _tmpfilename;
											Main._startpos = _tmpstartpos;
											Main._intropos = _tmpintropos;
											Main._looppos = _tmplooppos;
											Main._songname = _tmpsongname;
											Main._songnameE = _tmpsongnameE;
										}
										Main._touhoutitle[Main._totalsong] = tmptouhoutitle;
										Main._touhoutitleE[Main._totalsong] = tmptouhoutitleE;
										Main._path[Main._totalsong] = tmppath;
										Main._filename[Main._totalsong] = temp[0];
										// Positions are hexadecimal, as in the playlist reader; a
										// non-hex field ends the load in the catch below.
										Main._startpos[Main._totalsong] = Integer.parseInt(temp[1],16);
										Main._intropos[Main._totalsong] = Integer.parseInt(temp[2],16);
										Main._looppos[Main._totalsong] = Integer.parseInt(temp[3],16);
										Main._songname[Main._totalsong] = temp[4];
										Main._songnameE[Main._totalsong] = temp[5];
										Main._totalsong++;
									}
								}
							}
						}
					}
				}
				in.close();
				fstream.close();
				// Publishing inside the file loop means the active list grows file by file. Code
				// reading Main sees the songs of the files finished so far, with totalsong
				// matching them.
				if(Main.playlist == 0){
					Main.totalsong = Main._totalsong;
					Main.touhoutitle = Main._touhoutitle;
					Main.touhoutitleE = Main._touhoutitleE;
					Main.path = Main._path;
					Main.filename = Main._filename;
					Main.startpos = Main._startpos;
					Main.intropos = Main._intropos;
					Main.looppos = Main._looppos;
					Main.songname = Main._songname;
					Main.songnameE = Main._songnameE;
					// A selection past the last song loaded so far goes back to the first song.
					if(Main.songselect >= Main.totalsong){
						Main.songselect = 0;
					}
				}
			}
			catch(IOException | NumberFormatException e){
				// One file that cannot be read, or whose position is not hex, stops the whole load.
				// Its stream is closed, later files are not read and no 1xx/2xx level is set.
				Main.errorlevel = 2;
				return;
			}
		}
		// Success or an empty library is reported only after every file has been parsed without an
		// exception.
		if(Main._totalsong == 0){
			if(Main.loaded == true){
				Main.errorlevel = 105;
			}
			if(Main.loaded == false){
				Main.errorlevel = 205;
				Main.loaded = true;
			}
			return;
		}
		else{
			if(Main.loaded == true){
				Main.errorlevel = 101;
			}
			if(Main.loaded == false){
				Main.errorlevel = 201;
				Main.loaded = true;
			}
			return;
		}
	}
}
