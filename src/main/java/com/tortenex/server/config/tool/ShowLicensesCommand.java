/*
 * Runs the show-licenses command, which writes a semicolon-separated report of which users and
 * groups receive each customized license and its enabled functions. run builds a LicenseManager
 * and checks any requested license names before a file exists. It then picks or creates the output
 * file, writes the header row, and walks every customized license entry. For each entry,
 * getMembers collects the principals reachable from the entry's group. logUser or logGroup then
 * writes one row per principal per enabled function. On a listed failure, the partly written file
 * is deleted and the error is rethrown as a CommandException.
 */
package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ServerInitializationException;
import com.tortenex.server.ldap.LdapDomainName;
import com.tortenex.server.license.LicenseException;
import com.tortenex.server.license.LicenseManager;
import com.tortenex.server.license.LicenseManagerFactory;
import com.tortenex.server.userdir.DirectoryException;
import com.tortenex.server.userdir.GroupPrincipal;
import com.tortenex.server.userdir.GroupPrincipalImpl;
import com.tortenex.server.userdir.TortenexPrincipalImpl;
import com.tortenex.server.userdir.UserDirectoryImpl;
import com.tortenex.server.userdir.UserPrincipalImpl;
import com.tortenex.server.util.FileUtils;
import com.tortenex.server.util.Guid;
import com.tortenex.server.util.StreamUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.apache.logging.log4j.Logger;

/**
 * The command <code>show-licenses</code>. 
 */
@Command(name = "show-licenses", group = "Administration", properties = { "m_bootstrapConfigFile", "m_toolPassword", "m_licenses", "m_expandGroups", "m_pathToReport", "m_forceOverwrite" })
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.ShowLicensesCommand")
public class ShowLicensesCommand extends AbstractUserDirectoryCommand {
	// Column separator; every row must have exactly six separators to line up with the seven
	// header columns.
	private static final String SEPARATOR = ";";
	private static final Logger s_log = LogManager.getLogger(ShowLicensesCommand.class.getName());
	private static final String LOG_FAULT_PREFIX = "Unable to generate a report - ";
	// Optional comma-separated filter of license names. When null, every customized license is
	// reported.
	@CommandArgument(flag = true, required = false, labels = { "-l", "--licenses" })
	@CommandArgumentHelp(sectionKey = "arg.licenses")
	private String m_licenses;
	@CommandArgument(flag = true, required = false, labels = { "-x", "--expand-groups" }, defaultValue = "false")
	@CommandArgumentHelp(sectionKey = "arg.expand-groups")
	private boolean m_expandGroups;
	@CommandArgument(flag = true, required = false, labels = { "-p", "--path-to-report" })
	@CommandArgumentHelp(sectionKey = "arg.path-to-report")
	private String m_pathToReport;
	@CommandArgument(flag = true, required = false, labels = { "-f", "--force-overwrite" }, defaultValue = "false")
	@CommandArgumentHelp(sectionKey = "arg.force-overwrite")
	private boolean m_forceOverwrite;
	private LicenseManager m_licenseManager;
	// Left null, so getMembers applies no last-login filter and keeps every direct user member
	// when groups are expanded.
	private final Date m_lastAccessed = null;
	private final boolean m_expandEveryOne = true;
	private UserDirectoryImpl m_userDirectory;
	// ISO-8601 timestamp with milliseconds and zone offset, used only for the Last Login column.
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

