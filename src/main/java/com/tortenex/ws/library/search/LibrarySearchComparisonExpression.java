/*
 * Turns one parsed comparison (property, operator, value) into a parameterised SQL fragment for
 * library item searches. The constructor parses the operator and unescapes both sides.
 * validateExpression then checks the value against the property's category and, for date and size
 * properties, stores the converted value in m_parsedValue. Later, generateSQL picks the template
 * strings for the target database, classifies the upper-cased property through the static lookup
 * maps, appends a fragment to the caller's builder and adds one bind value per question mark, in
 * order. Properties found in no map are treated as custom properties held in LIB_PROPERTIES.
 */
package com.tortenex.ws.library.search;

import com.tortenex.server.ApplicationContext;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.ldap.CompositeName;
import com.tortenex.server.ldap.LdapDomainName;
import com.tortenex.server.userdir.UserDirectoryImpl;
import com.tortenex.server.util.Guid;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Contains code used for LibrarySearchComparisonExpression SQL generation.
 */
class LibrarySearchComparisonExpression extends AbstractSearchExpression
{
	/**
	 * Matched against the whole lower-cased value, so it accepts phrases such as "3 weeks ago",
	 * "an hour ago" or "1 days ago", since the plural s is optional; group 1 is the count and
	 * group 2 the unit.
	 */
	private static final String RELATIVE_DATETIME_PATTERN = "(\\d+|a|an) (seconds?|minutes?|hours?|days?|weeks?|months?|years?) ago";
	private static final Pattern COMPILED_DATETIME_PATTERN = Pattern.compile(RELATIVE_DATETIME_PATTERN);
	/**
	 * Upper bounds on value lengths enforced by validateExpression, one per property category; a
	 * longer value marks the expression invalid instead of being truncated.
	 */
	private static final int TITLE_LENGTH = 256;
	private static final int DESCRIPTION_LENGTH = 1000;
	private static final int PROPERTY_NAME_LENGTH = 150;
	private static final int PROPERTY_VALUE_LENGTH = 256;
	/**
	 * Digits, optional whitespace, then an optional unit of b, kb, mb or gb in any case; group 2
	 * is null when no unit is given, so a bare number means bytes.
	 */
	private static final Pattern CONTENT_SIZE_PATTERN = Pattern.compile("(\\d+)\\s*([kKmMgG]?[bB])?");
	/**
	 * GB still fits in an int, but parseContentSize multiplies these by a long, so the product is
	 * computed in long arithmetic, e.g. 3gb gives 3221225472, which is beyond the int range.
	 */
	private static final int KB = 1024;
	private static final int MB = 1024 * 1024;
	private static final int GB = 1024 * 1024 * 1024;
	private static final int FORMAT_VERSION_LENGTH = 50;
	private static final int USER_NAME_LENGTH = 200;

	/**
	 * The column name is inserted with String.format while the value stays a bind parameter; the
	 * escape clause declares backslash as the LIKE escape character for the bound pattern.
	 */
	private static final String ID_LIKE_QUERY = "%s like ? escape '\\'";
	private static final String ID_EQUALS_QUERY = "%s = ?";

	// Oracle-specific queries.
	private static final String PROPERTY_LIKE_QUERY_CS_DB_UNICODE = "upper(%s) like upper(?) escape N'\\'";
	/**
	 * Wrapping both sides in upper() makes these comparisons case-insensitive; the UNICODE variant
	 * differs only in writing the escape character as an N literal.
	 */
	private static final String PROPERTY_LIKE_QUERY_CS_DB = "upper(%s) like upper(?) escape '\\'";

	// SQL Server CI-specific queries.
	private static final String PROPERTY_LIKE_QUERY_CI_DB_UNICODE = "%s like ? escape N'\\'";
	/**
	 * These forms compare without upper(), leaving case handling to the database's own comparison
	 * rules.
	 */
	private static final String PROPERTY_LIKE_QUERY_CI_DB = "%s like ? escape '\\'";

	private static final String PROPERTY_EQUALS_QUERY_CS_DB = "upper(%s) = upper(?)";
	private static final String PROPERTY_EQUALS_QUERY_CI_DB = "%s = ?";

	// Oracle-specific queries.
	private static final String WORDS_PROPERTY_LIKE_QUERY_ORACLE = "or exists (select 1 from LIB_WORDS where a.ITEM_ID = ITEM_ID and upper(PROPERTY) = upper(?) and upper(WORD) like upper(?) escape N'\\')";

	// SQL Server CI-specific queries.
	private static final String WORDS_PROPERTY_LIKE_QUERY_MSSQL = "or exists (select 1 from LIB_WORDS where a.ITEM_ID = ITEM_ID and PROPERTY = ? and WORD like ? escape N'\\')";

