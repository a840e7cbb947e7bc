package telnolor.server;

/**
 * Stand-in for the XMPP server's permissions of a packet's sender.
 */
public enum Permissions {
	NONE,
	AUTH
}
