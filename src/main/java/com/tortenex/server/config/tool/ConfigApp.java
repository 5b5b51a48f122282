package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.util.PropertiesUtil;
import com.tortenex.server.util.StringUtil;
import com.tortenex.server.util.XmlPropertyResourceBundle;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.core.type.filter.RegexPatternTypeFilter;

/**
 * The main class for the Tortenex config application.
 */
public final class ConfigApp
{
	private static final String HELP_TOPICS_RESOURCE_BUNDLE = "com.tortenex.server.config.tool.help-topics";
	private static final String COMMAND_GROUPS_RESOURCE_BUNDLE = "com.tortenex.server.config.tool.command-groups";
	/**
	 * Process exit codes. 0 is success. 1 means the tool overview was shown, including for no
	 * arguments or help without a topic. 2 means initialization threw. 3 means a command failed or
	 * was misused.
	 */
	private static final int SUCCESS_ERROR_CODE = 0;
	private static final int TOOL_ERROR_CODE = 1;
	private static final int INTERNAL_ERROR_CODE = 2;
	private static final int COMMAND_ERROR_CODE = 3;
	private static final int CONSOLE_WIDTH = 78;
	private static final int LEFT_MARGIN = 4;

	private static Logger s_log = LogManager.getLogger(ConfigApp.class.getName());
	/**
	 * Maps each alias to its command name, not to a parser; lookups go through s_parsers.
	 */
	private static HashMap<String, String> s_commandNameAliases = new HashMap<>();
	private static HashMap<String, CommandLineParser<? extends Runnable>> s_parsers = new HashMap<>();
	/**
	 * Each topic is stored under both its title and its alias, so one object appears under two
	 * keys.
	 */
	private static HashMap<String, StandAloneHelpTopic> s_helpTopics = new HashMap<>();

	private ConfigApp()
	{
	}

	/**
	 * Initializes the list of CommandLineParsers.
	 * 
	 * @param failOnErrors
	 *            true to rethrow the first invalid command, false to log it and continue
	 * @throws InvalidCommandException
	 */
	static void initCommandLineParsers(boolean failOnErrors) throws InvalidCommandException
	{
		CommandScanner scanner = new CommandScanner();

		// Add the command line parsers
		for (Class commandClass : scanner.findCommandClasses())
		{
			try
			{
				s_log.debug("Found command class: " + commandClass.getName());
				if (Runnable.class.isAssignableFrom(commandClass))
				{
					addCommandLineParser(new CommandLineParser<Runnable>(commandClass));
				}
				else
				{
					throw new InvalidCommandException("Command class " + commandClass.getName() + " does not implement Runnable");
				}
			}
			catch (InvalidCommandException e)
			{
				if (failOnErrors)
				{
					throw e;
				}
				else
				{
					s_log.error("Failed to initialize command", e);
				}
			}
		}
		s_log.debug("Added " + s_parsers.size() + " command line parsers");
	}

	/**
	 * Adds the specified parser to the map of command line parsers.
	 * 
	 * @param parser
	 *            the parser to add
	 * @throws InvalidCommandException
	 */
	private static void addCommandLineParser(CommandLineParser<? extends Runnable> parser) throws InvalidCommandException
	{
		String commandName = parser.getCommandName();
		if (s_parsers.containsKey(commandName))
		{
			throw new InvalidCommandException("Duplicate command name: " + commandName);
		}
		// The command is registered before its aliases are checked, so a duplicate alias throws
		// with the command and its earlier aliases already in place. With failOnErrors false, that
		// command stays usable.
		s_parsers.put(commandName, parser);

		for (String commandNameAlias : parser.getCommandNameAliases())
		{
			// Aliases are checked only against other aliases, not against command names.
			if (s_commandNameAliases.containsKey(commandNameAlias))
			{
				throw new InvalidCommandException("Duplicate command name alias: " + commandNameAlias);
			}
			s_commandNameAliases.put(commandNameAlias, commandName);
		}
	}

