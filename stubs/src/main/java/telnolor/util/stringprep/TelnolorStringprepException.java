package telnolor.util.stringprep;

/**
 * Stand-in for the XMPP server's exception for a malformed JID.
 */
public class TelnolorStringprepException
		extends Exception {

	public TelnolorStringprepException(String message) {
		super(message);
	}
}
