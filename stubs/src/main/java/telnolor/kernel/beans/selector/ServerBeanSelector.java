package telnolor.kernel.beans.selector;

import telnolor.kernel.core.Kernel;

/**
 * Stand-in for the XMPP server's bean selector, which reads the node's settings.
 */
public class ServerBeanSelector {

	public static boolean getClusterMode(Kernel kernel) {
		// The host registers the node's cluster-mode setting as the bean of that name.
		return Boolean.TRUE.equals(kernel.getInstance("cluster-mode"));
	}
}
