/*
 * Sends each packet to the node that the strategy assigns to its meet. Packets for this node go to
 * the superclass. Other packets are sent as a packet-forward-meet-cmd cluster command, with their
 * permissions in the command metadata. On the receiving node, PacketForwardCommand rebuilds each
 * packet and queues it on the component. Node connect and disconnect events are passed to the
 * strategy. Both setters that touch listeners move them from the old cluster controller to the new
 * one, so listeners stay registered on whichever controller is current.
 */
package telnolor.meet.cluster;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.cluster.api.ClusterCommandException;
import telnolor.cluster.api.ClusterControllerIfc;
import telnolor.cluster.api.CommandListener;
import telnolor.cluster.api.CommandListenerAbstract;
import telnolor.component.exceptions.ComponentException;
import telnolor.component.modules.StanzaProcessor;
import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.Inject;
import telnolor.kernel.beans.selector.ClusterModeRequired;
import telnolor.kernel.beans.selector.ConfigType;
import telnolor.kernel.beans.selector.ConfigTypeEnum;
import telnolor.kernel.beans.selector.ServerBeanSelector;
import telnolor.kernel.core.Kernel;
import telnolor.meet.MeetComponent;
import telnolor.pubsub.cluster.ClusterNodesAware;
import telnolor.pubsub.cluster.PubSubComponentClustered;
import telnolor.server.ComponentInfo;
import telnolor.server.Packet;
import telnolor.server.Permissions;
import telnolor.server.Priority;
import telnolor.sys.TelnolorRuntime;
import telnolor.util.stringprep.TelnolorStringprepException;
import telnolor.xml.Element;
import telnolor.xmpp.jid.JID;

/**
 * Clustered version of the MEET component. Packets for a MEET assigned to another node are forwarded to that node
 * using {@code packet-forward-meet-cmd}.
 */
