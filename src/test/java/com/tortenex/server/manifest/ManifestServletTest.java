/*
 * Tests the manifest that ManifestServlet serves for a given login-dialog configuration. manifest
 * copies the default configuration resource and swaps one exact fragment for a replacement. It
 * then wires a mocked Spring context with properties read from that file, a connector with a fixed
 * public address and an authentication manager, runs one GET, and returns the UTF-8 body. The
 * tests check how the configured elements appear in the output, and that an offline limit of -1 is
 * written as infinite exactly once.
 */
package com.tortenex.server.manifest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.tortenex.server.config.ConfigurationPropertiesImpl;
import com.tortenex.server.config.FileConfigurationProvider;
import com.tortenex.server.config.tool.CreateDefaultConfigCommand;
import com.tortenex.server.security.AuthenticationManager;
import com.tortenex.server.security.ConnectorConfiguration;
import com.tortenex.server.security.RequestContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.web.context.WebApplicationContext;

/**
 * The manifest servlet as web.xml registers it, with the beans it looks up, answering with the
 * login dialog behaviour of the configuration (as config-login-dialog writes it).
 */
public class ManifestServletTest {

	@Rule
	public TemporaryFolder m_dir = new TemporaryFolder();

	/**
	 * Runs after every test, so whatever doGet left in RequestContext does not reach the next
	 * test.
	 */
	@After
	public void resetRequestContext() {
		RequestContext.reset();
	}

	/** The manifest of a server whose configuration file is the default one with the given replacement. */
	private String manifest(String defaultLoginDialog, String loginDialog) throws Exception {
		// The Rule gives each test its own folder, so the configuration file is written fresh for
		// every call.
		File config = new File(m_dir.getRoot(), "configuration.xml");
		try (InputStream in = CreateDefaultConfigCommand.class.getResourceAsStream("/com/tortenex/server/config/resources/configuration.xml")) {
			String xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			// Fails early if the resource does not contain the exact fragment; otherwise replace
			// would leave the file unchanged and the test would only check the default.
			assertTrue(xml.contains(defaultLoginDialog));
			Files.write(config.toPath(), xml.replace(defaultLoginDialog, loginDialog).getBytes(StandardCharsets.UTF_8));
		}
		ConnectorConfiguration connectorConfiguration = mock(ConnectorConfiguration.class);
		// This address reappears in the manifest as public-endpoint.
		when(connectorConfiguration.getPublicAddress()).thenReturn(new URI("http://127.0.0.1:8080/"));
		WebApplicationContext context = mock(WebApplicationContext.class);
		when(context.getBean("configurationProperties")).thenReturn(new ConfigurationPropertiesImpl(new FileConfigurationProvider(config)));
		when(context.getBean("connectorConfiguration")).thenReturn(connectorConfiguration);
		when(context.getBean("authenticationManager")).thenReturn(mock(AuthenticationManager.class));
		ServletContext servletContext = mock(ServletContext.class);
		when(servletContext.getAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE)).thenReturn(context);
		ServletConfig servletConfig = mock(ServletConfig.class);
		when(servletConfig.getServletContext()).thenReturn(servletContext);

		ManifestServlet servlet = new ManifestServlet();
		servlet.init(servletConfig);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		HttpServletResponse response = mock(HttpServletResponse.class);
		when(response.getOutputStream()).thenReturn(new ServletOutputStream() {
			@Override
			public void write(int b) {
				body.write(b);
			}

			@Override
			public boolean isReady() {
				return true;
			}

			@Override
			public void setWriteListener(WriteListener listener) {
			}
		});
		// The request is a mock with nothing stubbed.
		servlet.doGet(mock(HttpServletRequest.class), response);
		// Fails unless this exact content type was set once.
		verify(response).setContentType("text/xml; charset=utf-8");
		return body.toString("UTF-8");
	}

	@Test
	public void theManifestHasTheConfiguredLoginDialog() throws Exception {
		// The default fragment includes its line breaks and six-space indentation; it is replaced
		// with never, false, true and 5 on one line.
		String manifest = manifest("<show-login-dialog>standard</show-login-dialog>\n      <allow-work-offline>true</allow-work-offline>\n"
				+ "      <allow-remember-me>true</allow-remember-me>\n      <offline-days-permitted>-1</offline-days-permitted>",
				"<show-login-dialog>never</show-login-dialog><allow-work-offline>false</allow-work-offline>"
						+ "<allow-remember-me>true</allow-remember-me><offline-days-permitted>5</offline-days-permitted>");
		// (?s) lets . match line breaks, and \\s* allows any whitespace between elements. The
		// check expects these elements in this order inside client-login: always-online is true
		// after allow-work-offline was set to false, and the offline-days-permitted value of 5 is
		// carried over.
		assertTrue(manifest, manifest.matches("(?s).*<client-login>\\s*<show-login-dialog>never</show-login-dialog>\\s*"
				+ "<always-online>true</always-online>\\s*<allow-save-information>true</allow-save-information>\\s*"
				+ "<allow-user-provided-credentials>true</allow-user-provided-credentials>\\s*"
				+ "<offline-days-permitted>5</offline-days-permitted>.*"));
		assertTrue(manifest, manifest.contains("<public-endpoint>http://127.0.0.1:8080/</public-endpoint>"));
	}

	@Test
	public void withoutALimitOfflineDaysAreInfinite() throws Exception {
		// Replaces the fragment with itself, so the file stays the default configuration.
		String manifest = manifest("<offline-days-permitted>-1</offline-days-permitted>", "<offline-days-permitted>-1</offline-days-permitted>");
		assertTrue(manifest, manifest.contains("<show-login-dialog>standard</show-login-dialog>"));
		assertTrue(manifest, manifest.contains("<always-online>false</always-online>"));
		// Splitting with limit -1 keeps trailing empty strings, so the number of pieces minus one
		// is the number of occurrences; for example, one occurrence gives two pieces, and 2 - 1 =
		// 1.
		assertEquals(1, manifest.split("<offline-days-permitted>infinite</offline-days-permitted>", -1).length - 1);
	}
}
