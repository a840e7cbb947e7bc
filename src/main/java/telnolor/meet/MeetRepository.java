/*
 * Holds meets in memory, one per bare JID. create stores a meet and returns a future that is
 * already completed with it, and destroyed removes the entry.
 */
package telnolor.meet;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import telnolor.kernel.beans.Bean;
import telnolor.xmpp.jid.BareJID;

/**
 * Keeps the meets of this node by their JIDs.
 */
@Bean(name = "meetRepository", parent = MeetComponent.class, active = true)
public class MeetRepository {

	private final Map<BareJID, Meet> meets = new ConcurrentHashMap<>();

	public CompletableFuture<Meet> create(BareJID key, int noOfPublishers) {
		var meet = new Meet(key, noOfPublishers);
		// A repeated create for the same JID replaces the stored meet.
		meets.put(key, meet);
		return CompletableFuture.completedFuture(meet);
	}

	public void destroyed(BareJID jid) {
		meets.remove(jid);
	}
}
