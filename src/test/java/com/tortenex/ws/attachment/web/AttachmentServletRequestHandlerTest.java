/*
 * Drives the attachment servlet's request handler without a servlet container. Before each test a
 * default configuration is written to a temporary file, the attachment manager factory is
 * initialized from it and its static manager is kept. Each post feeds a hand-built multipart body
 * through a ServletInputStream over a byte array. The tests check that a matching Content-MD5
 * stores the data, that a mismatching one is refused with 400, and that a user other than the
 * owner gets 403 on append and delete while the data stays intact.
 */
package com.tortenex.ws.attachment.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.tortenex.server.config.ConfigurationPropertiesImpl;
import com.tortenex.server.config.FileConfigurationProvider;
import com.tortenex.server.config.tool.CreateDefaultConfigCommand;
import com.tortenex.server.util.Base64;
import com.tortenex.ws.attachment.Attachment;
import com.tortenex.ws.attachment.AttachmentManager;
import com.tortenex.ws.attachment.AttachmentManagerFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Principal;
import java.util.HashMap;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Uploads as the attachment servlet hands them on: a multipart form whose part carries its
 * Content-MD5, checked against what arrives. Header names are looked up lower-cased
 * (attachment.lowercase-headernames=true), as Tomcat hands them on.
 */
public class AttachmentServletRequestHandlerTest {

	private static final String BOUNDARY = "b0undary";
	private static final byte[] DATA = "content of the upload".getBytes(StandardCharsets.UTF_8);

	private AttachmentManager m_attachmentManager;

	@Before
	public void initAttachmentManager() throws Exception {
		File config = File.createTempFile("attachments", ".xml");
		// Deletes the new temporary file so the command writes the default configuration at that
		// path.
		config.delete();
		new CreateDefaultConfigCommand(config.getPath(), false).run();
		new AttachmentManagerFactory(new ConfigurationPropertiesImpl(new FileConfigurationProvider(config))).init();
		m_attachmentManager = AttachmentManagerFactory.getAttachmentManager();
		config.delete();
	}

	@After
	public void destroyAttachmentManager() {
		m_attachmentManager.destroy();
	}

	/**
	 * Builds one form part named file with filename a.bin, carrying the given Content-MD5 header,
	 * followed by the closing boundary; lines end in CRLF.
	 */
	private static ServletInputStream multipart(String md5) {
		String form = "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.bin\"\r\n"
				+ "Content-Type: application/octet-stream\r\nContent-MD5: " + md5 + "\r\n\r\n"
				+ new String(DATA, StandardCharsets.UTF_8) + "\r\n--" + BOUNDARY + "--\r\n";
		ByteArrayInputStream in = new ByteArrayInputStream(form.getBytes(StandardCharsets.UTF_8));
		return new ServletInputStream() {
			// Reads byte by byte from the array and reports finished once no bytes remain; it is
			// always ready and ignores the read listener.
			@Override
			public int read() {
				return in.read();
			}

			@Override
			public boolean isFinished() {
				return in.available() == 0;
			}

			@Override
			public boolean isReady() {
				return true;
			}

			@Override
			public void setReadListener(ReadListener listener) {
			}
		};
	}

	private Attachment post(String md5) throws Exception {
		// A null id asks for a new attachment; the header map is empty and the principal is null.
		return new AttachmentServletRequestHandler(m_attachmentManager, true, true).handlePost(null,
				"multipart/form-data; boundary=" + BOUNDARY, multipart(md5), null, null, new HashMap<>(), null);
	}

	@Test
	public void uploadWithItsChecksumIsKeptAndABadChecksumRefused() throws Exception {
		// The matching checksum is the Base64 of the MD5 digest of DATA.
		String md5 = Base64.encodeBytes(MessageDigest.getInstance("MD5").digest(DATA));
		Attachment attachment = post(md5);
		assertArrayEquals(DATA, m_attachmentManager.getAttachment(attachment.getId()).getInputStream().readAllBytes());
		try {
			// A Content-MD5 that does not match DATA must be refused with 400.
			post("AAAAAAAAAAAAAAAAAAAAAA==");
			fail();
		} catch (AttachmentServletProcessingException e) {
			assertEquals(HttpServletResponse.SC_BAD_REQUEST, e.getHttpStatusCode());
		}
	}

	@Test
	public void anotherUsersAttachmentIsNeitherAppendedToNorRemoved() throws Exception {
		Attachment attachment = post(Base64.encodeBytes(MessageDigest.getInstance("MD5").digest(DATA)));
		// anna owns the attachment, and every request below is made as bob.
		attachment.setOwner(() -> "anna");
		Principal bob = () -> "bob";
		AttachmentServletRequestHandler handler = new AttachmentServletRequestHandler(m_attachmentManager, true, true);
		try {
			// An append by bob to anna's attachment must be refused with 403.
			handler.handlePost(attachment.getId(), "application/octet-stream", multipart(""), null, null, new HashMap<>(), bob);
			fail();
		} catch (AttachmentServletProcessingException e) {
			assertEquals(HttpServletResponse.SC_FORBIDDEN, e.getHttpStatusCode());
		}
		try {
			// A delete by bob must be refused with 403 as well.
			handler.handleDelete(attachment.getId(), bob);
			fail();
		} catch (AttachmentServletProcessingException e) {
			assertEquals(HttpServletResponse.SC_FORBIDDEN, e.getHttpStatusCode());
		}
		// Neither refused request changed the stored data.
		assertArrayEquals(DATA, m_attachmentManager.getAttachment(attachment.getId()).getInputStream().readAllBytes());
	}
}