	// HSQLDB-specific queries (CS-only).
	private static final String WORDS_PROPERTY_LIKE_QUERY_HSQLDB = "or exists (select 1 from LIB_WORDS where a.ITEM_ID = ITEM_ID and PROPERTY = ? and WORD like ? escape '\\')";

	// Oracle-specific queries.
	private static final String USER_LIKE_QUERY_CS_DB = " exists (select 1 from USERS u where a.%s = u.USER_ID and upper(u.USER_NAME) like upper(?) escape N'\\')";

	// SQL Server CI-specific queries.
	private static final String USER_LIKE_QUERY_CI_DB = " exists (select 1 from USERS u where a.%s = u.USER_ID and u.USER_NAME like ? escape N'\\')";

	// HSQLDB-specific queries (CS-only).
	private static final String USER_LIKE_QUERY_HSQLDB = " exists (select 1 from USERS u where a.%s = u.USER_ID and u.USER_NAME like ? escape '\\')";

	// Oracle-specific queries.
	private static final String USER_AND_DOMAIN_LIKE_QUERY_CS_DB = " exists (select 1 from USERS u where a.%s = u.USER_ID and upper(u.USER_NAME) like upper(?) escape N'\\' and upper(u.DOMAIN_NAME) like upper(?) escape N'\\')";

	// SQL Server CI-specific queries.
	private static final String USER_AND_DOMAIN_LIKE_QUERY_CI_DB = " exists (select 1 from USERS u where a.%s = u.USER_ID and u.USER_NAME like ? escape N'\\' and u.DOMAIN_NAME like ? escape N'\\')";

	// Oracle-specific queries.
	private static final String USER_EQUALS_QUERY_CS_DB = " exists (select 1 from USERS u where a.%s = u.USER_ID and upper(u.USER_NAME) = upper(?))";

	// SQL Server CI-specific queries.
	private static final String USER_EQUALS_QUERY_CI_DB = " exists (select 1 from USERS u where a.%s = u.USER_ID and u.USER_NAME = ?)";

	// Oracle-specific queries.
	private static final String USER_AND_DOMAIN_EQUALS_QUERY_CS_DB = " exists (select 1 from USERS u where a.%s = u.USER_ID and upper(u.USER_NAME) = upper(?) and upper(u.DOMAIN_NAME) = upper(?))";

	// SQL Server CI-specific queries.
	private static final String USER_AND_DOMAIN_EQUALS_QUERY_CI_DB = " exists (select 1 from USERS u where a.%s = u.USER_ID and u.USER_NAME = ? and u.DOMAIN_NAME = ?)";

	// Item type queries.
	private static final String ITEM_TYPE_LIKE_QUERY_CS_DB = " ITEM_TYPE in (select TYPE_ID from LIB_ITEM_TYPES where upper(LABEL) like upper(?) escape '\\')";

	private static final String ITEM_TYPE_LIKE_QUERY_CI_DB = " ITEM_TYPE in (select TYPE_ID from LIB_ITEM_TYPES where LABEL like ? escape '\\')";

	private static final String ITEM_TYPE_EQUALS_QUERY_CS_DB = " ITEM_TYPE = (select TYPE_ID from LIB_ITEM_TYPES where upper(LABEL) = upper(?))";

	private static final String ITEM_TYPE_EQUALS_QUERY_CI_DB = " ITEM_TYPE = (select TYPE_ID from LIB_ITEM_TYPES where LABEL = ?)";

	// Oracle-specific queries.
	private static final String CUSTOM_PROPERTY_LIKE_QUERY_ORACLE = "exists (select 1 from LIB_PROPERTIES p where a.ITEM_ID = p.ITEM_ID and upper(p.PROPERTY_NAME) = upper(?) and upper(p.PROPERTY_VALUE) like upper(?) escape N'\\')";

	// SQL Server CI-specific queries.
	private static final String CUSTOM_PROPERTY_LIKE_QUERY_MSSQL = "exists (select 1 from LIB_PROPERTIES p where a.ITEM_ID = p.ITEM_ID and p.PROPERTY_NAME = ? and p.PROPERTY_VALUE like ? escape N'\\')";

	// HSQLDB-specific queries (CS-only).
	private static final String CUSTOM_PROPERTY_LIKE_QUERY_HSQLDB = "exists (select 1 from LIB_PROPERTIES p where a.ITEM_ID = p.ITEM_ID and p.PROPERTY_NAME = ? and p.PROPERTY_VALUE like ? escape '\\')";

	private static final String CUSTOM_PROPERTY_EQUALS_QUERY_CS_DB = "exists (select 1 from LIB_PROPERTIES p where a.ITEM_ID = p.ITEM_ID and upper(p.PROPERTY_NAME) = upper(?) and upper(p.PROPERTY_VALUE) = upper(?))";

	private static final String CUSTOM_PROPERTY_EQUALS_QUERY_CI_DB = "exists (select 1 from LIB_PROPERTIES p where a.ITEM_ID = p.ITEM_ID and p.PROPERTY_NAME = ? and p.PROPERTY_VALUE = ?)";

