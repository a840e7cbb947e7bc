/*
 * Tests DefaultStrategy's map of meets to owning nodes on nodes started by one Launcher. The first
 * test covers joining and leaving, and the second feeds a sync answer with malformed items
 * straight to its command.
 */
package telnolor.meet.cluster;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import telnolor.meet.cluster.commands.MeetSyncResponseCommand;
import telnolor.server.Launcher;
import telnolor.xml.Element;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DefaultStrategyTest {

	private static final BareJID MEET1 = BareJID.bareJIDInstanceNS("room1@meet.example");
	private static final BareJID MEET2 = BareJID.bareJIDInstanceNS("room2@meet.example");

	@Test
	void joiningNodesSyncMeetsAndALeavingNodesMeetsAreDropped() {
		var launcher = new Launcher();
		var strategy1 = launcher.start("node1").getInstance(DefaultStrategy.class);
		var node1 = strategy1.getLocalNodeJid();
		// MEET1 is mapped before node2 starts, so node2 can only learn of it while joining.
		strategy1.setMeetToNodeMapping(MEET1, node1);
		var strategy2 = launcher.start("node2").getInstance(DefaultStrategy.class);
		var node2 = strategy2.getLocalNodeJid();
		assertEquals(node1, strategy2.getNodeForMeet(MEET1));
		strategy2.setMeetToNodeMapping(MEET2, node2);

		// leave stops node1 and tells node2 that it left. node2 is then expected to name itself
		// for MEET1, as it does for any meet without an entry, like the skipped item in the second
		// test.
		launcher.leave("node1");
		assertEquals(node2, strategy2.getNodeForMeet(MEET1));
		// node1 starts again and learns node2's meets
		assertEquals(node2, launcher.start("node1").getInstance(DefaultStrategy.class).getNodeForMeet(MEET2));
	}

	@Test
	void syncAnswerSkipsWhatIsNotAMeet() throws Exception {
		var kernel = new Launcher().start("node1");
		var strategy = kernel.getInstance(DefaultStrategy.class);
		var from = JID.jidInstanceNS("meet", "node2", null);
		// Only the third element, a meet with a jid, is expected to count. MEET1 under an item
		// element is skipped, so it falls back to the local node.
		var packets = new ArrayDeque<>(List.of(new Element("item", new String[]{"jid"}, new String[]{MEET1.toString()}),
											   new Element("meet"),
											   new Element("meet", new String[]{"jid"}, new String[]{MEET2.toString()})));
		// node2 was never started in this test, so node1 learns of MEET2 only through this direct
		// call.
		kernel.getInstance(MeetSyncResponseCommand.class).executeCommand(from, Set.of(), null, packets);
		assertEquals(strategy.getLocalNodeJid(), strategy.getNodeForMeet(MEET1));
		assertEquals(from, strategy.getNodeForMeet(MEET2));
		assertEquals(1, strategy.getMeetsCount());
	}
}