	/**
	 * Returns the command line parser for the command with the specified name.
	 * 
	 * @param commandName
	 *            the command name for which to return the parser
	 * @return the parser, or null if there is no command or alias with that name
	 */
	private static CommandLineParser<?> getCommandLineParser(String commandName)
	{
		// Command names are looked up first, so a command name shadows an alias with the same
		// text. Callers also try commands before help topics.
		if (s_parsers.containsKey(commandName))
		{
			return s_parsers.get(commandName);
		}
		else if (s_commandNameAliases.containsKey(commandName))
		{
			return s_parsers.get(s_commandNameAliases.get(commandName));
		}
		else
		{
			return null;
		}
	}

	/**
	 * Initializes the help topics associated with each command group.
	 * 
	 * @throws InvalidCommandException
	 */
	private static void initCommandGroupHelpTopics() throws InvalidCommandException
	{
		ResourceBundle bundle = null;
		try
		{
			bundle = ResourceBundle.getBundle(COMMAND_GROUPS_RESOURCE_BUNDLE, new XmlPropertyResourceBundle.XmlPropertyResourceBundleControl());
		}
		catch (MissingResourceException e)
		{
			s_log.error("Referenced resource bundle does not exist: " + COMMAND_GROUPS_RESOURCE_BUNDLE, e);
			return;
		}
		catch (IllegalArgumentException e)
		{
			s_log.error("Internal error in " + XmlPropertyResourceBundle.XmlPropertyResourceBundleControl.class.getName(), e);
			return;
		}

		addHelpTopic("authentication", bundle);
		addHelpTopic("userdir", bundle);
		addHelpTopic("ldap", bundle);
		addHelpTopic("jaas", bundle);
		addHelpTopic("jmx", bundle);
		addHelpTopic("is", bundle);
		addHelpTopic("admin", bundle);
		addHelpTopic("serverdb", bundle);
		addHelpTopic("serverconf", bundle);
		addHelpTopic("collective", bundle);
		addHelpTopic("library", bundle);
		addHelpTopic("various", bundle);
		addHelpTopic("client", bundle);
		addHelpTopic("action-log", bundle);
		addHelpTopic("services", bundle);
	}

	/**
	 * Initializes the help topics.
	 * 
	 * @throws InvalidCommandException
	 */
	private static void initGeneralHelpTopics() throws InvalidCommandException
	{
		ResourceBundle bundle = null;
		try
		{
			bundle = ResourceBundle.getBundle(HELP_TOPICS_RESOURCE_BUNDLE, new XmlPropertyResourceBundle.XmlPropertyResourceBundleControl());
		}
		catch (MissingResourceException e)
		{
			s_log.error("Referenced resource bundle does not exist: " + HELP_TOPICS_RESOURCE_BUNDLE, e);
			return;
		}
		catch (IllegalArgumentException e)
		{
			s_log.error("Internal error in " + XmlPropertyResourceBundle.XmlPropertyResourceBundleControl.class.getName(), e);
			return;
		}

		addHelpTopic("bootstrapConfigFile", bundle);
		addHelpTopic("serverConfigFile", bundle);
	}