	/**
	 * The null forms match items that have no LIB_PROPERTIES row with the given name at all,
	 * rather than a row holding a NULL value.
	 */
	private static final String CUSTOM_PROPERTY_NULL_QUERY_CS_DB = "not exists (select 1 from LIB_PROPERTIES p where a.ITEM_ID = p.ITEM_ID and upper(p.PROPERTY_NAME) = upper(?))";

	private static final String CUSTOM_PROPERTY_NULL_QUERY_CI_DB = "not exists (select 1 from LIB_PROPERTIES p where a.ITEM_ID = p.ITEM_ID and p.PROPERTY_NAME = ?)";

	/**
	 * Lookup tables keyed by upper-case search names, mapping to item column names; several keys
	 * alias one column, such as NAME to TITLE, TYPE to ITEM_TYPE and CREATEDBY to CREATED_BY. The
	 * first map, in a fixed order, that holds the key decides the property's category.
	 */
	private static final Map<String, String> s_unicodeTextProperties = new HashMap<String, String>();
	private static final Map<String, String> s_textProperties = new HashMap<String, String>();
	private static final Map<String, String> s_dateTimeProperties = new HashMap<String, String>();
	private static final Map<String, String> s_itemTypeProperties = new HashMap<String, String>();
	private static final Map<String, String> s_principalIdProperties = new HashMap<String, String>();
	private static final Map<String, String> s_itemIdProperties = new HashMap<String, String>();
	private static final Map<String, String> s_numericProperties = new HashMap<String, String>();

	private static final String NAME = "NAME";
	private static final String TITLE = "TITLE";
	private static final String DESCRIPTION = "DESCRIPTION";
	private static final String FORMAT_VERSION = "FORMAT_VERSION";
	private static final String ACCESSED = "ACCESSED";
	private static final String PARENT_ID = "PARENT_ID";

	/**
	 * Absolute format used when the value is not a relative phrase; the trailing zone name lets
	 * the parsed fields resolve to an instant, and text that fails to parse makes the expression
	 * invalid.
	 */
	private static final DateTimeFormatter PARSER = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssz");

	static {
		// Keys are upper case because the property is upper-cased before every lookup; a name
		// added to one of these maps takes on that map's validation and SQL branches.
		s_itemIdProperties.put("ID", "ITEM_ID");
		s_itemIdProperties.put("ITEM_ID", "ITEM_ID");
		s_itemIdProperties.put(PARENT_ID, PARENT_ID);
		s_unicodeTextProperties.put(NAME, TITLE);
		s_unicodeTextProperties.put(TITLE, TITLE);
		s_unicodeTextProperties.put(DESCRIPTION, DESCRIPTION);
		s_textProperties.put(FORMAT_VERSION, FORMAT_VERSION);

		s_dateTimeProperties.put("CREATED", "CREATED");
		s_dateTimeProperties.put("MODIFIED", "MODIFIED");
		s_dateTimeProperties.put(ACCESSED, ACCESSED);
		s_itemTypeProperties.put("ITEM_TYPE", "ITEM_TYPE");
		s_itemTypeProperties.put("TYPE", "ITEM_TYPE");
		s_principalIdProperties.put("CREATED_BY", "CREATED_BY");
		s_principalIdProperties.put("MODIFIED_BY", "MODIFIED_BY");
		s_principalIdProperties.put("CREATEDBY", "CREATED_BY");
		s_principalIdProperties.put("MODIFIEDBY", "MODIFIED_BY");
		s_numericProperties.put("CONTENT_SIZE", "CONTENT_SIZE");
	}

	// Query strings according to database.
	private String m_propertyLikeQueryUnicode;
	/**
	 * Each generateSQL call fills these from its database argument, so they hold whatever the most
	 * recent call chose and are unset before the first call.
	 */
	private String m_propertyLikeQuery;
	private String m_propertyEqualsQuery;
	private String m_wordPropertyLikeQuery;
	private String m_userLikeQuery;
	private String m_userAndDomainLikeQuery;
	private String m_userEqualsQuery;
	private String m_userAndDomainEqualsQuery;
	private String m_typeLikeQuery;
	private String m_typeEqualsQuery;
	private String m_customPropertyLikeQuery;
	private String m_customPropertyEqualsQuery;
	private String m_customPropertyNullQuery;

	// comparison operator
	private final Operator m_op;
	// property name
	private final String m_property;
	// value
	private final String m_value;
	// isValid field
	private final boolean m_isValid;
	// Parsed date or file size value.
	private Object m_parsedValue;

