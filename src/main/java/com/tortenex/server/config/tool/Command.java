package com.tortenex.server.config.tool;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An annotation for identifying a {@link Runnable} class as a command.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Command {
	/**
	 * Returns the name of this command.
	 * 
	 * <p>(Used by {@link ConfigTool} for associating command line arguments with command
	 * implementations) 
	 */
	public String name();
	
	/**
	 * Returns aliases for the name of this command, if any.
	 * 
	 * <p>(Used by {@link ConfigTool})
	 */
	public String[] nameAliases() default {};
	
	
	/**
	 * Returns the "command group" of this command.
	 * 
     * <p>(Used when generating Command Line Reference documentation)
	 */
	public String group() default "";
	

	/**
	 * Returns the file names of any property files to load for this command.
	 * 
	 * <p>(Used by {@link ConfigTool})
	 */
	public String[] properties() default {};
	
	
	/**
	 * Whether the command should be hidden and not included in documentation.
	 * By default, this annotation is false.
	 */
	public boolean hidden() default false;
}
