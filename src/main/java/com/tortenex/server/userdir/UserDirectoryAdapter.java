/*
 * Adapts a UserDirectoryImpl to the UserDirectory interface by casting each interface principal to
 * its Impl class and delegating to the wrapped directory. Lists from the wrapped directory become
 * arrays, and most list queries are sorted with PrincipalSorter first. DirectoryException and
 * IllegalArgumentException raised inside the delegating calls are rethrown as
 * UserDirectoryException or one of its subtypes. Regex searches run in two passes: the pattern is
 * reduced to a literal leading prefix plus "*" for the wrapped directory's search, and the
 * candidates returned are then filtered in memory against the full expression. The only instance
 * state is the wrapped directory set once in the constructor.
 */
package com.tortenex.server.userdir;

import com.tortenex.logging.LogManager;
import com.tortenex.server.userdir.util.PrincipalSorter;
import com.tortenex.server.util.Guid;
import com.tortenex.server.util.StringUtil;
import com.tortenex.util.Robustness;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Logger;

/**
 * An adapter that provides an API that is simpler to use than the
 * {@link UserDirectoryImpl} API; most methods return a single principal or an
 * array of principals. Directory exceptions are converted to
 * {@link UserDirectoryException}s.
 * 
 */
public final class UserDirectoryAdapter implements UserDirectory {
    // The Logger.
    private static final Logger s_log = LogManager.getLogger(UserDirectoryAdapter.class.getName());

    // The user directory.
    private final UserDirectoryImpl m_userDirectory;

    // -------------------------------------------------------------------------
    // Construction
    // -------------------------------------------------------------------------

    /**
     * Constructor.
     * 
     * @param userDirectory A UserDirectoryImpl, must not be null
     * @throws IllegalArgumentException If userDirectory is null
     */
    public UserDirectoryAdapter(UserDirectoryImpl userDirectory) {
        // Rejecting null here means every later delegating call can use m_userDirectory without a
        // null check.
        Robustness.validateArgumentNotNull("userDirectory", userDirectory);
        m_userDirectory = userDirectory;
    }

    // -------------------------------------------------------------------------
    // Private helpers
    // -------------------------------------------------------------------------

    /**
     * Converts Tortenex regular expressions to UserDirectoryImpl.find
     * expressions.
     * 
     * @param regExp Tortenex regular expression
     * @return converted regular expression
     */
    private static String convertFromRegExp(String regExp) {
        // The prefix only narrows what the wrapped directory returns; the full expression is
        // applied afterwards by filterPrincipals. For example, "^abc.*" reduces to "abc" and
        // becomes "abc*".
        String reducedRegExp = reduceRegExp(regExp);
        // A null reduction means no literal prefix could be found, for example when the pattern is
        // unanchored or uses a top-level alternation. The search then becomes "*", so every
        // principal is fetched and only the in-memory filter selects matches.
        if (reducedRegExp == null)
            reducedRegExp = "";
        // The appended "*" makes the wrapped search a prefix search. For example, "^adm\.x"
        // reduces to "adm" and the search becomes "adm*".
        reducedRegExp += "*";

        s_log.debug("Converting from regular expression '" + regExp + "' to reduced expression '" + reducedRegExp + "'");

        return reducedRegExp;
    }

    /**
     * Converts UserDirectoryImpl exceptions to UserDirectoryException.
     */
    private UserDirectoryException convertToUserDirectoryException(DirectoryException x) {
        // The more specific directory exceptions are tested first. Anything unrecognised is
        // wrapped whole as the cause of a plain UserDirectoryException, so its stack trace is
        // kept.
        s_log.trace("Converting a UserDirectoryException", x);
        // The guid and name carried by the directory exception are passed on, so callers can tell
        // which principal was missing.
        if (x instanceof NoSuchPrincipalDirectoryException)
            return new NoSuchPrincipalException(x.getMessage(), ((NoSuchPrincipalDirectoryException)x).getGuid(),
                    ((NoSuchPrincipalDirectoryException)x).getName());
        if (x instanceof PrincipalAlreadyExistsDirectoryException)
            return new PrincipalAlreadyExistsException(x.getMessage());
        if (x instanceof UnsupportedOperationDirectoryException)
            return new ReadOnlyDirectoryException(x.getMessage());
        else
            return new UserDirectoryException(x);
    }

