package com.tortenex.server.config.tool;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An annotation for a command argument.
 * 
 * <p>
 * Command arguments are identified by {@link ConfigTool} where they are given
 * names and such prepended -- they are of the form: <code>-name value</code>.
 * The command (see {@link Command}) then populates the value of the argument.
 * 
 * Any field with this annotation should not have any other fields with the same 
 * labels in the same type hierarchy.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface CommandArgument {
	
	/** Returns whether this argument is a flag that has no value. By default, flags are not set. <p>Flag arguments can't have any valued labels/aliases. Default value is irrelevant, as boolean fields are set to false by default. */
	public boolean flag() default false;
	
	/** Returns whether this argument gets its value from values on the command line. By default, all arguments must have explicit values given on the command line. */
    public boolean hasExplicitValue() default true;
	
	/** Returns labels that can be used to identify the argument. */
	public String[] labels();
	
	/** Returns labels that act as aliases to the argument. If an alias is followed by a value, the value is ignored. 
	 *  <p> These labels can be valued or flag arguments. */
	public String[] labelAliases() default {};
	
	/** Returns a default value of the argument, if any.
	 *  <p> If there is a defaultValues() field, it takes precedence and defaultValue is ignored. */
	public String defaultValue() default "";
	
	/** Returns a default values of the argument, if any.
	 *  <p> If this field is used, don't use a corresponding defaultValue() field. 
	 *  <p> The field doesn't contain any values by default. */
	public String[] defaultValues() default {};
	
	/** Returns true for those arguments that must be given on command line or have explicit value. */
	public boolean required() default true;
}