	/**
	 * Constructor for the <code>LibrarySearchExpression</code> with escaped
	 * double quote characters parses left and right parts of comparison
	 * operation and assigns comparison operation.
	 * 
	 * @param op comparison operation
	 * @param property property
	 * @param value value
	 */
	protected LibrarySearchComparisonExpression(String op, String property, String value) {
		// An operator that cannot be parsed leaves m_op null and clears the valid flag instead of
		// letting the exception escape.
		Operator operator = null;
		boolean isValid = true;
		try {
			operator = Operator.parse(op);
		}
		catch (IllegalArgumentException ex) {
			isValid = false;
		}
		m_op = operator;
		m_property = LibrarySearchExpressionParser.unescapeQuotes(property);
		m_value = LibrarySearchExpressionParser.unescapeQuotes(value);
		// The && short-circuits, so validateExpression, and with it the filling of m_parsedValue,
		// runs only when the operator parsed; it reads m_op, m_property and m_value, so those
		// assignments must come first.
		m_isValid = isValid && validateExpression();
	}

	/**
	 * Appends one condition to resultQuery and one entry to parameters per placeholder, in
	 * placeholder order, so the caller can bind them by position. It throws IllegalStateException
	 * for an invalid expression, and for date and size properties it relies on m_parsedValue
	 * filled during validation.
	 */
	protected void generateSQL(StringBuilder resultQuery, List<Object> parameters, Database db) {
		if (!m_isValid) {
			throw new IllegalStateException("Invalid expression");
		}
		// Oracle gets every template in its upper() form; MSSQL and any other database get only
		// their dialect-specific LIKE, word and user templates here, and take the shared plain
		// forms from the block that follows.
		if (db == Database.ORACLE) {
			m_typeLikeQuery = ITEM_TYPE_LIKE_QUERY_CS_DB;
			m_propertyLikeQueryUnicode = PROPERTY_LIKE_QUERY_CS_DB_UNICODE;
			m_propertyLikeQuery = PROPERTY_LIKE_QUERY_CS_DB;
			m_customPropertyLikeQuery = CUSTOM_PROPERTY_LIKE_QUERY_ORACLE;
			m_userLikeQuery = USER_LIKE_QUERY_CS_DB;
			m_userAndDomainLikeQuery = USER_AND_DOMAIN_LIKE_QUERY_CS_DB;
			m_wordPropertyLikeQuery = WORDS_PROPERTY_LIKE_QUERY_ORACLE;
			m_propertyEqualsQuery = PROPERTY_EQUALS_QUERY_CS_DB;
			m_userEqualsQuery = USER_EQUALS_QUERY_CS_DB;
			m_userAndDomainEqualsQuery = USER_AND_DOMAIN_EQUALS_QUERY_CS_DB;
			m_typeEqualsQuery = ITEM_TYPE_EQUALS_QUERY_CS_DB;
			m_customPropertyEqualsQuery = CUSTOM_PROPERTY_EQUALS_QUERY_CS_DB;
			m_customPropertyNullQuery = CUSTOM_PROPERTY_NULL_QUERY_CS_DB;
		} else if (db == Database.MSSQL) {
			m_propertyLikeQueryUnicode = PROPERTY_LIKE_QUERY_CI_DB_UNICODE;
			m_customPropertyLikeQuery = CUSTOM_PROPERTY_LIKE_QUERY_MSSQL;
			m_wordPropertyLikeQuery = WORDS_PROPERTY_LIKE_QUERY_MSSQL;
			m_userLikeQuery = USER_LIKE_QUERY_CI_DB;
		} else {
			// This branch takes the plain-escape template for unicode columns as well, writing
			// '\\' rather than N'\\' like the other HSQLDB templates.
			m_propertyLikeQueryUnicode = PROPERTY_LIKE_QUERY_CI_DB;
			m_customPropertyLikeQuery = CUSTOM_PROPERTY_LIKE_QUERY_HSQLDB;
			m_wordPropertyLikeQuery = WORDS_PROPERTY_LIKE_QUERY_HSQLDB;
			m_userLikeQuery = USER_LIKE_QUERY_HSQLDB;
		}

		// populate query strings
		if (db != Database.ORACLE) {
			// Oracle has CS queries and default its corresponding parts
			m_userAndDomainLikeQuery = USER_AND_DOMAIN_LIKE_QUERY_CI_DB;
			m_typeLikeQuery = ITEM_TYPE_LIKE_QUERY_CI_DB;
			m_propertyEqualsQuery = PROPERTY_EQUALS_QUERY_CI_DB;
			m_propertyLikeQuery = PROPERTY_LIKE_QUERY_CI_DB;
			m_userEqualsQuery = USER_EQUALS_QUERY_CI_DB;
			m_userAndDomainEqualsQuery = USER_AND_DOMAIN_EQUALS_QUERY_CI_DB;
			m_typeEqualsQuery = ITEM_TYPE_EQUALS_QUERY_CI_DB;
			m_customPropertyEqualsQuery = CUSTOM_PROPERTY_EQUALS_QUERY_CI_DB;
			m_customPropertyNullQuery = CUSTOM_PROPERTY_NULL_QUERY_CI_DB;
		}

		// generate SQL according to the kind of property
		String upperCaseProperty = m_property.toUpperCase();

		// apply query to unicode or text properties
		if (s_unicodeTextProperties.containsKey(upperCaseProperty) || s_textProperties.containsKey(upperCaseProperty)) {
			// search is done in item columns
			String columnName = s_unicodeTextProperties.get(upperCaseProperty);
			// NAME and TITLE both resolve to the TITLE column; only FORMAT_VERSION falls through
			// to s_textProperties.
			if (columnName == null) {
				columnName = s_textProperties.get(upperCaseProperty);
			}
			// A value of null in any case becomes an IS NULL test and binds nothing; validation
			// lets this through only for DESCRIPTION and FORMAT_VERSION.
			if (m_value.equalsIgnoreCase("null")) {
				// search for NULL property
				resultQuery.append(columnName);
				resultQuery.append(" is null ");
			}
			else if (m_op == Operator.CONTAINS) {
				// The same escaped pattern is bound twice: once for the item column and once for
				// the word index.
				String escapedParameter = escapeParameterForLike(m_value);
				if (upperCaseProperty.equals(FORMAT_VERSION)) {
					resultQuery.append(String.format(m_propertyLikeQuery, columnName));
					// FORMAT_VERSION is bound as an AsciiString with the template lacking the N
					// escape literal, while unicode columns get a plain String.
					parameters.add(new AsciiString(escapedParameter));
				}
				else {
					resultQuery.append(String.format(m_propertyLikeQueryUnicode, columnName));
					parameters.add(escapedParameter);
				}
				// The word template begins with "or exists", so the fragment matches either the
				// column or a LIB_WORDS row for the item whose PROPERTY equals the column name,
				// e.g. TITLE, and whose WORD fits the pattern; its two placeholders come after the
				// column's, hence the bind order column name then pattern.
				resultQuery.append(m_wordPropertyLikeQuery);
				parameters.add(columnName);
				parameters.add(escapedParameter);
			}
			else if (m_op == Operator.EXACT_MATCH) {
				// Exact match binds the raw value with no LIKE escaping; any other operator would
				// append nothing, and validation rejects such operators for text properties.
				resultQuery.append(String.format(m_propertyEqualsQuery, columnName));
				parameters.add(m_value);
			}
		}
		else if (s_dateTimeProperties.containsKey(upperCaseProperty)) {
			// search in Date/Time fields
			resultQuery.append(s_dateTimeProperties.get(upperCaseProperty));
			// Validation allows null here only for ACCESSED.
			if (m_value.equalsIgnoreCase("null")) {
				resultQuery.append(" is null ");
			}
			else {
				// CONTAINS and EXACT_MATCH both become plain equality; other operators contribute
				// the text returned by operator().
				if (m_op == Operator.CONTAINS || m_op == Operator.EXACT_MATCH) {
					resultQuery.append('=');
				}
				else {
					resultQuery.append(m_op.operator());
				}
				// When the value names another date column, e.g. MODIFIED compared with CREATED,
				// the two columns are compared directly and nothing is bound; otherwise the Date
				// computed during validation is bound.
				if (s_dateTimeProperties.containsKey(m_value.toUpperCase())) {
					resultQuery.append(s_dateTimeProperties.get(m_value.toUpperCase()));
				}
				else {
					resultQuery.append("?");
					parameters.add(m_parsedValue);
				}
			}
		}
		else if (s_principalIdProperties.containsKey(upperCaseProperty)) {
			// search in CREATED_BY/MODIFIED_BY fields
			if (m_value.equalsIgnoreCase("null")) {
				// search for NULL property
				resultQuery.append(s_principalIdProperties.get(upperCaseProperty));
				resultQuery.append(" is null ");
			}
			else {
				// Read on every call from the configurationProperties bean, defaulting to true;
				// when false the whole value is matched against USER_NAME only.
				boolean parseUsernames = ((ConfigurationProperties) ApplicationContext.getCurrent().getSpringBean("configurationProperties")).getBoolean("security.parse-user-and-domain-name", true);
				// A non-null result splits the value into user and domain parts, which selects the
				// templates that also test DOMAIN_NAME.
				CompositeName userAndDomainName = parseUsernames ? LdapDomainName.parseUserAndDomainName(m_value) : null;

				if (m_op == Operator.CONTAINS) {
					if (userAndDomainName != null) {
						// The domain part is canonicalized through the user directory's LDAP
						// provider before binding; the user name is added first and the domain
						// second, matching the template's placeholder order.
						String canonicalizedDomainName = LdapDomainName.canonicalizeDomainName(userAndDomainName.getDomainName(), ((UserDirectoryImpl) ApplicationContext.getCurrent().getSpringBean("userDirectory")).getLdapProvider());
						resultQuery.append(String.format(m_userAndDomainLikeQuery, s_principalIdProperties.get(upperCaseProperty)));
						parameters.add(escapeParameterForLike(userAndDomainName.getName()));
						parameters.add(escapeParameterForLike(canonicalizedDomainName));
					}
					else {
						resultQuery.append(String.format(m_userLikeQuery, s_principalIdProperties.get(upperCaseProperty)));
						parameters.add(escapeParameterForLike(m_value));
					}
				}
				else {
					// Validation lets only CONTAINS and EXACT_MATCH through, so this is the
					// equality path, and the values are bound unescaped.
					if (userAndDomainName != null) {
						String canonicalizedDomainName = LdapDomainName.canonicalizeDomainName(userAndDomainName.getDomainName(), ((UserDirectoryImpl) ApplicationContext.getCurrent().getSpringBean("userDirectory")).getLdapProvider());
						resultQuery.append(String.format(m_userAndDomainEqualsQuery, s_principalIdProperties.get(upperCaseProperty)));
						parameters.add(userAndDomainName.getName());
						parameters.add(canonicalizedDomainName);
					}
					else {
						resultQuery.append(String.format(m_userEqualsQuery, s_principalIdProperties.get(upperCaseProperty)));
						parameters.add(m_value);
					}
				}
			}
		}
		else if (s_numericProperties.containsKey(upperCaseProperty)) {
			// There is no null case here, because validation requires parseContentSize to succeed,
			// so a Long byte count is bound, e.g. 24kb binds 24576.
			resultQuery.append(s_numericProperties.get(upperCaseProperty));
			if (m_op == Operator.CONTAINS || m_op == Operator.EXACT_MATCH) {
				resultQuery.append('=');
			}
			else {
				resultQuery.append(m_op.operator());
			}
			resultQuery.append("?");
			parameters.add(m_parsedValue);
		}
		else if (s_itemIdProperties.containsKey(upperCaseProperty)) {
			// search in ITEM_ID fields
			String columnName = s_itemIdProperties.get(upperCaseProperty);
			// Validation allows null only for PARENT_ID.
			if (m_value.equalsIgnoreCase("null")) {
				resultQuery.append(columnName);
				resultQuery.append(" is null ");
			}
			else if (m_op == Operator.CONTAINS) {
				resultQuery.append(String.format(ID_LIKE_QUERY, columnName));
				// IDs are lower-cased with Locale.ENGLISH so the result does not depend on the
				// default locale; CONTAINS values skip the GUID check that EXACT_MATCH gets, so
				// fragments of an ID are accepted.
				parameters.add(new AsciiString(escapeParameterForLike(m_value.toLowerCase(Locale.ENGLISH))));
			}
			else {
				resultQuery.append(String.format(ID_EQUALS_QUERY, columnName));
				parameters.add(new AsciiString(m_value.toLowerCase(Locale.ENGLISH)));
			}
		}
		else if (s_itemTypeProperties.containsKey(upperCaseProperty)) {
			// search in item types
			if (m_op == Operator.CONTAINS) {
				// Item types are looked up by LABEL in LIB_ITEM_TYPES; the LIKE template uses IN
				// over the matching labels, the equality template a single subquery value.
				resultQuery.append(m_typeLikeQuery);
				parameters.add(escapeParameterForLike(m_value));
			}
			else {
				resultQuery.append(m_typeEqualsQuery);
				// item type is case-insensitive
				parameters.add(m_value);
			}
		}
		else {
			// search by custom property
			if (m_value.equalsIgnoreCase("null")) {
				// The null form matches items with no LIB_PROPERTIES row of that name; the name is
				// bound as typed, not upper-cased.
				resultQuery.append(m_customPropertyNullQuery);
				parameters.add(m_property);
			}
			else if (m_op == Operator.CONTAINS) {
				String escapedParameter = escapeParameterForLike(m_value);
				// contains LIKE search
				resultQuery.append(m_customPropertyLikeQuery);
				parameters.add(m_property);
				parameters.add(escapedParameter);
				// also match indexed words of the property
				resultQuery.append(m_wordPropertyLikeQuery);
				// The word lookup binds the upper-cased property name, while the property row
				// lookup above binds it as typed.
				parameters.add(upperCaseProperty);
				parameters.add(escapedParameter);
			}
			else {
				resultQuery.append(m_customPropertyEqualsQuery);
				parameters.add(m_property);
				/*
				 * Database comparison is case-insensitive for case-insensitive
				 * databases With (EXACT_MATCH) is case-sensitive for
				 * case-sensitive databases
				 */
				parameters.add(m_value);
			}
		}
	}

