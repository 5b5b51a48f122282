/*
 * Uses reflection to check that a Runnable command class carries a consistent set of command
 * annotations, and throws InvalidCommandException at the first rule it breaks. validateCommand is
 * the only public entry. It checks the Command name and aliases, then resolves each listed
 * property to a field in the class or a superclass and checks that field's CommandArgument labels,
 * flag and default rules, reading the field once on the given instance. It then cross-checks every
 * annotated field in the hierarchy. Last, it loads the CommandHelp resource bundle and checks that
 * each referenced help key exists and is not empty. The help checks depend on the property fields
 * having been resolved first.
 */
package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.util.StringUtil;
import com.tortenex.server.util.XmlPropertyResourceBundle;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.InvalidPropertiesFormatException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.Logger;

public final class CommandValidator {
	/**
	 * Shared logger, used only for trace output.
	 */
	private static Logger s_log = LogManager.getLogger(CommandValidator.class.getName());

	private CommandValidator() {
		// Class contains only static methods, don't allow instances to be created
	}

	/**
	 * Public entry point, which returns normally only when every check passes. Checked
	 * InvalidCommandExceptions pass through unchanged, and any RuntimeException is wrapped, so
	 * callers only ever handle InvalidCommandException.
	 */
	public static void validateCommand(Runnable command) throws InvalidCommandException {
		// The guard skips building the message string when trace logging is off.
		if (s_log.isTraceEnabled()) { s_log.trace("Validating command class " + command.getClass().getName()); }
		try {
			doValidateCommand(command);
		} catch (RuntimeException e) {
			throw new InvalidCommandException("Internal error, unexpected runtime exception: " + e.getMessage(),e);
		}
	}

	/**
	 * The order matters: every property must resolve to a field before validateHelpAnnotations
	 * runs, because that method looks the fields up again without a null check.
	 */
	private static void doValidateCommand(Runnable command) throws InvalidCommandException {
		@SuppressWarnings("unchecked")
		Class<? extends Runnable> commandClass = (Class<? extends Runnable>) command.getClass();
		
		Command commandAnnotation = commandClass.getAnnotation(Command.class);
		if (commandAnnotation == null) {
			throw new InvalidCommandException("Command class " + commandClass.getName() + " has no " + Command.class.getSimpleName() + " annotation");
		}
		
		String commandName = commandAnnotation.name();
		if (StringUtil.isEmpty(commandName)) {
			throw new InvalidCommandException("Command class " + commandClass.getName() + " has a " + Command.class.getSimpleName() + " annotation without name");
		}
		
		// Aliases must be unique and must differ from the main name. For example, name "run" with
		// aliases {"r", "r"} fails on the second "r", and an alias "run" fails the equality check.
		HashSet<String> commandNameAliases = new HashSet<String>();
		for (String commandNameAlias : commandAnnotation.nameAliases()) {
			if (commandNameAliases.contains(commandNameAlias)) {
				throw new InvalidCommandException("Command class " + commandClass.getName() + " has a duplicate command name alias: " + commandNameAlias);
			} else if (commandNameAlias.equals(commandName)) {
				throw new InvalidCommandException("Command class " + commandClass.getName() + " has a command name alias that equals the command name: " + commandName);
			}
			commandNameAliases.add(commandNameAlias);
		}

		String[] commandProperties = commandAnnotation.properties();
		for (String commandProperty : commandProperties) {
			// Throws when no field of this name exists anywhere in the class hierarchy, so
			// validateCommandProperty and validateFieldAccessibility always receive a non-null
			// field.
			Field field = getCommandPropertyField(commandClass, commandProperty);
			validateCommandProperty(commandClass, field);
			validateFieldAccessibility(command, field);
		}
		
		// Runs after the per-property checks to catch the reverse case: annotated fields that are
		// missing from the properties list, and labels reused across fields.
		validateDeclaredFields(commandClass, commandProperties);
		
		validateHelpAnnotations(commandClass, commandProperties);
	}
	
