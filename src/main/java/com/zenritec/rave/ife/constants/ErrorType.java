/*
 * Enumerates five error kinds, covering media availability, headphones and pairing or unpairing
 * failures.
 */
package com.zenritec.rave.ife.constants;

public enum ErrorType
{
	VIDEO_NOT_AVAILABLE,
	AUDIO_NOT_AVAILABLE,
	HEADPHONES,
	PAIRING_FAILED,
	UNPAIRING_FAILED
}