	/**
	 * Returns true is the <code>LibrarySearchExpression</code> is valid.
	 * 
	 * @return boolean indicator of validation
	 */
	public boolean isValid() {
		return m_isValid;
	}

	@Override
	public String toString() {
		// m_op prints as null when the operator failed to parse.
		return '(' + m_property + ") " + m_op + " (" + m_value + ')';
	}

	/**
	 * Validates current expression.
	 * 
	 * @return boolean result of validation
	 */
	private boolean validateExpression() {
		// Follows the category order of generateSQL, except that item-type names have no branch
		// here and are checked by the custom-property rules at the end. Only the date and size
		// branches have a side effect: they store the converted value in m_parsedValue for
		// generateSQL.
		boolean valid = true;
		String upperCaseProperty = m_property.toUpperCase();
		if (s_unicodeTextProperties.containsKey(upperCaseProperty) || s_textProperties.containsKey(upperCaseProperty)) {
			if (m_op != Operator.CONTAINS && m_op != Operator.EXACT_MATCH) {
				valid = false;
			}
			else if (m_value.equalsIgnoreCase("null")) {
				// NAME and TITLE reject null, so a search for items without a title is invalid.
				valid = upperCaseProperty.equals(DESCRIPTION) || upperCaseProperty.equals(FORMAT_VERSION);
			}
			else if (upperCaseProperty.equals(DESCRIPTION)) {
				valid = m_value.length() <= DESCRIPTION_LENGTH;
			}
			else if (upperCaseProperty.equals(TITLE) || upperCaseProperty.equals(NAME)) {
				valid = m_value.length() <= TITLE_LENGTH;
			}
			else if (upperCaseProperty.equals(FORMAT_VERSION)) {
				valid = m_value.length() <= FORMAT_VERSION_LENGTH;
			}
		}
		else if (s_dateTimeProperties.containsKey(upperCaseProperty)) {
			// A value that names another date column needs no parsing; otherwise relative phrases
			// are tried before the absolute format. Any operator is accepted for dates.
			if (!s_dateTimeProperties.containsKey(m_value.toUpperCase())) {
				if (m_value.equalsIgnoreCase("null")) {
					valid = upperCaseProperty.equals(ACCESSED);
				}
				else {
					m_parsedValue = parseRelativeDate(m_value);
					if (m_parsedValue == null) {
						try {
							m_parsedValue = Date.from(Instant.from(PARSER.parse(m_value)));
						}
						catch (DateTimeParseException e) {
							valid = false;
						}
					}
				}
			}
		}
		else if (s_principalIdProperties.containsKey(upperCaseProperty)) {
			// Only the operator and length are checked; a value of null passes and later generates
			// an IS NULL test.
			if ((m_op != Operator.CONTAINS) && (m_op != Operator.EXACT_MATCH) || (m_value.length() > USER_NAME_LENGTH)) {
				valid = false;
			}
		}
		else if (s_numericProperties.containsKey(upperCaseProperty)) {
			m_parsedValue = parseContentSize(m_value);
			valid = m_parsedValue != null;
		}
		else if (s_itemIdProperties.containsKey(upperCaseProperty)) {
			if ((m_op != Operator.CONTAINS) && (m_op != Operator.EXACT_MATCH)) {
				valid = false;
			}
			else if (m_value.equalsIgnoreCase("null")) {
				valid = upperCaseProperty.equals(PARENT_ID);
			}
			else if (m_op == Operator.EXACT_MATCH) {
				try {
					// Only the parse outcome matters; the result is discarded and the original
					// text is what gets bound.
					Guid.parseGuid(m_value);
				}
				catch (IllegalArgumentException ex) {
					valid = false;
				}
			}
		}
		else {
			// Custom properties, and item-type names that also land here, need CONTAINS or
			// EXACT_MATCH and must fit both the name and value limits.
			if ((m_op != Operator.CONTAINS) && (m_op != Operator.EXACT_MATCH) || (m_property.length() > PROPERTY_NAME_LENGTH) || (m_value.length() > PROPERTY_VALUE_LENGTH)) {
				valid = false;
			}
		}
		return valid;
	}

