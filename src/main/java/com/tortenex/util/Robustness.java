package com.tortenex.util;

import com.tortenex.server.util.CollectionUtil;
import com.tortenex.server.util.StringUtil;

import java.util.Collection;
import java.util.Map;

/**
 * A class for making sure that methods are robust, i.e. that they reject illegal conditions and re-establish invariants.
 *
 * A few basic rules (and there may be more):
 * <ul>
 * <li>A method should not allow instance invariants to be violated if the method throws an exception.</li>
 * <li>A method should catch exceptions thrown by the methods it call()s and either it should re-establish the class
 * invariants or it should make sure to leave the callee in a state where the class invariants are maintained. All
 * exceptions that propagate out of a public method should be runtime exceptions.</li>
 * <li>A method should verify its parameters, and one should document under what circumstances an exception will be
 * thrown in externally visible methods (using @throws).</li>
 * <li>For each class, describe the class invariant.</li>
 * </ul>
 * For verifying parameters and invariants, throw {@link IllegalArgumentException} and {@link IllegalStateException}. {@link NullPointerException} can also be thrown by
 * verification methods in the JDK standard library when the parameters are null. If you need to do other verification,
 * consider creating your own (unchecked) exception.
 */
public final class Robustness
{
	private Robustness()
	{
		// Not instantiable.
	}

	/**
	 * Validates that a method argument is not null.
	 *
	 * @param argumentName The name of the argument.
	 * @param value The value of the argument.
	 * @throws IllegalArgumentException if the value is null.
	 */
	public static void validateArgumentNotNull(String argumentName, Object value)
	{
		// Only null is rejected; empty strings and empty collections pass. The message names the
		// argument, e.g. "The 'clazz' argument must not be null."
		if (value == null)
			throw new IllegalArgumentException("The '" + argumentName + "' argument must not be null.");
	}

	/**
	 * Validates that a String method argument is not null or empty.
	 *
	 * @param argumentName The name of the argument.
	 * @param value The value of the argument.
	 * @throws IllegalArgumentException if the value is null or empty.
	 */
	public static void validateArgumentNotNullOrEmptyString(String argumentName, String value)
	{
		if (StringUtil.isEmpty(value))
			throw new IllegalArgumentException("The '" + argumentName + "' argument must not be null or an empty string.");
	}
	
	/**
	 * Validates that a method argument is not null or an empty collection.
	 *
	 * @param argumentName The name of the argument.
	 * @param value The value of the argument.
	 * @throws IllegalArgumentException if the value is null or an empty collection.
	 */
	public static void validateArgumentNotNullOrEmpty(String argumentName, Collection<?> value)
	{
		// A bare null literal matches both this and the Map overload and does not compile; cast it
		// to pick one.
		if (CollectionUtil.isEmpty(value))
			throw new IllegalArgumentException("The '" + argumentName + "' argument must not be null or an empty collection.");
	}
	
	/**
	 * Validates that a method argument is not null or an empty map.
	 *
	 * @param argumentName The name of the argument.
	 * @param value The value of the argument.
	 * @throws IllegalArgumentException if the value is null or an empty map.
	 */
	public static void validateArgumentNotNullOrEmpty(String argumentName, Map<?,?> value)
	{
		if (CollectionUtil.isEmpty(value))
			throw new IllegalArgumentException("The '" + argumentName + "' argument must not be null or an empty map.");
	}
	
	/**
	 * Validates that a method argument is within a given range.
	 *
	 * @param parameterName The name of the argument.
	 * @param min The low end of the range (inclusive).
	 * @param max The high end of the range (inclusive).
	 * @param value The value of the argument.
	 * @throws IllegalArgumentException if the value is out of the specified range.
	 */
	public static void validateArgumentRange(String parameterName, double min, double max, double value)
	{
		// NaN compares false against both bounds, so it needs the explicit isNaN test to be
		// rejected. Both ends are inclusive: with range [0.0 - 1.0], 1.0 passes and 1.0000001
		// fails. Infinities fail unless a bound is itself infinite.
		if (value < min || value > max || Double.isNaN(value))
			throw new IllegalArgumentException(String.format("Value of argument '%s' is %s, which is out of the allowed range [%s - %s].",
					parameterName, Double.toString(value), Double.toString(min), Double.toString(max)));
	}
	
	/**
	 * Validates that an int parameter is not negative.
	 *
	 * @param parameterName The name of the argument.
	 * @param value The value of the argument.
	 * @throws IllegalArgumentException if the value is negative.
	 */
	public static void validateArgumentNotNegative(String parameterName, int value)
	{
		// Zero passes; only values below zero throw.
		if (value < 0)
			throw new IllegalArgumentException(String.format("Negative value not allowed for argument '%s'.", parameterName));
	}
	
	/**
	 * Produces an IllegalArgumentException using String.format().
	 */
	public static IllegalArgumentException illegalArgumentException(String string, Object... args)
	{
		// Returns the exception rather than throwing it, so callers write "throw
		// Robustness.illegalArgumentException(...)". A format string that does not match args
		// makes String.format throw instead.
		return new IllegalArgumentException(String.format(string, args));
	}
}
