/*
 * Plays one music file on its own thread, streaming WAV, headerless .dat or Vorbis-decoded Ogg
 * data into an AudioTrack, or handing Ogg to MediaPlayer when useDecoder is false. run() reads the
 * format, converts the byte-based loop points, then loops until playstop, jumping from songloopB
 * back to songloopA and counting passes in looped. Other threads steer it through the playpause,
 * callin and playseek flags plus a notify on this object, and the static songpos, looped and
 * volume fields report back. The fader thread lowers volume, then stops playback and requests the
 * next song.
 */
package music.thbgmplay;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;

import de.jarnbjo.ogg.FileStream;
import de.jarnbjo.ogg.LogicalOggStream;
import de.jarnbjo.vorbis.VorbisAudioFileReader;
import de.jarnbjo.vorbis.VorbisFormatException;
import de.jarnbjo.vorbis.VorbisStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.NoSuchElementException;

public class PlayWav extends Thread {
	/**
	 * Set by other threads: playpause and callin hold the player in wait() on this object,
	 * playseek requests one seek to Main.changepos, and playstop ends the playback loop.
	 */
	boolean playpause = false;
	volatile boolean playstop = false;
	boolean playseek = false;
	boolean callin = false;
	AudioTrack mixline;
	
	private int songstart;
	/**
	 * Loop start and end as byte offsets into the PCM data; for Ogg, run() rewrites them as sample
	 * frames or milliseconds.
	 */
	private int songloopA, songloopB;
	private int bit = AudioFormat.ENCODING_PCM_16BIT;
	private int channel = AudioFormat.CHANNEL_OUT_STEREO;
	private String filename;
	/**
	 * Progress for display: bytes past songstart for WAV, a granule difference for decoded Ogg,
	 * milliseconds for MediaPlayer; reset together with looped at the end of run().
	 */
	public static int songpos;
	public static int looped;
	static float volume;
	private RandomAccessFile rand;
	private FileStream ogg_fs;
	private LogicalOggStream logg;
	private VorbisStream vogg;
	static boolean useDecoder;
	static type playertype;
	enum type {
		WAVE, OGG
	}

	public PlayWav(String wavfile, int sngstart, int sngloopA, int sngloopB) {
		filename = wavfile;
		songstart = sngstart;
		songloopA = sngloopA;
		songloopB = sngloopB;
		useDecoder = Main.externalOGGdecoder;
	}

