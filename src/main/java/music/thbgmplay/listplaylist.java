/*
 * Reads the playlist file into the p-prefixed arrays in Main and, when it holds at least one
 * playable song, makes those arrays the active song list. Otherwise the active list points back at
 * the underscore arrays that listsong fills. The file uses the same line format as the song list
 * files, so the parsing loop mirrors listsong. All state lives in static fields of Main.
 * Main.playlist serves both as the song count and as the flag that a playlist is active, and
 * listsong checks it before it touches the active arrays.
 */
package music.thbgmplay;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class listplaylist extends Thread {
	public void run() {
		//Read playlist.lst
		Main.playlist = 0;
		String tmptouhoutitle = "";
		String tmptouhoutitleE = "";
		// The p arrays restart at length one and grow by one slot per accepted song. If the file
		// is missing, nothing else changes: Main.playlist stays 0 and the active arrays keep
		// whatever they pointed at.
		Main.ppath = new String[1];
		Main.pfilename = new String[1];
		Main.pstart = new int[1];
		Main.pintro = new int[1];
		Main.ploop = new int[1];
		Main.ptouhou = new String[1];
		Main.ptouhouE = new String[1];
		Main.ptitle = new String[1];
		Main.ptitleE = new String[1];
		File plist = new File("/sdcard/THBGMPlay/playlist.lst");
		if(plist.exists()){
			//If playing, stop playback
			if(Main.thread.isAlive()){
				Main.thread.playstop = true;
			}
			Main.playlist = 0;
			try(FileInputStream fstream = new FileInputStream(plist)){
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
						// Fields are separated by semicolons. String.split drops trailing empty
						// fields, so a song line that ends in empty title fields counts fewer than
						// six fields and is ignored.
						temp = strLine.split(";");
						// A game title line needs a second field for the English title; with only
						// one field it falls through to the path and song checks.
						if(temp[0].contains("##") && temp.length >= 2){
							//touhou title
							temp[0] = temp[0].replace("##", "");
							tmptouhoutitle = temp[0];
							tmptouhoutitleE = temp[1];
						}
						else{
							if(temp[0].contains("%%path=")){
								//read path
								temp[0] = temp[0].replace("%%path=", "");
								File chkpath = new File(temp[0]);
								// Song lines after this are resolved against this directory, with
								// a slash appended, until the next path line.
								tmppath = chkpath.getAbsolutePath() + "/";
							}
							//Checking song data
							else{
								// Song lines hold file;start;intro;loop;title;titleE. A line whose
								// audio file does not exist under the current path is dropped
								// without an error.
								if(temp.length >= 6){
									if(new File(tmppath + temp[0]).exists()){
										// The arrays are full when the count reaches their length.
										// The first song fills slot 0, and the second grows all
										// nine arrays from length 1 to 2.
										if(Main.ptitle.length == Main.playlist){
											//Resizing Array
											String[] _tmptitle = new String[Main.ptouhou.length+1];
											String[] _tmptitleE = new String[Main.ptouhouE.length+1];
											String[] _tmppath = new String[Main.ppath.length+1];
											String[] _tmpfilename = new String[Main.pfilename.length+1];
											int[] _tmpstartpos = new int[Main.pstart.length+1];
											int[] _tmpintropos = new int[Main.pintro.length+1];
											int[] _tmplooppos = new int[Main.ploop.length+1];
											String[] _tmpsongname = new String[Main.ptitle.length+1];
											String[] _tmpsongnameE = new String[Main.ptitleE.length+1];
											System.arraycopy(Main.ptouhou,0,_tmptitle,0,Main.ptouhou.length);
											System.arraycopy(Main.ptouhouE,0,_tmptitleE,0,Main.ptouhouE.length);
											System.arraycopy(Main.ppath,0,_tmppath,0,Main.ppath.length);
											System.arraycopy(Main.pfilename,0,_tmpfilename,0,Main.pfilename.length);
											System.arraycopy(Main.pstart,0,_tmpstartpos,0,Main.pstart.length);
											System.arraycopy(Main.pintro,0,_tmpintropos,0,Main.pintro.length);
											System.arraycopy(Main.ploop,0,_tmplooppos,0,Main.ploop.length);
											System.arraycopy(Main.ptitle,0,_tmpsongname,0,Main.ptitle.length);
											System.arraycopy(Main.ptitleE,0,_tmpsongnameE,0,Main.ptitleE.length);
											//allocation
											Main.ptouhou = _tmptitle;
											Main.ptouhouE = _tmptitleE;
											Main.ppath = _tmppath;
											Main.pfilename = _tmpfilename;
											Main.pstart = _tmpstartpos;
											Main.pintro = _tmpintropos;
											Main.ploop = _tmplooppos;
											Main.ptitle = _tmpsongname;
											Main.ptitleE = _tmpsongnameE;
										}
										Main.ptouhou[Main.playlist] = tmptouhoutitle;
										Main.ptouhouE[Main.playlist] = tmptouhoutitleE;
										Main.ppath[Main.playlist] = tmppath;
										Main.pfilename[Main.playlist] = temp[0];
										// Positions are hexadecimal, so fields 10, 1F and 2A give
										// start 16, intro 31 and loop 42. A non-hex field throws
										// and abandons the whole read in the catch below.
										Main.pstart[Main.playlist] = Integer.parseInt(temp[1],16);
										Main.pintro[Main.playlist] = Integer.parseInt(temp[2],16);
										Main.ploop[Main.playlist] = Integer.parseInt(temp[3],16);
										Main.ptitle[Main.playlist] = temp[4];
										Main.ptitleE[Main.playlist] = temp[5];
										Main.playlist++;
									}
								}
							}
						}
					}
				}
				in.close();
				fstream.close();
				// With no playable song in the file, the active list falls back to the song
				// library arrays.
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
					// A selection past the last song goes back to the first song.
					if(Main.songselect >= Main.totalsong){
						Main.songselect = 0;
					}
				}
				else{
					// Here totalsong, not the array lengths, bounds the active list.
					Main.totalsong = Main.playlist;
					Main.touhoutitle = Main.ptouhou;
					Main.touhoutitleE = Main.ptouhouE;
					Main.path = Main.ppath;
					Main.filename = Main.pfilename;
					Main.startpos = Main.pstart;
					Main.intropos = Main.pintro;
					Main.looppos = Main.ploop;
					Main.songname = Main.ptitle;
					Main.songnameE = Main.ptitleE;
					// For example, songselect 5 with a three-song playlist resets to 0.
					if(Main.songselect >= Main.playlist){
						Main.songselect = 0;
					}

				}
			}
			catch(IOException | NumberFormatException e){
				// Error level 2 marks a read failure or a position that is not hex. The stream is
				// closed, and the active arrays are not switched, so no playlist is in use.
				Main.errorlevel = 2;
				Main.playlist = 0;
				return;
			}
		}
	}
}