	/**
	 * Adds a help topic using the specified help topic resource.
	 * 
	 * @param helpTopicResource
	 *            the help topic resource
	 * @param bundle
	 *            the resource bundle from which the help topic is to be read
	 */
	private static void addHelpTopic(String helpTopicResource, ResourceBundle bundle)
	{
		String topicTitle;
		try
		{
			topicTitle = bundle.getString(helpTopicResource + ".title");
			if (StringUtil.isEmpty(topicTitle))
			{
				s_log.error("Cannot load help topic " + helpTopicResource + ": the help topic has no title resource");
				return;
			}
		}
		catch (MissingResourceException e)
		{
			s_log.error("Cannot load help topic " + helpTopicResource + ": the help topic has no title resource");
			return;
		}

		String topicAlias;
		try
		{
			topicAlias = bundle.getString(helpTopicResource + ".alias");
			if (StringUtil.isEmpty(topicAlias))
			{
				s_log.error("Cannot load help topic " + helpTopicResource + ": the help topic has no alias resource");
				return;
			}
		}
		catch (MissingResourceException e)
		{
			s_log.error("Cannot load help topic " + helpTopicResource + ": the help topic has no alias resource");
			return;
		}

		String topicDescription;
		try
		{
			topicDescription = bundle.getString(helpTopicResource + ".description");
			if (StringUtil.isEmpty(topicDescription))
			{
				s_log.error("Cannot load help topic " + helpTopicResource + ": the help topic has no description resource");
				return;
			}
		}
		catch (MissingResourceException e)
		{
			s_log.error("Cannot load help topic " + helpTopicResource + ": the help topic has no description resource");
			return;
		}

		String topicText;
		try
		{
			// Title, alias and description must be present and non-empty, but the text key only
			// has to exist; an empty text still yields a topic.
			topicText = bundle.getString(helpTopicResource);
			if (StringUtil.isEmpty(topicText))
			{
				s_log.trace("Help topic " + helpTopicResource + " has no text resource");
			}
		}
		catch (MissingResourceException e)
		{
			s_log.error("Cannot load help topic " + helpTopicResource + ": the help topic has no text resource");
			return;
		}

		StandAloneHelpTopic helpTopic = new StandAloneHelpTopic(topicTitle, topicAlias, topicDescription, topicText);
		// A later topic with the same title or alias replaces the earlier entry under that key.
		s_helpTopics.put(topicTitle, helpTopic);
		s_helpTopics.put(topicAlias, helpTopic);
	}

	/**
	 * Returns the command line parsers that are not hidden.
	 * 
	 * @return a map from command name to command line parser
	 */
	private static HashMap<String, CommandLineParser<? extends Runnable>> getVisibleParsers()
	{
		// Filter out hidden parsers
		HashMap<String, CommandLineParser<? extends Runnable>> visibleParsers = new HashMap<>();
		for (Map.Entry<String, CommandLineParser<? extends Runnable>> entry : s_parsers.entrySet())
		{
			if (!entry.getValue().isHidden())
			{
				visibleParsers.put(entry.getKey(), entry.getValue());
			}
		}
		return visibleParsers;
	}

	/**
	 * Displays the tool usage and exits the application.
	 */
	private static void displayToolUsageAndExit()
	{
		HelpTopicsOverview commandOverview = new HelpTopicsOverview(getVisibleParsers(), s_helpTopics);
		System.out.println(commandOverview.format(LEFT_MARGIN, CONSOLE_WIDTH));

		System.exit(TOOL_ERROR_CODE);
	}

	/**
	 * Displays the usage for the specified command parser and exits the application.
	 * 
	 * @param parser
	 *            the parser for which to display usage
	 */
	private static void displayCommandUsageAndExit(CommandLineParser<?> parser)
	{
		CommandUsage commandUsage = parser.getUsage();
		System.out.println(commandUsage.format(CONSOLE_WIDTH));
		System.exit(COMMAND_ERROR_CODE);
	}

	/**
	 * Displays unformatted help for all commands and help topics, or for the one named in the arguments, and exits the application.
	 * 
	 * @param args
	 *            the command line arguments
	 * @throws InvalidCommandException
	 */
	private static void displayRawHelpAndExit(String[] args) throws InvalidCommandException
	{
		// A bare help-raw lists everything. With more arguments only args[1] is used and the rest
		// are ignored.
		if (args.length == 1)
		{
			// Display all commands
			ArrayList<String> commandNames = new ArrayList<>(getVisibleParsers().keySet());
			Collections.sort(commandNames);
			for (String commandName : commandNames)
			{
				CommandLineParser<?> parser = getCommandLineParser(commandName);
				List<HelpSection> helpSections = parser.getHelp();
				for (HelpSection section : helpSections)
				{
					// Margin 0 and unlimited width give unwrapped output.
					System.out.println(section.format(0, Integer.MAX_VALUE));
				}
			}

			// Display all help topics
			ArrayList<String> topicNames = new ArrayList<>(s_helpTopics.keySet());
			Collections.sort(topicNames);
			// A topic stored under both title and alias is printed only once.
			HashSet<StandAloneHelpTopic> displayedTopics = new HashSet<>();
			for (String topicName : topicNames)
			{
				StandAloneHelpTopic helpTopic = s_helpTopics.get(topicName);
				if (!displayedTopics.contains(helpTopic))
				{
					displayedTopics.add(helpTopic);
					System.out.println(helpTopic.format(0, Integer.MAX_VALUE));
				}
			}
		}
		else
		{
			try
			{
				// Try to find a command with the specified name
				CommandLineParser<?> parser = getCommandLineParser(args[1]);
				if (parser != null)
				{
					System.out.println();
					List<HelpSection> helpSections = parser.getHelp();
					for (HelpSection section : helpSections)
					{
						System.out.println(section.format(0, Integer.MAX_VALUE));
					}
				}
				else
				{
					// Try to find a general help topic with the specified name
					HelpSection helpTopic = s_helpTopics.get(args[1]);
					if (helpTopic != null)
					{
						System.out.println();
						System.out.println(helpTopic.format(0, Integer.MAX_VALUE));
					}
					else
					{
						System.out.println("Could not find any help topic named " + args[1]);
					}
				}
			}
			catch (InvalidCommandException e)
			{
				s_log.error("Invalid command", e);
			}
		}

		System.exit(SUCCESS_ERROR_CODE);
	}

