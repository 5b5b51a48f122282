package com.tortenex.server.security.headers;

import com.tortenex.server.security.HttpUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Element;

/** An HeaderCondition must be satisfied in order to execute a given header directive. */
abstract class HeaderCondition {

	/** Tests if a condition is satisfied. */
	abstract boolean isSatisfied(HttpServletRequest request, HttpServletResponse response);

	/** Creates a condition based on an XML element containing condition data. */
	static HeaderCondition parseHeaderCondition(Element element) {
		String name = element.getChildText("name");

		// A missing "name" child makes the switch throw NullPointerException. An unknown name
		// throws IllegalArgumentException.
		switch (name) {
			case "secure":
				return new SecureCondition();
			case "informationalStatus":
				return new StatusCodeCondition(100, 199);
			case "successStatus":
				return new StatusCodeCondition(200, 299);
			case "redirectStatus":
				return new StatusCodeCondition(300, 399);
			case "clientErrorStatus":
				return new StatusCodeCondition(400, 499);
			case "serverErrorStatus":
				return new StatusCodeCondition(500, 599);
			// Covers both client and server errors, 400 through 599.
			case "errorStatus":
				return new StatusCodeCondition(400, 599);
			default:
				throw new IllegalArgumentException("Unexpected condition: " + name);
		}
	}

	/** Matches if the given query string exactly matches the query string of the request. */
	static class QueryStringEqualsCondition extends HeaderCondition {
		private final String m_queryString;

		/** Constructor. */
		QueryStringEqualsCondition(String queryString) {
			m_queryString = queryString;
		}

		/** Checks if the query string of the request matches the expected one. */
		@Override
		boolean isSatisfied(HttpServletRequest request, HttpServletResponse response) {
			// getQueryString() is null when the request has no query string, so the condition then
			// never matches.
			return m_queryString.equals(request.getQueryString());
		}
	}

	/** Matches if the given URI suffix matches a suffix of the application contextless request URI. */
	static class UrlEndsWithCondition extends HeaderCondition {
		private final String m_suffix;

		/** Constructor. */
		UrlEndsWithCondition(String suffix) {
			m_suffix = suffix;
		}

		/** Checks if the webapp suffix of the request matches the expected one. */
		@Override
		boolean isSatisfied(HttpServletRequest request, HttpServletResponse response) {
			// The suffix is matched against the URL from HttpUtils.getWebAppRequestURL, not the
			// raw request URI.
			String requestURL = HttpUtils.getWebAppRequestURL(request);
			return requestURL.endsWith(m_suffix);
		}
	}

	/** Matches if the request used the HTTPS protocol. */
	static class SecureCondition extends HeaderCondition {
		/** Checks if the request used the HTTPS protocol. */
		@Override
		boolean isSatisfied(HttpServletRequest request, HttpServletResponse response) {
			return request.isSecure();
		}
	}

	/** Matches if the response status falls within the given interval (inclusive). */
	static class StatusCodeCondition extends HeaderCondition {
		private final int m_intervalStart;
		private final int m_intervalEnd;

		StatusCodeCondition(int intervalStart, int intervalEnd) {
			// Equal bounds are allowed and match a single status. Reversed bounds are rejected.
			if (intervalEnd < intervalStart) {
				throw new IllegalArgumentException("The intervalEnd cannot be less than the intervalStart");
			}
			m_intervalStart = intervalStart;
			m_intervalEnd = intervalEnd;
		}

		/** Checks if the response status falls within the given interval (inclusive). */
		@Override
		boolean isSatisfied(HttpServletRequest request, HttpServletResponse response) {
			int status = response.getStatus();
			// Both bounds are inclusive. With 400..499, a status of 404 or 499 matches and 500
			// does not.
			return m_intervalStart <= status && status <= m_intervalEnd;
		}
	}
}
