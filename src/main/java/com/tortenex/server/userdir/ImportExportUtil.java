/*
 * Exports users and groups from a UserDirectoryImpl to a stream, and imports them back, in either
 * the STDF text format (BOM, header line, name row, type row, then escaped data rows) or a
 * semicolon-separated CSV layout. The export methods choose columns through an EnumSet of
 * attributes. The name-row writers and the row writers walk those attributes in the same order, so
 * headers line up with values. The import methods first call isStdf, which peeks at the stream and
 * resets it, then pass the stream to a format-specific parser that fills maps keyed by principal
 * or by composite name. Those maps go to the directory's import method, which appends to the
 * report text that is returned to the caller.
 */
package com.tortenex.server.userdir;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ldap.CompositeName;
import com.tortenex.server.util.Guid;
import com.tortenex.server.util.Pair;
import com.tortenex.server.util.StringUtil;
import com.tortenex.ws.userdir.TortenexTextDataFormatter;
import com.tortenex.ws.userdir.TortenexTextDataParser;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;

/**
 * Holds no state apart from the logger; every method is static and the private constructor
 * prevents instances.
 */
public final class ImportExportUtil
{
	/**
	 * These are the three member column names shared by user and group members. The group export
	 * writes them after the group attribute columns, and the group importers find member data by
	 * the same strings.
	 */
	private static final String MEMBER_TYPE = "Member type";
	private static final String MEMBER_DOMAIN_NAME = "Member domain name";
	private static final String MEMBER_NAME = "Member name";

	/**
	 * Export picks columns by which of these constants are in an EnumSet. The importers use each
	 * constant's column name to find the matching header, ignoring case and surrounding
	 * whitespace.
	 */
	private static enum UserAttribute
	{
		USER_NAME("Username"),
		PASSWORD_HASH("Password"),
		GUID("Guid"),
		DOMAIN_NAME("Domain name"),
		DISPLAY_NAME("Display name"),
		EMAIL("Email");

		private final String m_columnName;

		private UserAttribute(final String columnName)
		{
			m_columnName = columnName;
		}

		public String getColumnName()
		{
			return m_columnName;
		}
	}

	/**
	 * MEMBER_USERS and MEMBER_GROUPS have no column name. They only mark in the EnumSet whether
	 * member rows of that kind are written, and either one being present adds the three shared
	 * member columns instead of a column of its own.
	 */
	private static enum GroupAttribute
	{
		GROUP_NAME("Group name"),
		MEMBER_USERS(null),
		MEMBER_GROUPS(null),
		GUID("Guid"),
		DOMAIN_NAME("Domain name"),
		DISPLAY_NAME("Display name"),
		EMAIL("Email");

		private final String m_columnName;

		private GroupAttribute(final String columnName)
		{
			m_columnName = columnName;
		}

		public String getColumnName()
		{
			return m_columnName;
		}
	}

	private static final Logger s_log = LogManager.getLogger(ImportExportUtil.class.getName());

	private ImportExportUtil()
	{
		// Prohibit instantiation
	}

	/**
	 * Writes one row per user returned by the directory. The password hash and GUID columns are
	 * dropped unless requested; username, domain, display name and email are always written,
	 * because the set starts from every constant. writeNameRow only matters for CSV, since STDF
	 * always writes its name and type rows.
	 */
	public static void exportUsers(final UserDirectoryImpl userDirectory, final boolean stdf, final boolean includePasswords,
			final boolean includeGuids, final boolean writeNameRow, final OutputStream os) throws IOException
	{
		final EnumSet<UserAttribute> attributes = EnumSet.allOf(UserAttribute.class);
		if (!includePasswords)
		{
			attributes.remove(UserAttribute.PASSWORD_HASH);
		}
		if (!includeGuids)
		{
			attributes.remove(UserAttribute.GUID);
		}

		List<Pair<UserPrincipalImpl, String>> users = null;
		try
		{
			users = userDirectory.getUserPrincipalsAndPasswordHashes();
		}
		catch (final DirectoryException e)
		{
			// Directory failures are rethrown as IOException, so callers handle a single exception
			// type for the whole export.
			throw new IOException("Error retrieving users", e);
		}

		// The writer holds text in its buffers until the close at the end of the method, and that
		// close also closes os.
		final BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
		if (stdf)
		{
			// These bytes go straight to os, ahead of everything bw is still buffering. The
			// importer's isStdf rejects an STDF header that is not preceded by these bytes.
			os.write(new byte[] { -17, -69, -65 }); // EF BB BF UTF8 Byte Order Mark (BOM)
			// The header must match, including its trailing semicolon, the exact line isStdf
			// compares against; otherwise the file is read back as CSV.
			bw.write("\\! filetype=Tortenex.DataFormat.Text; version=1.0;\r\n");

			// In STDF the name and type rows are always written. The type row has one "String;"
			// per selected attribute, for example four when passwords and GUIDs are both excluded.
			writeUserNameRow(bw, attributes, stdf);
			writeColumnTypeRow(bw, attributes.size());

			for (final Pair<UserPrincipalImpl, String> userAndPassword : users)
			{
				final UserPrincipalImpl user = userAndPassword.getFirst();
				// The column order here must match writeUserNameRow: name, domain, password, GUID,
				// display name, email. Each value is escaped and followed by a semicolon, so every
				// row ends with a separator.
				bw.write(TortenexTextDataFormatter.escapeString(user.getName()));
				bw.write(";");
				if (attributes.contains(UserAttribute.DOMAIN_NAME))
				{
					bw.write(TortenexTextDataFormatter.escapeString(user.getDomainName()));
					bw.write(";");
				}
				if (attributes.contains(UserAttribute.PASSWORD_HASH))
				{
					final String passwordHash = userAndPassword.getSecond();
					// A missing hash is written as \? rather than as an empty value. The STDF
					// import path checks the password and email fields for null before trimming
					// them.
					if (passwordHash != null)
					{
						// replaceLegacyPrefixes changes only the text that is written, not the
						// hash held by the directory.
						bw.write(TortenexTextDataFormatter.escapeString(replaceLegacyPrefixes(passwordHash)));
					}
					else
					{
						bw.write("\\?");
					}
					bw.write(";");
				}
				if (attributes.contains(UserAttribute.GUID))
				{
					// This string form is what the importer later passes to the Guid constructor
					// when includeGuids is set.
					bw.write(TortenexTextDataFormatter.escapeString(user.getGuid().toString()));
					bw.write(";");
				}
				if (attributes.contains(UserAttribute.DISPLAY_NAME))
				{
					bw.write(TortenexTextDataFormatter.escapeString(user.getDisplayName()));
					bw.write(";");
				}
				if (attributes.contains(UserAttribute.EMAIL))
				{
					final String email = user.getEmail();
					if (email != null)
					{
						bw.write(TortenexTextDataFormatter.escapeString(email));
					}
					else
					{
						bw.write("\\?");
					}
					bw.write(";");
				}
				bw.write("\r\n");
			}
		}
		else
		{
			// CSV rows put " ; " between fields, with no separator after the last field and no
			// escaping. The importers trim every field, so the padding spaces do not reach the
			// parsed values.
			if (writeNameRow)
			{
				writeUserNameRow(bw, attributes, stdf);
			}

			for (final Pair<UserPrincipalImpl, String> userAndPassword : users)
			{
				final UserPrincipalImpl user = userAndPassword.getFirst();

				bw.write(user.getName());

				if (attributes.contains(UserAttribute.DOMAIN_NAME))
				{
					bw.write(" ; ");
					bw.write(user.getDomainName());
				}

				if (attributes.contains(UserAttribute.PASSWORD_HASH))
				{
					bw.write(" ; ");
					final String passwordHash = userAndPassword.getSecond();
					// A null hash leaves the cell empty after its separator, so the column count
					// stays the same.
					if (passwordHash != null)
					{
						bw.write(replaceLegacyPrefixes(passwordHash));
					}
				}

				if (attributes.contains(UserAttribute.GUID))
				{
					bw.write(" ; ");
					bw.write(user.getGuid().toString());
				}
				if (attributes.contains(UserAttribute.DISPLAY_NAME))
				{
					bw.write(" ; ");
					bw.write(user.getDisplayName());
				}
				if (attributes.contains(UserAttribute.EMAIL))
				{
					bw.write(" ; ");
					final String email = user.getEmail();
					if (email != null)
					{
						bw.write(email);
					}
				}

				bw.write("\r\n");
			}
		}
		// Closing flushes the buffered text and also closes the caller's stream.
		bw.close();
	}

