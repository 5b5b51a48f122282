package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.util.StringUtil;
import com.tortenex.server.util.XmlPropertyResourceBundle;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.Logger;

/**
 * Parses command line arguments.
 */
class CommandLineParser<T extends Runnable>
{
	/**
	 * Map keys start with a letter, followed by letters, digits, '.', '_' or '-', e.g. "db.url_2".
	 */
	private static final String KEY_REGEXP = "\\p{Alpha}[\\p{Alnum}._-]*"; //$NON-NLS-1$
	/**
	 * A value may contain spaces but no tabs or line breaks.
	 */
	private static final String VALUE_REGEXP = "[\\S ]+"; //$NON-NLS-1$
	/**
	 * A plain argument cannot start with '-' or whitespace, so anything shaped like a flag is
	 * never taken as a positional value.
	 */
	private static final String ARG_REGEXP = "[\\S&&[^-]][ \\S]*"; //$NON-NLS-1$
	private static Logger s_log = LogManager.getLogger(CommandLineParser.class.getName());

	private final Class<T> m_commandClass;
	private final Command m_commandAnnotation;
	/**
	 * Replaced by a fresh instance before every parse after the first, see reInitializeIfNeeded.
	 */
	private T m_command;
	private boolean m_hasMandatoryParameters;
	private ArrayList<CommandParameter> m_parameters;
	/**
	 * Set once a parse has written values into m_command, so the next parse starts from a new
	 * instance.
	 */
	private boolean m_isDirty;

	/**
	 * Constructs object.
	 */
	CommandLineParser(final Class<T> commandClass) throws InvalidCommandException
	{
		m_commandClass = commandClass;
		m_commandAnnotation = commandClass.getAnnotation(Command.class);
		// The parameters are bound to this instance, so it must exist before
		// createCommandParameters runs.
		m_command = createInstance(commandClass);
		CommandValidator.validateCommand(m_command);
		createCommandParameters();
		m_isDirty = false;
	}

	/**
	 * Creates an instance of the specified class.
	 */
	private T createInstance(final Class<T> cls) throws InvalidCommandException
	{
		try
		{
			return cls.newInstance();
		}
		catch (InstantiationException e)
		{
			throw new InvalidCommandException("Error creating instance of command class " + cls.getName(), e);
		}
		catch (IllegalAccessException e)
		{
			throw new InvalidCommandException("Error creating instance of command class " + cls.getName(), e);
		}
	}

	/**
	 * Called to get the name of the command.
	 * <p/>
	 * This name will identify the command on the command line.
	 *
	 * @return The name of the command.
	 */
	public String getCommandName() { return m_commandAnnotation.name(); }

	/**
	 * Called to get the aliases that can be used to identify the
	 * command on the command line.
	 *
	 * @return The aliases, can be the empty set, never <code>null</code>.
	 */
	public Set<String> getCommandNameAliases()
	{
		HashSet<String> commandNameAliases = new HashSet<String>();
		for (String commandNameAlias: m_commandAnnotation.nameAliases())
		{
			commandNameAliases.add(commandNameAlias);
		}
		return commandNameAliases;
	}

	/**
	 * Checks if the command is a hidden command.
	 *
	 * @return <code>true</code> if the command is a hidden command, else <code>false</code>.
	 */
	public boolean isHidden() { return m_commandAnnotation.hidden(); }

	/**
	 * Called to get the name of the command group this command belongs too.
	 *
	 * @return The name of the command group.
	 */
	public String getCommandGroup() { return m_commandAnnotation.group(); }

	/**
	 * Called to check if the command has manadtory parameters that must always be provided in command line.
	 */
	public boolean hasMandatoryParameters() { return m_hasMandatoryParameters; }

