package com.tortenex.server.security.headers;

import com.tortenex.logging.LogManager;
import com.tortenex.server.security.SecurityUtils;
import com.tortenex.server.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.Logger;
import org.jdom.Element;

/** A HeaderDirective can be used to perform an action on the response headers if all the conditions in the header directive are satisfied. */
abstract class HeaderDirective {
	/** Add action. */
	private static final String ADD_ACTION = "add";

	/** Append Action. */
	private static final String APPEND_ACTION = "append";

	/**  Echo Action. */
	private static final String ECHO_ACTION = "echo";

	/** Edit-Replace-All action. */
	private static final String EDITREPLACEALL_ACTION = "editreplaceall";

	/** Merge action. */
	private static final String MERGE_ACTION = "merge";

	/** Set action. */
	private static final String SET_ACTION = "set";

	/** Set-if-empty action. */
	private static final String SETIFEMPTY_ACTION = "setifempty";

	private static final Logger s_log = LogManager.getLogger(HeaderDirective.class.getName());
	private final List<HeaderCondition> m_conditions;

	/** Create a header directive. */
	HeaderDirective(List<HeaderCondition> conditions) {
		// A null list means no conditions, so the action always runs.
		m_conditions = (conditions == null ? Collections.<HeaderCondition> emptyList() : conditions);
	}

	/** Perform an action on the response headers if all the conditions are satisfied. */
	void performAction(HttpServletRequest request, HttpServletResponse response) {
		// Conditions are ANDed in list order. The first unsatisfied one stops evaluation and skips
		// the action.
		for (HeaderCondition condition : m_conditions) {
			if (!condition.isSatisfied(request, response)) {
				return;
			}
		}
		doPerformAction(request, response);
	}

	/** Should somehow perform an action on the given response. */
	abstract void doPerformAction(HttpServletRequest request, HttpServletResponse response);

	/** Creates a directive based on an XML element containing header directive data. */
	static HeaderDirective parseHeaderDirective(Element element, HeaderValueFactory valueFactory) throws InvalidHeaderDirectiveException {
		// A missing "action" child yields null and is rejected below.
		String action = element.getChildTextTrim("action");
		if (StringUtil.isEmpty(action)) {
			throw new InvalidHeaderDirectiveException("The 'action' of a header directive cannot be null or empty");
		}
		// Locale.ENGLISH keeps lower-casing independent of the default locale, so "SET" still
		// matches under a Turkish locale.
		action = action.toLowerCase(Locale.ENGLISH);

		// Conditions are parsed inside the try, so an unknown condition name is wrapped too. A
		// PatternSyntaxException from a constructor is an IllegalArgumentException and is wrapped
		// as well.
		try {
			List<HeaderCondition> conditions = parseConditions(element.getChild("conditions"));
			switch (action) {
				case ADD_ACTION:
					return new AddHeaderDirective(element, valueFactory, conditions);
				case APPEND_ACTION:
					return new AppendHeaderDirective(element, valueFactory, conditions);
				case ECHO_ACTION:
					return new EchoHeaderDirective(element, conditions);
				case EDITREPLACEALL_ACTION:
					return new EditReplaceAllHeaderDirective(element, conditions);
				case MERGE_ACTION:
					return new MergeHeaderDirective(element, valueFactory, conditions);
				case SET_ACTION:
					return new SetHeaderDirective(element, valueFactory, conditions);
				case SETIFEMPTY_ACTION:
					return new SetIfEmptyHeaderDirective(element, valueFactory, conditions);
				default:
					throw new IllegalArgumentException("Unexpected header directive action: " + action);
			}
		} catch (IllegalArgumentException e) {
			throw new InvalidHeaderDirectiveException("Unable to parse header directive", e);
		}
	}

	/** Creates all header conditions based on the given XML element. */
	private static List<HeaderCondition> parseConditions(Element conditionsElement) {
		List<HeaderCondition> conditions = new ArrayList<HeaderCondition>();
		if (conditionsElement != null) {
			@SuppressWarnings("unchecked")
			List<Element> list = conditionsElement.getChildren();
			// Every child of "conditions" must be a known condition. Order is kept and duplicates
			// are allowed.
			for (Element conditionElement : list) {
				conditions.add(HeaderCondition.parseHeaderCondition(conditionElement));
			}
		}

		return conditions;
	}