	/**
	 * Writes every group from getGroupHierarchy as one row. When members are requested, each group
	 * row is followed by one row per member of the selected kinds. includeGuids removes only the
	 * GUID column; domain, display name and email are always present.
	 */
	public static void exportGroups(final UserDirectoryImpl userDirectory, final boolean stdf, final boolean includeGroupMembers,
			final boolean includeUserMembers, final boolean includeGuids, final boolean writeGroupNameRow, final OutputStream os) throws IOException
	{
		final EnumSet<GroupAttribute> attributes = EnumSet.allOf(GroupAttribute.class);
		if (!includeGroupMembers)
		{
			attributes.remove(GroupAttribute.MEMBER_GROUPS);
		}
		if (!includeUserMembers)
		{
			attributes.remove(GroupAttribute.MEMBER_USERS);
		}
		if (!includeGuids)
		{
			attributes.remove(GroupAttribute.GUID);
		}

		// Either member flag adds the three shared member columns. Group rows then need three
		// empty member cells so that every row has the same width.
		final boolean includeMembers = includeGroupMembers || includeUserMembers;

		Map<GroupPrincipalImpl, List<TortenexPrincipalImpl>> groups = null;
		try
		{
			groups = userDirectory.getGroupHierarchy();
		}
		catch (final DirectoryException e)
		{
			throw new IOException("Error retrieving groups", e);
		}

		final BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
		if (stdf)
		{
			os.write(new byte[] { -17, -69, -65 }); // EF BB BF UTF8 Byte Order Mark (BOM)
			bw.write("\\! filetype=Tortenex.DataFormat.Text; version=1.0;\r\n");

			writeGroupNameRow(bw, attributes, stdf);

			// attributes.size() also counts the member flags, which have no column, so each one
			// present is subtracted and the three member columns are added. With every flag on
			// this gives 7 - 2 + 3 = 8; with only user members and no GUIDs it gives 5 - 1 + 3 =
			// 7.
			int numColumns = attributes.size();
			if (includeMembers)
			{
				if (includeGroupMembers)
				{
					numColumns--;
				}
				if (includeUserMembers)
				{
					numColumns--;
				}
				numColumns += 3;
			}

			writeColumnTypeRow(bw, numColumns);

			for (final Map.Entry<GroupPrincipalImpl, List<TortenexPrincipalImpl>> groupRelation : groups.entrySet())
			{
				final GroupPrincipalImpl group = groupRelation.getKey();

				// writeGroup leaves the row open. The branch below finishes it either with a line
				// break alone or with empty member cells followed by a line break.
				writeGroup(attributes, bw, stdf, group);

				if (!includeMembers)
				{
					bw.write("\r\n"); // The previous row was the group
				}
				else
				{
					// Three \? markers fill member name, member domain and member type on the
					// group row. With the member name null, the importer treats the row as having
					// no member, provided the type and domain are null too.
					bw.write("\\?");
					bw.write(";");
					bw.write("\\?");
					bw.write(";");
					bw.write("\\?");
					bw.write(";");
					bw.write("\r\n"); // The previous row was the group

					// Members of a kind that was not requested are skipped, and a member that is
					// neither a group nor a user principal is never written.
					for (final TortenexPrincipalImpl member : groupRelation.getValue())
					{
						if (includeGroupMembers && member instanceof GroupPrincipalImpl)
						{
							writeMember(attributes, bw, stdf, group, member, "group");
						}
						else if (includeUserMembers && member instanceof UserPrincipalImpl)
						{
							writeMember(attributes, bw, stdf, group, member, "user");
						}
					}
				}
			}
		}
		else
		{
			if (writeGroupNameRow)
			{
				// In CSV the name row is optional; without it the importer infers the layout from
				// the field count of the first line.
				writeGroupNameRow(bw, attributes, stdf);
			}

			for (final Map.Entry<GroupPrincipalImpl, List<TortenexPrincipalImpl>> groupRelation : groups.entrySet())
			{
				final GroupPrincipalImpl group = groupRelation.getKey();

				writeGroup(attributes, bw, stdf, group);

				if (!includeMembers)
				{
					bw.write("\r\n"); // The previous row was the group
				}
				else
				{
					// Empty member name, member domain name and member type columns for the group row
					bw.write(" ; ; ;");
					bw.write("\r\n"); // The previous row was the group

					for (final TortenexPrincipalImpl member : groupRelation.getValue())
					{
						if (includeGroupMembers && member instanceof GroupPrincipalImpl)
						{
							writeMember(attributes, bw, stdf, group, member, "group");
						}
						else if (includeUserMembers && member instanceof UserPrincipalImpl)
						{
							writeMember(attributes, bw, stdf, group, member, "user");
						}
					}
				}
			}
		}
		bw.close();
	}

	/**
	 * Collects users from the stream into a map from principal to password or hash, then passes
	 * that map to the directory together with the report. The report starts with a timestamp and a
	 * line describing the password mode. includePasswords and includeGuids make the matching
	 * column mandatory, and hasNameRow is used only for CSV input.
	 */
	public static String importUsers(final UserDirectoryImpl userDirectory, final boolean includePasswords, final boolean hashPasswords,
			final boolean includeGuids, final boolean hasNameRow, final BufferedInputStream is)
			throws MissingPasswordsException, ParseException, IOException, DirectoryException
	{
		final StringBuilder reportBuilder = new StringBuilder();
		reportBuilder.append("User import started ");
		// SimpleDateFormat with no pattern uses the default locale's short date and time style.
		reportBuilder.append(new SimpleDateFormat().format(new Date()));
		reportBuilder.append("\r\n");
		if (includePasswords)
		{
			// hashPasswords is passed on to the directory; the report treats true as meaning the
			// file holds clear-text passwords that are still to be hashed.
			if (hashPasswords)
			{
				reportBuilder.append("Importing users with clear-text passwords");
			}
			else
			{
				reportBuilder.append("Importing users with hashed passwords");
			}
		}
		else
		{
			reportBuilder.append("Importing users without passwords");
		}
		reportBuilder.append("\r\n");

		final HashMap<UserPrincipalImpl, String> users = new HashMap<UserPrincipalImpl, String>();

		// isStdf leaves the stream reset to its mark at the start, so either parser reads from the
		// first byte, including any BOM.
		if (isStdf(is))
		{
			final String msg = "Reading STDF document";
			reportBuilder.append(msg);
			reportBuilder.append("\r\n\r\n");
			s_log.debug(msg);

			// The parser consumes the rest of the stream and fills users in place.
			parseUsersStdf(is, users, includePasswords, includeGuids);
		}
		else
		{
			final String msg = "Reading CSV document";
			reportBuilder.append(msg);
			reportBuilder.append("\r\n\r\n");
			s_log.debug(msg);

			parseUsersCsv(is, users, includePasswords, includeGuids, hasNameRow);
		}

		// Nothing reaches the directory until the whole file has parsed, because every parse error
		// is thrown before this call.
		userDirectory.importUsers(users, hashPasswords, reportBuilder);
		return reportBuilder.toString();
	}

