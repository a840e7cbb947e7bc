package telnolor.cluster.api;

import telnolor.server.Priority;

/**
 * Stand-in for the XMPP server's base of a cluster command listener.
 */
public abstract class CommandListenerAbstract
		implements CommandListener {

	private final String name;
	private final Priority priority;

	public CommandListenerAbstract(String name, Priority priority) {
		this.name = name;
		this.priority = priority;
	}

	@Override
	public String getName() {
		return name;
	}
}