    /**
     * Removes the principals whose names do not match the regular expression
     * (case insensitive) from the collection passed.
     * 
     * @param principals the collection of principals to filter
     * @param regexp the regular expression that was searched for
     */
    private static void filterPrincipals(Collection<? extends TortenexPrincipal> principals, String regexp) {

        // Pattern.compile throws PatternSyntaxException, an IllegalArgumentException, on a
        // malformed expression. The public search methods catch that and rethrow it as
        // UserDirectoryException.
        Pattern pattern = Pattern.compile(regexp, Pattern.CASE_INSENSITIVE);
        Iterator<? extends TortenexPrincipal> i = principals.iterator();
        while (i.hasNext()) {
            TortenexPrincipal user = i.next();
            Matcher matcher = pattern.matcher(user.getName());
            // find() is used rather than matches(), so an unanchored expression such as "adm"
            // keeps any name containing "adm" anywhere. Removal goes through the iterator, so the
            // collection passed in must support Iterator.remove.
            if (!matcher.find())
                i.remove();
        }
    }

    /**
     * Reduces a regexp to its leading part without any special character.
     * 
     * @param regexp a regular expression
     * @return the reduced expression, or null
     */
    private static String reduceRegExp(String regexp) {
        String reducedExpression = null;

        // Both a null input and an empty reduction end up as null, so callers have one case to
        // handle. For example, "^.abc" stops at the '.' in position 0, which gives "" and
        // therefore null.
        if (regexp != null) {
            String r = reduceRegExpImpl(regexp);
            if (!"".equals(r)) {
                reducedExpression = r;
            }
        }

        if (s_log.isDebugEnabled()) {
            if (reducedExpression != null)
                s_log.debug("Reduced regexp '" + regexp + "' to '" + reducedExpression + "'");
            else
                s_log.debug("Reduced regexp '" + regexp + "' to <null>");
        }

        return reducedExpression;
    }

    /**
     * Returns reduced expression.
     * 
     * @param regExp A regular expression to reduce
     * @return The reduced expression or null
     */
    private static String reduceRegExpImpl(String regExp) {
        // Only a pattern anchored with '^' has a known start. For an unanchored pattern, a name
        // could match in the middle, so no prefix is assumed.
        if (!regExp.startsWith("^"))
            return null;

        // The anchor is dropped so that the index found below is relative to the literal text that
        // follows it.
        String reducedRegExp = regExp.substring(1, regExp.length());

        // The index skips escaped special characters, so "^a\.b" yields -1 and the whole remainder
        // "a\.b" is kept before escape removal.
        int index = getFirstSpecialCharIndex(reducedRegExp);
        if (index >= 0) {
            if ((reducedRegExp.charAt(index) == '.') || (reducedRegExp.charAt(index) == '\\')
                    || (reducedRegExp.charAt(index) == '[') || (reducedRegExp.charAt(index) == '$')
                    || (reducedRegExp.charAt(index) == '(')) {
                // The text before the special character is the literal prefix. For "^abc(d|e)" the
                // '(' is at index 3, which keeps "abc". A lone backslash before an ordinary
                // letter, as in "^ab\d", also cuts here and keeps "ab". If the first special
                // character found is none of those listed in this chain, for example ')' or '^',
                // the string is kept whole.
                reducedRegExp = reducedRegExp.substring(0, index);
            } else if (reducedRegExp.charAt(index) == '|') {
                // A top-level alternation lets names start with anything, so no prefix can be assumed.
                return null;
            } else if ((reducedRegExp.charAt(index) == '*') || (reducedRegExp.charAt(index) == '?')
                    || (reducedRegExp.charAt(index) == '{') || (reducedRegExp.charAt(index) == '+')) {
                // The quantifier applies to the preceding character, so drop it too.
                if (index > 0)
                    reducedRegExp = reducedRegExp.substring(0, index - 1);
                else
                    return null;
            }
        }

        // Handle escaped special chars.
        return removeEscapes(reducedRegExp);
    }

