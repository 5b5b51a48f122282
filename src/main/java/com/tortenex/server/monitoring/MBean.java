package com.tortenex.server.monitoring;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class as a JMX MBean and supplies the keys used to name it.
 */
@Documented
@Inherited
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface MBean {

	/**
	 * The MBean's "type" key.
	 */
	String typeKey() default "";

	/**
	 * The MBean's "name" key.
	 */
	String nameKey() default "";

	/**
	 * Whether the MBean's name key (see {@link #nameKey()}) should be added.
	 */
	boolean shouldAddNameKey() default true;

	/**
	 * The MBean's "domain" key.
	 */
	String domain() default "";
}