@Bean(name = "meet", parent = Kernel.class, active = false)
@ConfigType(ConfigTypeEnum.DefaultMode)
@ClusterModeRequired(active = true)
public class MeetComponentClustered
		extends MeetComponent {

	private static final Logger LOGGER = Logger.getLogger(MeetComponentClustered.class.getCanonicalName());

	/**
	 * The same name is used to send forwarded packets and to register PacketForwardCommand, so the
	 * two must match.
	 */
	private static final String PACKET_FORWARD_CMD = "packet-forward-meet-cmd";
	/**
	 * Metadata key that carries the permissions enum name, since only the element travels with the
	 * command.
	 */
	private static final String PERM_KEY = "perm";
	private ClusterControllerIfc clusterController;
	@Inject(nullAllowed = true)
	private List<ClusterNodesAware> clusterNodesAware = Collections.emptyList();
	private ComponentInfo componentInfo = null;
	@Inject
	private List<CommandListener> commandListeners;
	@Inject
	private StrategyIfc strategy;

	@Override
	public void processPacket(Packet packet) {
		if (LOGGER.isLoggable(Level.FINEST)) {
			LOGGER.log(Level.FINEST, "Received packet: {0}", packet);
		}
		try {
			// Throws ComponentException for a stanza without a 'to' address, which the catch below
			// turns into an error reply.
			var nodeForPacket = strategy.getNodeForPacket(packet);
			if (strategy.getLocalNodeJid().equals(nodeForPacket)) {
				LOGGER.log(Level.FINEST, () -> "packet, will be processed locally");
				super.processPacket(packet);
			} else {
				LOGGER.log(Level.FINEST, () -> "packet, will be processed by node: " + nodeForPacket);

				Map<String, String> meta = new HashMap<>();
				if (packet.getPermissions() != null) {
					// Stored as the enum name; the receiving side restores it with
					// Permissions.valueOf.
					meta.put(PERM_KEY, packet.getPermissions().name());
				}
				// The target array holds only the one node chosen by the strategy.
				clusterController.sendToNodes(PACKET_FORWARD_CMD, meta, packet.getElement(), packet.getPacketFrom(),
											  null, new JID[]{nodeForPacket});
			}
		} catch (ComponentException e) {
			// The exception is sent back to the sender of the packet as an error stanza.
			kernel.getInstance(StanzaProcessor.class).sendException(packet, e);
		}
	}

	@Override
	public void register(Kernel kernel) {
		// The clustered component cannot run outside cluster mode, so the runtime is shut down
		// with this message.
		if (!ServerBeanSelector.getClusterMode(kernel)) {
			TelnolorRuntime.getTelnolorRuntime()
					.shutdownTelnolor(new String[]{
							"You've tried using Clustered version of the component but cluster-mode is disabled",
							"Shutting down system!"});
		}
		kernel.registerBean(PubSubComponentClustered.PacketForwardCommand.class).setActive(true).exec();
		super.register(kernel);
	}

	@Override
	public void setClusterController(ClusterControllerIfc cl_controller) {
		super.setClusterController(cl_controller);
		// Listeners are removed from the old controller before the field changes, so they are not
		// left registered on a replaced controller.
		if (clusterController != null && commandListeners != null) {
			for (CommandListener commandListener : commandListeners) {
				LOGGER.log(Level.CONFIG, "removing command listener " + commandListener.getName());
				clusterController.removeCommandListener(commandListener);
			}
		}
		this.clusterController = cl_controller;
		if (clusterController != null && commandListeners != null) {
			for (CommandListener commandListener : commandListeners) {
				LOGGER.log(Level.CONFIG, "setting command listener " + commandListener.getName());
				clusterController.setCommandListener(commandListener);
			}
		}
		// Registers the controller as the bean named clusterController, which is the bean that
		// DefaultStrategy injects.
		this.kernel.registerBean("clusterController").asInstance(cl_controller).exec();
	}

	@Override
	protected void onNodeConnected(JID nodeJid) {
		strategy.nodeConnected(nodeJid);
	}

	@Override
	protected void onNodeDisconnected(JID nodeJid) {
		strategy.nodeDisconnected(nodeJid);
	}

	@Override
	public ComponentInfo getComponentInfo() {
		this.componentInfo = super.getComponentInfo();
		// Adds the strategy's class to the component data under the key from
		// getComponentInfoClusteringStrategyKey, or null when no strategy is set.
		this.componentInfo.getComponentData()
				.put(getComponentInfoClusteringStrategyKey(), this.strategy != null ? this.strategy.getClass() : null);
		return this.componentInfo;
	}

	protected String getComponentInfoClusteringStrategyKey() {
		return "PubSubClusteringStrategy";
	}

	@Override
	public String getDiscoDescription() {
		return super.getDiscoDescription() + " acs-clustered";
	}

	public void setCommandListeners(List<CommandListener> commandListeners) {
		// Same swap as in setClusterController: unregister the old list from the current
		// controller, then register the new one.
		if (clusterController != null && this.commandListeners != null) {
			for (CommandListener commandListener : this.commandListeners) {
				LOGGER.log(Level.CONFIG, "removing command listener " + commandListener.getName());
				clusterController.removeCommandListener(commandListener);
			}
		}
		this.commandListeners = commandListeners;
		if (clusterController != null && this.commandListeners != null) {
			for (CommandListener commandListener : commandListeners) {
				LOGGER.log(Level.CONFIG, "setting command listener " + commandListener.getName());
				clusterController.setCommandListener(commandListener);
			}
		}
	}

	public void setClusterNodesAware(List<ClusterNodesAware> clusterNodesAware) {
		if (clusterNodesAware == null) {
			clusterNodesAware = Collections.emptyList();
		}
		this.clusterNodesAware = clusterNodesAware;
	}

	/**
	 * PacketForwardCommand is cluster command used for forwarding packet to a node.
	 */
	@Bean(name = "packetForwardCmd", parent = MeetComponentClustered.class, active = true)
	public static class PacketForwardCommand
			extends CommandListenerAbstract {

		@Inject(bean = "service")
		private MeetComponentClustered component;

		public PacketForwardCommand() {
			super(PACKET_FORWARD_CMD, Priority.HIGH);
		}

		@Override
		public void executeCommand(JID fromNode, Set<JID> visitedNodes, Map<String, String> data,
								   Queue<Element> packets)
				throws ClusterCommandException {
			// Each element is handled on its own; a failure is logged and the loop goes on with
			// the next element.
			for (Element elem : packets) {
				try {
					if (LOGGER.isLoggable(Level.FINEST)) {
						LOGGER.log(Level.FINEST, "processing forwarded packet = {0}", elem.toString());
					}
					Packet packet = Packet.packetInstance(elem);
					// The sending node becomes the packet's source.
					packet.setPacketFrom(fromNode);
					if (data != null && data.get(PERM_KEY) != null) {
						// An unknown name makes valueOf throw, which the Throwable catch logs as
						// SEVERE, and that packet is skipped.
						packet.setPermissions(Permissions.valueOf(data.get(PERM_KEY)));
					}

					// Non-blocking add: false means the component queue is full and the packet is
					// dropped.
					if (component.addPacketNB(packet)) {
						if (LOGGER.isLoggable(Level.FINEST)) {
							LOGGER.log(Level.FINEST, "forwarded packet added to processing queue of component = {0}",
									   elem.toString());
						}
					} else {
						LOGGER.log(Level.FINE, "forwarded packet dropped due to component queue overflow = {0}",
								   elem.toString());
					}
				} catch (TelnolorStringprepException e) {
					// Addressing failures are logged only at FINEST and the packet is dropped.
					LOGGER.log(Level.FINEST, "Addressing problem, stringprep failed for packet: {0}", elem);
				} catch (Throwable e) {
					LOGGER.log(Level.SEVERE, "Exception processing forwarded packet = " + elem.toString(), e);
				}
			}
		}
	}

}
