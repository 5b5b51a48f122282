/*
 * Reads a password or a yes/no answer for command-line tools, using the system Console when one is
 * attached and otherwise reading UTF-8 lines from standard input. Passwords can be confirmed by a
 * second entry, re-prompting until both match; end of input while confirming, and any read failure
 * on standard input, becomes a CommandException that points the user to the given argument label
 * instead.
 */
package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.apache.logging.log4j.Logger;

public final class PromptUtil {
	private static Logger s_log = LogManager.getLogger(PromptUtil.class.getName());

	private PromptUtil() {
		// supress the default constructor
	}

	public static String promptForPassword(String prompt, boolean confirm, String argLabel) throws CommandException {

		// System.console() is null when the process has no interactive terminal, for example when
		// input is piped, which selects the standard-input branch.
		Console console = System.console();
		if (console != null) {
			char[] password = null;
			char[] confirmedPassword = null;
			boolean matches = false;

			while (!matches) {
				// readPassword does not echo the typed characters and returns null at end of
				// input.
				password = console.readPassword("%s", prompt);

				if (confirm) {
					confirmedPassword = console.readPassword("%s", "Confirm password: ");
					if (password == null || confirmedPassword == null) {
						throw new CommandException(
							"Input ended before a password was entered. Please use the " +
							argLabel + " command argument.", new EOFException());
					}
					// Compares the character arrays by content; a mismatch prints an error and
					// loops to ask for both entries again.
					matches = Arrays.equals(password, confirmedPassword);

					if (!matches) {
						printError("Password and verification do not match, please try again.");
					}
				} else {
					matches = true;
				}
			}

			// As on standard input, an unconfirmed prompt gives null at end of input.
			return password == null ? null : new String(password);
		} else {
			try {
				BufferedReader br = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
				String password = null;
				String confirmedPassword = null;
				boolean matches = false;

				while (!matches) {
					System.out.print(prompt);
					password = br.readLine();

					if (confirm) {
						System.out.print("Confirm password: ");
						confirmedPassword = br.readLine();
						// At end of input readLine gives null: there is no one to ask again. Without
						// confirmation, null is returned.
						if (password == null || confirmedPassword == null) {
							// Thrown as an IOException so the catch below wraps it in the
							// no-console message.
							throw new EOFException();
						}
						matches = password.equals(confirmedPassword);

						if (!matches) {
							printError("Password and verification do not match, please try again.");
						}
					} else {
						matches = true;
					}
				}

				return password;
			} catch (IOException e) {
				throw new CommandException(
					"The application has no proper console, so it cannot prompt for passwords. Please use the " +
					argLabel + " command argument.", e);
			}
		}
	}

	/**
	 * Loops until an answer is recognised; answers are trimmed and compared case-insensitively, so
	 * " Yes " counts as yes on the console.
	 */
	public static boolean promptForConfirmation(String prompt, String argLabel) throws CommandException {
		Console console = System.console();
		String value;

		if (console != null) {
			while (true) {
				value = console.readLine("%s", prompt);
				if (value == null) {
					throw new CommandException(
						"Input ended before a confirmation was entered. Please use the " +
						argLabel + " command argument.", new EOFException());
				}
				if ("y".equalsIgnoreCase(value.trim()) || "yes".equalsIgnoreCase(value.trim())) {
					return true;
				} else if ("n".equalsIgnoreCase(value.trim()) || "no".equalsIgnoreCase(value.trim())) {
					return false;
				}
			}
		} else {
			try {
				BufferedReader br = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));

				while (true) {
					System.out.print(prompt);
					value = br.readLine();

					if (value == null) {
						// End of input is turned into the no-console CommandException by the catch
						// below.
						throw new EOFException();
					} else if ("y".equalsIgnoreCase(value.trim())) {
						return true;
					} else if ("n".equalsIgnoreCase(value.trim())) {
						return false;
					}
				}
			} catch (IOException e) {
				throw new CommandException(
					"The application has no proper console, so it cannot prompt for confirmation. Please use the " +
					argLabel + " command argument.", e);
			}
		}
	}

	private static void printError(String message) {
		System.err.println(message);
		System.err.flush();

		// Brief pause after printing the error
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			// An interrupted pause is only logged; the error message has already been printed.
			s_log.debug("Sleep interrupted", e);
		}
	}
}
