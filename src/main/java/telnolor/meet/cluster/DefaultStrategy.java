/*
 * Keeps a cluster-wide map from each meet to the node that hosts it, and uses that map both to
 * route packets and as the lock for meet creation. acquireMeetCreationLock first claims the meet
 * locally through createMeetCreationLock. It then registers one pending future per connected node
 * and sends the lock requests. It completes when every node has answered through
 * acquiredMeetCreationLock, or fails at the shared deadline. Each local claim gets a timer that
 * drops the mapping at the deadline, and both release paths cancel it. localNodeJid is set only in
 * setComponent, which must run before any locking or routing.
 */
package telnolor.meet.cluster;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import telnolor.cluster.api.ClusterControllerIfc;
import telnolor.component.exceptions.ComponentException;
import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.Inject;
import telnolor.meet.cluster.commands.MeetCreationLockCommand;
import telnolor.meet.cluster.commands.MeetSyncRequestCommand;
import telnolor.server.AbstractMessageReceiver;
import telnolor.server.Packet;
import telnolor.util.common.TimerTask;
import telnolor.xmpp.Authorization;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

@Bean(name = "meetStrategy", parent = MeetComponentClustered.class, active = true)
public class DefaultStrategy
		implements StrategyIfc {

	private static final Logger LOGGER = Logger.getLogger(DefaultStrategy.class.getCanonicalName());

	/**
	 * Meet to hosting node, for this node and for remote ones; an entry also serves as the
	 * creation lock, because createMeetCreationLock adds one only when the meet is absent.
	 */
	private final ConcurrentHashMap<BareJID, JID> meetToNode = new ConcurrentHashMap<>();
	/**
	 * One future per meet and remote node pair, waiting for that node's answer; an entry is
	 * removed when the answer arrives or when the meet's lock is released.
	 */
	private final ConcurrentHashMap<MeetNodeKey, CompletableFuture<Void>> pendingLockRequests = new ConcurrentHashMap<>();
	/**
	 * Deadline timer of each locally created lock, looked up by meet so that either release path
	 * can cancel it.
	 */
	private final ConcurrentHashMap<BareJID, TimerTask> lockTimers = new ConcurrentHashMap<>();

	@Inject(bean = "service")
	private AbstractMessageReceiver component;

	@Inject(bean = "clusterController", nullAllowed = true)
	private ClusterControllerIfc clusterController;

	private JID localNodeJid;

	@Override
	public CompletableFuture<Void> acquireMeetCreationLock(BareJID meetJid) {
		// Absolute deadline in epoch milliseconds, shared by the local timer, the remote requests
		// and the wait below; e.g. now 1000 gives 61000.
		long deadline = System.currentTimeMillis() + getCreationLockTimeout();
		LOGGER.log(Level.FINEST, () -> "trying to acquire cluster wide lock for " + meetJid);
		// The local claim comes first, so a second create for the same meet on this node fails at
		// once with CONFLICT and sends nothing to other nodes.
		if (!createMeetCreationLock(meetJid, deadline, getLocalNodeJid())) {
			LOGGER.log(Level.FINEST,
					   () -> "failed to acquire cluster wide lock for " + meetJid + ", it is already locked locally");
			return CompletableFuture.failedFuture(
					new ComponentException(Authorization.CONFLICT, "Meet creation request in progress!"));
		}

		var nodesConnected = component.getNodesConnected();
		List<CompletableFuture<Void>> futures = new ArrayList<>();
		// Futures are registered before the requests are sent at the acquireLock call, so an
		// answer that arrives at once still finds its future.
		for (JID jid : nodesConnected) {
			CompletableFuture<Void> future = new CompletableFuture<>();
			// The dependent future returned by whenComplete is what gets collected, so a node's
			// refusal still fails the combined future.
			futures.add(future.whenComplete((v, error) -> {
				if (error != null) {
					LOGGER.log(Level.FINEST, error,
							   () -> "node " + jid + " rejected lock creation for " + meetJid);
				} else {
					LOGGER.log(Level.FINEST, () -> "node " + jid + " confirmed lock creation for " + meetJid);
				}
			}));
			// Keyed by meet and node, so that answers from different nodes for the same meet do
			// not overwrite each other.
			pendingLockRequests.put(new MeetNodeKey(meetJid, jid), future);
		}

		LOGGER.log(Level.FINEST,
				   () -> "send lock acquire requests for " + meetJid + " to " + nodesConnected + " with timeout on " +
						   deadline);
		MeetCreationLockCommand.acquireLock(this, meetJid, nodesConnected, deadline);

		// With no connected nodes, allOf completes at once. The timeout is the time left until the
		// shared deadline, not the full lock timeout. A lock that another node refused or left
		// unanswered is released here, as the caller releases only a lock that it holds.
		return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new))
				.orTimeout(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)
				.whenComplete((v, error) -> {
					if (error != null) {
						// With false, this drops the local mapping and tells every connected node
						// to drop its mapping too.
						releaseMeetCreationLock(meetJid, false);
					}
				});
	}

	@Override
	public void releaseMeetCreationLock(BareJID meetJid, boolean success) {
		// The two-argument remove drops the mapping only while it still names this node; on
		// success the mapping stays, so packets for the meet are routed here.
		if (!success) {
			LOGGER.log(Level.FINEST,
					   () -> "removing mapping of " + meetJid + " to node " + getLocalNodeJid() + " - local failure");
			meetToNode.remove(meetJid, getLocalNodeJid());
		}
		// Cancelling keeps the deadline timer from later removing the mapping of a meet that was
		// created successfully.
		var task = lockTimers.remove(meetJid);
		if (task != null) {
			task.cancel();
		}
		LOGGER.log(Level.FINEST, () -> "send lock release requests for " + meetJid + " to " + component.getNodesConnected());
		MeetCreationLockCommand.releaseLock(this, meetJid, component.getNodesConnected(), success);
		// Futures of nodes that never answered are dropped, so late answers find no entry and are
		// ignored.
		pendingLockRequests.entrySet().removeIf(entry -> entry.getKey().meetJid.equals(meetJid));
	}

	@Override
	public ClusterControllerIfc getClusterController() {
		return clusterController;
	}

	@Override
	public long getCreationLockTimeout() {
		// 60000 ms, used both as the lock deadline and, divided by four, as the repository's local
		// create limit.
		return 60 * 1000;
	}

	@Override
	public JID getLocalNodeJid() {
		return localNodeJid;
	}

	@Override
	public JID getNodeForPacket(Packet packet) throws ComponentException {
		// Routing uses the bare JID of the stanza's 'to' address; a stanza without one fails with
		// NOT_ACCEPTABLE.
		return getNodeForMeet(Optional.ofNullable(packet.getStanzaTo())
								  .orElseThrow(() -> new ComponentException(Authorization.NOT_ACCEPTABLE,
																			"Missing 'to' attribute in stanza!"))
								  .getBareJID());
	}

	@Override
	public void nodeConnected(JID nodeJid) {
		// Only remote nodes are asked for a sync; a connect event for this node itself is skipped.
		if (!localNodeJid.equals(nodeJid)) {
			requestSync(nodeJid);
		}
	}

	@Override
	public Stream<BareJID> streamLocalMeets() {
		// The map also holds meets of other nodes, so only entries naming this node are streamed.
		JID localNodeJid = getLocalNodeJid();
		return meetToNode.entrySet()
				.stream()
				.filter(entry -> localNodeJid.equals(entry.getValue()))
				.map(entry -> entry.getKey());
	}

	@Override
	public void nodeDisconnected(JID nodeJid) {
		// Every meet hosted by the lost node is unmapped; its packets then fall back to this node
		// through getNodeForMeet.
		meetToNode.values().removeIf(node -> node.equals(nodeJid));
	}

	protected void requestSync(JID nodeJid) {
		MeetSyncRequestCommand.request(this, nodeJid);
	}

	@Override
	public void setMeetToNodeMapping(BareJID meetJid, JID node) {
		LOGGER.log(Level.FINEST, () -> "setting mapping of " + meetJid + " to node " + node + " - timeout");
		// Overwrites any current mapping, unlike createMeetCreationLock, which never replaces one.
		meetToNode.put(meetJid, node);
	}

	@Override
	public void removeMeetToNodeMapping(BareJID meetJid, JID node) {
		// Removes the entry only while it still names the given node.
		meetToNode.remove(meetJid, node);
	}

	public JID getNodeForMeet(BareJID meetJid) {
		// An unmapped meet is handled by the node that receives its packet.
		return Optional.ofNullable(meetToNode.get(meetJid)).orElse(getLocalNodeJid());
	}

	public AbstractMessageReceiver getComponent() {
		return component;
	}

	public void setComponent(AbstractMessageReceiver component) {
		this.component = component;
		// The node JID uses the component name as local part and the default host's domain, with
		// no resource.
		this.localNodeJid = JID.jidInstanceNS(component.getName(), component.getDefHostName().getDomain(), null);
	}

	@Override
	public boolean createMeetCreationLock(BareJID meetJid, long deadline, JID lockingNode) {
		// The atomic putIfAbsent is the lock: it fails when any node already maps the meet,
		// whether as a held lock or as a created meet.
		var previousLock = meetToNode.putIfAbsent(meetJid, lockingNode);
		if (previousLock != null) {
			return false;
		}
		// drops the lock mapping if it was not released before the deadline
		var timerTask = new TimerTask() {
			@Override
			public void run() {
				LOGGER.log(Level.FINEST,
						   () -> "removing mapping of " + meetJid + " to node " + lockingNode + " - timeout");
				// The two-argument remove leaves the entry in place if the meet has since been
				// mapped to another node.
				meetToNode.remove(meetJid, lockingNode);
			}
		};
		lockTimers.put(meetJid, timerTask);
		// The delay is the time left until the deadline, e.g. deadline 61000 at now 1500 gives
		// 59500 ms.
		component.addTimerTask(timerTask, deadline - System.currentTimeMillis());
		return true;
	}

	@Override
	public void acquiredMeetCreationLock(BareJID meetJid, JID node, boolean result) {
		// Removing the future makes a repeated answer a no-op; answers for pairs already released
		// are dropped.
		var pendingFuture = pendingLockRequests.remove(new MeetNodeKey(meetJid, node));
		if (pendingFuture != null) {
			if (result) {
				pendingFuture.complete(null);
			} else {
				// A refusal fails this node's future, which fails the combined future in
				// acquireMeetCreationLock.
				pendingFuture.completeExceptionally(new ComponentException(Authorization.CONFLICT));
			}
		}
	}

	@Override
	public void releasedMeetCreationLock(BareJID meetJid, JID node, boolean result) {
		// Runs when a remote node releases its lock for the meet: false drops that node's mapping,
		// and true keeps it as the meet's host.
		if (!result) {
			LOGGER.log(Level.FINEST, () -> "removing mapping of " + meetJid + " to node " + node + " - failure");
			meetToNode.remove(meetJid, node);
		}
		var timerTask = lockTimers.remove(meetJid);
		if (timerTask != null) {
			timerTask.cancel();
		}
	}

	@Override
	public int getMeetsCount() {
		// Counts every mapped meet on all nodes, including locks still in progress.
		return meetToNode.size();
	}

	/**
	 * Value key for pendingLockRequests; equals and hashCode cover both fields so that a new
	 * instance built from a reply finds the stored future.
	 */
	class MeetNodeKey {

		private final BareJID meetJid;
		private final JID node;

		MeetNodeKey(BareJID meetJid, JID node) {
			this.meetJid = meetJid;
			this.node = node;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (!(o instanceof MeetNodeKey)) {
				return false;
			}
			MeetNodeKey other = (MeetNodeKey) o;
			return meetJid.equals(other.meetJid) && node.equals(other.node);
		}

		@Override
		public int hashCode() {
			return Objects.hash(meetJid, node);
		}
	}
}
