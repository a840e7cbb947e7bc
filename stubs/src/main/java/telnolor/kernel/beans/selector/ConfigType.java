package telnolor.kernel.beans.selector;

/**
 * Stand-in for the XMPP server's mark of the configuration types that a bean belongs to.
 */
public @interface ConfigType {

	ConfigTypeEnum value();
}
