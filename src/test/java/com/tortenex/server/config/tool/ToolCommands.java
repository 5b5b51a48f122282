package com.tortenex.server.config.tool;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** Runs one command of the tool as ConfigApp does, for the tests of the commands. */
final class ToolCommands {

	private ToolCommands() {
	}

	/**
	 * Parses the arguments as the tool does (after the command name) and runs the command.
	 * @return what the command printed
	 */
	static String run(Class<? extends Runnable> command, String... args) throws Exception {
		String[] line = new String[args.length + 1];
		line[0] = command.getAnnotation(Command.class).name();
		System.arraycopy(args, 0, line, 1, args.length);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			new CommandLineParser<>(command).parse(line).run();
		} finally {
			System.setOut(out);
		}
		return printed.toString("UTF-8");
	}
}
