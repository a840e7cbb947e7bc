package telnolor.kernel.beans.selector;

/**
 * Stand-in for the XMPP server's mark of a bean that needs cluster mode.
 */
public @interface ClusterModeRequired {

	boolean active();
}
