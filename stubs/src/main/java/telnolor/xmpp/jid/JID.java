/*
 * Splits a JID string at its first slash, then at its first at sign; jidInstance throws on an
 * empty part, any whitespace or an at sign in the domain.
 */
package telnolor.xmpp.jid;

import telnolor.util.stringprep.TelnolorStringprepException;

/**
 * Stand-in for the XMPP server's full JID, {@code local@domain/resource}, equal by value. The
 * {@code ...NS} forms don't check the JID.
 */
public record JID(BareJID bareJID, String resource) {

	public static JID jidInstance(String jid) throws TelnolorStringprepException {
		var parsed = jidInstanceNS(jid);
		var bare = parsed.bareJID;
		if (bare.domain().isEmpty() || bare.domain().contains("@") || "".equals(bare.localpart()) ||
				"".equals(parsed.resource) || jid.chars().anyMatch(Character::isWhitespace)) {
			throw new TelnolorStringprepException("Malformed JID: " + jid);
		}
		return parsed;
	}

	public static JID jidInstanceNS(String jid) {
		int slash = jid.indexOf('/');
		var bare = slash < 0 ? jid : jid.substring(0, slash);
		int at = bare.indexOf('@');
		return jidInstanceNS(at < 0 ? null : bare.substring(0, at), bare.substring(at + 1),
							 slash < 0 ? null : jid.substring(slash + 1));
	}

	public static JID jidInstanceNS(String localpart, String domain, String resource) {
		return new JID(new BareJID(localpart, domain), resource);
	}

	public BareJID getBareJID() {
		return bareJID;
	}

	@Override
	public String toString() {
		return resource == null ? bareJID.toString() : bareJID + "/" + resource;
	}
}