    /**
     * Returns index of first special char.
     * 
     * @param regExp A regular expression
     * @return Index of first special char, or -1 if not found
     */
    private static int getFirstSpecialCharIndex(String regExp) {
        // The same character set is used in removeEscapes. A character in this set that is
        // preceded by a backslash is treated as escaped, not as special.
        String specials = ".\\+[(*?{|^$])}";

        for (int i = 0; i < regExp.length(); i++) {
            char regExpChar = regExp.charAt(i);
            if (specials.indexOf(regExpChar) == -1)
                continue;
            // A character counts only if it is not preceded by a backslash. A backslash itself
            // counts only when it is last or is followed by a non-special character. For "a\.b",
            // the backslash at index 1 escapes the '.', and the '.' at index 2 is preceded by a
            // backslash, so -1 is returned.
            if (((i == 0) || (regExp.charAt(i - 1) != '\\'))
                    && ((regExpChar != '\\') || ((i == regExp.length() - 1) || (specials.indexOf(regExp.charAt(i + 1)) == -1))))
                return i;
        }

        return -1;
    }

    /**
     * Removes backslashes that are used to escape the special characters.
     */
    private static String removeEscapes(String regExp) {
        String specials = ".\\+[(*?{|^$])}";

        // StringTokenizer drops empty tokens. A double backslash therefore produces no empty
        // token, and for example "a\\b" becomes "a\b".
        StringTokenizer regExpTokens = new StringTokenizer(regExp, "\\");
        StringBuilder builder = new StringBuilder();

        if (regExpTokens.hasMoreTokens()) {
            builder.append(regExpTokens.nextToken());
        }

        while (regExpTokens.hasMoreTokens()) {
            String token = regExpTokens.nextToken();
            // A token that begins with a special character followed an escaping backslash, so the
            // backslash is dropped. For example, "a\.b" splits into "a" and ".b" and becomes
            // "a.b".
            if ((token.length() > 0) && (specials.indexOf(token.charAt(0)) != -1))
                builder.append(token);
            else {
                // Any other backslash is put back, so a sequence such as "\d" survives unchanged.
                builder.append("\\");
                builder.append(token);
            }
        }

        return builder.toString();
    }

    // -------------------------------------------------------------------------
    // UserDirectory operations
    // -------------------------------------------------------------------------

    /** {@inheritDoc} */
    public UserPrincipal getUserPrincipal(String name) {
        try {
            // The one-argument lookup always uses the "TORTENEX" domain.
            return m_userDirectory.getUserPrincipal(name, "TORTENEX");
        } catch (DirectoryException x) {
            // Each UserDirectory operation below follows this same pattern: directory exceptions
            // go through convertToUserDirectoryException, and argument errors from the wrapped
            // directory are wrapped with their message kept.
            throw convertToUserDirectoryException(x);
        } catch (IllegalArgumentException x) {
            throw new UserDirectoryException(x.getMessage(), x);
        }
    }

    /** {@inheritDoc} */
    public UserPrincipal getUserPrincipal(String name, String domainName) {
        try {
            return m_userDirectory.getUserPrincipal(name, domainName);
        } catch (DirectoryException x) {
            throw convertToUserDirectoryException(x);
        } catch (IllegalArgumentException x) {
            throw new UserDirectoryException(x.getMessage(), x);
        }
    }

    /** {@inheritDoc} */
    public GroupPrincipal getGroupPrincipal(String name) {
        try {
            return m_userDirectory.getGroupPrincipal(name, "TORTENEX");
        } catch (DirectoryException x) {
            throw convertToUserDirectoryException(x);
        } catch (IllegalArgumentException x) {
            throw new UserDirectoryException(x.getMessage(), x);
        }
    }

    /** {@inheritDoc} */
    public GroupPrincipal getGroupPrincipal(String name, String domainName) {
        try {
            return m_userDirectory.getGroupPrincipal(name, domainName);
        } catch (DirectoryException x) {
            throw convertToUserDirectoryException(x);
        } catch (IllegalArgumentException x) {
            throw new UserDirectoryException(x.getMessage(), x);
        }
    }

