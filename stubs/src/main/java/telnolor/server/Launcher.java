package telnolor.server;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import telnolor.cluster.LocalClusterController;
import telnolor.kernel.core.Kernel;
import telnolor.meet.cluster.MeetComponentClustered;
import telnolor.xmpp.jid.BareJID;

/**
 * Stand-in for the XMPP server that loads the clustered meet component: it starts the nodes of a
 * cluster in this one process.
 */
public class Launcher {

	private final Map<String, LocalClusterController> cluster = new ConcurrentHashMap<>();
	private final Map<String, Kernel> nodes = new LinkedHashMap<>();

	/**
	 * Starts a node as the server does: its kernel with the cluster-mode setting (on, unless the
	 * system property cluster-mode is false), the component registered and its controller set;
	 * it and the running nodes are told of each other.
	 */
	public Kernel start(String host) {
		var kernel = new Kernel();
		kernel.registerBean("cluster-mode")
				.asInstance(Boolean.parseBoolean(System.getProperty("cluster-mode", "true")))
				.exec();
		kernel.registerBean("defHostName").asInstance(BareJID.bareJIDInstanceNS(host)).exec();
		kernel.registerBean(MeetComponentClustered.class).setActive(true).exec();
		var component = kernel.getInstance(MeetComponentClustered.class);
		component.setClusterController(new LocalClusterController(cluster, host));
		nodes.forEach((other, node) -> {
			node.getInstance(MeetComponentClustered.class).nodeConnected(host);
			component.nodeConnected(other);
		});
		nodes.put(host, kernel);
		return kernel;
	}

	/**
	 * Stops the node and tells the others that it left.
	 */
	public void leave(String host) {
		cluster.remove(host);
		nodes.remove(host).getInstance(MeetComponentClustered.class).stop();
		nodes.values().forEach(node -> node.getInstance(MeetComponentClustered.class).nodeDisconnected(host));
	}
}
