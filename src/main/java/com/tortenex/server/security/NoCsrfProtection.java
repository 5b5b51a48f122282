package com.tortenex.server.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a Resource class or method as exempt from CSRF protection. By default, anti-CSRF protections will be applied to all resources,
 * but sometimes it should be possible to bypass this, e.g. to enable HTTP requests referenced from an external site.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target( {
		// Runtime retention is needed so the exemption can be read reflectively on each request.
		ElementType.TYPE,
		ElementType.METHOD } )
public @interface NoCsrfProtection {
}
