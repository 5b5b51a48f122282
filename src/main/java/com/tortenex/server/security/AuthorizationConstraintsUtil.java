/*
 * Checks a class's AuthorizationConstraints annotations: first the one on the type, then one on
 * each public method. Every annotation's role names go through a single private check. That check
 * throws AuthorizationConstraintsException at the first empty or non-predefined name. The message
 * names the method if there is one, or else the class.
 */
package com.tortenex.server.security;

import com.tortenex.server.util.StringUtil;

import java.lang.reflect.Method;

public final class AuthorizationConstraintsUtil {

	private AuthorizationConstraintsUtil() {
		// Prevent instantiation of this utility class
	}

	public static void validateAuthorizationConstraints(Class<?> type) {
		AuthorizationConstraints authConstraints;
		authConstraints = type.getAnnotation(AuthorizationConstraints.class);
		if (authConstraints != null) {
			validateAuthorizationConstraints(type, null, authConstraints);
		}

		// getMethods returns only public methods, including inherited ones, so annotations on
		// non-public methods are not checked.
		Method[] methods = type.getMethods();
		for (Method method : methods) {
			authConstraints = method.getAnnotation(AuthorizationConstraints.class);
			if (authConstraints != null) {
				validateAuthorizationConstraints(type, method, authConstraints);
			}
		}
	}

	private static void validateAuthorizationConstraints(Class<?> type, Method method,
			AuthorizationConstraints authConstraints) {

		String[] roleNames = authConstraints.roles();

		for (String roleName : roleNames) {
			if (StringUtil.isEmpty(roleName)) {
				if (method != null) {
					throw new AuthorizationConstraintsException(
							"The method '" + method + "' has an @AuthorizationConstraints annotation with an empty role name");
				} else {
					throw new AuthorizationConstraintsException(
							"The class " + type.getName() + " has an @AuthorizationConstraints annotation with an empty role name");
				}
			}
			// The empty check runs first, so an empty name is reported as empty rather than as a
			// role that does not exist.
			if (!SecurityRole.isPredefinedRole(roleName)) {
				if (method != null) {
					throw new AuthorizationConstraintsException("The method '" + method 
							+ "' has an @AuthorizationConstraints annotation with an invalid role name '" + roleName + "': the role does not exist");
				} else {
					throw new AuthorizationConstraintsException("The class " + type.getName()
							+ " has an @AuthorizationConstraints annotation with an invalid role name '" + roleName + "': the role does not exist");
				}
			}
		}
	}
}
