package telnolor.cluster.api;

import java.util.Map;
import java.util.Queue;
import java.util.Set;

import telnolor.xml.Element;
import telnolor.xmpp.jid.JID;

/**
 * Stand-in for the XMPP server's cluster controller: it sends commands to other nodes of the
 * cluster, to the listeners set for them there.
 */
public interface ClusterControllerIfc {

	void sendToNodes(String command, Map<String, String> data, Element packet, JID fromNode, Set<JID> visitedNodes,
					 JID... toNodes);

	void sendToNodes(String command, Map<String, String> data, JID fromNode, JID... toNodes);

	void sendToNodes(String command, Queue<Element> packets, JID fromNode, Set<JID> visitedNodes, JID... toNodes);

	void setCommandListener(CommandListener listener);

	void removeCommandListener(CommandListener listener);
}