	/**
	 * Parameter order follows the properties list of the Command annotation, and positional
	 * arguments are assigned in this order.
	 */
	private void createCommandParameters() throws InvalidCommandException
	{
		ArrayList<String> properties = getCommandProperties();
		m_parameters = new ArrayList<CommandParameter>(properties.size());
		m_hasMandatoryParameters = false;
		for (String property: properties)
		{
			Field field = getPropertyField(m_commandClass, property);
			Pattern pattern = createRegularExpression(field);
			CommandParameter commandParameter = new CommandParameter(m_command, property, field, pattern);
			m_parameters.add(commandParameter);
			// True if at least one parameter is mandatory; stays false for a command with no
			// properties.
			m_hasMandatoryParameters = m_hasMandatoryParameters || commandParameter.isMandatory();
		}
	}

	private ArrayList<String> getCommandProperties()
	{
		String[] properties = m_commandAnnotation.properties();
		ArrayList<String> propertyList = new ArrayList<String>(properties.length);
		for (String property: properties)
		{
			propertyList.add(property);
		}
		return propertyList;
	}

	/**
	 * Private fields are searched too, walking up the superclasses, and a subclass field wins over
	 * one of the same name higher up. Returns null when no class in the chain declares the
	 * property.
	 */
	private static Field getPropertyField(final Class<?> commandClass, final String commandProperty)
	{
		for (Field field: commandClass.getDeclaredFields())
		{
			if (commandProperty.equals(field.getName()))
			{
				return field;
			}
		}
		Class<?> superClass = commandClass.getSuperclass();
		if (superClass == null)
		{
			return null;
		}
		return getPropertyField(superClass, commandProperty);
	}

	/**
	 * A flag with an explicit value becomes a value flag, a flag without one becomes a boolean
	 * simple flag, and a non-flag becomes a positional argument.
	 */
	private Pattern createRegularExpression(final Field field) throws InvalidCommandException
	{
		CommandArgument commandArg = field.getAnnotation(CommandArgument.class);
		if (commandArg == null)
		{
			throw new InvalidCommandException("Internal error: field " + field.getName() + " in class "
											  + m_commandClass.getName() + " contains no " + CommandArgument.class.getSimpleName() + " annotation");
		}
		if (commandArg.flag())
		{
			if (commandArg.hasExplicitValue())
			{
				return createValueFlagExpression(field, commandArg);
			}
			return createSimpleFlagExpression(field, commandArg);
		}
		return createPlainExpression(field, commandArg);
	}

	/**
	 * Labels and aliases are quoted literally, so "-f" and "--force" give (?:\Q-f\E|\Q--force\E),
	 * with no capturing group.
	 */
	private Pattern createSimpleFlagExpression(final Field field, final CommandArgument commandFlag) throws InvalidCommandException
	{
		Class<?> type = field.getType();
		boolean isBooleanProperty = type == boolean.class || type == Boolean.class;
		if (!isBooleanProperty)
		{
			throw new InvalidCommandException("Internal error: field " + field.getName() + " in class "
											  + m_commandClass.getName() + " is a simple flag, but the data type is not boolean");
		}
		StringBuilder sb = new StringBuilder();
		String[] labels = Stream.concat(Arrays.stream(commandFlag.labels()), Arrays.stream(commandFlag.labelAliases())).toArray(String[]::new);
		sb.append("(?:"); //$NON-NLS-1$
		for (int i = 0; i < labels.length; i++)
		{
			if (i > 0)
			{
				sb.append("|"); //$NON-NLS-1$
			}
			sb.append(Pattern.quote(labels[i]));
		}
		sb.append(")"); //$NON-NLS-1$
		return Pattern.compile(sb.toString());
	}

