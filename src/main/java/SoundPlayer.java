/*
 * Wraps MIDP media Players built from sound byte arrays. addPlayer creates, prefetches and
 * registers a Player and returns its index in a growing array. play stops the current Player and
 * starts the one at that index, and setVolume applies one level to all of them. As each Player's
 * listener, it reacts only to device events, replaying the remembered endlessly looping track on
 * deviceAvailable when autoResume and the state flags allow.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener
{
	private boolean deviceLost = false;
	/**
	 * Track to replay after the device returns; set only by endless plays, -1 otherwise.
	 */
	private int resumeTrack = -1;
	private Player[] players;
	private int volume = 100;
	private int mode;
	private boolean autoResume;
	/**
	 * Index of the last started player, -1 before any play.
	 */
	private int currentIndex = -1;
	private Platform host;
	
	public SoundPlayer(Platform platform)
	{
		players = new Player[0];
		host = platform;
		mode = 53;
		autoResume = mode == 13;
	}
	
	/**
	 * Returns the new player's index, -1 for type 5 and -2 when creation or prefetch throws; any
	 * unlisted type also ends at -2. The array is copied one slot longer each time, so indexes
	 * stay stable and a failed player is never added.
	 */
	public final int addPlayer(byte[] names, int offset, int streamType)
	{
		ByteArrayInputStream soundStream;
		(soundStream = new ByteArrayInputStream(names)).skip(0);
		
		Player newPlayer = null;
		try
		{
			switch(streamType)
			{
			case 1: // MIDI
				newPlayer = Manager.createPlayer(soundStream, "audio/midi");
				break;
			case 3: // tone sequence
				newPlayer = Manager.createPlayer(soundStream, "audio/x-tone-seq");
				break;
			case 4: // WAVE
				newPlayer = Manager.createPlayer(soundStream, "audio/x-wav");
				break;
			case 5: // MP3 is not supported
				return -1;
			case 6: // AMR
				newPlayer = Manager.createPlayer(soundStream, "audio/amr");
				break;
			default:
				newPlayer = null;
			}
			
			newPlayer.prefetch();
			
			VolumeControl volumeControl;
			if ((volumeControl = (VolumeControl)newPlayer.getControl("VolumeControl")) != null)
			{
				// Players added later start at the last volume set.
				volumeControl.setLevel(volume);
			}
			
			newPlayer.addPlayerListener(this);
			
			Player[] tempPlayers = new Player[players.length + 1];
			System.arraycopy(players, 0, tempPlayers, 0, players.length);
			tempPlayers[players.length] = newPlayer;
			players = tempPlayers;
		}
		catch (Exception ex)
		{
			if (newPlayer != null)
			{
				newPlayer.close();
			}
			return -2;
		}
		
		return players.length - 1;
	}
	
	public final void play(int track, int loopCount)
	{
		// Negative indexes, such as addPlayer's error codes, play nothing.
		if (!Platform.soundEnabled || track < 0)
		{
			return;
		}
		
		// A loop count of 0 means loop forever: it is passed to MIDP as -1 and the track is
		// remembered so playerUpdate can restart it.
		if (loopCount == 0)
		{
			loopCount = -1;
			deviceLost = true;
			resumeTrack = track;
		}
		else
		{
			deviceLost = false;
			resumeTrack = -1;
		}
		
		try
		{
			// Only a player in the STARTED state is stopped before switching tracks.
			if (currentIndex >= 0
				&& players[currentIndex].getState() == Player.STARTED)
			{
				if (mode == 23 
					|| mode == 11 
					|| mode == 22)
				{
					players[currentIndex].setMediaTime(0);
				}
				
				if (mode != 8)
				{
					players[currentIndex].stop();
				}
				
			}
					
			currentIndex = track;
					
			if (mode == 13 
				|| mode == 37 
				|| mode == 23 
				|| mode == 11 
				|| mode == 22)
			{
				players[track].setMediaTime(0);
			}
				
			players[track].setLoopCount(loopCount);
			players[track].start();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Stops every player, ignoring failures, and forgets the resume track so a later
	 * deviceAvailable does not restart it.
	 */
	public final void stopAll()
	{
		for (int i = 0; i < players.length; i++)
		{
			if (i >= 0)
			{
				try
				{
					players[i].stop();
				}
				catch (Exception ex)
				{
				}
			}
			
			if (i == resumeTrack)
			{
				deviceLost = false;
				resumeTrack = -1;
			}
		}
		
		deviceLost = false;
		resumeTrack = -1;
	}
	
	public final void playerUpdate(Player player, String event, Object eventData)
	{
		if (event.equals("endOfMedia")) 
		{
			return;
		} 
		
		if (event.equals("stopped")) 
		{
			return;
		} 
		
		if (event.equals("closed")) 
		{
			return;
		} 
		
		if (event.equals("started")) 
		{
			return;
		} 
		
		if (event.equals("deviceUnavailable")) 
		{
			deviceLost = false;
			return;
		} 
		
		if (event.equals("deviceAvailable")) 
		{
			if (autoResume & !deviceLost & resumeTrack >= 0) 
			{
				// Replays with loop count 0, which sets the resume state again for the next loss.
				play(resumeTrack, 0);
			}
			
			return;
		} 
	}
	
	public final void setVolume(int vol)
	{
		// Stored for players added later and applied to each existing one; MIDP volume levels run
		// from 0 to 100.
		volume = vol;
		
		VolumeControl volumeControl;
		for (int i = 0; i < players.length; i++)
		{
			if ((volumeControl = (VolumeControl) players[i].getControl("VolumeControl")) != null)
			{
				volumeControl.setLevel(vol);
			}
		}
	}
}
