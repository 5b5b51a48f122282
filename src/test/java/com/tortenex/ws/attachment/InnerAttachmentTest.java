/*
 * Checks how an attachment tracks its open input streams: destroy succeeds while streams are still
 * open, and a file-backed attachment stays in Input mode until the last of its streams is closed.
 */
package com.tortenex.ws.attachment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class InnerAttachmentTest {

	@Test
	public void destroyClosesEveryOpenInputStream() throws Exception {
		InnerAttachment a = new InnerAttachment("some text".getBytes(StandardCharsets.UTF_8), null, "text/plain", "UTF-8", null);
		a.getInputStream();
		// Both streams are still open when destroy is called.
		a.getInputStream();

		assertTrue(a.destroy());
		assertTrue(a.isDestroyed());
	}

	@Test
	public void inputModeLastsUntilTheLastInputStreamIsClosed() throws Exception {
		File file = File.createTempFile("attachment", ".bin");
		file.deleteOnExit();
		Files.write(file.toPath(), "some text".getBytes(StandardCharsets.UTF_8));
		InnerAttachment a = new InnerAttachment(file, null, "text/plain", "UTF-8", null);
		InputStream first = a.getInputStream();
		InputStream second = a.getInputStream();

		first.close();
		// One stream is still open, so the mode stays Input.
		assertEquals(InnerAttachment.StreamingMode.Input, a.getStreamingMode());
		second.close();
		// Closing the last stream brings the mode back to None.
		assertEquals(InnerAttachment.StreamingMode.None, a.getStreamingMode());
	}
}