	@Override
	public void accept(LibrarySearchExpressionVisitor visitor) {
		visitor.visit(this);
	}

	/**
	 * Parses the content size from the value. Returns null if the format is incorrect.
	 * e.g. 24b or 24kb or 198305 are all valid.
	 * 
	 * @param value the content size text
	 * @return the size in bytes, or null
	 */
	private static Long parseContentSize(String value) {
		// matches() needs the whole value to fit, e.g. "5 MB" gives groups 5 and MB and returns
		// 5242880, while "198305" with no unit returns 198305.
		Matcher m = CONTENT_SIZE_PATTERN.matcher(value);
		if (m.matches()) {
			if (m.group(2) == null) {
				return Long.valueOf(m.group(1));
			}

			long val = Long.parseLong(m.group(1));

			// Upper-casing lets kB, Kb and KB all count; a lone b or B falls through to plain
			// bytes.
			String suffix = m.group(2).toUpperCase();
			if (suffix.equals("KB")) {
				return val * KB;
			}
			if (suffix.equals("MB")) {
				return val * MB;
			}
			if (suffix.equals("GB")) {
				return val * GB;
			}
			// must be "b"
			return val;
		}
		// Two keywords are accepted when the pattern fails: empty gives 0 and gigantic gives GB /
		// 4, which is 268435456 bytes.
		if ("empty".equalsIgnoreCase(value)) {
			return 0L;
		}
		if ("gigantic".equalsIgnoreCase(value)) {
			return (long) GB / 4;
		}
		return null;
	}

