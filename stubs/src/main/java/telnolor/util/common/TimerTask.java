package telnolor.util.common;

/**
 * Stand-in for the XMPP server's timer task: run once by a component's timer, unless it is
 * cancelled first.
 */
public abstract class TimerTask
		extends java.util.TimerTask {
}
