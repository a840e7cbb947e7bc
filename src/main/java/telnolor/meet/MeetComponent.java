package telnolor.meet;

import telnolor.component.exceptions.ComponentException;
import telnolor.component.modules.StanzaProcessor;
import telnolor.kernel.beans.Inject;
import telnolor.kernel.beans.RegistrarBean;
import telnolor.kernel.core.Kernel;
import telnolor.server.AbstractMessageReceiver;
import telnolor.server.Packet;
import telnolor.xmpp.Authorization;

/**
 * The MEET component: creates and destroys meets on the requests sent to their JIDs.
 */
public class MeetComponent
		extends AbstractMessageReceiver
		implements RegistrarBean {

	protected Kernel kernel;
	@Inject
	private MeetRepository meetRepository;

	@Override
	public void processPacket(Packet packet) {
		kernel.getInstance(StanzaProcessor.class)
				.sendException(packet, new ComponentException(Authorization.FEATURE_NOT_IMPLEMENTED));
	}

	@Override
	public void register(Kernel kernel) {
		this.kernel = kernel;
	}

	public String getDiscoDescription() {
		return "Meet component";
	}
}
