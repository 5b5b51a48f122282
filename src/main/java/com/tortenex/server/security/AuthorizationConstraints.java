/*
 * Runtime annotation on classes or methods listing role names, each checked by
 * AuthorizationConstraintsUtil against the predefined roles.
 */
package com.tortenex.server.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface AuthorizationConstraints {
	String[] roles();
}
