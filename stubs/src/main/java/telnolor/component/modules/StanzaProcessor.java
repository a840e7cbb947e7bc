package telnolor.component.modules;

import telnolor.component.exceptions.ComponentException;
import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.Inject;
import telnolor.server.AbstractMessageReceiver;
import telnolor.server.Packet;
import telnolor.xml.Element;

/**
 * Stand-in for the XMPP server's stanza processor of a component: it sends a stanza's error reply
 * out of the component.
 */
@Bean(name = "stanzaProcessor", parent = AbstractMessageReceiver.class, active = true)
public class StanzaProcessor {

	private static final String STANZAS_XMLNS = "urn:ietf:params:xml:ns:xmpp-stanzas";

	@Inject(bean = "service")
	private AbstractMessageReceiver component;

	public void sendException(Packet packet, ComponentException e) {
		var condition = e.getErrorCondition();
		var error = new Element("error", new String[]{"type"}, new String[]{condition.getErrorType()});
		error.addChild(new Element(condition.getCondition(), new String[]{"xmlns"}, new String[]{STANZAS_XMLNS}));
		if (e.getMessage() != null) {
			var text = new Element("text", new String[]{"xmlns"}, new String[]{STANZAS_XMLNS});
			text.setCData(e.getMessage());
			error.addChild(text);
		}
		var reply = packet.reply("error");
		reply.getElement().addChild(error);
		component.addOutPacket(reply);
	}
}