	/**
	 * With label "-D", a map field matches "-Dname=x" with groups name and x. A collection field
	 * takes the value glued to the label. Any other type needs '=' or a space between label and
	 * value, e.g. "--port=80" or "--port 80".
	 */
	private Pattern createValueFlagExpression(final Field field, final CommandArgument commandFlag)
	{
		Class<?> type = field.getType();
		boolean isMapProperty = Map.class.isAssignableFrom(type);
		boolean isCollectionProperty = Collection.class.isAssignableFrom(type);
		StringBuilder sb = new StringBuilder();
		String[] labels = Stream.concat(Arrays.stream(commandFlag.labels()), Arrays.stream(commandFlag.labelAliases())).toArray(String[]::new);
		sb.append("(?:"); //$NON-NLS-1$
		for (int i = 0; i < labels.length; i++)
		{
			if (i > 0)
			{
				sb.append("|"); //$NON-NLS-1$
			}
			sb.append(Pattern.quote(labels[i]));
		}
		sb.append(")"); //$NON-NLS-1$
		if (isMapProperty)
		{
			sb.append("("); //$NON-NLS-1$
			sb.append(KEY_REGEXP);
			sb.append(")"); //$NON-NLS-1$
			sb.append("="); //$NON-NLS-1$
			sb.append("("); //$NON-NLS-1$
			sb.append(VALUE_REGEXP);
			sb.append(")"); //$NON-NLS-1$
		}
		else if (isCollectionProperty)
		{
			sb.append("("); //$NON-NLS-1$
			sb.append(VALUE_REGEXP);
			sb.append(")"); //$NON-NLS-1$
		}
		else
		{
			// The space form is what applyParameters builds when label and value arrive as two
			// separate arguments.
			sb.append("(?:=| )"); //$NON-NLS-1$
			sb.append("("); //$NON-NLS-1$
			sb.append(VALUE_REGEXP);
			sb.append(")"); //$NON-NLS-1$
		}
		return Pattern.compile(sb.toString());
	}