	@Override
	public void run() {
		int songcurrentpos = songstart;
		int loopbase = songcurrentpos;
		File soundfile = new File(filename);
		// Up to three missing files in a row (missfile 0, 1, 2) ask Main to skip ahead; the fourth
		// sets errorlevel 5. Opening a WAVE file clears the counter.
		if (!soundfile.exists()) {
			if (Main.missfile < 3) {
				Main.missfile++;
				Main.playnext = true;
			} else {
				Main.errorlevel = 5;
			}
		} else {
			String ext = null;
			String fileName = soundfile.getName();
	        // The dot must be neither first nor last, so ".wav" and "song." give a null extension
	        // and reach the plain return below with no error level.
	        int dotIndex = fileName.lastIndexOf('.');
	        if (soundfile.isDirectory()) {
	            ext = null; // directory does not have an extension
	        } else if (dotIndex > 0 && dotIndex < fileName.length() - 1) {
	        	ext = fileName.substring(dotIndex+1).toLowerCase();
	        }	
	        if ("wav".equals(ext)) {
	        	byte[] getRIFF = new byte[36];
	        	try {
	        		InputStream is = new FileInputStream(soundfile);
	        		is.read(getRIFF, 0, getRIFF.length);
	        		Main.sndchannel = getRIFF[22];
	        		// Little-endian sample rate at RIFF offset 24: bytes 0x44, 0xAC give 68 +
	        		// 172*256 = 44100. Channels and bit depth come from the low bytes at offsets
	        		// 22 and 34.
	        		Main.sndfreq = (getRIFF[24]&0xff)+(getRIFF[25]&0xff)*256;
	        		Main.sndbit = getRIFF[34];
	        		playertype = type.WAVE;
	        		is.close();
	        	}
	        	catch (FileNotFoundException e) {
	        	}
	        	catch (IOException e) {
	        	}
	        } else if ("dat".equals(ext)) {
	        	Main.sndchannel = 2;
	        	Main.sndfreq = 44100;
	        	Main.sndbit = 16;
       			playertype = type.WAVE;
	        } else if ("ogg".equals(ext)) {
		    	try {
					rand = new RandomAccessFile(soundfile, "r");
		        	try {
		        		ogg_fs = new FileStream(rand);
		        		logg = (LogicalOggStream) ogg_fs.getLogicalStreams().iterator().next();
		        		vogg = new VorbisStream(logg);
		        		Main.sndchannel = vogg.getIdentificationHeader().getChannels();
		        		Main.sndfreq = vogg.getIdentificationHeader().getSampleRate();
		        		Main.sndbit = 16;
		        		if (useDecoder) {
		        			// The decoder path counts sample frames: 1764000 bytes of 16-bit
		        			// stereo become 1764000 / 2 / 2 = 441000.
		        			songloopA = (songloopA/Main.sndchannel/(Main.sndbit/8));
			        		songloopB = (songloopB/Main.sndchannel/(Main.sndbit/8));
		        		} else {
		        			// MediaPlayer seeks in milliseconds: 1764000 bytes at 44100 Hz,
		        			// stereo, 16-bit give 1764000 / 44100 / 2 / 2 * 1000 = 10000 ms, with
		        			// the double cast keeping the fraction until the final truncation.
		        			songloopA = (int) ((double)songloopA/Main.sndfreq/Main.sndchannel/(Main.sndbit/8)*1000);
			        		songloopB = (int) ((double)songloopB/Main.sndfreq/Main.sndchannel/(Main.sndbit/8)*1000);
		        		}
		        		playertype = type.OGG;
		        	}
		        	// A file that is not Ogg Vorbis is reported as an invalid BGM file.
		        	catch (VorbisFormatException | NoSuchElementException e){
		        		Main.errorlevel = 4;
		        		return;
		        	}
		        	catch (IOException e) {
		        		Main.errorlevel = 4;
		        		return;
		        	}
				}
				catch (FileNotFoundException e) {
				}
	        } else {
	        	return;
	        }
        	if (Main.sndchannel == 2) {
    			channel = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
    		} else {
    			channel = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    		}
    		if (Main.sndbit == 16) {
    			bit = AudioFormat.ENCODING_PCM_16BIT;
    		} else {
    			bit = AudioFormat.ENCODING_PCM_8BIT;
    		}
    		
    		// One buffer is freq * channels bytes, e.g. 44100 * 2 = 88200, half a second of 16-bit
    		// stereo; the AudioTrack is given the same buffer size.
    		int sndbuffer = Main.sndfreq*Main.sndchannel;
    		byte[] pcm = new byte[sndbuffer];
    		
    		mixline = new AudioTrack(AudioManager.STREAM_MUSIC, Main.sndfreq, channel, bit, pcm.length, AudioTrack.MODE_STREAM);
			mixline.play();
			volume = mixline.getMaxVolume();
			
			try {
				if (playertype == type.WAVE) {
					InputStream is;
					int filekind = 0;
					if (ext.equals("dat")) {
						filekind = 1;
					}
					if (ext.equals("wav")) {
						filekind = 2;
					}
					switch (filekind) {
					case 1:
						is = new FileInputStream(soundfile);
						// A .dat file must start with one of three fixed 4-byte signatures,
						// otherwise errorlevel 3 is set and the track is released before any
						// playback.
						byte[] ZWAV = {0x5a, 0x57, 0x41, 0x56};
						byte[] TH75 = {0x22, 0, 0x13, (byte) 0xa9};
						byte[] THWA = {0x54, 0x48, 0x57, 0x41};
						byte[] compare = new byte[4];
						is.read(compare);
						is.close();
						if (!Arrays.equals(ZWAV, compare) && !Arrays.equals(TH75, compare) && !Arrays.equals(THWA, compare)) {
		        			Main.errorlevel = 3;
		        			mixline.release();
		        			return;
		        		}
						break;
					case 2:
						// Skips the 44-byte WAV header. For .dat, reading starts at songstart.
						// loopbase is the base that loop offsets are added to.
						songcurrentpos = 44;
						loopbase = 44;
						break;
					default:
						Main.errorlevel = 4;
	        			return;
					}
					rand = new RandomAccessFile (soundfile, "r");
		    		rand.seek(songcurrentpos);
		    		Main.missfile = 0;
		    		Main.setnotice(true);
			        while (!playstop) {
			        	// Crossing the loop end splits the read: with loopbase 44, songloopB 1000,
			        	// pointer 900 and a 200-byte buffer, 1100 >= 1044 gives buf1 = 56 and buf2
			        	// = 144, so 144 bytes are read up to the loop end and the other 56 from
			        	// songloopA + loopbase.
			        	if ((int)(rand.getFilePointer()+pcm.length) >= songloopB+loopbase) {
			        		int buf1 = (int) (rand.getFilePointer()+pcm.length-(songloopB+loopbase));
			        		int buf2 = pcm.length-buf1;
				        	rand.read(pcm, 0, buf2);
				        	rand.seek(songloopA+loopbase);
				        	looped++;
				        	rand.read(pcm, buf2, buf1);
				        	songcurrentpos += sndbuffer-1;
			        	} else {
				        	rand.readFully(pcm);
				        	songcurrentpos += sndbuffer-1;
			        	}
			        	// Once looped reaches Main.loop, a fader starts unless endless looping is
			        	// on; the isAlive() check keeps it to one fader at a time.
			        	if (Main.fadeout && !Main.loopforever) {
		        			if (looped >= Main.loop) {
		        				if (!fading.isAlive()) {
		        					fading = new fader();
		        					fading.start();
		        				}
		        			}
		        		}
		        		mixline.write(pcm, 0, pcm.length);	                
		                songpos = (int)rand.getFilePointer()-songstart;

		                // Pause and call states park this thread in wait() with the track paused;
		                // another thread must clear the flag and notify this object to resume.
		                // Seeks use Main.changepos as an absolute file offset.
		                synchronized (this) {
		        			while (playpause) {
		        				try {
		        					mixline.pause();
		        					this.wait();
		        					mixline.play();
		        				} catch (InterruptedException e) {
		        				}
		        			}
		        			while (callin) {
		        				try {
		        					mixline.pause();
		        					this.wait();
		        					mixline.play();
		        				} catch (InterruptedException e) {
		        				}
		        			}
		        			while (playseek) {	    				
		        				rand.seek(Main.changepos);
			    				playseek = false;	    				
		        			}
		        		}
		        		if (Main.loop != 0 && Main.loopforever) {
		        			// do nothing
		        		}
			        }
				} else {
					if (playertype == type.OGG && useDecoder) {
						// Decoded PCM is gathered 32 bytes at a time. 88200 / 32 gives 2756
						// chunks, so 88192 bytes are filled and written per pass.
						byte[] buffer = new byte[32];
						int blocksize = pcm.length / buffer.length;
						int blockpos = 0;
						int lastgranule = 0;
						VorbisAudioFileReader.VorbisInputStream vis = new VorbisAudioFileReader.VorbisInputStream (vogg);
						Main.setnotice(true);
						while (!playstop) {
							while (blocksize > blockpos) {
								// Once the granule position, measured from lastgranule, reaches
								// songloopB, the stream is set back to songloopA and the pass is
								// counted.
								if ((vogg.getCurrentGranulePosition()-lastgranule) >= songloopB) {
									lastgranule = (int) vogg.getCurrentGranulePosition()-songloopA;
									logg.setTime(songloopA);
									looped++;
								}
				                if (Main.fadeout && !Main.loopforever) {
				        			if (looped >= Main.loop) {
				        				if (!fading.isAlive()) {
				        					fading = new fader();
				        					fading.start();
				        				}
				        			}
				        		}
				                vis.read(buffer);
				                byteswap(buffer);
				                System.arraycopy(buffer, 0, pcm, (buffer.length*blockpos), buffer.length);
				                blockpos++;				                
								// Pause, call and seek are checked after every 32-byte chunk; the
								// seek turns the byte offset into sample frames as was done for
								// the loop points.
								synchronized (this) {
				        			while (playpause) {
				        				try {
				        					mixline.pause();
				        					this.wait();
				        					mixline.play();
				        				} catch (InterruptedException e) {
				        				}
				        			}
				        			while (callin) {
				        				try {
				        					mixline.pause();
				        					this.wait();
				        					mixline.play();
				        				} catch (InterruptedException e) {
				        				}
				        			}
				        			while (playseek) {	    				
				        				logg.setTime((Main.changepos/Main.sndchannel/(Main.sndbit/8)));
					    				lastgranule = (int) vogg.getCurrentGranulePosition()-(Main.changepos/Main.sndchannel/(Main.sndbit/8));
			    						playseek = false;	    				
				        			}
				        		}
							}
							blockpos = 0;
							mixline.write(pcm, 0, buffer.length*blocksize);
							songpos = (int)vogg.getCurrentGranulePosition()-lastgranule;
						}
					} else if (playertype == type.OGG && !useDecoder) {
						// MediaPlayer plays the file itself, so the AudioTrack is stopped and
						// volume switches to MediaPlayer's 0 to 1 scale.
						mixline.stop();
						volume = 1.0f;
						MediaPlayer playogg = new MediaPlayer();
						playogg.setDataSource(filename);
						playogg.setAudioStreamType(AudioManager.STREAM_MUSIC);
						playogg.prepare();
						playogg.start();
				        Main.setnotice(true);
				        // Polls about once per millisecond: mirrors the fader's volume, restores
				        // full volume and interrupts the fader on Main.tryfade, seeks to songloopA
				        // once past songloopB, and makes playing or paused follow playpause and
				        // callin.
				        while (!playstop) {
				        	songpos = playogg.getCurrentPosition();
				        	if (Main.fadeout && !Main.loopforever &&  (looped >= Main.loop)) {
			        			if (!fading.isAlive()) {
			        				fading = new fader();
			        				fading.start();
			        			}
			        			if (volume <= 0.0f) {
			        				volume = 0.0f;
			        			}
		        				playogg.setVolume(volume, volume);
			        		}
				        	if (Main.tryfade) {
				        		volume = 1.0f;
				        		playogg.setVolume(1.0f, 1.0f);
	        					Main.tryfade = false;
	        					if (fading != null) fading.interrupt();
	        				}
			        		if (playogg != null && playogg.getCurrentPosition() >= songloopB) {
			        			playogg.seekTo(songloopA);
			        			looped++;	    					
			        		}
			        		synchronized (this) {
			        			while (playpause && playogg.isPlaying()) {
			        				playogg.pause();
			        			}
			        			while (callin && playogg.isPlaying()) {
			        				playogg.pause();
			        			}
			        			while (!playpause && !callin && !playogg.isPlaying()) {
				    				playogg.start();
				    			}
			        			while (playseek) {
			        				playogg.seekTo((int)(((double)Main.changepos/Main.sndfreq/Main.sndchannel/(Main.sndbit/8))*1000));
			        				playseek = false;
			        			}
				    		}
			        		sleep(1);
			        	}
				        playogg.pause();
				        playogg.stop();
				        playogg.release();
					}
				}        		
			} catch (IOException e) {
				// A setup or read failure sets errorlevel 2 and returns before the flush and reset
				// below; the finally block still closes the file.
				Main.errorlevel = 2;
				mixline.release();
				return;
			} catch (InterruptedException e1) {
			} finally {
				// The song file is closed however playback ends.
				try {
					if (rand != null) rand.close();
				} catch (IOException e) {
				}
			}
        	mixline.flush();
        	mixline.release();
        	songpos = 0;
        	looped = 0;
		}
	}
	