	@Override
	protected void run(UserDirectoryImpl userDirectory) throws CommandException {
		File file = null;
		try {
			LicenseManagerFactory licFactory = new LicenseManagerFactory(getPoolingDataSource(), userDirectory, getConfiguration());
			m_licenseManager = licFactory.createLicenseManager();
			m_userDirectory = userDirectory;
			OutputStream os = null;
			try {
				s_log.debug("Generating a license report");
				List<String> allLicenses = m_licenseManager.listLicenses();
				List<String> showOnlyTheseLicenses = new ArrayList<String>();

				// Names are validated before any file is created, so an unknown name aborts
				// without leaving an empty report behind. Example: "Basic, Pro" splits and trims
				// to Basic and Pro, and each must appear in listLicenses.
				if (m_licenses != null) {
					for (String lic : m_licenses.split(",")) {
						lic = lic.trim();
						if (!allLicenses.contains(lic)) {
							System.out.println("Choose among these licenses:");
							for (String s : allLicenses) {
								System.out.println(s);
							}
							throw new CommandException("The license: " + lic + " does not exist on the server");
						}
						showOnlyTheseLicenses.add(lic);
					}
				}
				file = getFileName();
				os = new FileOutputStream(file);
				// UTF-8 writer over the raw stream; all row writing goes through it.
				Writer writer = new OutputStreamWriter(os, "utf-8");
				writeFileHeaders(writer);
				System.out.println("Starting to create license report to:\n" + file.getCanonicalPath() + "\nthis may take some time...");

				List<String[]> customizedLicenses = m_licenseManager.listCustomizedLicenses();
				for (String[] custLicEntry : customizedLicenses) {
					// Each customized-license entry is positional: index 0 is its id, 1 the
					// granting group's id, 2 the license name.
					String customizedLicenseId = custLicEntry[0];
					String groupId = custLicEntry[1];
					String licenseName = custLicEntry[2];
					if (m_licenses != null && !showOnlyTheseLicenses.contains(licenseName)) {
						continue;
					}
					// Enabled functions are the license's functions minus those excluded for this
					// customization. Example: functions [A, B, C] with B excluded leave [A, C],
					// giving two rows per member.
					List<String> excludedFunctions = m_licenseManager.listExcludedFunctionsForCustLic(customizedLicenseId);
					List<String> enabledFunctions = m_licenseManager.listFunctionsForLicense(licenseName);
					enabledFunctions.removeAll(excludedFunctions);
					GroupPrincipalImpl fromGroup = m_userDirectory.getGroupPrincipal(new Guid(groupId));
					// Returns the granting group itself plus all nested groups, and users only
					// when -x is set, so the group always gets rows of its own.
					Set<TortenexPrincipalImpl> members = getMembers(fromGroup, m_expandGroups, m_expandEveryOne, m_lastAccessed);
					for (TortenexPrincipalImpl principal : members) {
						if (principal instanceof GroupPrincipalImpl) {
							logGroup(writer, fromGroup, (GroupPrincipalImpl) principal, licenseName, enabledFunctions);
						} else {
							logUser(writer, fromGroup, (UserPrincipalImpl) principal, licenseName, enabledFunctions);
						}
					}
				}
				// The OutputStreamWriter buffers encoded text, so it must be flushed before the
				// finally block closes the underlying stream, or the tail of the report would be
				// lost.
				writer.flush();
			} catch (UnsupportedEncodingException e) {
				// Rethrown as IOException so the outer handler deletes the partial file like any
				// other write failure.
				throw new IOException(e);
			} finally {
				// Closes the file stream whether writing finished or failed, before the outer
				// handler may delete the file.
				StreamUtil.close(os);
			}
			System.out.println("Done. License report generated to:\n" + file.getCanonicalPath());
		} catch (IOException | ServerInitializationException | DirectoryException | LicenseException e) {
			s_log.debug("Problem listing licenses", e);
			// Deletes the report only if one was actually created, so a failure before getFileName
			// leaves nothing to remove.
			if (file != null && file.isFile()) {
				FileUtils.deleteFile(file);
			}

			throw new CommandException("Problem getting the licenses", e);
		}
	}

	// Picks the report file. With no -p, an auto-named file is created in the log directory. With
	// -p, an existing path is refused unless -f is set, must be a regular file, and is deleted and
	// recreated empty.
	private File getFileName() throws IOException {
		File file = null;
		if (m_pathToReport == null) {
			file = createFileAutomaticName();
		} else {
			file = new File(m_pathToReport);
			if (file.exists()) {
				if (!m_forceOverwrite) {
					throw new CommandException("The file: " + file.getCanonicalPath() + " already exists, use -f true to overwrite");
				}
				if (!file.isFile()) {
					throw new CommandException("" + file.getCanonicalPath() + " is not a file");
				}
				if (!FileUtils.deleteFile(file)) {
					throw new CommandException("Could not delete the existing file: " + file.getCanonicalPath());
				}
			}
			// createNewFile returns false when the file already exists, for instance if another
			// process recreated it after the delete.
			if (!file.createNewFile()) {
				throw new CommandException("Could not create the file: " + file.getCanonicalPath());
			}
		}
		return file;
	}

	private void writeFileHeaders(Writer writer) throws IOException {
		writer.write("User Name");
		writer.write(SEPARATOR);
		writer.write("Last Login");
		writer.write(SEPARATOR);
		writer.write("Enabled");
		writer.write(SEPARATOR);
		writer.write("Group Name");
		writer.write(SEPARATOR);
		writer.write("From Group");
		writer.write(SEPARATOR);
		writer.write("License");
		writer.write(SEPARATOR);
		writer.write("License Function");
		writer.write("\n");
	}

	// Formats the name with its domain, ignoring the internal domain, and quotes it so names
	// containing the separator stay in one column.
	private String formatPrincipal(TortenexPrincipalImpl princ) {
		return escape(LdapDomainName.formatIgnoringInternalDomain(princ.getName(), princ.getDomainName()));
	}

