/*
 * Enumerates player states, each with a fixed integer returned by getValue; the integers do not
 * follow declaration order.
 */
package com.zenritec.rave.ife.constants;

public enum PlayerState
{
	UNDEFINED(-1),
	PREPARING(10),
	PREPARED(11),
	STARTED(1),
	PLAYING(2),
	PAUSED(3),
	RESUMED(4),
	STOPPED(5),
	BUFFERING(6),
	COMPLETE(7),
	AUDIO_CHANGE(8),
	SUBTITLE_CHANGE(9);
	
	private int value;
	
	private PlayerState(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}
}
