package telnolor.kernel.beans;

import telnolor.kernel.core.Kernel;

/**
 * Stand-in for the XMPP server's registrar bean: a bean that is told of the kernel that registers
 * it, before its own beans are registered.
 */
public interface RegistrarBean {

	void register(Kernel kernel);
}
