package telnolor.cluster;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.cluster.api.ClusterCommandException;
import telnolor.cluster.api.ClusterControllerIfc;
import telnolor.cluster.api.CommandListener;
import telnolor.xml.Element;
import telnolor.xmpp.jid.JID;

/**
 * Stand-in for the XMPP server's cluster, in this one process: one controller a node, joined in one
 * map by the node's host name. A command reaches the listener of its name on each target node at
 * once; a node or command that is not there is skipped, as a lost message would be.
 */
public class LocalClusterController
		implements ClusterControllerIfc {

	private static final Logger LOGGER = Logger.getLogger(LocalClusterController.class.getCanonicalName());

	private final Map<String, LocalClusterController> cluster;
	private final Map<String, CommandListener> listeners = new ConcurrentHashMap<>();

	public LocalClusterController(Map<String, LocalClusterController> cluster, String host) {
		this.cluster = cluster;
		cluster.put(host, this);
	}

	@Override
	public void sendToNodes(String command, Map<String, String> data, Element packet, JID fromNode,
							Set<JID> visitedNodes, JID... toNodes) {
		var packets = new ArrayDeque<Element>();
		packets.offer(packet);
		send(command, data, packets, fromNode, visitedNodes, toNodes);
	}

	@Override
	public void sendToNodes(String command, Map<String, String> data, JID fromNode, JID... toNodes) {
		send(command, data, new ArrayDeque<>(), fromNode, null, toNodes);
	}

	@Override
	public void sendToNodes(String command, Queue<Element> packets, JID fromNode, Set<JID> visitedNodes,
							JID... toNodes) {
		send(command, null, packets, fromNode, visitedNodes, toNodes);
	}

	private void send(String command, Map<String, String> data, Queue<Element> packets, JID fromNode,
					  Set<JID> visitedNodes, JID[] toNodes) {
		for (JID toNode : toNodes) {
			var node = cluster.get(toNode.getBareJID().getDomain());
			var listener = node == null ? null : node.listeners.get(command);
			if (listener == null) {
				LOGGER.log(Level.FINE, () -> "no listener of " + command + " on " + toNode + ", command skipped");
				continue;
			}
			// Each node gets its own copy, as it would over the network.
			var copy = new ArrayDeque<Element>();
			packets.forEach(packet -> copy.offer(packet.clone()));
			try {
				listener.executeCommand(fromNode, visitedNodes, data, copy);
			} catch (ClusterCommandException e) {
				LOGGER.log(Level.WARNING, "command " + command + " failed on " + toNode, e);
			}
		}
	}

	@Override
	public void setCommandListener(CommandListener listener) {
		listeners.put(listener.getName(), listener);
	}

	@Override
	public void removeCommandListener(CommandListener listener) {
		listeners.remove(listener.getName(), listener);
	}
}
