package telnolor.kernel.beans.selector;

/**
 * Stand-in for the XMPP server's configuration types.
 */
public enum ConfigTypeEnum {
	DefaultMode
}
