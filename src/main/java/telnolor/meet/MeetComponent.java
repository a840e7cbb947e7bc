package telnolor.meet;

import java.util.concurrent.CompletionException;

import telnolor.component.exceptions.ComponentException;
import telnolor.component.modules.StanzaProcessor;
import telnolor.kernel.beans.Inject;
import telnolor.kernel.beans.RegistrarBean;
import telnolor.kernel.core.Kernel;
import telnolor.server.AbstractMessageReceiver;
import telnolor.server.Packet;
import telnolor.xmpp.Authorization;

/**
 * The MEET component: creates and destroys meets on the IQ requests sent to their JIDs.
 */
public class MeetComponent
		extends AbstractMessageReceiver
		implements RegistrarBean {

	public static final String MEET_XMLNS = "telnolor:meet:0";

	protected Kernel kernel;
	@Inject
	private MeetRepository meetRepository;

	/**
	 * An IQ set with {@code <create publishers="N"/>} creates the meet and one with
	 * {@code <destroy/>} destroys it; both are answered with the IQ result or the error.
	 */
	@Override
	public void processPacket(Packet packet) {
		var meetJid = packet.getStanzaTo().getBareJID();
		var element = packet.getElement();
		var set = "iq".equals(element.getName()) && "set".equals(element.getAttributeStaticStr("type"));
		var create = set ? element.getChild("create", MEET_XMLNS) : null;
		if (create != null) {
			int publishers;
			try {
				publishers = Integer.parseInt(create.getAttributeStaticStr("publishers"));
			} catch (NumberFormatException e) {
				sendException(packet, new ComponentException(Authorization.BAD_REQUEST, "Invalid 'publishers' attribute!"));
				return;
			}
			meetRepository.create(meetJid, publishers).whenComplete((meet, error) -> {
				if (error == null) {
					addOutPacket(packet.reply("result"));
				} else {
					sendException(packet, error instanceof CompletionException ? error.getCause() : error);
				}
			});
		} else if (set && element.getChild("destroy", MEET_XMLNS) != null) {
			meetRepository.destroyed(meetJid);
			addOutPacket(packet.reply("result"));
		} else {
			sendException(packet, new ComponentException(Authorization.FEATURE_NOT_IMPLEMENTED));
		}
	}

	private void sendException(Packet packet, Throwable error) {
		// A failure that is no stanza error, such as a timeout, is an internal server error.
		var exception = error instanceof ComponentException componentException
						? componentException
						: new ComponentException(Authorization.INTERNAL_SERVER_ERROR, error.getMessage());
		kernel.getInstance(StanzaProcessor.class).sendException(packet, exception);
	}

	@Override
	public void register(Kernel kernel) {
		this.kernel = kernel;
	}

	public String getDiscoDescription() {
		return "Meet component";
	}
}
