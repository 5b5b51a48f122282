package com.tortenex.server.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a Resource class or method as unconstrained by the Authorization system.
 * If this annotation is applied to a Resource, authorization of the incoming request based 
 * on bindings will not take place.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target( {
		// Runtime retention is needed so the marker can be read reflectively while requests are
		// handled.
		ElementType.TYPE,
		ElementType.METHOD } )
public @interface NoAuthorizationConstraints {
}
