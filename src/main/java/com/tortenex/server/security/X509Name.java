package com.tortenex.server.security;

import com.tortenex.logging.LogManager;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;

import org.apache.logging.log4j.Logger;

/**
 * Immutable abstraction of a X.509 name. Supports parsing distinguished names from
 * {@code String}'s with regular expressions.
 */
public class X509Name {

    /**
     * Used only for trace-level logging of each DN, RDN and attribute as they are parsed.
     */
    private static final Logger LOG = LogManager.getLogger(X509Name.class.getName());

    /** Dotted-decimal (OID) form of an attribute type. */
	private static final String DOTTED_DECIMAL_EXPR = "(?:[0-9](?:\\.[0-9]+)*)";
    /** RFC 2253 defines the AttributeType expression. */
    private static final String ATTR_TYPE_EXPR = "(?:(?:[A-Za-z](?:[A-Za-z]|[0-9]|[-])*)|(?:[0-9](?:\\.[0-9]+)*))";

    /**
     * The unquoted alternative uses '*', so it also matches an empty value; the hex alternative
     * needs at least one pair of hex digits after '#'.
     */
    private static final String ATTR_VALUE_EXPR = "(?:(?:#(?:[0-9a-fA-F]{2})+)" // Hex ber-encoded value.
        + "|(?:[^,=+<>#;\\\\\"]|(?:\\\\[,=+<>#;]|\\\\|\"|(?:[0-9a-fA-F]{2})))*" // Not quoted value.
        + "|(?:\"[^\\\\\"]|(?:\\\\[,=+<>#;]|\\\\|\"|(?:[0-9a-fA-F]{2}))\"))"; // Quoted value.
    /**
     * Group 1 captures the attribute type and group 2 the value.
     */
    private static final String ATTR_EXPR = "(" + ATTR_TYPE_EXPR + ")=(" + ATTR_VALUE_EXPR + ")";
	/**
	 * Within a match of this expression, group 1 is the first attribute, group 2 its type and
	 * group 3 its value; attributes after a '+' land in later groups and are reached by parseRDN's
	 * loop.
	 */
	private static final String RDN_EXPR = "(" + ATTR_EXPR + ")(?:\\+" + ATTR_EXPR + ")*";
    /** X.500 distinguished name expression. */
    private static final String NAME_EXPR = "(" + RDN_EXPR + ")"
        + "((?:," + RDN_EXPR + ")*)"; // Multiple components.

    private static final Pattern DOTTED_DECIMAL_PATTERN = Pattern.compile(DOTTED_DECIMAL_EXPR);
    /**
     * Used twice: once with matches() to validate the whole DN, then with find() to walk it RDN by
     * RDN, where group 1 is always the first remaining RDN.
     */
    private static final Pattern NAME_PATTERN = Pattern.compile(NAME_EXPR);
    private static final Pattern RDN_PATTERN = Pattern.compile(RDN_EXPR);

    /**
     * Immutable type/value pair; both parts are non-null after construction, so equals and
     * hashCode need no null checks.
     */
    public static class X509Attribute {
        private final String type;
        private final String value;

        public X509Attribute(String type, String value) {
            if (type == null) {
                throw new IllegalArgumentException("Type must not be null");
            }
            if (value == null) {
                throw new IllegalArgumentException("Value must not be null");
            }
            /* Check if this is an ASN.1 hex ber-encoded value of a dotted-decimal
             * attribute type. */
            if (isDottedDecimalTypeWithHexadecimalBerEncodedValue(type, value)) {
                this.type = type;
                this.value = decodeHexadecimalBerEncodedValue(type, value);
            // Leave the value unchanged.
            } else {
                this.type = type;
                this.value = value;
            }
        }

        private static boolean isDottedDecimalTypeWithHexadecimalBerEncodedValue(
                String type, String value) {
            Matcher matcher = DOTTED_DECIMAL_PATTERN.matcher(type);
            if (matcher.matches()) {
                matcher = HEX_BER_ENCODED_PATTERN.matcher(value);
                return matcher.matches();
            }
            return false;
        }

        private static String decodeHexadecimalBerEncodedValue(String type, String value) {
            // The X500Principal constructor throws IllegalArgumentException if the combined
            // "type=value" string cannot be parsed, and that propagates out of the X509Attribute
            // constructor.
            X500Principal principal = new X500Principal(type + "=" + value);
            // Switch to RFC 1779 to get collapsed attribute octets and easy parsing.
            String attr = principal.getName(X500Principal.RFC1779);
            // Take out everything to the right of the first '=' sign to get the attribute value.
            return attr.substring(attr.indexOf("=") + 1);
        }

        public String getType() {
            return type;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return type + "=" + value;
        }

        @SuppressWarnings("nls")
        @Override
        public boolean equals(Object o) {
            if (o != null && o instanceof X509Attribute) {
                X509Attribute other = (X509Attribute) o;
                // Comparison is exact and case-sensitive for both type and value.
                return type.equals(other.type) && value.equals(other.value);
            }
            return false;
        }

        @Override
        public int hashCode() {
            // XOR of the two hashes keeps equal attributes at equal hashes, matching equals.
            return type.hashCode() ^ value.hashCode();
        }
    }