	/**
	 * Parses the supplied string into a date.
	 * 
	 * @param value the relative date text
	 * @return the date parsed, or null if the text is not a relative date.
	 */
	private static Date parseRelativeDate(String value) {
		// Lower-casing makes the phrases and the relative pattern case-insensitive; every result
		// comes from the current time in the default time zone via Calendar.getInstance.
		String lowercaseValue = value.toLowerCase();

		// The closest thing to "This week" is the beginning of the current week.
		if (lowercaseValue.equals("this week")) {
			Calendar now = Calendar.getInstance();
			// Moves to the default locale's first day of the week, then clears the time of day,
			// giving midnight at the start of the current week.
			now.set(Calendar.DAY_OF_WEEK, now.getFirstDayOfWeek());
			now.set(Calendar.HOUR_OF_DAY, 0);
			now.set(Calendar.MINUTE, 0);
			now.set(Calendar.SECOND, 0);
			now.set(Calendar.MILLISECOND, 0);
			return now.getTime();
		}

		// The closest thing to "This month" is the beginning of the current month.
		if (lowercaseValue.equals("this month")) {
			Calendar now = Calendar.getInstance();
			now.set(Calendar.DAY_OF_MONTH, 1);
			now.set(Calendar.HOUR_OF_DAY, 0);
			now.set(Calendar.MINUTE, 0);
			now.set(Calendar.SECOND, 0);
			now.set(Calendar.MILLISECOND, 0);
			return now.getTime();
		}

		// The closest thing to "This year" is the beginning of the current year.
		if (lowercaseValue.equals("this year")) {
			Calendar now = Calendar.getInstance();
			now.set(Calendar.MONTH, 0);
			now.set(Calendar.DAY_OF_MONTH, 1);
			now.set(Calendar.HOUR_OF_DAY, 0);
			now.set(Calendar.MINUTE, 0);
			now.set(Calendar.SECOND, 0);
			now.set(Calendar.MILLISECOND, 0);
			return now.getTime();
		}

		// "Today" is closest thing to today at midnight.
		if (lowercaseValue.equals("today")) {
			Calendar now = Calendar.getInstance();
			now.set(Calendar.HOUR_OF_DAY, 0);
			now.set(Calendar.MINUTE, 0);
			now.set(Calendar.SECOND, 0);
			now.set(Calendar.MILLISECOND, 0);
			return now.getTime();
		}

		// "Yesterday" is closest thing to yesterday at midnight.
		if (lowercaseValue.equals("yesterday")) {
			Calendar now = Calendar.getInstance();
			// Stepping back a day before clearing the time lets Calendar handle month and year
			// boundaries.
			now.add(Calendar.DATE, -1);
			now.set(Calendar.HOUR_OF_DAY, 0);
			now.set(Calendar.MINUTE, 0);
			now.set(Calendar.SECOND, 0);
			now.set(Calendar.MILLISECOND, 0);
			return now.getTime();
		}

		// The phrase must match whole, e.g. "3 weeks ago" sets intValue 3 and unit weeks and moves
		// the calendar back 21 days; unlike the phrases above, the time of day is kept.
		Matcher m = COMPILED_DATETIME_PATTERN.matcher(lowercaseValue);
		if (m.matches()) {
			String stringValue = m.group(1);
			int intValue;
			// Both "a" and "an" start with a and mean one; a digit group never starts with a.
			if (stringValue.startsWith("a")) {
				intValue = 1;
			}
			else {
				intValue = Integer.parseInt(stringValue);
			}

			String stringUnit = m.group(2);
			Calendar now = Calendar.getInstance();
			if (stringUnit.startsWith("second")) {
				now.add(Calendar.SECOND, -intValue);
			}
			else if (stringUnit.startsWith("minute")) {
				now.add(Calendar.MINUTE, -intValue);
			}
			else if (stringUnit.startsWith("hour")) {
				now.add(Calendar.HOUR, -intValue);
			}
			else if (stringUnit.startsWith("day")) {
				now.add(Calendar.DATE, -intValue);
			}
			else if (stringUnit.startsWith("week")) {
				now.add(Calendar.DATE, -7 * intValue);
			}
			else if (stringUnit.startsWith("month")) {
				now.add(Calendar.MONTH, -intValue);
			}
			else if (stringUnit.startsWith("year")) {
				now.add(Calendar.YEAR, -intValue);
			}
			return now.getTime();
		}

		// A null result tells validateExpression to try the absolute format next.
		return null;
	}
}
