/*
 * Drives audio through a single GameLogic player kept in slot 0 of a nine-slot array. queue stores
 * a track, update waits out delay and then plays it, and playSound loads a named sound file into
 * the player. release discards the player.
 */
package main;

import common.GameLogic;
import common.GameUtils;

// Sound playback with a queued, delayed start
public final class SoundManager {
	private static GameLogic[] players = new GameLogic[9];

	public static int current = -1; // current playing
	private static int queued = -1; // queued to play once the delay has run out
	private static int stopIndex = -1; // which player to stop *next update*

	private static boolean queuedLoop = false;
	// updates to wait before the queued track starts
	public static int delay;

	public static final void queue(int i, boolean loop) {
		stop(i);
		queued = i;
		queuedLoop = loop;
	}

	public static final boolean playTrack(int label, boolean loop) {
		// The label is only range-checked: slot 0 plays whatever its value, and current is set
		// even when nothing plays.
		if (label >= 0 && label < 9 && players[0] != null && GameUtils.soundOn)
		{
				players[0].play(-1, -1, loop);
		}
		
		current = label;
		return true;
	}
    
	public static final void stop(int i) {
		if (i >= 0 && i < 9 && players[0] != null)
			players[0].stop();
		if (i == current)
			current = -1;
	}

	public static final void update() {
		if (stopIndex >= 0) {
			if (players[stopIndex] != null)
				players[stopIndex].stop();
			stopIndex = -1;
		}
		if (queued >= 0) {
			// With delay 2, two calls only decrement it and the third plays the track.
			if (delay > 0) {
				delay--;
				return;
			}
			// playTrack always returns true, so the queue clears after the first attempt.
			if (playTrack(queued, queuedLoop))
				queued = -1;
		}
	}

	/**
	 * Returns 1 without playing when sound is off or the label has no file, and 0 after starting
	 * it.
	 */
	public static final int playSound(int label, int loopCount, int intervalMs) {
		if (!GameUtils.soundOn)
			return 1;

		String file = null;
		switch (label) {
		case 0:
			file = "CompanyLogo";
			break;
		case 1:
			file = "opening_1";
			break;
		case 2:
			file = "win_game";
			break;
		case 3:
			file = "lose_game";
			break;
		case 4:
			file = "drop"; 
			break;
		case 5:
			file = "explode";
			break;
		case 6:
			file = "accel";
			break;
		case 7:
			file = "failure";
			break;
		case 8:
			file = "select";
			break;
		default:
			return 1;
		}

		// all sounds share a single player
		final int player = 0;
		// An existing player is released and reused rather than replaced.
		if (players[player] == null)
			players[player] = new GameLogic();
		else
			players[player].release();
		players[player].start(loopCount, intervalMs, file);
		return 0;
	}

	public static final int release() {
		if (players[0] != null) {
			players[0].release();
			players[0] = null;
		}
		current = -1;
		return 0;
	}

}
