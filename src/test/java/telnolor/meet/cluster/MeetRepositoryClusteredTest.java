/*
 * Drives the clustered meet component through its packet queues on two connected nodes. It checks
 * create, a forwarded create, destroy, the error replies, and the creation lock, including
 * refusal, expiry and malformed commands.
 */
package telnolor.meet.cluster;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import telnolor.kernel.core.Kernel;
import telnolor.meet.MeetComponent;
import telnolor.meet.cluster.commands.MeetCreationLockCommand;
import telnolor.server.Launcher;
import telnolor.server.Packet;
import telnolor.xml.Element;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MeetRepositoryClusteredTest {

	private static final String MEET = "room1@meet.example";
	private static final BareJID MEET_JID = BareJID.bareJIDInstanceNS(MEET);

	/**
	 * JUnit makes a new instance for each test, so each test gets its own Launcher, with node1 and
	 * node2 already told of each other.
	 */
	private final Launcher launcher = new Launcher();
	private final Kernel node1 = launcher.start("node1");
	private final Kernel node2 = launcher.start("node2");

	@Test
	void meetIsCreatedAndDestroyedByItsOwningNode() throws Exception {
		assertTrue(answer(node1, iq(MEET, "create", "2")).contains("type=\"result\""));
		var owner = node1.getInstance(DefaultStrategy.class).getLocalNodeJid();
		assertEquals(owner, node1.getInstance(DefaultStrategy.class).getNodeForMeet(MEET_JID));
		assertEquals(owner, node2.getInstance(DefaultStrategy.class).getNodeForMeet(MEET_JID));

		// forwarded to node1 and answered there
		node2.getInstance(MeetComponentClustered.class).addPacketNB(iq(MEET, "create", "2"));
		var conflict = answer(node1, null);
		assertTrue(conflict.contains("<conflict ") && conflict.contains(">Meet creation request in progress!<"), conflict);

		var repository = node1.getInstance(MeetRepositoryClustered.class);
		// This is read after the conflict, so the second create is expected not to add a meet.
		assertEquals(1, repository.size());
		assertTrue(answer(node1, iq(MEET, "destroy", null)).contains("type=\"result\""));
		assertEquals(0, repository.size());
	}

	@Test
	void badRequestsAreAnsweredWithErrors() throws Exception {
		assertTrue(answer(node1, iq(null, "create", "2")).contains("<not-acceptable "));
		// 'many' cannot be parsed as a number, so the reply is expected to be bad-request.
		assertTrue(answer(node1, iq(MEET, "create", "many")).contains("<bad-request "));
	}

	@Test
	void lockIsRefusedExpiresAndIgnoresMalformedCommands() throws Exception {
		var strategy1 = node1.getInstance(DefaultStrategy.class);
		var node3 = JID.jidInstanceNS("meet", "node3", null);
		// node3 never starts, but node2 holds MEET as node3's, so node1's create is expected to be
		// refused and to keep no entry.
		node2.getInstance(DefaultStrategy.class).setMeetToNodeMapping(MEET_JID, node3);
		assertTrue(answer(node1, iq(MEET, "create", "2")).contains("<conflict "));
		assertEquals(0, strategy1.getMeetsCount());

		// A lock that ended a millisecond ago is still accepted. The loop waits up to 100 times 10
		// ms for it to expire.
		assertTrue(strategy1.createMeetCreationLock(MEET_JID, System.currentTimeMillis() - 1, node3));
		for (int i = 0; i < 100 && strategy1.getMeetsCount() > 0; i++) {
			Thread.sleep(10);
		}
		assertEquals(0, strategy1.getMeetsCount());

		var command = node1.getInstance(MeetCreationLockCommand.class);
		// These have a missing action, a non-numeric until and an invalid JID, and none of them is
		// expected to add an entry.
		command.executeCommand(node3, null, Map.of("meet", MEET), null);
		command.executeCommand(node3, null, Map.of("action", "acquire", "meet", MEET, "until", "soon"), null);
		command.executeCommand(node3, null, Map.of("action", "acquire", "meet", "bad jid", "until", "1"), null);
		assertEquals(0, strategy1.getMeetsCount());
	}

	private static Packet iq(String to, String action, String publishers) throws Exception {
		var iq = new Element("iq", new String[]{"type", "id", "from"}, new String[]{"set", "1", "alice@example/phone"});
		iq.setAttribute("to", to);
		var child = new Element(action, new String[]{"xmlns"}, new String[]{MeetComponent.MEET_XMLNS});
		// publishers is null for destroy.
		child.setAttribute("publishers", publishers);
		iq.addChild(child);
		return Packet.packetInstance(iq);
	}

	/**
	 * Hands the packet, if any, to the node and returns what the node sends out.
	 */
	private static String answer(Kernel node, Packet packet) throws Exception {
		var component = node.getInstance(MeetComponentClustered.class);
		if (packet != null) {
			component.addPacketNB(packet);
		}
		// poll waits up to 5 s. String.valueOf turns a null poll into "null", so a missing reply
		// fails the assertion instead of throwing.
		return String.valueOf(component.getOutQueue().poll(5, TimeUnit.SECONDS));
	}
}
