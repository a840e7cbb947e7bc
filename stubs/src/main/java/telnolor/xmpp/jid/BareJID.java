package telnolor.xmpp.jid;

import telnolor.util.stringprep.TelnolorStringprepException;

/**
 * Stand-in for the XMPP server's bare JID, {@code local@domain}, equal by value.
 */
public record BareJID(String localpart, String domain) {

	public static BareJID bareJIDInstance(String jid) throws TelnolorStringprepException {
		return JID.jidInstance(jid).getBareJID();
	}

	public static BareJID bareJIDInstanceNS(String jid) {
		return JID.jidInstanceNS(jid).getBareJID();
	}

	public String getDomain() {
		return domain;
	}

	@Override
	public String toString() {
		return localpart == null ? domain : localpart + "@" + domain;
	}
}
