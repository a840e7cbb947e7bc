package telnolor.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;
import telnolor.cluster.LocalClusterController;
import telnolor.kernel.core.Kernel;
import telnolor.meet.cluster.MeetComponentClustered;
import telnolor.meet.cluster.MeetRepositoryClustered;
import telnolor.xml.Element;
import telnolor.xmpp.jid.BareJID;

/**
 * Stand-in for the XMPP server that loads the clustered meet component: it starts the nodes of a
 * cluster in this one process and routes the stanzas read from standard input to them.
 */
public class Launcher {

	private final Map<String, LocalClusterController> cluster = new ConcurrentHashMap<>();
	private final Map<String, Kernel> nodes = new LinkedHashMap<>();

	/**
	 * Starts the nodes named by the arguments, then reads standard input, one line at a time:
	 * {@code NODE <stanza/>} hands the stanza to that node's component, {@code join NODE} starts
	 * one more node and {@code leave NODE} stops one. Once a line's work has finished, each stanza
	 * that a node sent out is printed as {@code NODE XML}. At the end, each node's count of meets.
	 */
	public static void main(String[] args) throws Exception {
		var launcher = new Launcher();
		for (String host : args) {
			launcher.join(host);
		}
		var input = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = input.readLine()) != null; ) {
			var words = line.trim().split("\\s+", 2);
			try {
				if (words.length < 2) {
					throw new IllegalArgumentException("expected NODE <stanza/>, join NODE or leave NODE");
				} else if (words[0].equals("join") && !launcher.nodes.containsKey(words[1])) {
					launcher.join(words[1]);
				} else if (words[0].equals("leave")) {
					launcher.node(words[1]);
					launcher.leave(words[1]);
				} else if (!launcher.component(launcher.node(words[0])).addPacketNB(Packet.packetInstance(parse(words[1])))) {
					throw new IllegalStateException("queue of " + words[0] + " is full");
				}
			} catch (Exception e) {
				System.out.println("ignored '" + line + "': " + e.getMessage());
			}
			launcher.printSent();
		}
		launcher.nodes.forEach((host, node) -> System.out.println(
				host + " meets: " + node.getInstance(MeetRepositoryClustered.class).size()));
		System.exit(0);
	}

	private void join(String host) {
		var component = component(start(host));
		System.out.println(host + " " + component.getDiscoDescription() + " " + component.getComponentInfo());
	}

	private Kernel node(String host) {
		var node = nodes.get(host);
		if (node == null) {
			throw new IllegalArgumentException("no running node " + host);
		}
		return node;
	}

	private MeetComponentClustered component(Kernel node) {
		return node.getInstance(MeetComponentClustered.class);
	}

	private void printSent() throws InterruptedException {
		do {
			Thread.sleep(20);
		} while (!nodes.values().stream().allMatch(node -> component(node).isIdle()));
		nodes.forEach((host, node) -> {
			for (Packet packet; (packet = component(node).getOutQueue().poll()) != null; ) {
				System.out.println(host + " " + packet);
			}
		});
	}

	private static Element parse(String xml) throws Exception {
		var builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		// Reports a parse error only through the exception.
		builder.setErrorHandler(new DefaultHandler());
		return element(builder.parse(new InputSource(new StringReader(xml))).getDocumentElement());
	}

	private static Element element(org.w3c.dom.Element dom) {
		var element = new Element(dom.getTagName());
		var attributes = dom.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			element.setAttribute(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
		}
		var children = dom.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i) instanceof org.w3c.dom.Element child) {
				element.addChild(element(child));
			} else if (children.getLength() == 1 && children.item(i) instanceof Text text) {
				element.setCData(text.getData());
			}
		}
		return element;
	}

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
		var component = component(kernel);
		component.setClusterController(new LocalClusterController(cluster, host));
		nodes.forEach((other, node) -> {
			component(node).nodeConnected(host);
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
		component(nodes.remove(host)).stop();
		nodes.values().forEach(node -> component(node).nodeDisconnected(host));
	}
}
