/*
 * Checks the wiring that Launcher.start gives a clustered meet component: its local node JID, the
 * strategy named in its component data, its disco description, and the command listeners it hands
 * to a controller set afterwards.
 */
package telnolor.meet.cluster;

import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import telnolor.cluster.api.ClusterControllerIfc;
import telnolor.cluster.api.CommandListener;
import telnolor.server.Launcher;
import telnolor.xmpp.jid.JID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MeetComponentClusteredTest {

	@Test
	void nodeStartsWiredAsTheServerStartsIt() {
		var kernel = new Launcher().start("node1");
		var component = kernel.getInstance(MeetComponentClustered.class);
		// This has the same form as the JIDs that nodeConnected builds, with the component name as
		// local part and the host as domain.
		assertEquals(JID.jidInstanceNS("meet", "node1", null), kernel.getInstance(DefaultStrategy.class).getLocalNodeJid());
		assertEquals(DefaultStrategy.class, component.getComponentInfo().getComponentData().get("PubSubClusteringStrategy"));
		assertTrue(component.getDiscoDescription().endsWith(" acs-clustered"));

		// The commands move to a controller that is set later.
		Set<String> commands = new HashSet<>();
		// This proxy records each listener passed to setCommandListener and returns null for every
		// call.
		component.setClusterController((ClusterControllerIfc) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[]{ClusterControllerIfc.class}, (proxy, method, args) -> {
					if (method.getName().equals("setCommandListener")) {
						commands.add(((CommandListener) args[0]).getName());
					}
					return null;
				}));
		assertTrue(commands.containsAll(
				Set.of("meet-creation-lock", "meet-sync-request", "meet-sync-response", "packet-forward-meet-cmd")),
				commands::toString);
	}
}
