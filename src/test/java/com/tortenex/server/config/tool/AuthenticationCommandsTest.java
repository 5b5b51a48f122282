/*
 * Runs the authentication, web security, trust and session commands through ToolCommands.run,
 * which binds the arguments to the command class, runs it and returns its printed text, or throws
 * CommandException. The conf helper points a command at a configuration file plus the bootstrap
 * file, and db points it at the database with the tool password. The read helper then loads the
 * file the way the server does, so the assertions check what the server would see. One database
 * and bootstrap.xml serve all tests, while config() gives each test a fresh default configuration
 * file, so edits made by one test never reach another.
 */
package com.tortenex.server.config.tool;

import static com.tortenex.server.config.tool.ToolCommands.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.config.ConfigurationPropertiesImpl;
import com.tortenex.server.config.FileConfigurationProvider;
import com.tortenex.server.security.AuthenticationManager;
import com.tortenex.server.security.auth.oidc.ConfigOidcCommand;
import com.tortenex.server.security.auth.oidc.OidcConfiguration;
import com.tortenex.server.security.config.AuthenticationFilterConfiguration;
import com.tortenex.server.security.config.ConfiguredAuthMethod;
import com.tortenex.server.security.config.ConfiguredAuthMethodXmlConverter;
import com.tortenex.server.security.config.CustomWebAuthenticationConfiguration;
import com.tortenex.server.security.config.ExternalAuthConfiguration;
import com.tortenex.server.security.config.ImpersonationConfiguration;
import com.tortenex.server.security.config.JespaConfiguration;
import com.tortenex.server.security.trust.CreateCertificateCommand;
import com.tortenex.server.security.trust.ListCertificatesCommand;
import com.tortenex.server.security.trust.ResetTrustCommand;
import com.tortenex.server.util.Guid;
import com.tortenex.test.TestDatabase;
import com.tortenex.ws.security.CsrfSoapConfiguration;

import java.io.File;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The authentication, web security and trust commands, parsed and run as the tool runs them, and
 * their result read back the way the server reads it.
 */
public class AuthenticationCommandsTest {

	/**
	 * Holds bootstrap.xml and the numbered configuration files for the whole class.
	 */
	@ClassRule
	public static TemporaryFolder s_dir = new TemporaryFolder();

	private static TestDatabase s_db;
	private static File s_bootstrap;
	/**
	 * Counter that keeps config() file names distinct: the first call writes configuration1.xml,
	 * the next configuration2.xml.
	 */
	private static int s_configs;

	/** Runs a configuration file command on the file with the test bootstrap file. */
	private static String conf(File config, Class<? extends Runnable> command, String... args) throws Exception {
		// Prefixes -c <config> -b <bootstrap>, so callers pass only the command's own options.
		String[] line = new String[args.length + 4];
		line[0] = "-c";
		line[1] = config.getPath();
		line[2] = "-b";
		line[3] = s_bootstrap.getPath();
		System.arraycopy(args, 0, line, 4, args.length);
		return run(command, line);
	}

	private static String db(Class<? extends Runnable> command, String... args) throws Exception {
		// Prefixes -b <bootstrap> -t toolpass for commands that work on the database instead of a
		// file.
		String[] line = new String[args.length + 4];
		line[0] = "-b";
		line[1] = s_bootstrap.getPath();
		line[2] = "-t";
		line[3] = "toolpass";
		System.arraycopy(args, 0, line, 4, args.length);
		return run(command, line);
	}

	/**
	 * Passes only when the command throws CommandException with exactly this message; a normal
	 * return reaches fail(), whose AssertionError is not caught. With a null config the arguments
	 * run unchanged, without the file prefix.
	 */
	private static void fails(String message, File config, Class<? extends Runnable> command, String... args) throws Exception {
		try {
			if (config != null)
				conf(config, command, args);
			else
				run(command, args);
			fail();
		} catch (CommandException e) {
			assertEquals(message, e.getMessage());
		}
	}

	private static File config() throws Exception {
		// Pre-increment, so the names start at configuration1.xml.
		File file = new File(s_dir.getRoot(), "configuration" + (++s_configs) + ".xml");
		run(CreateDefaultConfigCommand.class, file.getPath());
		return file;
	}