	/**
	 * Wraps the recursive lookup and turns a null result into an exception that names the missing
	 * property.
	 */
	private static Field getCommandPropertyField(Class<? extends Runnable> commandClass, String commandProperty) throws InvalidCommandException {
		Field field = doGetCommandPropertyField(commandClass, commandProperty);
		if (field == null) {
			throw new InvalidCommandException(Command.class.getSimpleName() + " annotation on class " + commandClass.getName() +
					" contains reference to non-existing field " + commandProperty);
		}
		return field;
	}
	
	/**
	 * Searches the class's own declared fields first, of any visibility, then recurses into each
	 * superclass. A field in a subclass therefore shadows a same-named field higher up. Returns
	 * null once getSuperclass yields null without a match.
	 */
	private static Field doGetCommandPropertyField(Class<?> commandClass, String commandProperty) {
		for (Field field : commandClass.getDeclaredFields()) {
			if (commandProperty.equals(field.getName())) {
				return field;
			}
		}
		Class<?> superClass = commandClass.getSuperclass();
		if (superClass == null) {
			return null;
		} else {
			return doGetCommandPropertyField(superClass, commandProperty);
		}
	}

	/**
	 * Enforces the CommandArgument rules for one listed property field: label shape, the flag and
	 * explicit-value combinations, and the compatibility of required and default values.
	 */
	private static void validateCommandProperty(Class<? extends Runnable> commandClass, Field field) throws InvalidCommandException {
		CommandArgument commandArgument = field.getAnnotation(CommandArgument.class);
		if (commandArgument == null) {
			throw new InvalidCommandException("Field " + field.getName() + " in class " + commandClass.getName() + " is included in the " +
					Command.class.getSimpleName() + " annotation, but is not annotated with the " +
					CommandArgument.class.getSimpleName() + " annotation");
		}
		
		// Each flag label, whether main label or alias, needs a dash prefix. A "--" label must be
		// longer than 3 characters and a single "-" label exactly 2. So "-v" and "--vb" pass,
		// while "-vv", "--v" and a bare "v" are rejected.
		if (commandArgument.flag()) {
			for (String label : Stream.concat(Arrays.stream(commandArgument.labels()), Arrays.stream(commandArgument.labelAliases())).collect(Collectors.toList())) {
				if (label.startsWith("--")) {
					if (label.length() <= 3) {
						throw new InvalidCommandException("Field " + field.getName() + " of type " + field.getType() +
								" in class " + commandClass.getName() + " is a flag with an invalid label " + label);
					}
				} else if (label.startsWith("-")) {
					if (label.length() != 2) {
						throw new InvalidCommandException("Field " + field.getName() + " of type " + field.getType() +
								" in class " + commandClass.getName() + " is a flag with an invalid label " + label);
					}
				} else {
					throw new InvalidCommandException("Field " + field.getName() + " of type " + field.getType() +
							" in class " + commandClass.getName() + " is a flag with an invalid label " + label);
				}
			}
		} else {
			// A non-flag argument is positional or keyed without dashes, so any label starting
			// with "-" is rejected.
			for (String label : Stream.concat(Arrays.stream(commandArgument.labels()), Arrays.stream(commandArgument.labelAliases())).collect(Collectors.toList())) {
				if (label.startsWith("-")) {
					throw new InvalidCommandException("Field " + field.getName() + " of type " + field.getType() +
							" in class " + commandClass.getName() + " is not a flag, but it's label " + label + " starts with a dash");
				}
			}			
		}
		
		// A value-less argument must be an optional boolean flag whose default is literally
		// "false", compared case-insensitively. An empty default therefore fails here too.
		if (!commandArgument.hasExplicitValue()) {
			if (!commandArgument.flag()) {
				throw new InvalidCommandException("Field " + field.getName() + " of type " + field.getType() +
						" in class " + commandClass.getName() + " is not a flag, but has no explicit value");
			} else if (commandArgument.required()) {
				throw new InvalidCommandException("Field " + field.getName() + " of type " + field.getType() +
						" in class " + commandClass.getName() + " is required, but has no explicit value");
			} else if (!"false".equalsIgnoreCase(commandArgument.defaultValue())) {
				throw new InvalidCommandException("Field " + field.getName() + " of type " + field.getType() +
						" in class " + commandClass.getName() + " is a flag without explicit value, but the default value is not false: " +
						commandArgument.defaultValue());
			} else {
				Class<?> type = field.getType();
				if (type == boolean.class || type == Boolean.class) {
					// OK
				} else {
					throw new InvalidCommandException("Field " + field.getName() + " of type " + field.getType() +
							" in class " + commandClass.getName() + " is a flag without explicit value, but the data type is not boolean: " + type);
				}
			}
		}

		// A required argument may not also have a default. A non-empty default must parse as the
		// field's type.
		String defaultValue = commandArgument.defaultValue();
		if (!StringUtil.isEmpty(defaultValue)) {
			if (commandArgument.required()) {
				throw new InvalidCommandException("Field " + field.getName() + " of type " + field.getType() +
						" in class " + commandClass.getName() + " is both required and has a default value " + defaultValue);
			}
			
			validateDefaultValue(commandClass, field, defaultValue);
		}
	}

