package telnolor.server;

import java.util.Objects;

import telnolor.util.stringprep.TelnolorStringprepException;
import telnolor.xml.Element;
import telnolor.xmpp.jid.JID;

/**
 * Stand-in for the XMPP server's packet: a stanza element with its addresses, the address that it
 * came from inside the server and its sender's permissions.
 */
public class Packet {

	private final Element element;
	private final JID stanzaTo;
	private final JID stanzaFrom;
	private JID packetFrom;
	private Permissions permissions = Permissions.NONE;

	private Packet(Element element, JID stanzaTo, JID stanzaFrom) {
		this.element = element;
		this.stanzaTo = stanzaTo;
		this.stanzaFrom = stanzaFrom;
	}

	public static Packet packetInstance(Element element) throws TelnolorStringprepException {
		return new Packet(element, jid(element.getAttributeStaticStr("to")), jid(element.getAttributeStaticStr("from")));
	}

	private static JID jid(String jid) throws TelnolorStringprepException {
		return jid == null ? null : JID.jidInstance(jid);
	}

	/**
	 * A reply of the given type: the same stanza name and id, with 'to' and 'from' swapped.
	 */
	public Packet reply(String type) {
		var reply = new Element(element.getName(), new String[]{"type", "id", "to", "from"},
								new String[]{type, element.getAttributeStaticStr("id"), Objects.toString(stanzaFrom, null),
											 Objects.toString(stanzaTo, null)});
		return new Packet(reply, stanzaFrom, stanzaTo);
	}

	public Element getElement() {
		return element;
	}

	public JID getStanzaTo() {
		return stanzaTo;
	}

	public JID getPacketFrom() {
		return packetFrom;
	}

	public void setPacketFrom(JID packetFrom) {
		this.packetFrom = packetFrom;
	}

	public Permissions getPermissions() {
		return permissions;
	}

	public void setPermissions(Permissions permissions) {
		this.permissions = permissions;
	}

	@Override
	public String toString() {
		return element.toString();
	}
}
