/*
 * Builds just enough of a server to make a troubleshooting bundle in memory: a configuration saved
 * to a fresh test database, a servlet context proxy that serves files from src/main/webapp, a
 * DiagnosticsManager and a Spring context holding three beans. The generator writes a zip into a
 * byte stream, the finally block tears everything down, and only then are the zip entries read
 * back by name and their text checked.
 */
package com.tortenex.logging;

import static org.junit.Assert.assertTrue;

import com.tortenex.server.ApplicationContext;
import com.tortenex.server.ServerVersion;
import com.tortenex.server.WebApplicationContext;
import com.tortenex.server.config.ConfigurationPropertiesImpl;
import com.tortenex.server.config.DatabaseConfigurationProvider;
import com.tortenex.server.config.StreamConfigurationProvider;
import com.tortenex.server.diagnostics.DiagnosticsManager;
import com.tortenex.server.security.InternalSecurityContext;
import com.tortenex.server.security.RequestContext;
import com.tortenex.server.security.config.AuthMethod;
import com.tortenex.server.util.Guid;
import com.tortenex.server.util.sql.DataSourceManager;
import com.tortenex.server.util.sql.PoolingDataSource;
import com.tortenex.server.util.transform.CredentialTransformFactory;
import com.tortenex.test.TestDatabase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.ServletContext;

import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;

/**
 * A troubleshooting bundle made from the server's beans on the stand-in database.
 */
public class TroubleshootingBundleGeneratorTest {

	@Test
	public void bundleHoldsThreadsDiagnosticsServersAndTheConfiguration() throws Exception {
		try (TestDatabase db = TestDatabase.start()) {
			PoolingDataSource dataSource = db.dataSource("Test");
			ConfigurationPropertiesImpl config = new ConfigurationPropertiesImpl(new StreamConfigurationProvider(
					getClass().getResourceAsStream("/com/tortenex/server/config/resources/configuration.xml"), null));
			// The copied resource configuration is given the current format version before it is
			// saved, since the provider refuses configurations of a format version it does not
			// support.
			config.getRootElement().setAttribute("format-version", String.valueOf(ServerVersion.getCurrentConfigurationFormatVersion()));
			new DatabaseConfigurationProvider(dataSource).saveConfiguration(config.getDocument(), "bundle test");
			CredentialTransformFactory.configure(config, "encpass");
			// the diagnostics read WEB-INF/diagnostics-config.xml of the web application
			WebApplicationContext.initialize((ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { ServletContext.class }, (proxy, method, args) -> method.getName().equals("getResourceAsStream")
							? new FileInputStream(new File("src/main/webapp", (String) args[0])) : null));
			DiagnosticsManager diagnostics = new DiagnosticsManager();
			// The manager is made outside the Spring context, so its event handler is called by
			// hand, with no event, after the servlet context it reads from is in place.
			diagnostics.onApplicationEvent(null);
			// The existing objects are registered as singletons and refresh is called before the
			// generator gets the context, so its bean lookups find these instances.
			GenericApplicationContext ctx = new GenericApplicationContext();
			ctx.getBeanFactory().registerSingleton("dataSourceManager", new DataSourceManager(dataSource));
			ctx.getBeanFactory().registerSingleton("configurationProperties", config);
			ctx.getBeanFactory().registerSingleton("diagnosticsManager", diagnostics);
			ctx.refresh();
			// The generation runs with an admin security context on the current request context;
			// it is set back to null in the finally block so the thread does not keep it.
			RequestContext.getCurrent().setSecurityContext(new InternalSecurityContext("admin", "TORTENEX", AuthMethod.USERNAME_PASSWORD, null), false);
			TroubleshootingBundleGenerator generator = new TroubleshootingBundleGenerator();
			generator.setApplicationContext(ctx);
			ByteArrayOutputStream bundle = new ByteArrayOutputStream();
			try {
				// The bundle goes to an in-memory stream, so the test needs no output file.
				generator.generate(bundle, false, true, null, new TroubleshootingBundleInfo(new Guid()), null);
			} finally {
				// Cleanup runs even when generation throws: generator first, then the Spring
				// context, the static application context, the security context and last the pool
				// that the rest may still use.
				generator.destroy();
				ctx.close();
				ApplicationContext.destroy();
				RequestContext.getCurrent().setSecurityContext(null, false);
				dataSource.destroy();
			}

			Map<String, String> entries = new HashMap<>();
			// Each entry's text is read with readAllBytes, which stops at the end of the current
			// entry, and stored under the entry name; a repeated name would keep only its last
			// text.
			try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bundle.toByteArray()))) {
				for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
					entries.put(entry.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
				}
			}
			// The messages print the entry names, so a missing entry shows what the bundle did
			// hold; the thread dump must list the "main" thread, the one running this test.
			assertTrue(entries.keySet().toString(), entries.get("thread_dump.txt").contains("\"main\""));
			assertTrue(entries.get("diagnostics.xml"), entries.get("diagnostics.xml").contains("diagnostics-results"));
			assertTrue(entries.keySet().toString(), entries.containsKey("online_servers.txt"));
			assertTrue(entries.keySet().toString(), entries.get("tb.properties").contains("generated.by"));
			// The configuration entry must hold the default domain TORTENEX, the same domain the
			// admin security context above uses.
			assertTrue(entries.keySet().toString(), entries.get("configuration.xml").contains("<default-domain>TORTENEX</default-domain>"));
		}
	}
}
