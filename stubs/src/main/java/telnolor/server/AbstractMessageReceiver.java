package telnolor.server;

import java.util.List;
import java.util.Timer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.cluster.api.ClusterControllerIfc;
import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.Inject;
import telnolor.util.common.TimerTask;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

/**
 * Stand-in for the XMPP server's base of a component. Stanzas wait in a bounded queue that a thread
 * of the component drains into processPacket; what the component sends out waits in a queue that
 * the host reads.
 */
public abstract class AbstractMessageReceiver {

	private static final Logger LOGGER = Logger.getLogger(AbstractMessageReceiver.class.getCanonicalName());

	private final BlockingQueue<Packet> incoming = new ArrayBlockingQueue<>(10000);
	private final BlockingQueue<Packet> outgoing = new LinkedBlockingQueue<>();
	// Stanzas taken in and not yet processed, so that the host can wait until the node is idle.
	private final AtomicInteger pending = new AtomicInteger();
	private final List<JID> nodesConnected = new CopyOnWriteArrayList<>();
	private final ComponentInfo componentInfo = new ComponentInfo(getName(), getClass());
	private final Timer timer = new Timer(true);
	private final Thread thread = new Thread(this::processIncoming);

	// The node's host name, given by the host before the component's beans are wired.
	@Inject(bean = "defHostName")
	private BareJID defHostName;

	public AbstractMessageReceiver() {
		thread.setDaemon(true);
		thread.start();
	}

	public abstract void processPacket(Packet packet);

	public String getName() {
		return getClass().getAnnotation(Bean.class).name();
	}

	public BareJID getDefHostName() {
		return defHostName;
	}

	/**
	 * Queues the packet without blocking; false when the queue is full.
	 */
	public boolean addPacketNB(Packet packet) {
		pending.incrementAndGet();
		if (incoming.offer(packet)) {
			return true;
		}
		pending.decrementAndGet();
		return false;
	}

	public void addOutPacket(Packet packet) {
		outgoing.offer(packet);
	}

	public BlockingQueue<Packet> getOutQueue() {
		return outgoing;
	}

	public boolean isIdle() {
		return pending.get() == 0;
	}

	public void addTimerTask(TimerTask task, long delay) {
		// A delay of zero or less runs the task at once.
		timer.schedule(task, Math.max(0, delay));
	}

	public List<JID> getNodesConnected() {
		return nodesConnected;
	}

	/**
	 * The server tells the component of another node of the cluster by its host name.
	 */
	public void nodeConnected(String node) {
		var nodeJid = JID.jidInstanceNS(getName(), node, null);
		nodesConnected.add(nodeJid);
		onNodeConnected(nodeJid);
	}

	public void nodeDisconnected(String node) {
		var nodeJid = JID.jidInstanceNS(getName(), node, null);
		nodesConnected.remove(nodeJid);
		onNodeDisconnected(nodeJid);
	}

	protected void onNodeConnected(JID nodeJid) {
	}

	protected void onNodeDisconnected(JID nodeJid) {
	}

	public ComponentInfo getComponentInfo() {
		return componentInfo;
	}

	public void setClusterController(ClusterControllerIfc clusterController) {
		// The server's own use of the controller is not stood in.
	}

	public void stop() {
		thread.interrupt();
		timer.cancel();
	}

	private void processIncoming() {
		try {
			while (true) {
				var packet = incoming.take();
				try {
					processPacket(packet);
				} catch (RuntimeException e) {
					LOGGER.log(Level.WARNING, "Exception processing packet " + packet, e);
				} finally {
					pending.decrementAndGet();
				}
			}
		} catch (InterruptedException e) {
			// stop() ends the thread.
		}
	}
}