	private Pattern createPlainExpression(final Field field, final CommandArgument commandArg)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("("); //$NON-NLS-1$
		sb.append(ARG_REGEXP);
		sb.append(")"); //$NON-NLS-1$
		return Pattern.compile(sb.toString());
	}

	/**
	 * Gets dynamically generated usage documentation for this command.
	 *
	 * @return The usage for this command.
	 */
	public CommandUsage getUsage()
	{
		return new CommandUsage(getCommandName(), m_parameters);
	}

	/**
	 * Gets a short help string for this command.
	 *
	 * @return The short help string or <code>null</code> if no short help is available.
	 */
	public String getShortHelp() throws InvalidCommandException
	{
		// Returns null when the class has no CommandHelp annotation or its bundle cannot be
		// loaded; such load errors are only logged.
		CommandHelp commandHelpAnnotation = m_commandClass.getAnnotation(CommandHelp.class);
		ResourceBundle bundle = null;
		if (commandHelpAnnotation != null)
		{
			String resourceBundleName = null;
			try
			{
				resourceBundleName = commandHelpAnnotation.resourceBundle();
				// An empty bundle name is thrown to the caller rather than logged, since
				// InvalidCommandException is not among the caught types.
				if (StringUtil.isEmpty(resourceBundleName))
				{
					throw new InvalidCommandException("Internal error: command class " + m_commandClass.getName() + " has a " +
													  CommandHelp.class.getSimpleName() + " annotation with an empty resource bundle property value");
				}
				bundle = ResourceBundle.getBundle(resourceBundleName, new XmlPropertyResourceBundle.XmlPropertyResourceBundleControl());
			}
			catch (NullPointerException e)
			{
				s_log.error("Internal error: resource bundle name is null or empty: " + resourceBundleName, e);
			}
			catch (MissingResourceException e)
			{
				s_log.error("Referenced resource bundle does not exist: " + resourceBundleName, e);
			}
			catch (IllegalArgumentException e)
			{
				s_log.error("Internal error in " + XmlPropertyResourceBundle.XmlPropertyResourceBundleControl.class.getName(), e);
			}
		}
		// If the bundle lacks the name key, getString throws MissingResourceException, and it is
		// not caught here.
		return bundle != null ? bundle.getString(commandHelpAnnotation.nameKey()) : null;
	}

	/**
	 * Gets a dynamically generated help string for this command, extracting the parts
	 * that has been written by the developer and building up other parts based on the
	 * attributes specified for the commands and command arguments.
	 */
	public List<HelpSection> getHelp() throws InvalidCommandException
	{
		// Same bundle lookup as getShortHelp, except that a NullPointerException is passed over
		// without logging.
		CommandHelp commandHelpAnnotation = m_commandClass.getAnnotation(CommandHelp.class);
		ResourceBundle bundle = null;
		if (commandHelpAnnotation != null)
		{
			String resourceBundleName = null;
			try
			{
				resourceBundleName = commandHelpAnnotation.resourceBundle();
				if (StringUtil.isEmpty(resourceBundleName))
				{
					throw new InvalidCommandException("Internal error: command class " + m_commandClass.getName() + " has a " +
													  CommandHelp.class.getSimpleName() + " annotation with an empty resource bundle property value");
				}
				bundle = ResourceBundle.getBundle(resourceBundleName, new XmlPropertyResourceBundle.XmlPropertyResourceBundleControl());
			}
			catch (NullPointerException e)
			{
				// Ignored, the help is built without a bundle.
			}
			catch (MissingResourceException e)
			{
				s_log.error("Referenced resource bundle does not exist: " + resourceBundleName, e);
			}
			catch (IllegalArgumentException e)
			{
				s_log.error("Internal error in " + XmlPropertyResourceBundle.XmlPropertyResourceBundleControl.class.getName(), e);
			}
		}
		// Without a bundle, only NAME (with no description) and SYNOPSIS are produced.
		if (bundle == null)
		{
			ArrayList<HelpSection> helpSections = new ArrayList<HelpSection>();
			helpSections.add(new CommandNameHelpSection(getCommandName(), null));
			helpSections.add(new CommandSynopsisHelpSection(getCommandName(), m_parameters));
			return helpSections;
		}

		// Sections appear in this order: NAME, SYNOPSIS, OVERVIEW, OPTIONS, then the extra
		// sections in annotation order.
		ArrayList<HelpSection> helpSections = new ArrayList<HelpSection>();

		// NAME section
		String nameHelp = bundle.getString(commandHelpAnnotation.nameKey());
		helpSections.add(new CommandNameHelpSection(getCommandName(), nameHelp));

		// SYNOPSIS section
		helpSections.add(new CommandSynopsisHelpSection(getCommandName(), m_parameters));

		// OVERVIEW section
		String overviewHelp = bundle.getString(commandHelpAnnotation.overviewKey());
		if (overviewHelp != null)
		{
			helpSections.add(new GeneralHelpSection("OVERVIEW", overviewHelp));
		}

		// OPTIONS section
		if (m_parameters.size() > 0)
		{
			// This section is only created with a loaded bundle, which CommandOptionsHelpSection
			// relies on.
			helpSections.add(new CommandOptionsHelpSection(m_parameters, bundle));
		}

		// Other optional sections
		String[] sectionKeys = commandHelpAnnotation.sectionKeys();
		for (String sectionKey: sectionKeys)
		{
			// The title is stored under the section key plus ".title", e.g. "examples" and
			// "examples.title".
			String sectionTitle = bundle.getString(sectionKey + ".title"); //$NON-NLS-1$
			String sectionHelp = bundle.getString(sectionKey);
			helpSections.add(new GeneralHelpSection(sectionTitle, sectionHelp));
		}

		return helpSections;
	}

	/**
	 * Parses the command line, the first argument is ignored since it equals the name of the command.
	 */
	public T parse(final String[] args) throws CommandLineParseException
	{
		// Must run first so a repeated parse starts from a new command instance. args must hold at
		// least the command name: for an empty array the list capacity below is -1, which
		// ArrayList rejects.
		reInitializeIfNeeded();

		// Present the arguments in a list, skipping the first argument which is the command name
		ArrayList<String> argList = new ArrayList<String>(args.length - 1);
		for (int i = 1; i < args.length; i++)
		{
			argList.add(args[i]);
		}

		// Walk through all arguments and parameters, applying them one by one
		applyParameters(argList);

		// Apply plain arguments in order
		for (CommandParameter parameter: m_parameters)
		{
			// Flags and map or collection values were already consumed by applyParameters. Each
			// positional parameter now takes the first remaining argument it matches, in parameter
			// order.
			if (!parameter.isFlag())
			{
				ListIterator<String> iter = argList.listIterator();
				while (iter.hasNext())
				{
					String arg = iter.next();
					if (arg != null && parameter.matches(arg))
					{
						logApplyingParameter(parameter, "plain value ", arg);
						parameter.apply();
						// Consumed arguments are set to null rather than removed, so the iterators
						// stay valid and later passes skip them.
						iter.set(null);
						break;
					}
				}
			}
		}

		// At this point there should be no more arguments
		for (String arg: argList)
		{
			if (arg != null)
			{
				// A leftover flag label is a value flag with no usable value, e.g. "--port" at the
				// end or followed by another "-" argument. A repeated simple flag also ends up
				// here.
				if (matchesFlagLabel(arg))
				{
					throw new CommandLineParseException("The flag argument " + arg + " has no value");
				}
				throw new CommandLineParseException("Unexpected argument " + arg);
			}
		}

		// Make sure that we have all mandatory parameters, or set default values
		for (CommandParameter parameter: m_parameters)
		{
			if (!parameter.isApplied())
			{
				// Mandatory parameters that were not applied fail. Collections get their default
				// values and single values their default value, while map properties are left
				// untouched.
				if (parameter.isMandatory())
				{
					s_log.debug("Mandatory parameter with property " + parameter.getField().getName() + " is missing");
					StringBuilder sb = new StringBuilder();
					sb.append("Mandatory parameter ");
					parameter.appendParameterUsage(sb);
					sb.append(" missing");
					throw new CommandLineParseException(sb.toString());
				}
				else if (parameter.isCollectionProperty())
				{
					logApplyingParameter(parameter, "default values ", Arrays.asList(parameter.getUnparsedDefaultValues()).stream().collect(Collectors.joining("', '", "'", "'")));
					parameter.setDefaultValues();
				}
				else if (!parameter.isMapProperty())
				{
					logApplyingParameter(parameter, "default value ", parameter.getDefaultValue());
					parameter.setDefaultValue();
				}
			}
			else
			{
				// Applied parameters are reset instead of receiving a default.
				String name = parameter.getField().getName();
				s_log.debug("Resetting property " + name);
				parameter.reset();
			}
		}
		// The returned command keeps this parse's values, and the next parse builds a new instance
		// instead of writing into this one.
		m_isDirty = true;
		return m_command;
	}

	/**
	 * Walks through all arguments and parameters, applying them one by one.
	 *
	 * @param argList
	 *            The argument list.
	 * @throws CommandLineParseException
	 *             If the command line cannot be parsed.
	 */
	private void applyParameters(final ArrayList<String> argList) throws CommandLineParseException
	{
		// Map and collection parameters take every matching argument, so they may be repeated.
		// Simple and value flags take only their first match.
		for (CommandParameter parameter: m_parameters)
		{
			if (parameter.isMapProperty() || parameter.isCollectionProperty())
			{
				ListIterator<String> iter = argList.listIterator();
				while (iter.hasNext())
				{
					String arg = iter.next();
					if (arg != null && parameter.matches(arg))
					{
						logApplyingParameter(parameter, (parameter.isMapProperty() ? "map" : "collection") + " value ", arg);
						parameter.apply();
						iter.set(null);
					}
				}
			}
			else if (parameter.isFlag())
			{
				if (parameter.isSimpleFlag())
				{
					ListIterator<String> iter = argList.listIterator();
					while (iter.hasNext())
					{
						String arg = iter.next();
						if (arg != null && parameter.matches(arg))
						{
							logApplyingParameter(parameter, "simple flag value ", arg);
							parameter.apply();
							iter.set(null);
							break;
						}
					}
				}
				else
				{
					ListIterator<String> iter = argList.listIterator();
					while (iter.hasNext())
					{
						String arg = iter.next();
						if (arg != null)
						{
							// First try the argument on its own, e.g. "--port=80".
							if (parameter.matches(arg))
							{
								logApplyingParameter(parameter, "flag value ", arg);
								parameter.apply();
								iter.set(null);
								break;
							}
							else if (iter.hasNext())
							{
								String nextArg = iter.next();
								// A consumed or hyphen-led next argument is not a value. Stepping
								// back lets it be examined on its own in the next round.
								if (nextArg == null || nextArg.startsWith("-"))
								{
									iter.previous();
									continue;
								}
								String unescapedNextArg;
								// A leading "\-" escapes a value that starts with a hyphen, so
								// "\-5" becomes "-5".
								if (nextArg.startsWith("\\-"))
								{
									unescapedNextArg = nextArg.substring(1);
								}
								else
								{
									unescapedNextArg = nextArg;
								}
								// Try label and value joined by '=' and then by a space, e.g.
								// "--port" and "80" become "--port=80". If neither matches, the
								// value argument has been passed and is not tested on its own for
								// this parameter.
								if (parameter.matches(arg + "=" + unescapedNextArg))
								{
									logApplyingParameter(parameter, "concatenated flag value " + arg + "=", unescapedNextArg);
									parameter.apply();
									iter.set(null);
									// The first set(null) clears the value. The two previous()
									// calls land on the label, so the second set(null) clears the
									// label.
									iter.previous();
									iter.previous();
									iter.set(null);
									break;
								}
								else if (parameter.matches(arg + " " + unescapedNextArg))
								{
									logApplyingParameter(parameter, "concatenated flag value " + arg + " ", unescapedNextArg);
									parameter.apply();
									iter.set(null);
									iter.previous();
									iter.previous();
									iter.set(null);
									break;
								}
							}
						}
					}
				}
			}
		}
	}

	private void reInitializeIfNeeded()
	{
		if (m_isDirty)
		{
			try
			{
				m_command = createInstance(m_commandClass);
				createCommandParameters();
				m_isDirty = false;
			}
			catch (InvalidCommandException e)
			{
				// parse declares only CommandLineParseException, so an instantiation failure here
				// is rethrown unchecked.
				throw new IllegalStateException("Internal error: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Checks if the argument matches a flag label.
	 */
	private boolean matchesFlagLabel(final String arg)
	{
		// This is an exact, case-sensitive comparison against the labels and aliases of all flags,
		// simple flags included.
		for (CommandParameter parameter: m_parameters)
		{
			if (parameter.isFlag())
			{
				for (String label: Stream.concat(Arrays.stream(parameter.getLabels()), Arrays.stream(parameter.getLabelAliases())).collect(Collectors.toList()))
				{
					if (label.equals(arg))
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Logs that we are applying the parameter value, with a special case for passwords.
	 */
	private void logApplyingParameter(final CommandParameter parameter, final String parameterType, final Object value)
	{
		String name = parameter.getField().getName();
		// Masking is a case-sensitive substring test on the field name: "dbPassword" and
		// "clientSecret" are masked, but "PASSWORD" is not.
		if (name.indexOf("password") >= 0 || name.indexOf("Password") >= 0 || name.indexOf("secret") >= 0 || name.indexOf("Secret") >= 0)
		{
			s_log.debug("Applying " + parameterType + "*****" + " to property " + name);
		}
		else
		{
			s_log.debug("Applying " + parameterType + value + " to property " + name);
		}
	}
}
