package telnolor.server;

/**
 * Stand-in for the XMPP server's priority of a cluster command.
 */
public enum Priority {
	HIGH
}
