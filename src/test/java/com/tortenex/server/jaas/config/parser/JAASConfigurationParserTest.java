/*
 * Parses a JAAS configuration that opens with a block comment spanning three lines and checks that
 * the comment produces no entry, leaving only the one named application with its login module as
 * the first entry.
 */
package com.tortenex.server.jaas.config.parser;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;

import org.junit.Test;

public class JAASConfigurationParserTest {

	@Test
	public void blockCommentOverSeveralLinesIsSkipped() throws Exception {
		Map<String, List<AppConfigurationEntry>> configs = new JAASConfigurationParser(new StringReader(
				"/*\nServer logins\n*/\nTortenex {\n    com.example.LoginModule required;\n};\n")).parse();

		assertEquals(Collections.singleton("Tortenex"), configs.keySet());
		assertEquals("com.example.LoginModule", configs.get("Tortenex").get(0).getLoginModuleName());
	}
}
