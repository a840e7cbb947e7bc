package telnolor.pubsub.cluster;

import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.cluster.api.CommandListenerAbstract;
import telnolor.kernel.beans.Bean;
import telnolor.server.Priority;
import telnolor.xml.Element;
import telnolor.xmpp.jid.JID;

/**
 * Stand-in for the publish-subscribe component's clustered class, of which only the packet forward
 * command is used here.
 */
public class PubSubComponentClustered {

	private static final String PACKET_FORWARD_CMD = "packet-forward-cmd";
	private static final Logger LOGGER = Logger.getLogger(PubSubComponentClustered.class.getCanonicalName());

	/**
	 * The publish-subscribe component's forward command. There is no publish-subscribe component
	 * here, so what reaches it is only logged.
	 */
	@Bean(name = PACKET_FORWARD_CMD, parent = PubSubComponentClustered.class, active = false)
	public static class PacketForwardCommand
			extends CommandListenerAbstract {

		public PacketForwardCommand() {
			super(PACKET_FORWARD_CMD, Priority.HIGH);
		}

		@Override
		public void executeCommand(JID fromNode, Set<JID> visitedNodes, Map<String, String> data,
								   Queue<Element> packets) {
			LOGGER.log(Level.FINE, () -> "no publish-subscribe component for " + packets);
		}
	}
}