	/**
	 * Groups, their member-group names and their member-user names are parsed into separate maps
	 * keyed by composite name (name plus domain) and passed together to the directory. The two
	 * member flags decide both which member rows are kept and whether the member columns are
	 * required.
	 */
	public static String importGroups(final UserDirectoryImpl userDirectory, final boolean includeGroupMembers, final boolean includeUserMembers,
			final boolean includeGuids, final boolean hasNameRow, final BufferedInputStream is) throws ParseException, MissingMemberGroupsException, IOException,
			DirectoryException
	{
		final boolean includeMembers = includeGroupMembers || includeUserMembers;

		final StringBuilder reportBuilder = new StringBuilder();

		reportBuilder.append("Group import started ");
		reportBuilder.append(new SimpleDateFormat().format(new Date()));
		reportBuilder.append("\r\n");
		if (includeMembers)
		{
			// With both flags set this builds "Importing groups with member groups and member
			// users"; with one flag set it builds only that half.
			reportBuilder.append("Importing groups with ");

			if (includeGroupMembers)
			{
				reportBuilder.append("member groups");
			}

			if (includeGroupMembers && includeUserMembers)
			{
				reportBuilder.append(" and ");
			}

			if (includeUserMembers)
			{
				reportBuilder.append("member users");
			}
		}
		else
		{
			reportBuilder.append("Importing groups without members");
		}
		reportBuilder.append("\r\n");

		// Groups are keyed by name and domain, so the repeated rows for one group (its own row
		// plus one per member) yield a single principal.
		final HashMap<CompositeName, GroupPrincipalImpl> groups = new HashMap<CompositeName, GroupPrincipalImpl>();

		// Each map goes from a group's composite name to the set of composite names of its member
		// groups or member users. The sets absorb duplicate member rows.
		final HashMap<CompositeName, HashSet<CompositeName>> memberGroupMap = new HashMap<CompositeName, HashSet<CompositeName>>();
		final HashMap<CompositeName, HashSet<CompositeName>> memberUserMap = new HashMap<CompositeName, HashSet<CompositeName>>();

		if (isStdf(is))
		{
			final String msg = "Reading STDF document";
			reportBuilder.append(msg);
			reportBuilder.append("\r\n\r\n");
			s_log.debug(msg);

			parseGroupsStdf(is, groups, memberGroupMap, memberUserMap, includeGroupMembers, includeUserMembers, includeGuids);
		}
		else
		{
			final String msg = "Reading CSV document";
			reportBuilder.append(msg);
			reportBuilder.append("\r\n\r\n");
			s_log.debug(msg);

			parseGroupsCsv(is, groups, memberGroupMap, memberUserMap, includeGroupMembers, includeUserMembers, includeGuids, hasNameRow);
		}

		// Only the group values are passed on; the composite-name keys served only to merge
		// repeated rows during parsing.
		userDirectory.importGroups(new HashSet<GroupPrincipalImpl>(groups.values()), memberGroupMap, memberUserMap, reportBuilder);

		return reportBuilder.toString();
	}