	/**
	 * Checks that a non-empty default string converts to the field type by running the matching
	 * wrapper parse method. The parsed value is discarded. For example, an int field with "12a",
	 * or a byte field with "200", which is out of byte range, makes the parse throw, and the error
	 * carries that NumberFormatException as its cause.
	 */
	private static void validateDefaultValue(Class<? extends Runnable> commandClass, Field field, String defaultValue) throws InvalidCommandException {
		Class<?> type = field.getType();
		if (type == String.class) {
			// Always valid
		} else if (type == boolean.class || type == Boolean.class) {
			if ("true".equalsIgnoreCase(defaultValue) || "false".equalsIgnoreCase(defaultValue)) {
				// OK
			} else {
				throw new InvalidCommandException("Field " + field.getName() + " of type " + type + " in class " + commandClass.getName() +
				" has invalid default value " + defaultValue);
			}
		} else if (type == byte.class || type == Byte.class) {
			try {
				Byte.parseByte(defaultValue);
			} catch (NumberFormatException e) {
				throw new InvalidCommandException("Field " + field.getName() + " of type " + type + " in class " + commandClass.getName() +
						" has invalid default value " + defaultValue, e);
			}
		} else if (type == short.class || type == Short.class) {
			try {
				Short.parseShort(defaultValue);
			} catch (NumberFormatException e) {
				throw new InvalidCommandException("Field " + field.getName() + " of type " + type + " in class " + commandClass.getName() +
						" has invalid default value " + defaultValue, e);
			}
		} else if (type == int.class || type == Integer.class) {
			try {
				Integer.parseInt(defaultValue);
			} catch (NumberFormatException e) {
				throw new InvalidCommandException("Field " + field.getName() + " of type " + type + " in class " + commandClass.getName() +
						" has invalid default value " + defaultValue, e);
			}
		} else if (type == long.class || type == Long.class) {
			try {
				Long.parseLong(defaultValue);
			} catch (NumberFormatException e) {
				throw new InvalidCommandException("Field " + field.getName() + " of type " + type + " in class " + commandClass.getName() +
						" has invalid default value " + defaultValue, e);
			}
		} else if (type == float.class || type == Float.class) {
			try {
				Float.parseFloat(defaultValue);
			} catch (NumberFormatException e) {
				throw new InvalidCommandException("Field " + field.getName() + " of type " + type + " in class " + commandClass.getName() +
						" has invalid default value " + defaultValue, e);
			}
		} else if (type == double.class || type == Double.class) {
			try {
				Double.parseDouble(defaultValue);
			} catch (NumberFormatException e) {
				throw new InvalidCommandException("Field " + field.getName() + " of type " + type + " in class " + commandClass.getName() +
						" has invalid default value " + defaultValue, e);
			}
		} else if (Map.class.isAssignableFrom(type)) {
			throw new InvalidCommandException("Field " + field.getName() + " of type " + type + " in class " + commandClass.getName() +
					" is a Map property and cannot not have any default value");
		} else if (Collection.class.isAssignableFrom(type)) {
			throw new InvalidCommandException("Field " + field.getName() + " of type " + type + " in class " + commandClass.getName() +
					" is a Collection property and cannot not have any default value");
		} else {
			throw new InvalidCommandException("Field " + field.getName() + " in class " + commandClass.getName() + " has invalid type " + type);
		}
	}