	private static ConfigurationProperties read(File config) throws Exception {
		// Reads through FileConfigurationProvider and ConfigurationPropertiesImpl, so values come
		// back typed the way the server receives them.
		return new ConfigurationPropertiesImpl(new FileConfigurationProvider(config));
	}

	@BeforeClass
	public static void bootstrap() throws Exception {
		s_db = TestDatabase.start();
		s_bootstrap = new File(s_dir.getRoot(), "bootstrap.xml");
		run(BootstrapCommand.class, "-n", "-c", s_db.driverClass(), "-d", s_db.url(), "-u", s_db.user(), "-p", s_db.password(),
				"-t", "toolpass", "-e", "encpass", "-a", "testserver", s_bootstrap.getPath());
		File config = config();
		// Imports one configuration, so the database holds an active configuration before the
		// database commands run.
		db(ImportCommand.class, "-c", "first", config.getPath());
	}

	@AfterClass
	public static void stopDatabase() {
		if (s_db != null) {
			s_db.close();
		}
	}

	@Test
	public void authMethodIsSetAndListed() throws Exception {
		File config = config();
		conf(config, ConfigAuthenticationCommand.class, "-a", "KERBEROS", "-D", "MYDOMAIN");
		ConfigurationProperties props = read(config);
		assertEquals(ConfiguredAuthMethod.KERBEROS_AUTH, props.getValue("security.auth-method", new ConfiguredAuthMethodXmlConverter()));
		assertEquals("MYDOMAIN", props.getString("security.default-domain"));
		// BASIC needs exactly one of the listed jaas flags; this call gives none, so it fails with
		// that message.
		fails("Exactly one of the --jaas-database, --jaas-ldap, --jaas-windows and --jaas-custom flags must be specified",
				config, ConfigAuthenticationCommand.class, "-a", "BASIC");

		// With -d the BASIC mode is stored with the database login configuration, read back as
		// TortenexDBLogin.
		conf(config, SetAuthenticationModeCommand.class, "-a", "BASIC", "-d");
		assertEquals("TortenexDBLogin", read(config).getString("security.basic.jaas-config"));
		assertTrue(conf(config, ListAuthenticationModeCommand.class).contains("Authentication method: BASIC"));
		// The default domain set by the first command is still listed after the mode changed.
		assertTrue(conf(config, ListAuthenticationConfigCommand.class).contains("Default domain: MYDOMAIN"));
		conf(config, ConfigBasicDatabaseAuth.class);
		conf(config, ConfigBasicWindowsNTAuthCommand.class, "-d", "DOM1,DOM2");
		// The comma-separated domains are checked in the raw file text, where they are written as
		// "DOM1, DOM2".
		assertTrue(new String(Files.readAllBytes(config.toPath()), "UTF-8").contains("DOM1, DOM2"));
	}

	@Test
	public void ldapAuthNeedsAnExistingLdapConfiguration() throws Exception {
		File config = config();
		// A fresh default configuration has no LDAP configuration, so a reference to ldap1 fails
		// with the two-line message.
		fails("The referenced LDAP configuration does not exist: ldap1\nPlease first create the LDAP configuration using the 'create-ldap-config' command",
				config, ConfigBasicLdapAuthCommand.class, "-l", "ldap1");
	}

	@Test
	public void ntlmAndKerberosAreConfigured() throws Exception {
		File config = config();
		// Before anything is configured, the list command says no NTLM configuration exists.
		assertTrue(conf(config, ListNtlmAuthCommand.class).contains("No NTLM authentication service configuration found"));
		// -Pjespa.x=1 puts key and value right after the label; it ends up in the Jespa property
		// map.
		conf(config, ConfigNtlmAuthCommand.class, "-d", "example.com", "-a", "svc@example.com", "-p", "pw", "-Pjespa.x=1");
		JespaConfiguration ntlm = read(config).getValue("security.ntlm", JespaConfiguration.class);
		assertEquals("example.com", ntlm.getDnsDomain());
		assertEquals("pw", ntlm.getServiceAccountPassword());
		assertEquals("1", ntlm.getJespaProperties().get("jespa.x"));
		// Listing masks the account password, while the stored value read above is the clear text.
		assertTrue(conf(config, ListNtlmAuthCommand.class).contains("Account password: *****"));

		conf(config, ConfigKerberosAuthCommand.class, "-p", "HTTP/host@EXAMPLE.COM", "-k", "/tmp/http.keytab");
		String xml = new String(Files.readAllBytes(config.toPath()), "UTF-8");
		assertTrue(xml.contains("<value>HTTP/host@EXAMPLE.COM</value>"));
		assertTrue(xml.contains("<value>/tmp/http.keytab</value>"));
		// The delegation policy is validated, so "bogus" is rejected with a message naming the
		// value.
		fails("Illegal delegation policy: bogus", config, ConfigKerberosAuthCommand.class, "-p", "HTTP/host@EXAMPLE.COM", "-w", "bogus");
	}