	/**
	 * Normalizes the parsed header name for ease of actual consumption.
	 *
	 * @param headerName the unnormalized header name.
	 * @param required whether the header name is a required field.
	 * @param action the header directive action, used only for error messages.
	 *
	 * @return the normalized header name.
	 *
	 * @throws IllegalArgumentException if {@code headerName} is required, but is null or empty or if it only contains a colon.
	 */
	private static String normalizeHeaderName(String headerName, boolean required, String action) throws IllegalArgumentException {
		if (StringUtil.isEmpty(headerName)) {
			if (required) {
				throw new IllegalArgumentException("A non-empty 'name' must be specified for '" + action + "'");
			} else {
				s_log.trace("No 'name' value provided");
				return null;
			}
		} else if (headerName.endsWith(":")) {
			// A single trailing colon is stripped, as in raw header lines: "X-Frame-Options:"
			// becomes "X-Frame-Options" and "Content-Type :" becomes "Content-Type".
			String normalizedHeaderName = headerName.substring(0, headerName.length() - 1).trim();
			// A name that was only ":" is empty here.
			if (StringUtil.isEmpty(normalizedHeaderName)) {
				throw new IllegalArgumentException("A non-empty 'name', containing more than a ':', must be specified for '" + action + "'");
			}
			return normalizedHeaderName;
		} else {
			// Returned unchanged, with case not normalized.
			return headerName;
		}
	}

	/** Create the headervalue for a given string. */
	private static HeaderValue createHeadervalue(String value, HeaderValueFactory headerValueFactory, String action) throws IllegalArgumentException {
		// Rejected before the factory sees it, so every HeaderValue has non-empty source text.
		if (StringUtil.isEmpty(value)) {
			throw new IllegalArgumentException("A non-empty 'value' must be specified for the '" + action + "' action");
		}
		return headerValueFactory.createHeaderValue(value);
	}

	/** Adds a header. */
	static class AddHeaderDirective extends HeaderDirective {
		private final String m_name;
		private final HeaderValue m_valueFormatter;

		/** Constructor. */
		AddHeaderDirective(Element element, HeaderValueFactory headerValueFactory, List<HeaderCondition> conditions) {
			this(element.getChildTextTrim("name"), element.getChildTextTrim("value"), headerValueFactory, conditions);
		}

		/** Constructor. */
		AddHeaderDirective(String name, String value, HeaderValueFactory headerValueFactory, List<HeaderCondition> conditions) {
			super(conditions);

			m_name = normalizeHeaderName(name, true, ADD_ACTION);
			m_valueFormatter = createHeadervalue(value, headerValueFactory, ADD_ACTION);
		}

		/** Adds the header. */
		@Override
		public void doPerformAction(HttpServletRequest request, HttpServletResponse response) {
			// addHeader keeps existing values of the same name, so running twice yields two
			// headers.
			response.addHeader(m_name, m_valueFormatter.getValue());
		}
	}

	/**
	 * If the header is present on the response, the value is appended after a comma and a space, otherwise the header is set to the value.
	 */
	static class AppendHeaderDirective extends HeaderDirective {
		private final String m_name;
		private final HeaderValue m_valueFormatter;

		/** Constructor. */
		AppendHeaderDirective(Element element, HeaderValueFactory headerValueFactory, List<HeaderCondition> conditions) {
			this(element.getChildTextTrim("name"), element.getChildTextTrim("value"), headerValueFactory, conditions);
		}

		/** Constructor. */
		AppendHeaderDirective(String name, String value, HeaderValueFactory headerValueFactory, List<HeaderCondition> conditions) {
			super(conditions);

			m_name = normalizeHeaderName(name, true, APPEND_ACTION);
			m_valueFormatter = createHeadervalue(value, headerValueFactory, APPEND_ACTION);
		}