	/**
	 * Reads the field on the actual command instance to prove reflective access works. It first
	 * turns on accessibility if needed, then restores the earlier flag.
	 */
	private static void validateFieldAccessibility(Runnable command, Field field) throws InvalidCommandException {
		boolean fieldAccessible = field.isAccessible();
		if (!fieldAccessible) {
			field.setAccessible(true);
		}

		Class<?> type = field.getType();
		Object fieldValue = null;
		try {
			fieldValue = field.get(command);
		} catch (IllegalAccessException e) {
			throw new InvalidCommandException("Field " + field.getName() + " of type " + type + " in class " + command.getClass().getName() +
					" is not accessible or possible to make accessible",e);
		}

		// A Map-typed property must already be instantiated on the instance. A null map is
		// rejected, while null values of other types are allowed.
		if (Map.class.isAssignableFrom(type) && fieldValue == null) {
			throw new InvalidCommandException("Field " + field.getName() + " of type " + type + " in class " + command.getClass().getName() +
					" is a Map property but is not instantiated");
		}
		
		if (!fieldAccessible) {
			field.setAccessible(false);
		}
	}

	/**
	 * Walks every field in the hierarchy, not just the listed properties. Each CommandArgument
	 * field must appear in the Command properties list, and no label or alias may repeat across
	 * all such fields. For example, two fields both using "-v" fail on the second.
	 */
	private static void validateDeclaredFields(Class<? extends Runnable> commandClass, String[] commandProperties) throws InvalidCommandException {
		HashSet<String> labels = new HashSet<String>();
		// The list view lets contains() match field names against the property array.
		List<String> commandPropertyList = Arrays.asList(commandProperties);
		
		List<Field> fields = new ArrayList<Field>();
		addAllDeclaredFields(commandClass, fields);
		for (Field field : fields) {
			CommandArgument commandArgument = field.getAnnotation(CommandArgument.class);
			if (commandArgument != null) {
				if (!commandPropertyList.contains(field.getName())) {
					throw new InvalidCommandException("Field " + field.getName() + " in class " + commandClass.getName() + " is annotated with the " + 
							CommandArgument.class.getSimpleName() + " annotation, but is not included in the " +
							Command.class.getSimpleName() + " annotation of the containing class");
				}
				
				for (String label : Stream.concat(Arrays.stream(commandArgument.labels()), Arrays.stream(commandArgument.labelAliases())).collect(Collectors.toList())) {
					if (labels.contains(label)) {
						throw new InvalidCommandException("Field " + field.getName() + " in class " + commandClass.getName() + " is annotated with a " + 
								CommandArgument.class.getSimpleName() + " annotation containing a duplicate label: " + label);
					}
					labels.add(label);
				}
			}
		}
	}
	
	/**
	 * Collects declared fields, including private and static ones, from the class and then each
	 * superclass in turn, most-derived first. Same-named fields at different levels each appear
	 * separately.
	 */
	private static void addAllDeclaredFields(Class<?> c, List<Field> fields) {
		for (Field declaredField : c.getDeclaredFields()) {
			fields.add(declaredField);
		}
		Class<?> superClass = c.getSuperclass();
		if (superClass != null) {
			addAllDeclaredFields(superClass, fields);
		}
	}
	
