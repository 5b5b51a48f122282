/*
 * Feeds hand-built CXF SOAP messages straight into the logging interceptors, in the order a
 * request and its reply pass them, and reads back the file that an appender writes for the SOAP
 * logger. The first test checks that passwords are masked in the log, that the request body is
 * left intact, that the reply passes through unchanged and that the service's request counts go up
 * and back down. The second shows a fault reaching a log that is attached only to the service's
 * own child logger. Each test detaches its logger and stops its appender before it reads the file.
 */
package com.tortenex.ws.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tortenex.logging.LogManager;
import com.tortenex.server.util.timing.TimeProfiler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.servlet.ServletResponse;
import javax.xml.namespace.QName;

import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.message.MessageImpl;
import org.apache.cxf.transport.http.AbstractHTTPDestination;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Appender;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * One request through the interceptors in the order the CXF bus runs them: its messages go to the
 * service's SOAP log and it is counted for its service.
 */
public class LoggingInterceptorsTest {

	/**
	 * Name of the SOAP logger; a service's own logger is this name plus a dot and the service
	 * name, as the second test builds it.
	 */
	private static final String SOAP_LOG = AbstractLoggingInterceptor.class.getName() + ".SOAP";

	@Rule
	public TemporaryFolder m_dir = new TemporaryFolder();

	/**
	 * The service QName's local part is the name that shows up in the log lines and statistics,
	 * for example UserDirectoryService; the HTTP response may be null.
	 */
	private static SoapMessage message(String serviceName, ServletResponse response) {
		SoapMessage message = new SoapMessage(new MessageImpl());
		message.put("javax.xml.ws.wsdl.service", new QName("urn:test", serviceName));
		message.put(AbstractHTTPDestination.HTTP_RESPONSE, response);
		return message;
	}

	@Test
	public void requestIsLoggedWithPasswordsHiddenAndCountedForItsService() throws Exception {
		File log = new File(m_dir.getRoot(), "soap.log");
		Appender appender = LogManager.createAppender(SOAP_LOG, Level.DEBUG, log.getPath(), log.getPath() + ".%i");
		// The proxy answers hashCode with 1 and every other method with null, which gives a
		// ServletResponse without a servlet container; the request and the reply below carry this
		// same object.
		ServletResponse response = (ServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ServletResponse.class }, (proxy, method, args) -> method.getName().equals("hashCode") ? 1 : null);
		AbstractLoggingInterceptor[] interceptors = { new LogIncomingMessagesInterceptor(), new StartPerformanceCountersInterceptor(),
				new LogOutgoingMessagesInterceptor() };
		for (AbstractLoggingInterceptor interceptor : interceptors) {
			interceptor.setTimeProfiler(TimeProfiler.getInstance());
		}
		// The statistics come from a static lookup and may already hold counts from other tests,
		// so the total is recorded first and is expected to grow by exactly one.
		ServiceStatistics statistics = RequestStatistics.getServiceStatistics("UserDirectoryService");
		int total = statistics.getTotal();

		SoapMessage request = message("UserDirectoryService", response);
		request.setContent(InputStream.class,
				new ByteArrayInputStream("<login><user>anna</user><password>secret1</password></login>".getBytes(StandardCharsets.UTF_8)));
		interceptors[0].handleMessage(request);
		interceptors[1].handleMessage(request);
		assertEquals(1, statistics.getCurrent());

		SoapMessage reply = message("UserDirectoryService", response);
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		// The body is written through the stream read back from the message after the outgoing
		// interceptor has run, and the assertions below show that it reaches both the log and this
		// buffer unchanged.
		reply.setContent(OutputStream.class, sent);
		interceptors[2].handleMessage(reply);
		try (OutputStream out = reply.getContent(OutputStream.class)) {
			out.write("<loginResponse>ok</loginResponse>".getBytes(StandardCharsets.UTF_8));
		}
		// The logger is detached and its appender stopped before the file is read back.
		LogManager.removeLogger(SOAP_LOG);
		appender.stop();

		assertEquals(0, statistics.getCurrent());
		assertEquals(total + 1, statistics.getTotal());
		assertEquals("<loginResponse>ok</loginResponse>", sent.toString("UTF-8"));
		// the request body is still there for the service to read
		assertTrue(new String(request.getContent(InputStream.class).readAllBytes(), StandardCharsets.UTF_8).contains("secret1"));
		String logged = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		assertTrue(logged, logged.contains("Incoming request to the UserDirectoryService service"));
		assertTrue(logged, logged.contains("<password>[NOT SHOWN]</password>"));
		assertFalse(logged, logged.contains("secret1"));
		assertTrue(logged, logged.contains("Outgoing response from the UserDirectoryService service"));
		assertTrue(logged, logged.contains("<loginResponse>ok</loginResponse>"));
	}

	@Test
	public void aFaultIsLoggedWhenOnlyItsServicesLogHasDebug() throws Exception {
		String serviceLog = SOAP_LOG + ".LibraryService";
		File log = new File(m_dir.getRoot(), "library.log");
		Appender appender = LogManager.createAppender(serviceLog, Level.DEBUG, log.getPath(), log.getPath() + ".%i");
		// No HTTP response is given here, so the fault is logged without one.
		SoapMessage fault = message("LibraryService", null);
		fault.setContent(Exception.class, new Fault(new IllegalStateException("no such item")));
		LogFaultsInterceptor interceptor = new LogFaultsInterceptor();
		interceptor.setTimeProfiler(TimeProfiler.getInstance());
		interceptor.handleMessage(fault);
		LogManager.removeLogger(serviceLog);
		appender.stop();

		String logged = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		assertTrue(logged, logged.contains("Fault in service LibraryService"));
	}
}
