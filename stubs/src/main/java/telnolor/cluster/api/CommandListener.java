package telnolor.cluster.api;

import java.util.Map;
import java.util.Queue;
import java.util.Set;

import telnolor.xml.Element;
import telnolor.xmpp.jid.JID;

/**
 * Stand-in for the XMPP server's listener of one cluster command, by its name.
 */
public interface CommandListener {

	String getName();

	void executeCommand(JID fromNode, Set<JID> visitedNodes, Map<String, String> data, Queue<Element> packets)
			throws ClusterCommandException;
}
