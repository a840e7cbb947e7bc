/*
 * Handles the reply to a meet sync request by recording that each listed meet lives on the
 * replying node. The sender side passes the meet elements as packets with no data map, and the
 * handler reads one jid attribute per element.
 */
package telnolor.meet.cluster.commands;

import java.util.Map;
import java.util.Queue;
import java.util.Set;

import telnolor.cluster.api.ClusterCommandException;
import telnolor.cluster.api.CommandListenerAbstract;
import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.Inject;
import telnolor.meet.cluster.StrategyIfc;
import telnolor.server.Priority;
import telnolor.xml.Element;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

@Bean(name = "meetSyncResponseCommand", parent = StrategyIfc.class, active = true)
public class MeetSyncResponseCommand
		extends CommandListenerAbstract {

	public static final String MEET_SYNC_RESPONSE = "meet-sync-response";

	public static void respond(StrategyIfc strategy, JID toNode, Queue<Element> packets) {
		// The data map is null, so everything the receiver needs travels in the meet elements of
		// packets.
		strategy.getClusterController()
				.sendToNodes(MEET_SYNC_RESPONSE, packets, strategy.getLocalNodeJid(), null, toNode);
	}

	@Inject
	private StrategyIfc strategy;

	public MeetSyncResponseCommand() {
		super(MEET_SYNC_RESPONSE, Priority.HIGH);
	}

	@Override
	public void executeCommand(JID fromNode, Set<JID> visitedNodes, Map<String, String> data,
							   Queue<Element> packets) throws ClusterCommandException {
		Element packet;
		// poll drains the queue as it goes; elements not named meet, or lacking a jid attribute,
		// are skipped without error.
		while ((packet = packets.poll()) != null) {
			if ("meet".equals(packet.getName())) {
				String jid = packet.getAttributeStaticStr("jid");
				if (jid != null) {
					// fromNode is the node that answered, so each listed meet is mapped to the
					// node that reported it as local.
					strategy.setMeetToNodeMapping(BareJID.bareJIDInstanceNS(jid), fromNode);
				}
			}
		}
	}

	public enum Action {
		request,
		response
	}
}