    /** {@inheritDoc} */
    public TortenexPrincipal getPrincipal(Guid guid) {
        try {
            return m_userDirectory.getPrincipal(guid);
        } catch (DirectoryException x) {
            throw convertToUserDirectoryException(x);
        } catch (IllegalArgumentException x) {
            throw new UserDirectoryException(x.getMessage(), x);
        }
    }

    /** {@inheritDoc} */
    public UserPrincipal[] getUserPrincipals() {
        try {
            List<UserPrincipalImpl> users = m_userDirectory.getUserPrincipals();
            // The list is sorted in place before it is copied into the array, so the array comes
            // back in PrincipalSorter order.
            PrincipalSorter.sort(users);

            s_log.debug("Returning #" + users.size() + " users");

            return users.toArray(new UserPrincipal[users.size()]);
        } catch (DirectoryException x) {
            throw convertToUserDirectoryException(x);
        }
    }

    /** {@inheritDoc} */
    @Override
    public UserPrincipal[] getUserPrincipals(String regExp) {
        // This check runs outside the try block, so a null or empty expression reaches the caller
        // as IllegalArgumentException, not as UserDirectoryException.
        if (StringUtil.isEmpty(regExp))
            throw new IllegalArgumentException("The regexp argument must not be null or an empty string");

        // These four match-all spellings skip the prefix search and the regex filter and return
        // the full sorted list. Other match-all forms, such as "^.+$", still go through the
        // two-pass search.
        if ("^.*$".equals(regExp) || "^.*".equals(regExp) || ".*$".equals(regExp) || ".*".equals(regExp)) {
            return getUserPrincipals();
        }

        s_log.debug("Searching for user principal whose names match the expression '" + regExp + "'");

        // The search prefix comes from convertFromRegExp, so the result can include names that the
        // full expression rejects. Those are removed by filterPrincipals before sorting.
        try {
            // Get the - almost - matching users.
            List<UserPrincipalImpl> users = m_userDirectory.getUserPrincipals(PrincipalProperty.NAME,
                    convertFromRegExp(regExp), -1, false);

            s_log.trace("Filtering #" + users.size() + " users");

            // Filter out results that do not match the full expression.
            filterPrincipals(users, regExp);

            s_log.trace("Retrieved #" + users.size() + " filtered users");

            // Sort them
            PrincipalSorter.sort(users);

            s_log.debug("Returning #" + users.size() + " users");

            // Return them
            return users.toArray(new UserPrincipal[users.size()]);
        } catch (DirectoryException x) {
            throw convertToUserDirectoryException(x);
        } catch (IllegalArgumentException x) {
            throw new UserDirectoryException(x.getMessage(), x);
        }
    }

    /** {@inheritDoc} */
    public GroupPrincipal[] getGroupPrincipals() {
        try {
            List<GroupPrincipalImpl> groups = m_userDirectory.getGroupPrincipals();
            PrincipalSorter.sort(groups);

            s_log.debug("Returning #" + groups.size() + " groups");

            return groups.toArray(new GroupPrincipal[groups.size()]);
        } catch (DirectoryException x) {
            throw convertToUserDirectoryException(x);
        }
    }

    /** {@inheritDoc} */
    public GroupPrincipal[] getGroupPrincipals(String regExp) {
        if (StringUtil.isEmpty(regExp))
            throw new IllegalArgumentException("The regexp argument must not be null or an empty string");

        if ("^.*$".equals(regExp) || "^.*".equals(regExp) || ".*$".equals(regExp) || ".*".equals(regExp)) {
            return getGroupPrincipals();
        }

        try {
            // Groups use the same two passes as users: a prefix search on the wrapped directory,
            // then the in-memory regex filter, then sorting.
            List<GroupPrincipalImpl> groups = m_userDirectory.getGroupPrincipals(convertFromRegExp(regExp), -1);

            s_log.trace("Filtering #" + groups.size() + " groups");

            // Filter out results that do not match the full expression.
            filterPrincipals(groups, regExp);

            s_log.trace("Retrieved #" + groups.size() + " filtered groups");

            // Sort them
            PrincipalSorter.sort(groups);

            s_log.debug("Returning #" + groups.size() + " groups");

            return groups.toArray(new GroupPrincipal[groups.size()]);
        } catch (DirectoryException x) {
            throw convertToUserDirectoryException(x);
        } catch (IllegalArgumentException x) {
            throw new UserDirectoryException(x.getMessage(), x);
        }
    }

