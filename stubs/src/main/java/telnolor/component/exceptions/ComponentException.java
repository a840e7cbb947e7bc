package telnolor.component.exceptions;

import telnolor.xmpp.Authorization;

/**
 * Stand-in for the XMPP server's component exception: a stanza error condition and its text.
 */
public class ComponentException
		extends Exception {

	private final Authorization errorCondition;

	public ComponentException(Authorization errorCondition) {
		this(errorCondition, null);
	}

	public ComponentException(Authorization errorCondition, String text) {
		super(text);
		this.errorCondition = errorCondition;
	}

	public Authorization getErrorCondition() {
		return errorCondition;
	}
}
