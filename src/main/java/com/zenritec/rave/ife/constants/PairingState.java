/*
 * Enumerates pairing states: paired, unpaired or UNKNOWN, with no attached data.
 */
package com.zenritec.rave.ife.constants;

public enum PairingState
{
	PAIRED,
	UNPAIRED,
	UNKNOWN
}