    /** {@inheritDoc} */
    @SuppressWarnings("unchecked")
    public TortenexPrincipal[] getMembers(GroupPrincipal group) {
        try {
            // The casts require the Impl classes. Any other implementation of the interface causes
            // a ClassCastException, which is not converted by these catch blocks. The same applies
            // to every delegating method below that casts.
            List<? extends TortenexPrincipalImpl> members = m_userDirectory.getMembers((GroupPrincipalImpl)group);
            PrincipalSorter.sort(members);

            s_log.debug("Returning #" + members.size() + " members");

            return members.toArray(new TortenexPrincipal[members.size()]);
        } catch (DirectoryException x) {
            throw convertToUserDirectoryException(x);
        } catch (IllegalArgumentException x) {
            throw new UserDirectoryException(x.getMessage(), x);
        }
    }

    /** {@inheritDoc} */
    public boolean isMember(GroupPrincipal group, TortenexPrincipal principal) {
        try {
            // This is answered entirely by the wrapped directory. The result is a plain boolean,
            // so no sorting or conversion is needed.
            return m_userDirectory.isMember((GroupPrincipalImpl)group, (TortenexPrincipalImpl)principal);
        } catch (DirectoryException x) {
            throw convertToUserDirectoryException(x);
        } catch (IllegalArgumentException x) {
            throw new UserDirectoryException(x.getMessage(), x);
        }
    }

    /** {@inheritDoc} */
    @SuppressWarnings("unchecked")
    public GroupPrincipal[] getGroups(TortenexPrincipal principal) {
        try {
            // Only the groups the wrapped directory reports directly for this principal are
            // returned. Inherited groups come from getGroupsRecursive instead.
            List<GroupPrincipalImpl> groups = m_userDirectory.getGroups((TortenexPrincipalImpl)principal);
            PrincipalSorter.sort(groups);

            s_log.debug("Returning #" + groups.size() + " groups");

            return groups.toArray(new GroupPrincipal[groups.size()]);
        } catch (DirectoryException x) {
            throw convertToUserDirectoryException(x);
        } catch (IllegalArgumentException x) {
            throw new UserDirectoryException(x.getMessage(), x);
        }
    }

    /** {@inheritDoc} */
    public GroupPrincipal[] getDefaultGroups() {
        try {
            // Default groups are the wrapped directory's fixed groups. Unlike the searches, this
            // list is returned in the order the wrapped directory gives, without sorting.
            List<GroupPrincipalImpl> groups = m_userDirectory.getFixedGroups();

            return groups.toArray(new GroupPrincipal[groups.size()]);
        } catch (DirectoryException x) {
            throw convertToUserDirectoryException(x);
        }
    }

    /** {@inheritDoc} */
    public GroupPrincipal[] getImmutableGroups() {
        try {
            List<GroupPrincipalImpl> groups = m_userDirectory.getImmutableGroups();

            return groups.toArray(new GroupPrincipal[groups.size()]);
        } catch (DirectoryException x) {
            throw convertToUserDirectoryException(x);
        }
    }

    /** {@inheritDoc} */
    public boolean isImmutableGroup(GroupPrincipal group) {
        try {
            // The full immutable list is fetched on each call, and membership is decided by the
            // list's contains, which compares using equals.
            List<GroupPrincipalImpl> groups = m_userDirectory.getImmutableGroups();
            return groups.contains(group);
        } catch (DirectoryException x) {
            throw convertToUserDirectoryException(x);
        } catch (IllegalArgumentException x) {
            throw new UserDirectoryException(x.getMessage(), x);
        }
    }

