package telnolor.meet.cluster;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.Inject;
import telnolor.meet.Meet;
import telnolor.meet.MeetRepository;
import telnolor.xmpp.jid.BareJID;

@Bean(name = "meetRepository", parent = MeetComponentClustered.class, active = true)
public class MeetRepositoryClustered
		extends MeetRepository {

	@Inject(nullAllowed = true)
	private StrategyIfc strategy;

	/**
	 * Creation starts only once the cluster lock is held. The local create gets a quarter of the
	 * lock timeout, 15000 ms of 60000. The held lock is released in every outcome of the create,
	 * and success keeps the mapping. A refused lock is not released here: it belongs to the meet or
	 * the creation that holds it.
	 */
	@Override
	public CompletableFuture<Meet> create(BareJID key, int noOfPublishers) {
		return strategy.acquireMeetCreationLock(key)
				.thenCompose(v -> super.create(key, noOfPublishers).orTimeout(strategy.getCreationLockTimeout() / 4, TimeUnit.MILLISECONDS)
						.whenComplete((meet, error) -> strategy.releaseMeetCreationLock(key, error == null)));
	}

	@Override
	public void destroyed(BareJID jid) {
		super.destroyed(jid);
		// Removes the mapping only if it still points to this node.
		strategy.removeMeetToNodeMapping(jid, strategy.getLocalNodeJid());
	}

	public int size() {
		// The strategy injection allows null, in which case no meets are counted.
		if (strategy == null) {
			return 0;
		}
		return strategy.getMeetsCount();
	}
}