	// Group rows leave User Name, Last Login and Enabled empty, then fill Group Name with the
	// member group and From Group with the group that holds the license.
	private void logGroup(Writer writer, GroupPrincipalImpl fromGrp, GroupPrincipalImpl memberGroup, String license, List<String> enabledFunctions) throws IOException {
		for (String enabledFunction : enabledFunctions) {
			writer.write(SEPARATOR);
			writer.write(SEPARATOR);
			writer.write(SEPARATOR);
			writer.write(formatPrincipal(memberGroup));
			writer.write(SEPARATOR);
			writer.write(formatPrincipal(fromGrp));
			writer.write(SEPARATOR);
			writer.write(license);
			writer.write(SEPARATOR);
			writer.write(enabledFunction);
			writer.write("\n");
		}
	}

	// User rows fill the first three columns. Last Login stays empty when the user has never
	// logged in, and Group Name is left empty.
	private void logUser(Writer writer, GroupPrincipalImpl fromGrp, UserPrincipalImpl user, String license, List<String> enabledFunctions) throws IOException {
		for (String enabledFunction : enabledFunctions) {
			writer.write(formatPrincipal(user));
			writer.write(SEPARATOR);
			Date lastLogin = user.getLastLogin();
			if (lastLogin != null) {
				writer.write(dateFormat.format(lastLogin));
			}
			writer.write(SEPARATOR);
			writer.write("" + user.isEnabled());
			writer.write(SEPARATOR);
			writer.write(SEPARATOR);
			writer.write(formatPrincipal(fromGrp));
			writer.write(SEPARATOR);
			writer.write(license);
			writer.write(SEPARATOR);
			writer.write(enabledFunction);
			writer.write("\n");
		}
	}

	// Iterative depth-first walk over nested groups using an explicit stack. Every group reached
	// is added to the result. Users are added only when expandGroups is true, and when lastLogin
	// is non-null only those who logged in after it. The visited set stops cycles; a group pushed
	// twice before being visited is skipped on its second pop.
	private Set<TortenexPrincipalImpl> getMembers(GroupPrincipalImpl rootGroup, boolean expandGroups, boolean expandEveryoneGroup, Date lastLogin) throws DirectoryException {
		Set<TortenexPrincipalImpl> members = new HashSet<TortenexPrincipalImpl>();

		Stack<GroupPrincipalImpl> groups = new Stack<GroupPrincipalImpl>();
		HashSet<GroupPrincipal> alreadyExtractedGroup = new HashSet<GroupPrincipal>();
		groups.add(rootGroup);
		while (groups.size() > 0) {
			GroupPrincipalImpl group = groups.pop();
			if (alreadyExtractedGroup.contains(group))
				continue;
			// The group itself goes into the result regardless of expandGroups, so nested groups
			// are always reported.
			members.add(group);
			if ("Everyone".equalsIgnoreCase(group.getName())) {
			}

			for (TortenexPrincipalImpl directMember : m_userDirectory.getMembers(group)) {
				if (directMember instanceof UserPrincipalImpl) {
					if (expandGroups) {
						UserPrincipalImpl up = (UserPrincipalImpl) directMember;
						if (lastLogin != null) {
							if (up.getLastLogin() != null && up.getLastLogin().after(lastLogin)) {
								members.add(up);
							}
						} else {
							members.add(up);
						}
					}
					continue;
				}
				// Any direct member that is not a user is treated as a group and queued for its
				// own expansion.
				GroupPrincipalImpl groupMember = (GroupPrincipalImpl) directMember;
				if (!alreadyExtractedGroup.contains(groupMember)) {
					groups.push(groupMember);
				}
			}
			// Marked visited only after its members have been scanned.
			alreadyExtractedGroup.add(group);
		}
		return members;
	}

	// CSV-style quoting: embedded quotes are doubled and the whole value is wrapped in quotes, so
	// a"b becomes "a""b".
	private static String escape(String original) {
		return "\"" + original.replaceAll("\"", "\"\"") + "\"";
	}

	// Creates a uniquely named report file in the directory from the log.dir system property, or
	// the working directory if it is unset. The first try is
	// licenses_report_<year>-<month>-<day>.log. While createNewFile reports that a file exists,
	// the name gains a counter suffix: _(1), then _(2), and so on.
	private static File createFileAutomaticName() throws IOException {
		String logDirName = System.getProperty("log.dir");
		File logDir = null;
		if (logDirName == null) {
			String message = "No log directory configured";
			s_log.warn(LOG_FAULT_PREFIX + message);
			logDir = new File(".");
		} else
			logDir = new File(logDirName);
		String filenameTemplate = "licenses_report_%1$tY-%1$tm-%1$td%2$s.log";
		String filename = String.format(filenameTemplate, new Date(), "");
		int i = 1;
		File file;
		while (true) {
			file = new File(logDir, filename);
			if (file.createNewFile()) {
				break;
			}
			// The date is re-evaluated on each attempt, so a retry after midnight uses the new day
			// with the current counter.
			filename = String.format(filenameTemplate, new Date(), String.format("_(%s)", (i++)));
		}
		return file;
	}
}