	/**
	 * Starts as an unstarted fader, so the first isAlive() check is false and a fresh fader
	 * replaces it.
	 */
	Thread fading = new fader();
	/**
	 * Lowers volume by 0.25 / Main.fadetime every 250 ms: with fadetime 4 the step is 0.0625, so a
	 * fade from 1.0 takes 16 steps, about 4 s. Pause and call hold the level, Main.tryfade or an
	 * interrupt ends the fade without stopping playback, and reaching zero sets playstop and
	 * requests the next song.
	 */
	class fader extends Thread {
		@Override
		public void run() {
			while (volume > 0.0f) {
				if (!playpause && !callin) volume -= (1.0/Main.fadetime)*0.25;
				if (Main.tryfade) {
					if (mixline != null) { 
						volume = 1.0f;
						mixline.setStereoVolume(1.0f, 1.0f);
						Main.tryfade = false;
					}
					return;
				}
				if (mixline != null) mixline.setStereoVolume(volume, volume);
				try {
					sleep(250);					
				} catch (InterruptedException e) {
					return;
				}
			}
			volume = 0.0f;
			playstop = true;
			Main.playnext = true;
		}
	}
    /**
     * Swaps each adjacent byte pair, reversing the byte order of every 16-bit sample in place; an
     * odd length makes value[i+1] run past the end.
     */
    public static void byteswap(byte[] value){
        for (int i=0;i<value.length;i+=2){
            byte tmp = value[i];
            value[i] = value[i+1];
            value[i+1] = tmp;
        }
    }
}