	/**
	 * Executes the command specified by the specified command line arguments.
	 * 
	 * @param args
	 *            the command line arguments
	 * @param interactive
	 *            true if the command is to be executed interactively in a command window, false if it is to be executed in script mode
	 * @return the return code from the executed command
	 * @throws CommandException
	 */
	private static int executeCommand(String[] args, boolean interactive) throws CommandException
	{
		// Get command line parser for the specified command name
		String commandName = args[0];
		CommandLineParser<?> parser = getCommandLineParser(commandName);
		if (parser == null)
		{
			if (!interactive)
			{
				throw new CommandException(COMMAND_ERROR_CODE, "Error invoking " + commandName + " command: no such command " + commandName);
			}
			else
			{
				System.out.println("No such command: " + commandName);
				displayToolUsageAndExit();
			}
		}
		else if (args.length == 1 && parser.hasMandatoryParameters())
		{
			// Only a bare command name is caught here; other missing parameters are left to parse.
			if (!interactive)
			{
				throw new CommandException(COMMAND_ERROR_CODE, "Error invoking " + commandName + " command: mandatory argument(s) missing");
			}
			else
			{
				displayCommandUsageAndExit(parser);
			}
		}

		// Parse command line arguments
		Runnable command = null;
		// Interactive mode never reaches this point with a null parser, and never reaches the run
		// below with a null command, because the display...AndExit calls end the JVM; script mode
		// throws instead.
		try
		{
			command = (Runnable) parser.parse(args);
		}
		catch (CommandLineParseException | RuntimeException e)
		{
			s_log.error(e.getMessage(), e);
			if (!interactive)
			{
				throw new CommandException(COMMAND_ERROR_CODE, "Error invoking " + commandName + " command: " + e.getMessage(), e);
			}
			else
			{
				System.err.println(e.getMessage());
				displayCommandUsageAndExit(parser);
			}
		}

		// Execute the parsed command
		s_log.debug("Executing command " + command);
		try
		{
			command.run();
		}
		catch (CommandUsageException e)
		{
			if (!interactive)
			{
				String msg = e.getMessage();
				if (StringUtil.isEmpty(msg))
				{
					throw new CommandException(e.getErrorCode(), "Error invoking " + commandName + " command: invalid argument(s)", e);
				}
				else
				{
					throw new CommandException(e.getErrorCode(), "Error invoking " + commandName + " command: " + msg, e);
				}
			}
			else
			{
				displayCommandUsageAndExit(parser);
			}
		}
		catch (CommandException e) // Command execution failed
		{
			// In interactive mode the command's own error code becomes the process exit code; in
			// script mode it is rethrown with the command name added.
			s_log.warn("Error executing command " + parser.getCommandName(), e);

			if (interactive)
			{
				if (e.getMessage() != null)
				{
					System.err.println(e.getMessage());
				}
				else
				{
					System.err.println("Error executing command");
				}

				return e.getErrorCode();
			}
			else
			{
				throw new CommandException(e.getErrorCode(), "Error executing " + commandName + " command: " + e.getMessage(), e);
			}
		}
		catch (Exception e) // Unexpected failure
		{
			// Any other failure maps to COMMAND_ERROR_CODE in both modes.
			s_log.error("Error executing command " + parser.getCommandName(), e);

			if (interactive)
			{
				String msg = e.getMessage();
				if (StringUtil.isEmpty(msg))
				{
					System.err.println("Error executing command");
				}
				else
				{
					System.err.println(msg);
				}

				return COMMAND_ERROR_CODE;
			}
			else
			{
				String msg = e.getMessage();
				if (StringUtil.isEmpty(msg))
				{
					throw new CommandException(COMMAND_ERROR_CODE, "Error executing " + commandName + " command", e);
				}
				else
				{
					throw new CommandException(COMMAND_ERROR_CODE, "Error executing " + commandName + " command: " + msg, e);
				}
			}
		}

		s_log.debug("Successfully executed the " + parser.getCommandName() + " command");
		return SUCCESS_ERROR_CODE;
	}