    public static class RDN {
        /**
         * Holds attributes in the order they appeared in the RDN; only code in this package can
         * add to it.
         */
        private ArrayList<X509Attribute> attributeList = new ArrayList<X509Attribute>();

        void addAttribute(X509Attribute attr) {
            if (attr == null) {
                throw new IllegalArgumentException("X509Attribute must not be null"); //$NON-NLS-1$
            }
            this.attributeList.add(attr);
        }

        public List<X509Attribute> getAttributes() {
            // Returns a shallow copy, so callers cannot add or remove attributes, though they
            // share the immutable attribute objects.
            return (List<X509Attribute>) attributeList.clone();
        }

        public X509Attribute getAttribute(String type) {
            for (X509Attribute attr : this.attributeList) {
                // Type match is exact and case-sensitive; the first matching attribute wins and
                // null means none.
                if (attr.getType().equals(type)) {
                    return attr;
                }
            }
            return null;
        }

        @SuppressWarnings("nls")
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            boolean first = true;
            for (X509Attribute attr : attributeList) {
                if (first) {
                    first = false;
                } else {
                    sb.append("+");
                }
                sb.append(attr.toString());
            }
            return sb.toString();
        }

        @Override
        public boolean equals(Object o) {
            if (o != null && o instanceof RDN) {
                // List equality is order-sensitive, so "CN=a+O=b" and "O=b+CN=a" are unequal.
                return this.attributeList.equals(((RDN) o).attributeList);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return this.attributeList.hashCode();
        }

    }

    /**
     * Filled only during construction, in the order the RDNs appear in the string.
     */
    private ArrayList<RDN> rdnList = new ArrayList<RDN>();

    public X509Name(X500Principal principal) {
        // Converts the principal to its RFC 2253 string and parses that through the String
        // constructor.
        this(principal.getName(X500Principal.RFC2253));
    }

    @SuppressWarnings("nls")
    public X509Name(String name) {
        // An empty name fails because a type needs at least one character; a null name makes
        // matcher() throw NullPointerException.
        Matcher matcher = NAME_PATTERN.matcher(name);
        if (!matcher.matches()) {
            throw new IllegalArgumentException(
                "Incorrectly formatted RFC2253 distinguished name: " + name);
        }
        parse(name);
    }

    private void parse(String name) {
        if (LOG.isTraceEnabled()) LOG.trace("Parsing DN '" + name + "'");
        Matcher matcher = NAME_PATTERN.matcher(name);
        // Cycles through the DN and adds all RDN patterns.
        for (int i = 0; i <= name.length() && matcher.find(i); i = matcher.end(1) + 1) {
            RDN rdn = parseRDN(matcher.group(1));
            rdnList.add(rdn);
        }
    }

    @SuppressWarnings("nls")
    private RDN parseRDN(String string) {
        if (LOG.isTraceEnabled()) LOG.trace("Parsing RDN '" + string + "'");
        RDN rdn = new RDN();
        Matcher matcher = RDN_PATTERN.matcher(string);
        // Cycles through RDN and adds all attribute patterns.
        for (int i = 0; i <= string.length() && matcher.find(i); i = matcher.end(1) + 1) {
            if (LOG.isTraceEnabled()) LOG.trace("Parsing attribute '" + matcher.group(1) + "'");
            X509Attribute attr = new X509Attribute(matcher.group(2), matcher.group(3));
            if (LOG.isTraceEnabled()) LOG.trace("Adding attribute '" + attr + "' to RDN '" + rdn + "'");
            rdn.addAttribute(attr);
        }
        return rdn;
    }

    public List<RDN> getRDNs() {
        // Shallow copy, as in RDN.getAttributes.
        return (List<RDN>) rdnList.clone();
    }

    public String getAttributeValue(String attributeType) {
        // Scans RDNs in DN order and returns the value from the first RDN holding that type, or
        // null if none does.
        for (RDN rdn : rdnList) {
            X509Attribute attr = rdn.getAttribute(attributeType);
            if (attr != null) {
                return attr.getValue();
            }
        }
        return null;
    }

    public List<String> getAttributeValues(String attributeType) {
        ArrayList<String> attrValues = new ArrayList<String>();
        // Collects at most one value per RDN (its first match), so repeated types within one RDN
        // appear once; the result is empty, not null, when nothing matches.
        for (RDN rdn : rdnList) {
            X509Attribute attr = rdn.getAttribute(attributeType);
            if (attr != null) {
                attrValues.add(attr.getValue());
            }
        }
        return attrValues;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (RDN rdn : rdnList) {
            // A non-empty builder means an RDN was already written, so a ',' separates them.
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(rdn.toString());
        }
        return sb.toString();
    }
    
    /**
     * Declared last, but static initialization finishes before any attribute is built, so the
     * pattern is ready when the constructor uses it; unlike ATTR_VALUE_EXPR, it accepts any count
     * of hex digits.
     */
    private static final String HEX_BER_ENCODED_EXPR = "(?:#(?:[0-9a-fA-F]+))";
    private static final Pattern HEX_BER_ENCODED_PATTERN = Pattern.compile(HEX_BER_ENCODED_EXPR);    
}