    /** {@inheritDoc} */
    public boolean isDefaultGroup(GroupPrincipal group) {
        try {
            List<GroupPrincipalImpl> groups = m_userDirectory.getFixedGroups();
            // Checked the same way as isImmutableGroup, but against the fixed groups list.
            return groups.contains(group);
        } catch (DirectoryException x) {
            throw convertToUserDirectoryException(x);
        } catch (IllegalArgumentException x) {
            throw new UserDirectoryException(x.getMessage(), x);
        }
    }

    /** {@inheritDoc} */
    public boolean isAdministrator(UserPrincipal user) {
        try {
            return m_userDirectory.isAdministrator((UserPrincipalImpl)user);
        } catch (DirectoryException x) {
            throw convertToUserDirectoryException(x);
        } catch (IllegalArgumentException x) {
            throw new UserDirectoryException(x.getMessage(), x);
        }
    }

    /** {@inheritDoc} */
    public GroupPrincipal getAdministratorGroup() {
        // This does not use the wrapped directory, so no exception conversion applies here.
        return PrincipalConstants.getAdministratorGroup();
    }

    /** {@inheritDoc} */
    public UserPrincipal createUserPrincipal(String name, String password) {
        try {
            // No domain is passed here, unlike getUserPrincipal(String), which always uses
            // "TORTENEX".
            return m_userDirectory.createUserPrincipal(name, password, name, null);
        } catch (DirectoryException x) {
            throw convertToUserDirectoryException(x);
        } catch (IllegalArgumentException x) {
            throw new UserDirectoryException(x.getMessage(), x);
        }
    }

    /** {@inheritDoc} */
    public UserPrincipal createUserPrincipal(String name, String domainName, String password) {
        try {
            // The user name is passed twice to the wrapped directory, once as the name and once as
            // a later argument, with null as the final argument. createGroupPrincipal does the
            // same.
            return m_userDirectory.createUserPrincipal(name, domainName, password, name, null);
        } catch (DirectoryException x) {
            throw convertToUserDirectoryException(x);
        } catch (IllegalArgumentException x) {
            throw new UserDirectoryException(x.getMessage(), x);
        }
    }

    /** {@inheritDoc} */
    public void setPassword(UserPrincipal user, String password) {
        try {
            m_userDirectory.setPassword((UserPrincipalImpl)user, password);
        } catch (DirectoryException x) {
            throw convertToUserDirectoryException(x);
        } catch (IllegalArgumentException x) {
            throw new UserDirectoryException(x.getMessage(), x);
        }
    }

    /** {@inheritDoc} */
    public GroupPrincipal createGroupPrincipal(String name) {
        try {
            return m_userDirectory.createGroupPrincipal(name, name, null);
        } catch (DirectoryException x) {
            throw convertToUserDirectoryException(x);
        } catch (IllegalArgumentException x) {
            throw new UserDirectoryException(x.getMessage(), x);
        }
    }

    /** {@inheritDoc} */
    public void removePrincipal(TortenexPrincipal principal) {
        try {
            m_userDirectory.removePrincipal((TortenexPrincipalImpl)principal);
        } catch (DirectoryException x) {
            throw convertToUserDirectoryException(x);
        } catch (IllegalArgumentException x) {
            throw new UserDirectoryException(x.getMessage(), x);
        }
    }

    /** {@inheritDoc} */
    public void renamePrincipal(TortenexPrincipal principal, String name) {
        try {
            m_userDirectory.renamePrincipal((TortenexPrincipalImpl)principal, name);
        } catch (DirectoryException x) {
            throw convertToUserDirectoryException(x);
        } catch (IllegalArgumentException x) {
            throw new UserDirectoryException(x.getMessage(), x);
        }
    }

    /** {@inheritDoc} */
    public void addMember(GroupPrincipal group, TortenexPrincipal principal) {
        try {
            // The single principal is wrapped in a one-element list, because the wrapped directory
            // only offers bulk add and remove of members.
            m_userDirectory.addMembers((GroupPrincipalImpl)group, Arrays.asList((TortenexPrincipalImpl)principal));
        } catch (DirectoryException x) {
            throw convertToUserDirectoryException(x);
        } catch (IllegalArgumentException x) {
            throw new UserDirectoryException(x.getMessage(), x);
        }
    }