	/**
	 * The Tortenex config tool entry point.
	 * 
	 * @param args
	 *            the command line arguments
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception
	{
		// Initialize command line parsers
		try
		{
			// With false, a bad command class is logged and skipped, so the tool still starts with
			// the remaining commands.
			initCommandLineParsers(false);
			initCommandGroupHelpTopics();
			initGeneralHelpTopics();
		}
		catch (InvalidCommandException e)
		{
			s_log.error("Internal error", e);
			System.err.println("Internal error: " + e.getMessage());
			System.exit(INTERNAL_ERROR_CODE);
		}

		// If no command has been specified, display usage
		if (args.length == 0)
		{
			displayToolUsageAndExit();
		}

		// Handle the special help-raw command
		if ("help-raw".equalsIgnoreCase(args[0]))
		{
			displayRawHelpAndExit(args);
		}

		// If the command is specified using <param> --help format, translate it to help <param> format
		if (args.length == 2 && "--help".equalsIgnoreCase(args[1]))
		{
			String tmp = args[0];
			args[0] = "help";
			args[1] = tmp;
		}

		// Execute the specified command
		int errorCode = ConfigApp.executeCommand(args, true);
		System.exit(errorCode);
	}

	private static class CommandScanner
	{
		private final ClassPathScanningCandidateComponentProvider m_ccp;

		CommandScanner()
		{
			m_ccp = new ClassPathScanningCandidateComponentProvider(false);
			m_ccp.addIncludeFilter(new AnnotationTypeFilter(Command.class));
			// Exclude test classes
			m_ccp.addExcludeFilter(new RegexPatternTypeFilter(Pattern.compile(".*Test\\$.*")));
		}

		Set<Class> findCommandClasses()
		{
			Set<BeanDefinition> commandBeans = m_ccp.findCandidateComponents("com.tortenex.server");
			commandBeans.addAll(m_ccp.findCandidateComponents("com.tortenex.ws"));
			// HashSet order is undefined, so when two classes share a command name, which one
			// registers and which one fails can differ between runs.
			HashSet<Class> commandClasses = new HashSet<>(commandBeans.size());
			for (BeanDefinition commandBean : commandBeans)
			{
				try
				{
					// Class.forName also initializes the class, so static initializers of every
					// found command run during the scan.
					Class<?> commandClass = Class.forName(commandBean.getBeanClassName());
					commandClasses.add(commandClass);
				}
				catch (ClassNotFoundException e)
				{
					// Classes that cannot be loaded are skipped
					s_log.debug("Failed to initialize class", e);
				}
			}
			return commandClasses;
		}
	}

	@Command(name = "help", properties = { "m_topic" })
	@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.HelpCommand")
	public static class HelpCommand extends AbstractCommand
	{
		@CommandArgument(labels = "topic name", flag = false, required = false)
		@CommandArgumentHelp(sectionKey = "arg.topic")
		private String m_topic;

		@Override
		public void run() throws CommandException
		{
			// With no topic, help shows the overview and exits with code 1, not 0.
			if (StringUtil.isEmpty(m_topic))
			{
				ConfigApp.displayToolUsageAndExit();
			}
			else
			{
				try
				{
					// Try to find a command with the specified name
					CommandLineParser<?> parser = ConfigApp.getCommandLineParser(m_topic);
					if (parser != null)
					{
						System.out.println();
						List<HelpSection> helpSections = parser.getHelp();
						for (HelpSection section : helpSections)
						{
							// Unlike help-raw, this output is indented and wrapped to the console
							// width.
							System.out.println(section.format(LEFT_MARGIN, CONSOLE_WIDTH));
						}
					}
					else
					{
						// Try to find a general help topic with the specified name
						HelpSection helpTopic = s_helpTopics.get(m_topic);
						if (helpTopic != null)
						{
							System.out.println();
							System.out.println(helpTopic.format(LEFT_MARGIN, CONSOLE_WIDTH));
						}
						else
						{
							System.out.println("Could not find any help topic named " + m_topic);
						}
					}
				}
				catch (InvalidCommandException e)
				{
					s_log.error("Invalid command", e);
				}
			}
		}
	}

	/**
	 * The Tortenex config tool run-script command definition.
	 */
	@Command(name = "run", properties = { "m_scriptFile" })
	@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.RunScriptCommand", sectionKeys = { "syntax" })
	public static class RunScriptCommand extends AbstractCommand
	{
		// A set value must sit in matching quotes, since the closing quote is a backreference to
		// the opening one. It must start with a non-blank character and hold only non-blank
		// characters and spaces. For example, set port = "8080" stores port as 8080, while set
		// port = "" and set port = " 80" are rejected.
		private static final Pattern SET_REGEXP_PATTERN = Pattern.compile("(\\p{Alpha}[\\p{Alnum}._-]*) *= *(\"|')(\\S[\\S ]*)(\\2)");