	@Test
	public void externalAndWebAuthenticatorsAreConfigured() throws Exception {
		File config = config();
		conf(config, ConfigClientCertAuthCommand.class, "-n", "CN", "-d", "false");
		conf(config, ConfigExternalAuthCommand.class, "-e", "true", "-m", "WEB", "-r", "X-User", "-h", "127.0.0.1");
		conf(config, ConfigCustomWebAuthCommand.class, "-e", "true", "-a", "com.example.Foo");
		conf(config, ConfigAuthFilterCommand.class, "-f", "com.example.Filter", "-Ia=b");
		conf(config, ConfigPostAuthFilterCommand.class, "-d", "allow");
		// Reads once after all five commands, which shows that later commands keep what earlier
		// ones wrote.
		ConfigurationProperties props = read(config);
		assertEquals("CN", props.getString("security.client-cert.name-attribute"));
		ExternalAuthConfiguration external = props.getValue("security.external-auth", ExternalAuthConfiguration.class);
		assertTrue(external.getEnabled());
		assertEquals(ExternalAuthConfiguration.DeclaredAuthMethod.WEB_AUTH, external.getDeclaredAuthMethod());
		assertEquals("X-User", external.getSourceName());
		assertEquals("com.example.Foo", props.getValue("security.custom-web-authentication", CustomWebAuthenticationConfiguration.class).getAuthenticatorClass());
		assertEquals("com.example.Filter", props.getValue("security.authentication-filter", AuthenticationFilterConfiguration.class).getFilterClass());
		assertTrue(conf(config, ListPostAuthFilterCommand.class).contains("Default Post Authentication Filter configuration: allow"));
		// An unknown declared method fails and the message lists the accepted values.
		fails("Error: invalid authentication method: 'BOGUS'\nSupported authentication methods values are: CLIENT_CERT, NTLM, KERBEROS and WEB",
				config, ConfigExternalAuthCommand.class, "-e", "true", "-m", "BOGUS");
	}

	@Test
	public void switchesAreWrittenWhereTheServerReadsThem() throws Exception {
		File config = config();
		conf(config, ConfigAnonymousAuthCommand.class, "-e", "true");
		conf(config, ConfigImpersonationAuthCommand.class, "-e", "true", "-h", "127.0.0.1");
		conf(config, ConfigTwoFactorAuthCommand.class, "-e", "true");
		conf(config, ConfigCsrfProtectionCommand.class, "-p", "true");
		conf(config, ConfigWebServiceApiCommand.class, "-e", "true");
		conf(config, ConfigPersistentSessionsCommand.class, "-e", "true", "-t", "60", "-s", "true");
		// Each switch is read back through the key or configuration class the server uses, such as
		// the AuthenticationManager constants and CsrfSoapConfiguration.
		ConfigurationProperties props = read(config);
		assertTrue(props.getBoolean(AuthenticationManager.ANONYMOUS_AUTH_ENABLED, false));
		assertTrue(props.getValue("security.impersonation", ImpersonationConfiguration.class).isEnabled());
		assertTrue(props.getBoolean(AuthenticationManager.TWO_FACTOR_AUTH, false));
		assertTrue(new CsrfSoapConfiguration(props).isCsrfProtectionForPublicSoapEnabled());
		assertTrue(props.getBoolean("public-api.web-services.enabled", false));
		assertEquals(Integer.valueOf(60), props.getInteger("security.persistent-sessions.expiration-time-seconds", 0));
		assertTrue(props.getBoolean("security.persistent-sessions.sliding-expiration", false));
	}