		/** Appends the formatted value to an existing header. */
		@Override
		public void doPerformAction(HttpServletRequest request, HttpServletResponse response) {
			// If several headers of this name exist, getHeader returns only the first value.
			String previousValue = response.getHeader(m_name);
			if (previousValue == null) {
				response.setHeader(m_name, m_valueFormatter.getValue());
			} else {
				// Joined into one header: "a" with value "b" becomes "a, b". setHeader replaces
				// any further values of the same name.
				response.setHeader(m_name, previousValue + ", " + m_valueFormatter.getValue());
			}
		}
	}

	/**
	 * Copies request headers with names equal to (ignoring case) or matching the one(s) given to the response, filtering their values.
	 */
	static class EchoHeaderDirective extends HeaderDirective {
		private final String m_name;
		private final Pattern m_namePattern;

		/** Constructor. */
		EchoHeaderDirective(Element element, List<HeaderCondition> conditions) {
			this(element.getChildTextTrim("name"), element.getChildTextTrim("namePattern"), conditions);
		}

		/** Constructor. */
		EchoHeaderDirective(String name, String namePattern, List<HeaderCondition> conditions) {
			super(conditions);

			// Exactly one of name and namePattern must be given.
			if (StringUtil.isEmpty(name)) {
				if (StringUtil.isEmpty(namePattern)) {
					throw new IllegalArgumentException("Either 'name' or 'namePattern' must be specified for the '" + ECHO_ACTION + "' action");
				}
				m_name = null;
				// An invalid regex throws PatternSyntaxException here, at parse time.
				m_namePattern = Pattern.compile(namePattern);
			} else {
				if (!StringUtil.isEmpty(namePattern)) {
					throw new IllegalArgumentException("'name' and 'namePattern' are mutually exclusive for the '" + ECHO_ACTION + "' action");
				}
				// Name is non-empty here, so the result is never null in this branch.
				m_name = normalizeHeaderName(name, false, ECHO_ACTION);
				m_namePattern = null;
			}
		}

		/** Sets the headers on the response. */
		@Override
		public void doPerformAction(HttpServletRequest request, HttpServletResponse response) {
			Enumeration<String> requestHeaderNames = request.getHeaderNames();
			while (requestHeaderNames.hasMoreElements()) {
				String requestHeaderName = requestHeaderNames.nextElement();
				// Exactly one of m_name and m_namePattern is non-null, so only one side of this
				// test applies.
				if ((m_namePattern == null && m_name.equalsIgnoreCase(requestHeaderName))
						|| (m_namePattern != null && m_namePattern.matcher(requestHeaderName).find())) {
					// The response header keeps the request's spelling of the name. getHeader
					// gives only the first value of a repeated request header, which is passed
					// through SecurityUtils.filter before being set.
					response.setHeader(requestHeaderName, SecurityUtils.filter(request.getHeader(requestHeaderName)));
				}
			}
		}
	}

	/**
	 * If the header is present on the response, all matches of the value pattern in its value are replaced with the replacement.
	 */
	static class EditReplaceAllHeaderDirective extends HeaderDirective {
		private final String m_name;
		private final Pattern m_valuePattern;
		private final String m_replacement;

		/** Constructor. */
		EditReplaceAllHeaderDirective(Element element, List<HeaderCondition> conditions) {
			this(element.getChildTextTrim("name"), element.getChildTextTrim("valuePattern"), element.getChildTextTrim("replacement"), conditions);
		}

		/** Constructor. */
		EditReplaceAllHeaderDirective(String name, String valuePattern, String replacement, List<HeaderCondition> conditions) {
			super(conditions);

			m_name = normalizeHeaderName(name, true, EDITREPLACEALL_ACTION);
			if (StringUtil.isEmpty(valuePattern)) {
				throw new IllegalArgumentException("A non-empty 'valuePattern' must be specified for the '" + EDITREPLACEALL_ACTION + "' action");
			}
			// Compiled once at construction, so a bad pattern fails at parse time instead of on
			// each request.
			m_valuePattern = Pattern.compile(valuePattern);
			// An empty replacement is rejected, so a match cannot be replaced by nothing.
			if (StringUtil.isEmpty(replacement)) {
				throw new IllegalArgumentException("A non-empty 'replacement' must be specified for the '" + EDITREPLACEALL_ACTION + "' action");
			}
			m_replacement = replacement;
		}