		@CommandArgument(labels = "script file", flag = false, required = true)
		@CommandArgumentHelp(sectionKey = "arg.script-file")
		private String m_scriptFile;

		@Override
		public void run() throws CommandException
		{
			// Validate script file
			File file = new File(m_scriptFile);
			if (!file.exists())
			{
				String msg = "Error executing script: the specified script file '" + m_scriptFile + "' does not exist";
				throw new CommandException(COMMAND_ERROR_CODE, msg);
			}
			if (!file.isFile())
			{
				String msg = "Error executing script: the specified script file '" + m_scriptFile + "' is not a normal file";
				throw new CommandException(COMMAND_ERROR_CODE, msg);
			}

			// Execute script line by line
			Properties variables = new Properties();
			BufferedReader bufferedReader = null;
			try
			{
				FileInputStream fis = new FileInputStream(file);
				InputStreamReader fileReader = new InputStreamReader(fis, "UTF-8");
				bufferedReader = new BufferedReader(fileReader);

				int lineNo = 1;
				String line = bufferedReader.readLine();
				while (line != null)
				{
					// Handle continuation marks
					if (line.trim().endsWith("\\"))
					{
						StringBuilder sb = new StringBuilder();
						do
						{
							// Everything from the last backslash on is dropped and one space takes
							// its place. A file that ends on a continuation line keeps what was
							// gathered so far.
							sb.append(line.substring(0, line.lastIndexOf('\\')));
							sb.append(" ");

							line = bufferedReader.readLine();
							// lineNo counts physical lines, so an error in a joined statement
							// reports the number of its last physical line.
							lineNo++;
						}
						while (line != null && line.trim().endsWith("\\"));

						if (line != null)
						{
							sb.append(line);
						}

						line = sb.toString().trim();
					}

					// Ignore comment lines
					line = line.trim();
					if (!line.startsWith("#"))
					{
						// Expand any variables in the current script line
						line = PropertiesUtil.expandProperties(variables, line);

						// Parse the current script line
						String[] args = split(line);
						// split never returns null; a blank line gives no parts and is skipped.
						if (args != null && args.length > 0)
						{
							s_log.debug("Executing command " + args[0]);

							// echo matches in any letter case, set only in lower case. echo prints
							// the expanded text after the keyword unsplit, so quotes stay in the
							// output.
							if ("echo".equalsIgnoreCase(args[0]))
							{
								System.out.println(line.substring(args[0].length()).trim());
							}
							else if ("set".equals(args[0]))
							{
								// The pattern sees the raw text after the keyword, not the split
								// parts, so the quotes are still there for it to match.
								Matcher matcher = SET_REGEXP_PATTERN.matcher(line.substring(args[0].length()).trim());
								if (!matcher.matches())
								{
									throw new CommandException("Error executing command script " + file.getName() + ": illegal set expression on line " + lineNo);
								}

								String name = matcher.group(1);
								String value = matcher.group(3);
								variables.setProperty(name, value);
							}
							else
							{
								// Run command
								int errorCode = 0;
								try
								{
									// Script mode makes executeCommand throw instead of printing
									// usage and exiting, so the first failing line stops the whole
									// script and reports its line number.
									errorCode = ConfigApp.executeCommand(args, false);
									if (errorCode != 0)
									{
										throw new CommandException("Error code " + errorCode + " returned when executing line " + lineNo + " in command script "
												+ file.getName());
									}
								}
								catch (CommandException e)
								{
									throw new CommandException("Error code " + e.getErrorCode() + " returned when executing line " + lineNo + " in command script "
											+ file.getName() + ":\n" + e.getMessage(), e);
								}
							}
						}
					}

					line = bufferedReader.readLine();
					lineNo++;
				}
			}
			catch (IOException e)
			{
				throw new CommandException("Error executing command script " + file.getName(), e);
			}
			finally
			{
				if (bufferedReader != null)
				{
					try
					{
						bufferedReader.close();
					}
					catch (IOException e)
					{
					}
				}
			}

			s_log.debug("Successfully executed the " + file.getName() + " command script");
		}

