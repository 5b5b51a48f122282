package com.tortenex.server.config.tool;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An annotation for controlling help generation of command arguments.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface CommandArgumentHelp {
	/** Returns the key in a {@link CommandHelp} resource bundle of the help text associated with the command argument. */
	String sectionKey();
	
	/** Returns whether the command argument help should be auto-documented by {@link CommandLineReferenceGenerator}. 
	 *  <p>By default, command arguments are auto-documented. */
	public boolean autoDocument() default true;
    
    /** Returns whether the help can always be omitted from generated documentation. By default, no help is hidden. */
    public boolean hidden() default false;
}