	@Test
	public void oidcProviderIsAddedAndOidcSwitchedWithoutOne() throws Exception {
		File config = config();
		// -s adds the provider named by -n; the provider options go in --name=value form.
		conf(config, ConfigOidcCommand.class, "-e", "true", "-s", "-n", "prov1", "--provider-discovery-url=http://127.0.0.1:1/.well-known/openid-configuration",
				"--provider-client-id=cid", "--provider-client-secret=secret", "--provider-domain-name=OIDC");
		OidcConfiguration oidc = read(config).getValue("security.oidc", OidcConfiguration.class);
		assertTrue(oidc.isEnabled());
		assertEquals("cid", oidc.getProviders().get(0).getClientId());
		// the defaults of the provider arguments do not count as given without --set-provider
		conf(config, ConfigOidcCommand.class, "-e", "false");
		assertFalse(read(config).getValue("security.oidc", OidcConfiguration.class).isEnabled());
		// -s alone fails because it needs --provider-name.
		fails("The --provider-name argument must be specified together with the --set-provider argument", config, ConfigOidcCommand.class, "-s");
	}

	@Test
	public void persistentSessionsOfAUserAreInvalidated() throws Exception {
		db(CreateUserCommand.class, "-u", "remembered", "-p", "secret1");
		// Inserts one session row whose USER_ID comes from USERS by name, so an update count of 1
		// also shows that the user was created.
		try (Connection con = s_db.connection();
				PreparedStatement pst = con.prepareStatement("insert into PERSISTENT_SESSIONS (SESSION_ID, USER_ID, TOKEN_HASH, VALID_UNTIL) "
						+ "select ?, USER_ID, ?, CURRENT_TIMESTAMP from USERS where USER_NAME = ?")) {
			pst.setString(1, new Guid().toString());
			pst.setString(2, "hash");
			pst.setString(3, "remembered");
			assertEquals(1, pst.executeUpdate());
		}
		// Invalidates the single session inserted above, so the count is 1.
		assertEquals("Successfully invalidated 1 persistent sessions for user 'remembered'\n", db(InvalidatePersistentSessionsCommand.class, "-u", "remembered"));
		// -a covers all users; the only inserted session is already gone, so the count is 0.
		assertEquals("Successfully invalidated 0 persistent sessions\n", db(InvalidatePersistentSessionsCommand.class, "-a"));
		try {
			// An unknown user name throws CommandException instead of reporting zero sessions.
			db(InvalidatePersistentSessionsCommand.class, "-u", "nobody");
			fail();
		} catch (CommandException e) {
			assertEquals("The user 'nobody' does not exist", e.getMessage());
		}
	}

	@Test
	public void certificatesAreCreatedAndTrustIsReset() throws Exception {
		File dir = new File(s_dir.getRoot(), "certs");
		// Works on files only and needs no database; it writes the trust store and the root
		// certificate into dir.
		String printed = run(CreateCertificateCommand.class, "-d", dir.getPath(), "-p", "capass", "-t", "trustpass", "-e", "exportpass",
				"-s", "-Slocalhost", "host.example.com");
		assertTrue(printed.endsWith("Successfully created the certificate\n"));
		assertTrue(new File(dir, "truststore.jks").isFile());
		assertTrue(new File(dir, "root-ca.cer").isFile());
		// With -k 100 the certificate creation fails with the message shown; the null config
		// passes the arguments unchanged.
		fails("Error creating the root and signing certificates", null, CreateCertificateCommand.class,
				"-d", new File(s_dir.getRoot(), "weak").getPath(), "-k", "100", "-p", "a", "-t", "b", "-e", "c", "h");

		// The certificates created above stay in files, so the database holds no valid
		// certificates.
		assertTrue(db(ListCertificatesCommand.class).contains("There are no valid certificates"));
		assertEquals("Successfully revoked all the certificates.\n", db(ResetTrustCommand.class, "-f"));
		// -f is given on both calls; -d deletes the certificates instead of revoking them.
		assertEquals("Successfully deleted all the certificates.\n", db(ResetTrustCommand.class, "-f", "-d"));
	}
}
