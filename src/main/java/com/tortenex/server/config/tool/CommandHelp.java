package com.tortenex.server.config.tool;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An annotation for controlling help generation of commands.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CommandHelp {
	/**
	 * Returns the name of the resource bundle containing the help for
	 * the command. The resource bundle should conform to the requirements
	 * of a {@link HelpFileParser} file.
	 */
	String resourceBundle();
	
	/** Returns the key in the {@link CommandHelp} resource bundle of the name of the command. */
	String nameKey() default "name";
	
	/** Returns the key in the {@link CommandHelp} resource bundle of the overview of the command. */
	String overviewKey() default "overview";
	
	/** Returns the keys in the {@link CommandHelp} resource bundle of any additional section key text associated with the command. */
	String[] sectionKeys() default {};
}
