package telnolor.meet;

import telnolor.xmpp.jid.BareJID;

/**
 * One meet: its JID and its number of publishers.
 */
public record Meet(BareJID jid, int noOfPublishers) {
}
