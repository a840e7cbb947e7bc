package telnolor.xmpp;

/**
 * Stand-in for the XMPP server's stanza error conditions, each with its error type.
 */
public enum Authorization {
	BAD_REQUEST("modify"),
	CONFLICT("cancel"),
	FEATURE_NOT_IMPLEMENTED("cancel"),
	INTERNAL_SERVER_ERROR("cancel"),
	NOT_ACCEPTABLE("modify");

	private final String errorType;

	Authorization(String errorType) {
		this.errorType = errorType;
	}

	/**
	 * The condition's element name, such as "not-acceptable".
	 */
	public String getCondition() {
		return name().toLowerCase().replace('_', '-');
	}

	public String getErrorType() {
		return errorType;
	}
}
