package com.tortenex.ws.attachment;

import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class InnerAttachmentTest {

	@Test
	public void destroyClosesEveryOpenInputStream() throws Exception {
		InnerAttachment a = new InnerAttachment("some text".getBytes(StandardCharsets.UTF_8), null, "text/plain", "UTF-8", null);
		a.getInputStream();
		a.getInputStream();

		assertTrue(a.destroy());
		assertTrue(a.isDestroyed());
	}
}
