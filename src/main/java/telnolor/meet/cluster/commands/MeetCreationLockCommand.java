/*
 * Sends and handles the cluster messages that coordinate a lock on creating a meet across nodes.
 * The static helpers put an action, the meet JID and an optional until or result into a string map
 * and send it under the "meet-creation-lock" command from the local node to the given nodes. On
 * receipt, executeCommand parses that map again: an acquire request is passed to the strategy and
 * answered to its sender with acquired, while acquired and release results are passed on to the
 * strategy. Any failure while handling is logged, not rethrown.
 */
package telnolor.meet.cluster.commands;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.cluster.api.ClusterCommandException;
import telnolor.cluster.api.CommandListenerAbstract;
import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.Inject;
import telnolor.meet.cluster.StrategyIfc;
import telnolor.server.Priority;
import telnolor.xml.Element;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

@Bean(name = "meetCreationLockCommand", parent = StrategyIfc.class, active = true)
public class MeetCreationLockCommand
		extends CommandListenerAbstract {

	public static final String MEET_CREATION_LOCK = "meet-creation-lock";

	/**
	 * The receiving node reads until with Long.parseLong, so a null until leaves out the key and
	 * that request is only logged there, never answered.
	 */
	public static void acquireLock(StrategyIfc strategy, BareJID meetJid, Collection<JID> toNodes, Long until) {
		sendLockMessage(strategy, Action.acquire, meetJid, toNodes, until, null);
	}

	public static void acquiredLock(StrategyIfc strategy, BareJID meetJid, Collection<JID> toNodes, boolean result) {
		sendLockMessage(strategy, Action.acquired, meetJid, toNodes, null, result);
	}

	public static void releaseLock(StrategyIfc strategy, BareJID meetJid, Collection<JID> toNodes, boolean success) {
		sendLockMessage(strategy, Action.release, meetJid, toNodes, null, success);
	}

	/**
	 * Each nullable argument is left out of the map when null, so only acquire carries until and
	 * only acquired and release carry result.
	 */
	private static void sendLockMessage(StrategyIfc strategy, Action action, BareJID meetJid, Collection<JID> toNodes,
										Long until, Boolean result) {
		Map<String, String> map = new HashMap<>();
		map.put("action", action.name());
		map.put("meet", meetJid.toString());
		if (until != null) {
			map.put("until", String.valueOf(until));
		}
		if (result != null) {
			map.put("result", String.valueOf(result));
		}
		strategy.getClusterController()
				.sendToNodes(MEET_CREATION_LOCK, map, strategy.getLocalNodeJid(), toNodes.toArray(JID[]::new));
	}

	private static final Logger logger = Logger.getLogger(MeetCreationLockCommand.class.getCanonicalName());

	@Inject
	private StrategyIfc strategy;

	public MeetCreationLockCommand() {
		super(MEET_CREATION_LOCK, Priority.HIGH);
	}

	@Override
	public void executeCommand(JID fromNode, Set<JID> visitedNodes, Map<String, String> data,
							   Queue<Element> packets) throws ClusterCommandException {
		try {
			BareJID meet = BareJID.bareJIDInstance(data.get("meet"));
			// A missing or unknown action makes valueOf throw, which the catch below turns into a
			// log entry with no reply.
			switch (Action.valueOf(data.get("action"))) {
				case acquire -> {
					long until = Long.parseLong(data.get("until"));
					boolean acquired = strategy.createMeetCreationLock(meet, until, fromNode);
					// The answer goes only to the requesting node and lands in that node's
					// acquired case, carrying whether the local strategy granted the lock.
					acquiredLock(strategy, meet, Collections.singletonList(fromNode), acquired);
				}
				case acquired -> {
					// Boolean.parseBoolean gives false for a missing value or any text other than
					// "true" in any letter case.
					boolean result = Boolean.parseBoolean(data.get("result"));
					strategy.acquiredMeetCreationLock(meet, fromNode, result);
				}
				case release -> {
					boolean result = Boolean.parseBoolean(data.get("result"));
					strategy.releasedMeetCreationLock(meet, fromNode, result);
				}
			}
		} catch (Throwable ex) {
			// Catching Throwable means a malformed message never escapes as a
			// ClusterCommandException to the cluster layer.
			logger.log(Level.WARNING, "Exception while processing cluster command", ex);
		}
	}

	/**
	 * Constant names travel as the action value through name() and come back through valueOf, so
	 * every node must use the same names.
	 */
	public enum Action {
		acquire,
		acquired,
		release
	}

}
