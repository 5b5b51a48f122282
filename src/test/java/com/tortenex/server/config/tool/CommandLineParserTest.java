/*
 * Checks how CommandLineParser binds arguments to the annotated fields of SampleCommand: a
 * required value flag, an int with a default, a switch without a value, a key=value map, a
 * repeated list and one positional file. The parse helper builds a new parser on every call, and
 * the first argument is always the command name "sample". Failures surface as
 * CommandLineParseException, with the exact message checked in assertParseFails.
 */
package com.tortenex.server.config.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

/**
 * The rules by which the tool binds command line arguments to a command's fields.
 */
public class CommandLineParserTest {

	/**
	 * properties names the annotated fields, and each one carries a CommandArgument that says how
	 * it is filled.
	 */
	@Command(name = "sample", properties = { "m_name", "m_count", "m_force", "m_properties", "m_addresses", "m_file" })
	public static class SampleCommand implements Runnable {
		@CommandArgument(labels = { "-n", "--name" }, flag = true, required = true)
		String m_name;

		@CommandArgument(labels = { "-c", "--count" }, flag = true, required = false, defaultValue = "7")
		int m_count;

		// hasExplicitValue false makes -f a switch: it sets true when present and takes no value.
		@CommandArgument(labels = { "-f", "--force" }, flag = true, hasExplicitValue = false, required = false, defaultValue = "false")
		boolean m_force;

		// Filled from entries like -Cuser=sa, with the text split at the equals sign into key and
		// value.
		@CommandArgument(labels = { "-C" }, flag = true, required = false)
		final HashMap<String, String> m_properties = new HashMap<String, String>();

		// Each -A adds one element, in the order given.
		@CommandArgument(labels = { "-A" }, flag = true, required = false)
		final List<String> m_addresses = new ArrayList<String>();

		// A label without a hyphen is positional; when it is missing, default.xml is used.
		@CommandArgument(labels = { "file" }, required = false, defaultValue = "default.xml")
		String m_file;

		@Override
		public void run() {
		}
	}

	private static SampleCommand parse(String... args) throws Exception {
		return new CommandLineParser<SampleCommand>(SampleCommand.class).parse(args);
	}

	@Test
	public void valueFlagsTakeEqualsOrSeparateValueAndEscapedHyphen() throws Exception {
		// Covers both value forms, --name followed by the value and -c=3, and takes out.xml as the
		// positional file.
		SampleCommand command = parse("sample", "--name", "a b", "-c=3", "out.xml");

		assertEquals("a b", command.m_name);
		assertEquals(3, command.m_count);
		assertEquals("out.xml", command.m_file);
		// A backslash before the hyphen makes -5 a value instead of a flag, so the count is -5.
		assertEquals(-5, parse("sample", "-n", "x", "-c", "\\-5").m_count);
	}

	@Test
	public void defaultsMapsAndRepeatedCollections() throws Exception {
		// Options come in any order; the two -C and two -A entries add up in place.
		SampleCommand command = parse("sample", "-Cuser=sa", "-n", "x", "-A1.2.3.4", "-Cdb.port=1433", "-A5.6.7.8");

		assertEquals(7, command.m_count);
		assertFalse(command.m_force);
		assertEquals("default.xml", command.m_file);
		assertEquals("sa", command.m_properties.get("user"));
		assertEquals("1433", command.m_properties.get("db.port"));
		assertEquals(Arrays.asList("1.2.3.4", "5.6.7.8"), command.m_addresses);
	}

	@Test
	public void eachParseStartsFromNewCommand() throws Exception {
		CommandLineParser<SampleCommand> parser = new CommandLineParser<SampleCommand>(SampleCommand.class);
		SampleCommand first = parser.parse(new String[] { "sample", "-n", "x", "-f", "-A1" });

		// The second parse gets a new instance, so the switch and the list from the first parse do
		// not carry over.
		SampleCommand second = parser.parse(new String[] { "sample", "-n", "y" });

		assertTrue(first.m_force);
		assertFalse(second.m_force);
		assertTrue(second.m_addresses.isEmpty());
		assertEquals("x", first.m_name);
	}

	@Test
	public void missingMandatoryUnexpectedAndValuelessArguments() throws Exception {
		assertParseFails("Mandatory parameter <-n value | --name=value> missing", "sample", "-c", "1");
		// Only one positional argument is declared, so the second one is rejected.
		assertParseFails("Unexpected argument second.xml", "sample", "-n", "x", "first.xml", "second.xml");
		// A value flag at the end of the line has nothing left to take as its value.
		assertParseFails("The flag argument --count has no value", "sample", "-n", "x", "--count");
	}

	private static void assertParseFails(String message, String... args) throws Exception {
		try {
			parse(args);
			fail("parsed " + Arrays.asList(args));
		} catch (CommandLineParseException e) {
			assertEquals(message, e.getMessage());
		}
	}
}
