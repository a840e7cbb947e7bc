package telnolor.kernel.beans;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the XMPP server's injection annotation: the field gets the bean of that name, or
 * else the bean of its type.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Inject {

	String bean() default "";

	boolean nullAllowed() default false;
}
