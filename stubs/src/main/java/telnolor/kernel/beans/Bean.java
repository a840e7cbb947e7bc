package telnolor.kernel.beans;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the XMPP server's bean annotation: the bean's name, the class of bean under which
 * it is registered, and whether it is registered without being asked for.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Bean {

	String name();

	Class<?> parent();

	boolean active();
}