    /** {@inheritDoc} */
    public void removeMember(GroupPrincipal group, TortenexPrincipal principal) {
        try {
            m_userDirectory.removeMembers((GroupPrincipalImpl)group, Arrays.asList((TortenexPrincipalImpl)principal));
        } catch (DirectoryException x) {
            throw convertToUserDirectoryException(x);
        } catch (IllegalArgumentException x) {
            throw new UserDirectoryException(x.getMessage(), x);
        }
    }

    /** {@inheritDoc} */
    public void setMembers(GroupPrincipal group, TortenexPrincipal[] principals) {
        try {
            // Every element is cast while the list is being built, before the wrapped directory is
            // called. A foreign implementation therefore fails before any membership is changed.
            List<TortenexPrincipalImpl> principalList = new ArrayList<TortenexPrincipalImpl>();
            for (TortenexPrincipal principal : principals)
                principalList.add((TortenexPrincipalImpl)principal);

            m_userDirectory.setMembers((GroupPrincipalImpl)group, principalList);
        } catch (DirectoryException x) {
            throw convertToUserDirectoryException(x);
        } catch (IllegalArgumentException x) {
            throw new UserDirectoryException(x.getMessage(), x);
        }
    }

    /** {@inheritDoc} */
    public void setGroups(TortenexPrincipal principal, GroupPrincipal[] groups) {
        try {
            // The groups are cast and collected in the same way as in setMembers, so a bad element
            // fails before the wrapped setGroups runs.
            List<GroupPrincipalImpl> groupList = new ArrayList<GroupPrincipalImpl>();
            for (GroupPrincipal group : groups)
                groupList.add((GroupPrincipalImpl)group);

            m_userDirectory.setGroups((TortenexPrincipalImpl)principal, groupList);
        } catch (DirectoryException x) {
            throw convertToUserDirectoryException(x);
        } catch (IllegalArgumentException x) {
            throw new UserDirectoryException(x.getMessage(), x);
        }
    }

    /** {@inheritDoc} */
    public GroupPrincipal getPrimaryGroup(TortenexPrincipal principal) {
        try {
            return m_userDirectory.getPrimaryGroup((TortenexPrincipalImpl)principal);
        } catch (DirectoryException x) {
            throw convertToUserDirectoryException(x);
        } catch (IllegalArgumentException x) {
            throw new UserDirectoryException(x.getMessage(), x);
        }
    }

    /** {@inheritDoc} */
    public void setPrimaryGroup(TortenexPrincipal principal, GroupPrincipal primaryGroup) {
        try {
            m_userDirectory.setPrimaryGroup((TortenexPrincipalImpl)principal, (GroupPrincipalImpl)primaryGroup);
        } catch (DirectoryException x) {
            throw convertToUserDirectoryException(x);
        } catch (IllegalArgumentException x) {
            throw new UserDirectoryException(x.getMessage(), x);
        }
    }

    /** {@inheritDoc} */
    public boolean isOperationSupported(int operation, int serviceProviderType) {
        // The int codes declared on UserDirectory are translated to enum values. There is no try
        // block here, so whatever fromInt throws for an unknown code reaches the caller unchanged.
        UserDirectoryOperation operationEnum = UserDirectoryOperation.fromInt(operation);
        ServiceProviderType serviceProviderTypeEnum = ServiceProviderType.fromInt(serviceProviderType);

        return m_userDirectory.isOperationSupported(operationEnum, serviceProviderTypeEnum);
    }

    /** {@inheritDoc} */
    public GroupPrincipal[] getGroupsRecursive(TortenexPrincipal principal) {
        try {
            // The recursive group list is returned in the wrapped directory's order without
            // sorting. It can be empty.
            List<GroupPrincipalImpl> groups = m_userDirectory.getGroupsRecursive((TortenexPrincipalImpl)principal);
            return groups.toArray(new GroupPrincipal[groups.size()]);
        } catch (DirectoryException x) {
            throw convertToUserDirectoryException(x);
        } catch (IllegalArgumentException x) {
            throw new UserDirectoryException(x.getMessage(), x);
        }
    }
}