		/**
		 * Splits the specified line into an array of splits using the space or tab character as separator token. Strings enclosed within single or double-quotes are handled as a single
		 * split, excluding the quotes.
		 * 
		 * @param s
		 *            the line to split
		 * @return an array containing the splits of the specified string.
		 */
		private static String[] split(String s)
		{
			ArrayList<String> parts = new ArrayList<>();

			boolean singleQuoteMode = false;
			boolean doubleQuoteMode = false;
			StringBuilder sb = new StringBuilder();

			// Whitespace separates parts only outside quotes. A quote right after a backslash is
			// kept and the backslash dropped. A closing quote ends the part even when it is empty,
			// but an opening quote does not end text gathered before it. For example, run "a b"
			// 'c"d' x"y z" gives run, a b, c"d and xy z.
			for (char c : s.toCharArray())
			{
				if (c == ' ' || c == '\t')
				{
					if (singleQuoteMode || doubleQuoteMode)
					{
						sb.append(c);
					}
					else if (sb.length() > 0)
					{
						parts.add(sb.toString());
						sb.setLength(0);
					}
				}
				else if (c == '\'')
				{
					if (sb.length() > 0 && sb.charAt(sb.length() - 1) == '\\')
					{
						sb.setLength(sb.length() - 1);
						sb.append(c);
					}
					else if (singleQuoteMode)
					{
						parts.add(sb.toString());
						sb.setLength(0);
						singleQuoteMode = false;
					}
					else if (doubleQuoteMode)
					{
						sb.append(c);
					}
					else
					{
						singleQuoteMode = true;
					}
				}
				else if (c == '"')
				{
					if (sb.length() > 0 && sb.charAt(sb.length() - 1) == '\\')
					{
						sb.setLength(sb.length() - 1);
						sb.append(c);
					}
					else if (doubleQuoteMode)
					{
						parts.add(sb.toString());
						sb.setLength(0);
						doubleQuoteMode = false;
					}
					else if (singleQuoteMode)
					{
						sb.append(c);
					}
					else
					{
						doubleQuoteMode = true;
					}
				}
				else
				{
					sb.append(c);
				}
			}

			// With an unterminated quote, the rest of the line, spaces included, becomes the last
			// part.
			if (sb.length() > 0)
			{
				parts.add(sb.toString());
				sb.setLength(0);
			}

			return parts.toArray(new String[parts.size()]);
		}
	}
}