	/**
	 * Checks help metadata. Without a CommandHelp annotation, no field may carry
	 * CommandArgumentHelp. With one, the named bundle must load, the class-level section keys must
	 * resolve, each property must have help, and no unlisted field may carry help.
	 */
	private static void validateHelpAnnotations(Class<? extends Runnable> commandClass, String[] commandProperties) throws InvalidCommandException {
		CommandHelp commandHelpAnnotation = commandClass.getAnnotation(CommandHelp.class);
		
		// First, validate the @CommandHelp annotation on the class level
		if (commandHelpAnnotation == null) {
			// Special case: A class without a CommandHelp annotation. In this case there's no help for the
			// command or the command properties, so we must check that there's no help on the field level either
			// for any of the command properties.
			List<Field> fields = new ArrayList<Field>();
			addAllDeclaredFields(commandClass, fields);
			for (Field field : fields) {
				CommandArgumentHelp commandArgumentHelpAnnotation = field.getAnnotation(CommandArgumentHelp.class);
				if (commandArgumentHelpAnnotation != null) {
					throw new InvalidCommandException("Field " + field.getName() + " in class " + commandClass.getName() + " is annotated with the " + 
							CommandArgumentHelp.class.getSimpleName() + " annotation, but the class has no " + 
							CommandHelp.class.getSimpleName() + " annotation");
				}
			}
			return;
		}

		String resourceBundleName = commandHelpAnnotation.resourceBundle();
		if (StringUtil.isEmpty(resourceBundleName)) {
			throw new InvalidCommandException("Command class " + commandClass.getName() + " has a " + CommandHelp.class.getSimpleName() +
					" annotation with an empty resource bundle property value");
		}

		ResourceBundle bundle = null;
		// The bundle is loaded through XmlPropertyResourceBundle's custom Control. The same
		// control rebuilds the resource name for the root locale and the "xml" format, so the
		// error message names the file that was looked for.
		ResourceBundle.Control control = new XmlPropertyResourceBundle.XmlPropertyResourceBundleControl();
		try {
			bundle = ResourceBundle.getBundle(resourceBundleName,control);
		} catch (MissingResourceException e) {
			// Generate the resource name in order to include it into the validation exception message
			String bundleName = control.toBundleName(resourceBundleName, new Locale(""));
			String resourceName = control.toResourceName(bundleName,"xml");
			
			// A MissingResourceException whose cause is InvalidPropertiesFormatException means the
			// bundle resource was found but could not be parsed. Any other cause is reported as a
			// missing bundle.
			if (e.getCause() instanceof InvalidPropertiesFormatException) {
				throw new InvalidCommandException("Command class " + commandClass.getName() + " has a " + CommandHelp.class.getSimpleName() + 
						" annotation whose referenced resource bundle has an invalid format: " + resourceName, e);				
			} else {
				throw new InvalidCommandException("Command class " + commandClass.getName() + " has a " + CommandHelp.class.getSimpleName() + 
						" annotation whose referenced resource bundle does not exist: " + resourceName, e);
			}
		}

		if (commandHelpAnnotation.nameKey() == null) {
			throw new InvalidCommandException("Command class " + commandClass.getName() + " has a " + CommandHelp.class.getSimpleName() +
					" annotation without a name property");
		}

		if (commandHelpAnnotation.overviewKey() == null) {
			throw new InvalidCommandException("Command class " + commandClass.getName() + " has a " + CommandHelp.class.getSimpleName() +
					" annotation without an overview property");
		}

		// Each class-level section key needs two non-empty bundle entries: the key itself and the
		// key with ".title" appended. For example, "usage" requires both "usage" and
		// "usage.title".
		String[] sectionKeys = commandHelpAnnotation.sectionKeys();
		for (String sectionKey : sectionKeys) {
			if (sectionKey == null) {
				throw new InvalidCommandException("Command class " + commandClass.getName() + " has a " + CommandHelp.class.getSimpleName() +
						" annotation with a section property with value null");
			}

			// Check each specified section, including its title
			try {
				// getString throws MissingResourceException for an absent key. The
				// InvalidCommandException thrown for an empty value is not caught by the catch
				// below, because it is a different type.
				if (StringUtil.isEmpty(bundle.getString(sectionKey))) {
					throw new InvalidCommandException("Command class " + commandClass.getName() + " has a " + CommandHelp.class.getSimpleName() +
							" annotation with a '" + sectionKey + "' section whose referenced resource is empty");
				}
			} catch (MissingResourceException e) {
				throw new InvalidCommandException("Command class " + commandClass.getName() + " has a " + CommandHelp.class.getSimpleName() +
						" annotation with a '" + sectionKey + "' section whose referenced resource does not exist");
			}
			try {
				if (StringUtil.isEmpty(bundle.getString(sectionKey + ".title"))) {
					throw new InvalidCommandException("Command class " + commandClass.getName() + " has a " + CommandHelp.class.getSimpleName() +
							" annotation with a '" + sectionKey + "' section whose referenced title resource is empty");
				}
			} catch (MissingResourceException e) {
				throw new InvalidCommandException("Command class " + commandClass.getName() + " has a " + CommandHelp.class.getSimpleName() +
						" annotation with a '" + sectionKey + "' section whose referenced title resource does not exist");
			}
		}
		
		for (String commandProperty : commandProperties) {
			// This lookup cannot return null here, because doValidateCommand already resolved
			// every listed property through getCommandPropertyField before this method runs.
			Field field = doGetCommandPropertyField(commandClass, commandProperty);

			CommandArgumentHelp commandArgumentHelpAnnotation = field.getAnnotation(CommandArgumentHelp.class);
			if (commandArgumentHelpAnnotation == null) {
				throw new InvalidCommandException("The class " + commandClass.getName() + " has a " +
						CommandHelp.class.getSimpleName() + " annotation, but the field " + field.getName() + 
						" has no " + CommandArgumentHelp.class.getSimpleName() + " annotation");
			}
			
			// A hidden argument still needs the CommandArgumentHelp annotation, but its section
			// key is not looked up in the bundle.
			if (commandArgumentHelpAnnotation.hidden()) {
				s_log.trace("Skipping validation of help section for hidden command argument");
			} else {
				String sectionKey = commandArgumentHelpAnnotation.sectionKey();
				if (sectionKey == null) {
					throw new InvalidCommandException("Field " + field.getName() + " in class " + commandClass.getName() + " has a " + 
							CommandArgumentHelp.class.getSimpleName() + " annotation with a section property with value null");
				}
				try {
					String sectionHelp = bundle.getString(sectionKey);
					if (StringUtil.isEmpty(sectionHelp)) {
						throw new InvalidCommandException("Field " + field.getName() + " in class " + commandClass.getName() + " has a " +
								CommandArgumentHelp.class.getSimpleName() + " annotation with a '" + sectionKey +
								"' section whose referenced resource is empty");
					}
				} catch (MissingResourceException e) {
					throw new InvalidCommandException("Field " + field.getName() + " in class " + commandClass.getName() + " has a " + 
							CommandArgumentHelp.class.getSimpleName() + " annotation with a '" + sectionKey +
							"' section whose referenced resource does not exist");
				}
			}
		}
		
		
		// Reverse check: CommandArgumentHelp is allowed only on fields named in the Command
		// properties list.
		List<String> commandPropertyList = Arrays.asList(commandProperties);
		List<Field> fields = new ArrayList<Field>();
		addAllDeclaredFields(commandClass, fields);
		for (Field field : fields) {
			if (commandPropertyList.contains(field.getName())) {
				continue;
			}
			CommandArgumentHelp commandArgumentHelpAnnotation = field.getAnnotation(CommandArgumentHelp.class);
			if (commandArgumentHelpAnnotation != null) {
				throw new InvalidCommandException("Field " + field.getName() + " in class " + commandClass.getName() + " is annotated with the " + 
						CommandArgumentHelp.class.getSimpleName() + " annotation, but the field is not included in the command property list" +
						" of the " + Command.class.getSimpleName() + " annotation on the containing class");
			}
		}
	}
}
