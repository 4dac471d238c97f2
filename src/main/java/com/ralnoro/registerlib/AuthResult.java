package com.ralnoro.registerlib;

/**
 * Result of an authorize handshake, sent encrypted by name from AuthorizeService to RegisterClient.
 */
public enum AuthResult {
	ALLOWED, DISALLOWED, BLOCKED
}
