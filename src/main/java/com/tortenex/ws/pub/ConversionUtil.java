/*
 * Maps user-directory principals and identifiers between the server's internal types and the
 * public web-service types, and maps public Guids back to server Guids. The principal methods wrap
 * each server object in a new public UserPrincipal or GroupPrincipal. The Guid methods copy the
 * value through its string form in either direction. Single-value methods turn null into null, and
 * list methods keep the input order and need a non-null list.
 */
package com.tortenex.ws.pub;

import com.tortenex.server.userdir.GroupPrincipalImpl;
import com.tortenex.server.userdir.TortenexPrincipalImpl;
import com.tortenex.server.userdir.UserPrincipalImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the utility class for user directory convertions.
 */
final class ConversionUtil
{

    /**
     * Dispatches on the runtime subtype, and null maps to null. Any other TortenexPrincipalImpl
     * subtype throws, so a new subtype needs its own branch here.
     */
    public static TortenexPrincipal toPublicFormat(final TortenexPrincipalImpl principal)
    {
        if (principal == null)
        {
            return null;
        }
        else if (principal instanceof UserPrincipalImpl)
        {
            return new UserPrincipal((UserPrincipalImpl)principal);
        }
        else if (principal instanceof GroupPrincipalImpl)
        {
            return new GroupPrincipal((GroupPrincipalImpl)principal);
        }
        else
        {
            throw new RuntimeException("Invalid principal type: " + principal.getClass());
        }
    }

    public static UserPrincipal toPublicFormat(final UserPrincipalImpl principal)
    {
        return principal == null ? null : new UserPrincipal(principal);
    }

    public static GroupPrincipal toPublicFormat(final GroupPrincipalImpl principal)
    {
        return principal == null ? null : new GroupPrincipal(principal);
    }

    /**
     * Each element is typed as TortenexPrincipalImpl here, so the dispatching overload is chosen
     * and users and groups in one list come out as their matching public types; a null element
     * yields a null entry.
     */
    public static List<TortenexPrincipal> toPublicFormat(final List< ? extends TortenexPrincipalImpl> principals)
    {
        final List<TortenexPrincipal> collection = new ArrayList<TortenexPrincipal>(principals.size());
        for (final TortenexPrincipalImpl principal : principals)
        {
            collection.add(toPublicFormat(principal));
        }
        return collection;
    }

    /**
     * The loop variable is UserPrincipalImpl, so the user overload is called directly without
     * dispatching; a null element becomes a null entry, and the same holds for
     * groupsToPublicFormat.
     */
    public static List<UserPrincipal> usersToPublicFormat(final List<UserPrincipalImpl> principals)
    {
        final List<UserPrincipal> collection = new ArrayList<UserPrincipal>(principals.size());
        for (final UserPrincipalImpl principal : principals)
        {
            collection.add(toPublicFormat(principal));
        }
        return collection;
    }

    public static List<GroupPrincipal> groupsToPublicFormat(final List<GroupPrincipalImpl> principals)
    {
        final List<GroupPrincipal> collection = new ArrayList<GroupPrincipal>(principals.size());
        for (final GroupPrincipalImpl principal : principals)
        {
            collection.add(toPublicFormat(principal));
        }
        return collection;
    }

    public static com.tortenex.server.util.Guid convert(final Guid guid)
    {
        if (guid == null)
        {
            return null;
        }
        return new com.tortenex.server.util.Guid(guid.toString());
    }

    /**
     * Returns a new list in input order, built from each element's string form; an empty input
     * gives an empty list.
     */
    public static List<com.tortenex.server.util.Guid> convert(final List<Guid> guids)
    {
        final ArrayList<com.tortenex.server.util.Guid> result = new ArrayList<com.tortenex.server.util.Guid>();
        for (final Guid guid : guids)
        {
            result.add(new com.tortenex.server.util.Guid(guid.toString()));
        }
        return result;
    }

    /**
     * Reverse of the single convert: the public Guid is rebuilt from the server Guid's string
     * form.
     */
    public static Guid toPublicFormat(final com.tortenex.server.util.Guid guid)
    {
        if (guid == null)
        {
            return null;
        }
        return new Guid(guid.toString());
    }

    /**
     * All members are static, so the private constructor keeps the class from being instantiated.
     */
    private ConversionUtil()
    {
    }
}
