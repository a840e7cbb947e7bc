/*
 * Asks another node for the meets it hosts and answers such requests. The request carries no data;
 * the receiving node turns each local meet JID into a meet element with a jid attribute and sends
 * them all back to the requester through MeetSyncResponseCommand.
 */
package telnolor.meet.cluster.commands;

import java.util.ArrayDeque;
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
import telnolor.xmpp.jid.JID;

@Bean(name = "meetSyncRequestCommand", parent = StrategyIfc.class, active = true)
public class MeetSyncRequestCommand
		extends CommandListenerAbstract {

	public static final String MEET_SYNC_REQUEST = "meet-sync-request";

	public static void request(StrategyIfc strategy, JID toNode) {
		// A null data map is sent because the handler reads only the sender, not any fields.
		strategy.getClusterController().sendToNodes(MEET_SYNC_REQUEST, null, strategy.getLocalNodeJid(), toNode);
	}

	@Inject
	private StrategyIfc strategy;

	public MeetSyncRequestCommand() {
		super(MEET_SYNC_REQUEST, Priority.HIGH);
	}

	@Override
	public void executeCommand(JID fromNode, Set<JID> visitedNodes, Map<String, String> data,
							   Queue<Element> packets) throws ClusterCommandException {
		// The elements are gathered into a queue because the response command carries them as its
		// packet payload.
		ArrayDeque<Element> meets = new ArrayDeque<>();
		strategy.streamLocalMeets().map(meetJid -> new Element("meet", new String[]{"jid"},
															   new String[]{meetJid.toString()})).forEach(meets::offer);
		MeetSyncResponseCommand.respond(strategy, fromNode, meets);
	}

	public enum Action {
		request,
		response
	}
}
