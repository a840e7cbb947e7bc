/*
 * Contract used by the clustered component, its repository and the cluster lock commands for
 * mapping meets to nodes, routing packets and taking a cluster-wide lock while a meet is created.
 */
package telnolor.meet.cluster;

import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import telnolor.cluster.api.ClusterControllerIfc;
import telnolor.component.exceptions.ComponentException;
import telnolor.server.Packet;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

public interface StrategyIfc {

	void nodeConnected(JID nodeJid);
	void nodeDisconnected(JID nodeJid);
	JID getLocalNodeJid();
	JID getNodeForPacket(Packet packet) throws ComponentException;

	CompletableFuture<Void> acquireMeetCreationLock(BareJID meetJid);
	void releaseMeetCreationLock(BareJID meetJid, boolean result);

	/**
	 * The deadline is an absolute time in epoch milliseconds. Returns false when the meet is
	 * already mapped to a node.
	 */
	boolean createMeetCreationLock(BareJID meetJid, long deadline, JID node);

	/**
	 * Called with a remote node's answer to an acquire or a release request for the meet; result
	 * tells whether that node agreed or succeeded.
	 */
	void acquiredMeetCreationLock(BareJID meetJid, JID node,boolean result);
	void releasedMeetCreationLock(BareJID meetJid, JID node, boolean result);

	void setMeetToNodeMapping(BareJID meetJid, JID node);

	void removeMeetToNodeMapping(BareJID meetJid, JID node);

	long getCreationLockTimeout();

	ClusterControllerIfc getClusterController();

	Stream<BareJID> streamLocalMeets();

	int getMeetsCount();
}