		/** Replaces all pattern occurrences of the given name in its value. */
		@Override
		public void doPerformAction(HttpServletRequest request, HttpServletResponse response) {
			if (response.containsHeader(m_name)) {
				// Matcher.replaceAll treats "$" and "\" in the replacement as group references and
				// escapes; for example, "$1" inserts the first group. Only the first existing
				// value is edited, and the result replaces all values.
				response.setHeader(m_name, m_valuePattern.matcher(response.getHeader(m_name)).replaceAll(m_replacement));
			}
		}
	}

	/**
	 * Appends the value after a comma to an existing header, but only if the header value doesn't already contain it. If the header does not exist, it is
	 * created.
	 */
	static class MergeHeaderDirective extends HeaderDirective {
		private final String m_name;
		private final HeaderValue m_valueFormatter;

		/** Constructor. */
		MergeHeaderDirective(Element element, HeaderValueFactory headerValueFactory, List<HeaderCondition> conditions) {
			this(element.getChildTextTrim("name"), element.getChildTextTrim("value"), headerValueFactory, conditions);
		}

		/** Constructor. */
		MergeHeaderDirective(String name, String value, HeaderValueFactory headerValueFactory, List<HeaderCondition> conditions) {
			super(conditions);

			m_name = normalizeHeaderName(name, true, MERGE_ACTION);
			m_valueFormatter = createHeadervalue(value, headerValueFactory, MERGE_ACTION);
		}

		/** Merges the possibly formatted value with a pre-existing header. */
		@Override
		public void doPerformAction(HttpServletRequest request, HttpServletResponse response) {
			String previousValue = response.getHeader(m_name);
			// Computed once so the containment test and the written value share the same lazy
			// substitution, such as the same timestamp.
			String formattedValue = m_valueFormatter.getValue();

			if (previousValue == null) {
				response.setHeader(m_name, formattedValue);
			} else if (!previousValue.contains(formattedValue)) {
				response.setHeader(m_name, previousValue + ", " + formattedValue);
			}
		}
	}

	/**
	 * Sets a header, overwriting an old one if it exists.
	 */
	static class SetHeaderDirective extends HeaderDirective {
		private final String m_name;
		private final HeaderValue m_valueFormatter;

		/** Constructor. */
		SetHeaderDirective(Element element, HeaderValueFactory headerValueFactory, List<HeaderCondition> conditions) {
			this(element.getChildTextTrim("name"), element.getChildTextTrim("value"), headerValueFactory, conditions);
		}

		/** Constructor. */
		SetHeaderDirective(String name, String value, HeaderValueFactory headerValueFactory, List<HeaderCondition> conditions) {
			super(conditions);

			m_name = normalizeHeaderName(name, true, SET_ACTION);
			m_valueFormatter = createHeadervalue(value, headerValueFactory, SET_ACTION);
		}

		/** Sets or replaces the header. */
		@Override
		public void doPerformAction(HttpServletRequest request, HttpServletResponse response) {
			// Replaces every existing value of this name.
			response.setHeader(m_name, m_valueFormatter.getValue());
		}
	}

	/** Sets a header if an exsting header of the same name does not exist. */
	static class SetIfEmptyHeaderDirective extends HeaderDirective {
		private final String m_name;
		private final HeaderValue m_valueFormatter;

		/** Constructor. */
		SetIfEmptyHeaderDirective(Element element, HeaderValueFactory headerValueFactory, List<HeaderCondition> conditions) {
			this(element.getChildTextTrim("name"), element.getChildTextTrim("value"), headerValueFactory, conditions);
		}

		/** Constructor. */
		SetIfEmptyHeaderDirective(String name, String value, HeaderValueFactory headerValueFactory, List<HeaderCondition> conditions) {
			super(conditions);

			m_name = normalizeHeaderName(name, true, SETIFEMPTY_ACTION);
			m_valueFormatter = createHeadervalue(value, headerValueFactory, SETIFEMPTY_ACTION);
		}

		/** Updates the reponse. */
		@Override
		public void doPerformAction(HttpServletRequest request, HttpServletResponse response) {
			// Acts only when no header of this name exists. An existing header is left as is,
			// whatever its value.
			if (!response.containsHeader(m_name)) {
				response.setHeader(m_name, m_valueFormatter.getValue());
			}
		}
	}
}
