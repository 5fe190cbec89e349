/*
 * Three readiness states, declared in the order NOT_READY, STARTING, READY.
 */
package com.zenritec.rave.ife.constants;

public enum ReadinessState
{
	NOT_READY,
	STARTING,
	READY
}
