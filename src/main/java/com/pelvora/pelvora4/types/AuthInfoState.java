/*
 * Eight authorisation states, UNKNOWN first, so its ordinal is 0.
 */
package com.pelvora.pelvora4.types;

public enum AuthInfoState {
	UNKNOWN,
	PERMIT,
	BLOCK,
	NOTFOUND,
	LOGIN,
	LOGOUT,
	RESTRICT,
	FLUSHALL
}