	/**
	 * Reads STDF input through TortenexTextDataParser, which supplies the name row, the type row
	 * and then the data rows. Columns are found by name, so their order in the file does not
	 * matter. Every row, however, must have exactly as many fields as there are recognised
	 * columns.
	 */
	private static void parseUsersStdf(final BufferedInputStream bis, final HashMap<UserPrincipalImpl, String> users, final boolean includePasswords,
			final boolean includeGuids) throws IOException, MissingPasswordsException, ParseException
	{
		final TortenexTextDataParser parser = new TortenexTextDataParser(bis);
		final String[] columnNames = parser.getColumnNames();
		final String[] columnTypes = parser.getColumnTypeNames();

		final int usernameIndex = getColumnIndex(UserAttribute.USER_NAME.getColumnName(), columnNames);
		final int passwordIndex = getColumnIndex(UserAttribute.PASSWORD_HASH.getColumnName(), columnNames);
		final int guidIndex = getColumnIndex(UserAttribute.GUID.getColumnName(), columnNames);
		final int domainNameIndex = getColumnIndex(UserAttribute.DOMAIN_NAME.getColumnName(), columnNames);
		final int displayNameIndex = getColumnIndex(UserAttribute.DISPLAY_NAME.getColumnName(), columnNames);
		final int emailIndex = getColumnIndex(UserAttribute.EMAIL.getColumnName(), columnNames);

		if (usernameIndex < 0)
		{
			throw new ParseException("No '" + UserAttribute.USER_NAME.getColumnName() + "' column provided on row #2");
		}
		// MissingPasswordsException carries 2, the number of the name row, as the CSV parser also
		// does.
		if (includePasswords && passwordIndex < 0)
		{
			throw new MissingPasswordsException(2);
		}
		if (includeGuids && guidIndex < 0)
		{
			throw new ParseException("No '" + UserAttribute.GUID.getColumnName() + "' column provided on row #2");
		}

		// Counts one column for the username plus one for each recognised optional column. This
		// count is both the number of type entries checked and the exact field count required in
		// each row.
		int numColumns = 1;
		numColumns += passwordIndex >= 0 ? 1 : 0;
		numColumns += guidIndex >= 0 ? 1 : 0;
		numColumns += domainNameIndex >= 0 ? 1 : 0;
		numColumns += displayNameIndex >= 0 ? 1 : 0;
		numColumns += emailIndex >= 0 ? 1 : 0;

		// Only the first numColumns type entries are checked, and each one must be "String",
		// ignoring case.
		for (int i = 0; i < numColumns; i++)
		{
			checkColumnType(columnTypes, i);
		}

		int lineNo = 4;
		try
		{
			final Iterator<TortenexTextDataParser.Row> iter = parser.getRowIterator();
			while (iter.hasNext())
			{
				final String[] fields = iter.next().getValuesAsStringArray();

				// A row with extra or missing fields is rejected rather than partly read. This
				// includes rows that carry columns the name row named but this code does not
				// recognise.
				if (fields.length != numColumns)
				{
					throw new ParseException("Incorrect number of columns in line #" + lineNo + ": expected " + numColumns + ", was " + fields.length);
				}

				final String username = fields[usernameIndex].trim();
				String passwordOrHash = null;
				if (includePasswords)
				{
					// Password and email fields may be null, since the exporter writes \? for
					// missing values, so they are null-checked before trimming; the other fields
					// are trimmed directly.
					passwordOrHash = fields[passwordIndex] != null ? fields[passwordIndex].trim() : null;
				}
				// Without includeGuids a fresh Guid is created for each user, even when the file
				// has a GUID column, so the GUIDs in the file are ignored.
				Guid guid = new Guid();
				if (includeGuids)
				{
					guid = new Guid(fields[guidIndex].trim());
				}
				// Without a domain column, every user is placed in TORTENEX.
				String domainName = "TORTENEX";
				if (domainNameIndex >= 0)
				{
					domainName = fields[domainNameIndex].trim();
				}
				// The display name falls back to the username only when the column is absent; a
				// present but empty column gives an empty display name.
				String displayName = username;
				if (displayNameIndex >= 0)
				{
					displayName = fields[displayNameIndex].trim();
				}
				String email = null;
				if (emailIndex >= 0)
				{
					email = fields[emailIndex] != null ? fields[emailIndex].trim() : null;
				}

				// The boolean and null constructor arguments are the same for every imported user.
				// The value stored for each principal is the password or hash, or null when
				// passwords are excluded.
				users.put(new UserPrincipalImpl(guid, username, domainName, null, displayName, email, true, false, null, false), passwordOrHash);

				lineNo++;
			}
		}
		catch (final IOException | RuntimeException e)
		{
			// Any I/O or runtime failure inside the loop, such as trimming a null username,
			// becomes a ParseException that names the current line.
			throw new ParseException("Error parsing line #" + lineNo + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Finds columns the same way as the user STDF parser, plus the three member columns. Each row
	 * names a group: the first row seen for a given name and domain creates the group, and any row
	 * may also carry one member, which is routed to the member-group or member-user map.
	 */
	private static void parseGroupsStdf(final BufferedInputStream bis, final HashMap<CompositeName, GroupPrincipalImpl> groups,
			final HashMap<CompositeName, HashSet<CompositeName>> memberGroupMap, final HashMap<CompositeName, HashSet<CompositeName>> memberUserMap,
			final boolean includeGroupMembers, final boolean includeUserMembers, final boolean includeGuids) throws IOException, ParseException,
			MissingMemberGroupsException
	{
		final boolean includeMembers = includeGroupMembers || includeUserMembers;

		final TortenexTextDataParser parser = new TortenexTextDataParser(bis);
		final String[] columnNames = parser.getColumnNames();
		final String[] columnTypes = parser.getColumnTypeNames();

		final int groupNameIndex = getColumnIndex(GroupAttribute.GROUP_NAME.getColumnName(), columnNames);
		final int guidIndex = getColumnIndex(GroupAttribute.GUID.getColumnName(), columnNames);
		final int domainNameIndex = getColumnIndex(GroupAttribute.DOMAIN_NAME.getColumnName(), columnNames);
		final int displayNameIndex = getColumnIndex(GroupAttribute.DISPLAY_NAME.getColumnName(), columnNames);
		final int emailIndex = getColumnIndex(GroupAttribute.EMAIL.getColumnName(), columnNames);
		final int memberNameIndex = getColumnIndex(MEMBER_NAME, columnNames);
		final int memberDomainNameIndex = getColumnIndex(MEMBER_DOMAIN_NAME, columnNames);
		final int memberTypeIndex = getColumnIndex(MEMBER_TYPE, columnNames);

		if (groupNameIndex < 0)
		{
			throw new ParseException("No '" + GroupAttribute.GROUP_NAME.getColumnName() + "' column provided on row #2");
		}
		// The member name and member type columns are required once any member kind is requested.
		// The member domain column stays optional and defaults to the fixed default domain.
		if (includeMembers && memberNameIndex < 0)
		{
			throw new ParseException("No '" + MEMBER_NAME + "' column provided on row #2");
		}
		if (includeMembers && memberTypeIndex < 0)
		{
			throw new ParseException("No '" + MEMBER_TYPE + "' column provided on row #2");
		}
		if (includeGuids && guidIndex < 0)
		{
			throw new ParseException("No '" + GroupAttribute.GUID.getColumnName() + "' column provided on row #2");
		}

		// Example: a file with all eight columns gives numColumns 8, which every row must then
		// match.
		int numColumns = 1;
		numColumns += guidIndex >= 0 ? 1 : 0;
		numColumns += domainNameIndex >= 0 ? 1 : 0;
		numColumns += displayNameIndex >= 0 ? 1 : 0;
		numColumns += emailIndex >= 0 ? 1 : 0;
		numColumns += memberNameIndex >= 0 ? 1 : 0;
		numColumns += memberDomainNameIndex >= 0 ? 1 : 0;
		numColumns += memberTypeIndex >= 0 ? 1 : 0;

		for (int i = 0; i < numColumns; i++)
		{
			checkColumnType(columnTypes, i);
		}

		int lineNo = 4;
		try
		{
			final Iterator<TortenexTextDataParser.Row> iter = parser.getRowIterator();
			while (iter.hasNext())
			{
				final String[] fields = iter.next().getValuesAsStringArray();

				if (fields.length != numColumns)
				{
					throw new ParseException("Incorrect number of columns in line #" + lineNo + ": expected " + numColumns + ", was " + fields.length);
				}

				final String groupName = fields[groupNameIndex].trim();
				String domainName = "TORTENEX";
				if (domainNameIndex >= 0)
				{
					domainName = fields[domainNameIndex].trim();
				}

				// Within one import a group's identity is its name plus its domain, so the same
				// name in two domains gives two groups.
				final CompositeName compositeName = new CompositeName(groupName, domainName);

				// Later rows for the same group only add members, and their GUID, display name and
				// email cells are ignored. This fits the exporter's member rows, which leave those
				// cells empty.
				if (!groups.containsKey(compositeName))
				{
					Guid guid = new Guid();
					if (includeGuids)
					{
						guid = new Guid(fields[guidIndex].trim());
					}
					String displayName = groupName;
					if (displayNameIndex >= 0)
					{
						displayName = fields[displayNameIndex].trim();
					}
					String email = null;
					if (emailIndex >= 0)
					{
						email = fields[emailIndex] != null ? fields[emailIndex].trim() : null;
					}
					// Imported groups get null for the fourth argument and false for both flags.
					groups.put(compositeName, new GroupPrincipalImpl(guid, groupName, domainName, null, displayName, email, false, false));
				}

				if (includeMembers)
				{
					// These fields may be null, as on the exporter's group rows, which carry \? in
					// all three member cells.
					final String memberName = fields[memberNameIndex] != null ? fields[memberNameIndex].trim() : null;
					final String memberType = fields[memberTypeIndex] != null ? fields[memberTypeIndex].trim() : null;
					String memberDomainName = "TORTENEX";
					if (memberDomainNameIndex >= 0)
					{
						memberDomainName = fields[memberDomainNameIndex] != null ? fields[memberDomainNameIndex].trim() : null;
					}

					// A row with a member name adds a member. A row with no member name is valid
					// only if the type and, where its column exists, the member domain are null as
					// well. For example, a group row with \?;\?;\? passes, while a row that has a
					// type but no name throws.
					if (memberName != null)
					{
						final CompositeName memberUserAndDomainName = new CompositeName(memberName, memberDomainName);
						addMember(compositeName, memberUserAndDomainName, memberType, memberGroupMap, memberUserMap, includeGroupMembers, includeUserMembers, lineNo);
					}
					else if (memberType != null || (memberDomainNameIndex >= 0 && memberDomainName != null))
					{
						throw new ParseException("Invalid member principal in line #" + lineNo + ": the type and domain name may not be null.");
					}
				}

				lineNo++;
			}
		}
		catch (final IOException | RuntimeException e)
		{
			// Any I/O or runtime failure inside the loop becomes a ParseException carrying the
			// line number.
			throw new ParseException("Error parsing line #" + lineNo + ": " + e.getMessage(), e);
		}
	}

	/**
	 * The CSV variant skips any BOM, reads lines with a BufferedReader and splits them on ";". It
	 * locates columns from an optional name row, or infers them from the field count of the first
	 * line. Rows are then handled as in the STDF parser, except that empty member cells count as
	 * missing.
	 */
	private static void parseGroupsCsv(final BufferedInputStream bis, final HashMap<CompositeName, GroupPrincipalImpl> groups,
			final HashMap<CompositeName, HashSet<CompositeName>> memberGroupMap, final HashMap<CompositeName, HashSet<CompositeName>> memberUserMap,
			final boolean includeGroupMembers, final boolean includeUserMembers, final boolean includeGuids, final boolean hasNameRow) throws IOException,
			MissingMemberGroupsException, ParseException
	{
		final boolean includeMembers = includeGroupMembers || includeUserMembers;
		// Lines are numbered from 1; when a name row is present, lineNo becomes 2 for the first
		// data line.
		int lineNo = 1;
		try
		{
			consumeUtf8Bom(bis);
			final BufferedReader br = new BufferedReader(new InputStreamReader(bis, "UTF-8"));

			String line = br.readLine();

			int groupNameIndex = -1;
			int guidIndex = -1;
			int domainNameIndex = -1;
			int displayNameIndex = -1;
			int emailIndex = -1;
			int memberNameIndex = -1;
			int memberDomainNameIndex = -1;
			int memberTypeIndex = -1;

			if (hasNameRow)
			{
				if (line == null)
				{
					throw new ParseException("No name row provided");
				}

				// The name row is split without a limit, so trailing empty names are dropped. Data
				// rows are split with limit -1 so trailing empty cells still count; for example
				// "a;b;" gives three fields.
				final String[] columnNames = line.split(";");
				groupNameIndex = getColumnIndex(GroupAttribute.GROUP_NAME.getColumnName(), columnNames);
				guidIndex = getColumnIndex(GroupAttribute.GUID.getColumnName(), columnNames);
				domainNameIndex = getColumnIndex(GroupAttribute.DOMAIN_NAME.getColumnName(), columnNames);
				displayNameIndex = getColumnIndex(GroupAttribute.DISPLAY_NAME.getColumnName(), columnNames);
				emailIndex = getColumnIndex(GroupAttribute.EMAIL.getColumnName(), columnNames);
				memberNameIndex = getColumnIndex(MEMBER_NAME, columnNames);
				memberDomainNameIndex = getColumnIndex(MEMBER_DOMAIN_NAME, columnNames);
				memberTypeIndex = getColumnIndex(MEMBER_TYPE, columnNames);

				line = br.readLine();
				lineNo++;
			}
			else
			{
				// We rely on the fact that the names are always sorted in the order of
				// 1. GroupName
				// 2. Domain Name
				// 3. Guid
				// 4. Display Name
				// 5. Email
				// 6. Member Name
				// 7. Member Domain Name
				// 8. Member Type

				final String[] fields = line != null ? line.split(";", -1) : new String[0];

				// Without a name row the layout is guessed from the first line's field count, and
				// counts of 1, 3, 4, 5, and 7 or more are accepted. An empty file gives zero
				// fields, and 2 or 6 fields match no layout; all of these throw.
				if (fields.length == 1)
				{
					// No name row given and only a group name -> group name + domainname default
					groupNameIndex = 0;
				}
				else if (fields.length == 3)
				{
					// No name row given and only group name, member name and member type -> group name + domainname default
					groupNameIndex = 0;
					memberNameIndex = 1;
					memberTypeIndex = 2;
				}
				else if (fields.length == 4)
				{
					// No name row given and only group name, domain name, display name and email
					groupNameIndex = 0;
					domainNameIndex = 1;
					displayNameIndex = 2;
					emailIndex = 3;
				}
				else if (fields.length == 5)
				{
					// No name row given and only group name, domain name, guid, display name and email
					groupNameIndex = 0;
					domainNameIndex = 1;
					guidIndex = 2;
					displayNameIndex = 3;
					emailIndex = 4;
				}
				else if (fields.length == 7)
				{
					// No name row given and only group name, domain name, display name, email, member name, member domain name and member type
					groupNameIndex = 0;
					domainNameIndex = 1;
					displayNameIndex = 2;
					emailIndex = 3;
					memberNameIndex = 4;
					memberDomainNameIndex = 5;
					memberTypeIndex = 6;
				}
				else if (fields.length >= 8)
				{
					// No name row given: group name, domain name, guid, display name, email, member name, member domain name and member type
					groupNameIndex = 0;
					// Eight or more fields select the full layout, but numColumns is then 8, so
					// every line, including the first, must have exactly eight fields.
					domainNameIndex = 1;
					guidIndex = 2;
					displayNameIndex = 3;
					emailIndex = 4;
					memberNameIndex = 5;
					memberDomainNameIndex = 6;
					memberTypeIndex = 7;
				}
				else
				{
					// No name row and no matching case
					throw new ParseException("Unable to determine the included columns - no name row given and the number of columns does not match any known case.");
				}
			}

			// After either path, these checks require the group name, and also require the member
			// columns and the GUID column when they were requested. The messages always cite row
			// #2, whether or not a name row was read.
			if (groupNameIndex < 0)
			{
				throw new ParseException("No 'Group name' column provided on row #2");
			}
			if (includeMembers && memberNameIndex < 0)
			{
				// The name row might not have included a "Member name" entry:
				throw new ParseException("No 'Member name' column provided on row #2");
			}
			if (includeMembers && memberTypeIndex < 0)
			{
				// The name row might not have included a "Member type" entry
				throw new ParseException("No 'Member type' column provided on row #2");
			}

			if (includeGuids && guidIndex < 0)
			{
				// No "Guid" entry
				throw new ParseException("No 'Guid' column provided on row #2");
			}

			// Example: the three-field layout gives 1 plus member name plus member type, which is
			// 3.
			int numColumns = 1;
			numColumns += guidIndex >= 0 ? 1 : 0;
			numColumns += domainNameIndex >= 0 ? 1 : 0;
			numColumns += displayNameIndex >= 0 ? 1 : 0;
			numColumns += emailIndex >= 0 ? 1 : 0;
			numColumns += memberNameIndex >= 0 ? 1 : 0;
			numColumns += memberDomainNameIndex >= 0 ? 1 : 0;
			numColumns += memberTypeIndex >= 0 ? 1 : 0;

			while (line != null)
			{
				final String[] fields = line.split(";", -1);

				if (fields.length != numColumns)
				{
					throw new ParseException("Incorrect number of columns in line #" + lineNo + ": expected " + numColumns + ", was " + fields.length);
				}

				final String groupName = fields[groupNameIndex].trim();
				String domainName = "TORTENEX";
				if (domainNameIndex >= 0)
				{
					domainName = fields[domainNameIndex].trim();
				}

				final CompositeName compositeName = new CompositeName(groupName, domainName);

				if (!groups.containsKey(compositeName))
				{
					Guid guid = new Guid();
					if (includeGuids)
					{
						guid = new Guid(fields[guidIndex].trim());
					}

					String displayName = groupName;
					if (displayNameIndex >= 0)
					{
						displayName = fields[displayNameIndex].trim();
					}

					String email = null;
					if (emailIndex >= 0)
					{
						email = fields[emailIndex] != null ? fields[emailIndex].trim() : null;
					}

					groups.put(compositeName, new GroupPrincipalImpl(guid, groupName, domainName, null, displayName, email, false, false));
				}

				if (includeMembers)
				{
					// split never yields null, so empty cells are turned into null with
					// StringUtil.isEmpty. An empty member cell then means "no member", as \? does
					// in STDF.
					final String memberName = !StringUtil.isEmpty(fields[memberNameIndex]) ? fields[memberNameIndex].trim() : null;
					final String memberType = !StringUtil.isEmpty(fields[memberTypeIndex]) ? fields[memberTypeIndex].trim() : null;
					String memberDomainName = "TORTENEX";
					if (memberDomainNameIndex >= 0)
					{
						memberDomainName = !StringUtil.isEmpty(fields[memberDomainNameIndex]) ? fields[memberDomainNameIndex].trim() : null;
					}

					if (memberName != null)
					{
						final CompositeName memberUserAndDomainName = new CompositeName(memberName, memberDomainName);
						addMember(compositeName, memberUserAndDomainName, memberType, memberGroupMap, memberUserMap, includeGroupMembers, includeUserMembers, lineNo);
					}
					else if (memberType != null || (memberDomainNameIndex >= 0 && memberDomainName != null))
					{
						throw new ParseException("Invalid member principal in line #" + lineNo + ": the type and domain name may not be null.");
					}
				}

				line = br.readLine();
				lineNo++;
			}
		}
		catch (final IOException e)
		{
			// Only IOException is wrapped with the line number here; runtime exceptions leave the
			// method unchanged, unlike in the other three parsers.
			throw new ParseException("Error parsing line #" + lineNo + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Routes one member by its type, matched without regard to case. "group" and "user" go to
	 * their maps only when that kind was requested; otherwise the member is dropped without error.
	 * A null type or any other value fails the whole import and reports the line number.
	 */
	private static void addMember(final CompositeName group, final CompositeName member, final String memberType,
			final HashMap<CompositeName, HashSet<CompositeName>> memberGroupMap, final HashMap<CompositeName, HashSet<CompositeName>> memberUserMap,
			final boolean includeGroupMembers, final boolean includeUserMembers, final int lineNo) throws ParseException
	{
		if ("group".equalsIgnoreCase(memberType))
		{
			if (includeGroupMembers)
			{
				addMember(memberGroupMap, group, member);
			}
		}
		else if ("user".equalsIgnoreCase(memberType))
		{
			if (includeUserMembers)
			{
				addMember(memberUserMap, group, member);
			}
		}
		else
		{
			final String msg;
			if (memberType == null)
			{
				msg = "Member type is null in line #" + lineNo;
			}
			else
			{
				msg = "Unknown member type: '" + memberType + "' in line #" + lineNo;
			}
			s_log.debug(msg);
			throw new ParseException(msg);
		}
	}

	/**
	 * Adds the member to the group's set, creating and storing the set on first use; a duplicate
	 * member leaves the set unchanged.
	 */
	private static void addMember(final Map<CompositeName, HashSet<CompositeName>> memberMap, final CompositeName group, final CompositeName member)
	{
		HashSet<CompositeName> memberGroupNames = memberMap.get(group);
		if (memberGroupNames == null)
		{
			memberGroupNames = new HashSet<CompositeName>();
			memberMap.put(group, memberGroupNames);
		}
		memberGroupNames.add(member);
	}

	/**
	 * The CSV user parser mirrors parseGroupsCsv: it reads an optional name row, or otherwise
	 * guesses the layout from the first line's field count. It then builds one UserPrincipalImpl
	 * per line with the same defaults as the STDF user parser.
	 */
	private static void parseUsersCsv(final BufferedInputStream bis, final HashMap<UserPrincipalImpl, String> users, final boolean includePasswords,
			final boolean includeGuids, final boolean hasNameRow) throws MissingPasswordsException, ParseException
	{
		int lineNo = 1;
		BufferedReader br = null;
		try
		{
			consumeUtf8Bom(bis);
			br = new BufferedReader(new InputStreamReader(bis, "UTF-8"));

			int usernameIndex = -1;
			int passwordIndex = -1;
			int guidIndex = -1;
			int domainNameIndex = -1;
			int displayNameIndex = -1;
			int emailIndex = -1;

			String line = br.readLine();

			if (hasNameRow)
			{
				if (line == null)
				{
					throw new ParseException("No name row provided");
				}

				final String[] columnNames = line.split(";");
				usernameIndex = getColumnIndex(UserAttribute.USER_NAME.getColumnName(), columnNames);
				passwordIndex = getColumnIndex(UserAttribute.PASSWORD_HASH.getColumnName(), columnNames);
				guidIndex = getColumnIndex(UserAttribute.GUID.getColumnName(), columnNames);
				domainNameIndex = getColumnIndex(UserAttribute.DOMAIN_NAME.getColumnName(), columnNames);
				displayNameIndex = getColumnIndex(UserAttribute.DISPLAY_NAME.getColumnName(), columnNames);
				emailIndex = getColumnIndex(UserAttribute.EMAIL.getColumnName(), columnNames);

				line = br.readLine();
				lineNo++;
			}
			else
			{
				// We rely on the fact that the names are always sorted in the order of
				// 1. UserName
				// 2. Domain Name
				// 3. Password Hash
				// 4. Guid
				// 5. Display Name
				// 6. Email

				final String[] fields = line != null ? line.split(";", -1) : new String[0];

				// Without a name row the accepted field counts are 1, 2, 4, 5, and 6 or more; 0
				// (empty input) and 3 throw.
				if (fields.length == 1)
				{
					// No name row given and only username -> username + domainname default
					usernameIndex = 0;
				}
				else if (fields.length == 2)
				{
					// No name row given and only username and domain name
					usernameIndex = 0;
					domainNameIndex = 1;
				}
				else if (fields.length == 4)
				{
					// No name row given and only username, domain name, display name and email
					usernameIndex = 0;
					domainNameIndex = 1;
					displayNameIndex = 2;
					emailIndex = 3;
				}
				else if (fields.length == 5)
				{
					// No name row given and only username, domain name, password or guid, display name and email
					usernameIndex = 0;
					domainNameIndex = 1;
					// With five fields the third column is ambiguous, so includePasswords decides:
					// it is read as the password when passwords are requested and as the GUID
					// otherwise.
					if (includePasswords)
					{
						passwordIndex = 2;
					}
					else
					{
						guidIndex = 2;
					}
					displayNameIndex = 3;
					emailIndex = 4;
				}
				else if (fields.length >= 6)
				{
					// No name row given: username, domain name, password, guid, display name and email
					usernameIndex = 0;
					// Six or more fields select the full layout and numColumns becomes 6, so every
					// line must then have exactly six fields.
					domainNameIndex = 1;
					passwordIndex = 2;
					guidIndex = 3;
					displayNameIndex = 4;
					emailIndex = 5;
				}
				else
				{
					// No name row and no matching case
					throw new ParseException("Unable to determine the included columns - no name row given and the number of columns does not match any known case.");
				}
			}

			if (usernameIndex < 0)
			{
				// The name row might not have included a "UserName" entry:
				throw new ParseException("No '" + UserAttribute.USER_NAME.getColumnName() + "' column provided on row #2");
			}

			// Thrown with 2, matching the "row #2" used in the other messages.
			if (includePasswords && passwordIndex < 0)
			{
				throw new MissingPasswordsException(2);
			}

			if (includeGuids && guidIndex < 0)
			{
				// The name row might not have included a "Guid" entry:
				throw new ParseException("No '" + UserAttribute.GUID.getColumnName() + "' column provided on row #2");
			}

			int numColumns = 1;
			numColumns += passwordIndex >= 0 ? 1 : 0;
			numColumns += guidIndex >= 0 ? 1 : 0;
			numColumns += domainNameIndex >= 0 ? 1 : 0;
			numColumns += displayNameIndex >= 0 ? 1 : 0;
			numColumns += emailIndex >= 0 ? 1 : 0;

			while (line != null)
			{
				final String[] fields = line.split(";", -1);

				if (fields.length != numColumns)
				{
					throw new ParseException("Incorrect number of columns in line #" + lineNo + ": expected " + numColumns + ", was " + fields.length);
				}

				// The per-field rules are the same as in parseUsersStdf, but CSV cells are never
				// null, so an empty password cell gives an empty string rather than null.
				final String username = fields[usernameIndex].trim();
				String passwordOrHash = null;
				if (includePasswords)
				{
					passwordOrHash = fields[passwordIndex] != null ? fields[passwordIndex].trim() : null;
				}

				Guid guid = new Guid();
				if (includeGuids)
				{
					guid = new Guid(fields[guidIndex].trim());
				}

				String domainName = "TORTENEX";
				if (domainNameIndex >= 0)
				{
					domainName = fields[domainNameIndex].trim();
				}

				String displayName = username;
				if (displayNameIndex >= 0)
				{
					displayName = fields[displayNameIndex].trim();
				}

				String email = null;
				if (emailIndex >= 0)
				{
					email = fields[emailIndex] != null ? fields[emailIndex].trim() : null;
				}

				users.put(new UserPrincipalImpl(guid, username, domainName, null, displayName, email, true, false, null, false), passwordOrHash);

				line = br.readLine();
				lineNo++;
			}
		}
		catch (final IOException | RuntimeException e)
		{
			throw new ParseException("Error parsing line #" + lineNo + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Finds a column by name, ignoring case and surrounding whitespace.
	 *
	 * @param columnName
	 *            the name of the column to get an index to
	 * @param columnNames
	 *            the array to search in
	 * @return the index or -1 if not found
	 */
	private static int getColumnIndex(final String columnName, final String[] columnNames)
	{
		// Returns the first match, so a header that appears twice resolves to its leftmost column.
		for (int i = 0; i < columnNames.length; i++)
		{
			if (columnName.equalsIgnoreCase(columnNames[i].trim()))
			{
				return i;
			}
		}
		return -1;
	}

	private static void checkColumnType(final String[] columnTypes, final int columnIndex) throws ParseException
	{
		if (!"String".equalsIgnoreCase(columnTypes[columnIndex]))
		{
			// Column numbers in the message are 1-based; for example, index 0 is reported as
			// column #1.
			throw new ParseException("Invalid type of column #" + (columnIndex + 1) + ": expected 'String', was '" + columnTypes[columnIndex] + "'");
		}
	}

	/**
	 * Leaves bis just after a UTF-8 BOM if the first three bytes are one, and at the start
	 * otherwise. It relies on the stream being at its beginning, which the final reset in isStdf
	 * ensures.
	 */
	private static void consumeUtf8Bom(final BufferedInputStream bis) throws IOException
	{
		// The byte order mark (BOM) "EF BB BF" is uniquely defined for UTF-8 and can safely be ignored
		// Let's consume it if it's there
		bis.mark(3);

		final byte[] buf = new byte[3];
		// A short read, such as on an empty stream, counts as no BOM.
		final int read = bis.read(buf);

		if (read == 3 && buf[0] == -17 && buf[1] == -69 && buf[2] == -65)
		{
			// The BOM is there, skip it
			bis.reset();
			// reset returns to the mark, so skipping three bytes lands just after the BOM. A short
			// skip is only logged and is not treated as an error.
			final long skipped = bis.skip(3);
			if (skipped == 3)
			{
				s_log.trace("Skipping UTF-8 BOM in attachment");
			}
			else
			{
				s_log.debug("Error skipping UTF-8 BOM in attachment");
			}
		}
		else
		{
			// There wasn't a BOM, go back to the beginning
			bis.reset();
		}
	}

	/**
	 * Decides whether the stream is STDF by checking for the exact header line, and resets to the
	 * mark at the stream's start before returning either result. A matching header without a
	 * preceding BOM is an error.
	 */
	private static boolean isStdf(final BufferedInputStream bis) throws IOException
	{
		// If more bytes than this are consumed before reset, the mark becomes invalid and
		// BufferedInputStream.reset throws IOException.
		bis.mark(16384); // High limit since the reader below may read ahead before the stream is reset

		final byte[] buf = new byte[3];
		final int read = bis.read(buf);

		boolean bomPresent = false;
		if (read == 3 && buf[0] == -17 && buf[1] == -69 && buf[2] == -65)
		{
			// The byte order mark (BOM) "EF BB BF" seem to be present
			bomPresent = true;
		}
		else
		{
			// There was no BOM, go back to the beginning
			bis.reset();
		}

		// The reader is not closed, because closing it would close bis; it is dropped once the
		// first line has been compared.
		final BufferedReader br = new BufferedReader(new InputStreamReader(bis, "UTF-8"));
		final String line = br.readLine();

		// A null line (empty stream) does not equal the header, so empty input is treated as CSV.
		if (!"\\! filetype=Tortenex.DataFormat.Text; version=1.0;".equals(line))
		{
			bis.reset();
			return false;
		}
		else
		{
			if (!bomPresent)
			{
				throw new IOException("The document seems to be created using Tortenex Text Data Format (STDF) but lacks the mandatory byte order mark (BOM) - it may have been resaved using an application that doesn't preserve the BOM.");
			}

			// This reset also goes back before the BOM, so the STDF parser receives the complete
			// stream.
			bis.reset();
			return true;
		}
	}

	/**
	 * Affects only exported text; both exporters call this on non-null hashes.
	 */
	private static String replaceLegacyPrefixes(final String passwordHash)
	{
		// Replaces the legacy DLE character (0x10) in the hash with 'A' before export
		return StringUtil.isEmpty(passwordHash) ? passwordHash : passwordHash.replace('\u0010', 'A');
	}

	/**
	 * Writes the user header row in the same column order as the data rows: username, domain,
	 * password, GUID, display name, email, skipping any that are not selected. STDF names each end
	 * with ";", while CSV names are joined by " ; ".
	 */
	private static void writeUserNameRow(final BufferedWriter bw, final EnumSet<UserAttribute> attributes, final boolean useSTDF) throws IOException
	{
		if (useSTDF)
		{
			bw.write(UserAttribute.USER_NAME.getColumnName() + ";");
			if (attributes.contains(UserAttribute.DOMAIN_NAME))
			{
				bw.write(UserAttribute.DOMAIN_NAME.getColumnName() + ";");
			}
			if (attributes.contains(UserAttribute.PASSWORD_HASH))
			{
				bw.write(UserAttribute.PASSWORD_HASH.getColumnName() + ";");
			}
			if (attributes.contains(UserAttribute.GUID))
			{
				bw.write(UserAttribute.GUID.getColumnName() + ";");
			}
			if (attributes.contains(UserAttribute.DISPLAY_NAME))
			{
				bw.write(UserAttribute.DISPLAY_NAME.getColumnName() + ";");
			}
			if (attributes.contains(UserAttribute.EMAIL))
			{
				bw.write(UserAttribute.EMAIL.getColumnName() + ";");
			}
		}
		else
		{
			bw.write(UserAttribute.USER_NAME.getColumnName());
			if (attributes.contains(UserAttribute.DOMAIN_NAME))
			{
				bw.write(" ; " + UserAttribute.DOMAIN_NAME.getColumnName());
			}
			if (attributes.contains(UserAttribute.PASSWORD_HASH))
			{
				bw.write(" ; " + UserAttribute.PASSWORD_HASH.getColumnName());
			}
			if (attributes.contains(UserAttribute.GUID))
			{
				bw.write(" ; " + UserAttribute.GUID.getColumnName());
			}
			if (attributes.contains(UserAttribute.DISPLAY_NAME))
			{
				bw.write(" ; " + UserAttribute.DISPLAY_NAME.getColumnName());
			}
			if (attributes.contains(UserAttribute.EMAIL))
			{
				bw.write(" ; " + UserAttribute.EMAIL.getColumnName());
			}
		}
		bw.write("\r\n");
	}

	/**
	 * The group counterpart writes group name, domain, GUID, display name and email. It then
	 * writes the three member names once if either member flag is set, matching writeGroup
	 * followed by the member cells.
	 */
	private static void writeGroupNameRow(final BufferedWriter bw, final EnumSet<GroupAttribute> attributes, final boolean useSTDF) throws IOException
	{
		if (useSTDF)
		{
			bw.write(GroupAttribute.GROUP_NAME.getColumnName() + ";");
			if (attributes.contains(GroupAttribute.DOMAIN_NAME))
			{
				bw.write(GroupAttribute.DOMAIN_NAME.getColumnName() + ";");
			}
			if (attributes.contains(GroupAttribute.GUID))
			{
				bw.write(GroupAttribute.GUID.getColumnName() + ";");
			}
			if (attributes.contains(GroupAttribute.DISPLAY_NAME))
			{
				bw.write(GroupAttribute.DISPLAY_NAME.getColumnName() + ";");
			}
			if (attributes.contains(GroupAttribute.EMAIL))
			{
				bw.write(GroupAttribute.EMAIL.getColumnName() + ";");
			}
			// The member names are written once for both member kinds, since the member type
			// column tells them apart.
			if (attributes.contains(GroupAttribute.MEMBER_USERS) || attributes.contains(GroupAttribute.MEMBER_GROUPS))
			{
				bw.write(MEMBER_NAME);
				bw.write(";");
				bw.write(MEMBER_DOMAIN_NAME);
				bw.write(";");
				bw.write(MEMBER_TYPE);
				bw.write(";");
			}
		}
		else
		{
			bw.write(GroupAttribute.GROUP_NAME.getColumnName());
			if (attributes.contains(GroupAttribute.DOMAIN_NAME))
			{
				bw.write(" ; " + GroupAttribute.DOMAIN_NAME.getColumnName());
			}
			if (attributes.contains(GroupAttribute.GUID))
			{
				bw.write(" ; " + GroupAttribute.GUID.getColumnName());
			}
			if (attributes.contains(GroupAttribute.DISPLAY_NAME))
			{
				bw.write(" ; " + GroupAttribute.DISPLAY_NAME.getColumnName());
			}
			if (attributes.contains(GroupAttribute.EMAIL))
			{
				bw.write(" ; " + GroupAttribute.EMAIL.getColumnName());
			}
			if (attributes.contains(GroupAttribute.MEMBER_USERS) || attributes.contains(GroupAttribute.MEMBER_GROUPS))
			{
				bw.write(" ; ");
				bw.write(MEMBER_NAME);
				bw.write(" ; ");
				bw.write(MEMBER_DOMAIN_NAME);
				bw.write(" ; ");
				bw.write(MEMBER_TYPE);
			}
		}
		bw.write("\r\n");
	}

	/**
	 * Writes one "String;" per column; the STDF parsers require "String" for every column they
	 * use.
	 */
	private static void writeColumnTypeRow(final BufferedWriter bw, final int numberOfAttributes) throws IOException
	{
		for (int i = 0; i < numberOfAttributes; i++)
		{
			bw.write("String;");
		}
		bw.write("\r\n");
	}

	/**
	 * Writes one member row: the group's name and domain, an empty cell for each selected GUID,
	 * display name and email, then the member name, the member domain and the literal type "group"
	 * or "user", which addMember matches on import.
	 */
	private static void writeMember(final EnumSet<GroupAttribute> attributes, final BufferedWriter bw, final boolean useSTDF, final GroupPrincipalImpl group,
			final TortenexPrincipalImpl member, final String type) throws IOException
	{
		if (useSTDF)
		{
			bw.write(TortenexTextDataFormatter.escapeString(group.getName()));
			bw.write(";");
			bw.write(TortenexTextDataFormatter.escapeString(group.getDomainName()));
			bw.write(";");
			if (attributes.contains(GroupAttribute.GUID))
			{
				bw.write(";");
			}
			if (attributes.contains(GroupAttribute.DISPLAY_NAME))
			{
				bw.write(";");
			}
			if (attributes.contains(GroupAttribute.EMAIL))
			{
				bw.write(";");
			}
			bw.write(TortenexTextDataFormatter.escapeString(member.getName()));
			bw.write(";");
			bw.write(TortenexTextDataFormatter.escapeString(member.getDomainName()));
			bw.write(";");
			bw.write(type);
			bw.write(";");
		}
		else
		{
			bw.write(group.getName());
			bw.write(" ; ");
			bw.write(group.getDomainName());
			if (attributes.contains(GroupAttribute.GUID))
			{
				bw.write(" ; ");
			}
			if (attributes.contains(GroupAttribute.DISPLAY_NAME))
			{
				bw.write(" ; ");
			}
			if (attributes.contains(GroupAttribute.EMAIL))
			{
				bw.write(" ; ");
			}
			bw.write(" ; ");
			bw.write(member.getName());
			bw.write(" ; ");
			bw.write(member.getDomainName());
			bw.write(" ; ");
			bw.write(type);
		}
		bw.write("\r\n");
	}

	/**
	 * Writes the group's own cells in the order used by writeGroupNameRow, without a line ending;
	 * callers append either the line break or the empty member cells. In STDF the GUID is written
	 * without escaping, unlike the other values.
	 */
	private static void writeGroup(final EnumSet<GroupAttribute> attributes, final BufferedWriter bw, final boolean useSTDF, final GroupPrincipalImpl group)
			throws IOException
	{
		if (useSTDF)
		{
			bw.write(TortenexTextDataFormatter.escapeString(group.getName()));
			bw.write(";");
			if (attributes.contains(GroupAttribute.DOMAIN_NAME))
			{
				bw.write(TortenexTextDataFormatter.escapeString(group.getDomainName()));
				bw.write(";");
			}
			if (attributes.contains(GroupAttribute.GUID))
			{
				bw.write(group.getGuid().toString());
				bw.write(";");
			}
			if (attributes.contains(GroupAttribute.DISPLAY_NAME))
			{
				bw.write(TortenexTextDataFormatter.escapeString(group.getDisplayName()));
				bw.write(";");
			}
			if (attributes.contains(GroupAttribute.EMAIL))
			{
				final String email = group.getEmail();
				if (email != null)
				{
					bw.write(TortenexTextDataFormatter.escapeString(email));
				}
				else
				{
					bw.write("\\?");
				}
				bw.write(";");
			}
		}
		else
		{
			bw.write(group.getName());
			if (attributes.contains(GroupAttribute.DOMAIN_NAME))
			{
				bw.write(" ; ");
				bw.write(group.getDomainName());
			}
			if (attributes.contains(GroupAttribute.GUID))
			{
				bw.write(" ; ");
				bw.write(group.getGuid().toString());
			}
			if (attributes.contains(GroupAttribute.DISPLAY_NAME))
			{
				bw.write(" ; ");
				bw.write(group.getDisplayName());
			}
			if (attributes.contains(GroupAttribute.EMAIL))
			{
				bw.write(" ; ");
				final String email = group.getEmail();
				if (email != null)
				{
					bw.write(email);
				}
			}
		}
	}

}
