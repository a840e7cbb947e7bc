package telnolor.sys;

/**
 * Stand-in for the XMPP server's runtime, which can shut the server down.
 */
public class TelnolorRuntime {

	private static final TelnolorRuntime RUNTIME = new TelnolorRuntime();

	public static TelnolorRuntime getTelnolorRuntime() {
		return RUNTIME;
	}

	public void shutdownTelnolor(String[] messages) {
		for (String message : messages) {
			System.err.println(message);
		}
		System.exit(1);
	}
}
