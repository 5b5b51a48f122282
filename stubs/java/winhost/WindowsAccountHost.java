package winhost;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * STAND-IN for the Windows account host (the native NetUserEnum / LogonUser calls of a Windows
 * server), which does not exist on this machine. The accounts are read from the file
 * named by the system property <code>winhost.accounts</code>, one <code>DOMAIN\\user=password</code>
 * line per account (split at the first <code>=</code>). Without that property the host holds no accounts.
 */
public final class WindowsAccountHost {

	private WindowsAccountHost() {
	}

	private static Properties accounts() {
		Properties accounts = new Properties();
		String file = System.getProperty("winhost.accounts");
		if (file != null) {
			try {
				// Not Properties.load, which drops the backslash of DOMAIN\\user
				for (String line : Files.readAllLines(Paths.get(file))) {
					int i = line.indexOf('=');
					if (i > 0) {
						accounts.setProperty(line.substring(0, i), line.substring(i + 1));
					}
				}
			} catch (IOException e) {
				throw new IllegalStateException("Cannot read Windows accounts from " + file, e);
			}
		}
		return accounts;
	}

	/** Lists the user names of a domain that start with the prefix (all if null). */
	public static String[] netUserEnum(String domain, String prefix) {
		List<String> users = new ArrayList<String>();
		for (String key : accounts().stringPropertyNames()) {
			int i = key.indexOf('\\');
			String user = key.substring(i + 1);
			if (key.substring(0, i).equalsIgnoreCase(domain) && (prefix == null || user.startsWith(prefix))) {
				users.add(user);
			}
		}
		return users.toArray(new String[users.size()]);
	}

	/** Logs a user on: 1 on success, -3 on a wrong name or password. */
	public static int logonUser(String domain, String user, String password) {
		String stored = accounts().getProperty(domain.toUpperCase() + "\\" + user);
		return stored != null && stored.equals(password) ? 1 : -3;
	}
}
