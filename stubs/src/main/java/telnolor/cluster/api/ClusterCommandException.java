package telnolor.cluster.api;

/**
 * Stand-in for the XMPP server's exception of a cluster command.
 */
public class ClusterCommandException
		extends Exception {
}
