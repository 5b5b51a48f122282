/*
 * Writes an empty XML properties resource bundle to hold a command class's help text. main checks
 * the two arguments, loads the class, requires that it is Runnable and carries a CommandHelp
 * annotation with a non-empty bundle name, then maps that name to a file under the source
 * directory. It refuses to overwrite an existing file and writes the document from
 * generateBundleDocument, which holds an empty entry for each piece of help to fill in. Each
 * failed check prints to standard error and exits with its own status code, 1 through 9.
 */
package com.tortenex.server.config.tool;

import com.tortenex.server.util.StringUtil;
import com.tortenex.server.util.XmlPropertyResourceBundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.ResourceBundle;

import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Generator for resource bundle sections of a command class.
 *
 */
public final class CommandHelpStubGenerator {
	private CommandHelpStubGenerator() {}
	
	/**
	 * Entries come out in a fixed order: the comment, name, overview, the argument sections, then
	 * a title/body pair per extra section key, so sectionKeys {"examples"} adds "examples.title"
	 * followed by "examples".
	 */
	private static Document generateBundleDocument(Class<? extends Runnable> commandClass, CommandHelp commandHelpAnnotation) {
		Element root = new Element("properties");
		
		DocType docType = new DocType("properties", "http://java.sun.com/dtd/properties.dtd");

		Document doc = new Document(root, docType);

		Element comment = new Element("comment");
		comment.setText("This resource bundle contains the help for the " + commandClass.getSimpleName() + " class");
		root.addContent(comment);
		
		Element name = createSectionElement("name");
		root.addContent(name);
		Element overview = createSectionElement("overview");
		root.addContent(overview);
		
		addFields(root, commandClass);
		
		for (String sectionKey: commandHelpAnnotation.sectionKeys()) {
			Element sectionTitle = createSectionElement(sectionKey + ".title");
			root.addContent(sectionTitle);
			Element section = createSectionElement(sectionKey);
			root.addContent(section);
		}
		return doc;
	}

	/**
	 * Recursing into the superclass before reading this class's fields puts inherited argument
	 * entries ahead of the class's own; recursion ends once getSuperclass returns null above
	 * Object. Two fields with the same section key give two entries.
	 */
	private static void addFields(Element root, Class<?> c) {
		Class<?> superClass = c.getSuperclass();
		if (superClass != null) {
			addFields(root, superClass);
		}
		for (Field field: c.getDeclaredFields()) {
			CommandArgumentHelp cmdArgHelpAnnotation = field.getAnnotation(CommandArgumentHelp.class);
			if (cmdArgHelpAnnotation != null) {
				Element argSection = createSectionElement(cmdArgHelpAnnotation.sectionKey());
				root.addContent(argSection);
			}
		}
	}

	private static Element createSectionElement(String section) {
		Element e = new Element("entry");
		e.setAttribute("key", section);
		return e;
	}

	/**
	 * main calls this only after isAssignableFrom has confirmed the class implements Runnable, so
	 * the unchecked cast matches the class's real type.
	 */
	@SuppressWarnings("unchecked")
	private static Class<? extends Runnable> castToRunnableClass(Class<?> cls) {
		return (Class<? extends Runnable>) cls;
	}

	public static void main(String[] args) {
		if (args.length != 2) {
			System.err.println("Usage: " + CommandHelpStubGenerator.class.getName() + " <class name> <base source directory>");
			System.exit(1);
		} 

		String argClassName = args[0];
		String srcDirName = args[1];

		Class<?> argClass = null;
		try {
			argClass = Class.forName(argClassName);
		} catch (ClassNotFoundException e) {
			System.err.println("Error: The class " + argClassName + " cannot be found on the classpath");
			System.exit(2);
		}
		
		if (!Runnable.class.isAssignableFrom(argClass)) {
			System.err.println("Error: The class " + argClass.getName() + " does not implement the " + Runnable.class.getName() + " interface");
			System.exit(3);
		}

		Class<? extends Runnable> commandClass = castToRunnableClass(argClass);
		
		CommandHelp commandHelpAnnotation = commandClass.getAnnotation(CommandHelp.class);
		if (commandHelpAnnotation == null) {
			System.err.println("Error: The class " + commandClass.getName() + " does not have any " + CommandHelp.class.getSimpleName() + " annotation");
			System.exit(4);			
		}
		
		String resourceBundleName = commandHelpAnnotation.resourceBundle();
		if (StringUtil.isEmpty(resourceBundleName)) {
			System.err.println("Error: The class " + commandClass.getName() + " has a " + CommandHelp.class.getSimpleName() + " annotation with an empty resource bundle property value");
			System.exit(5);				
		}

		// toResourceName replaces dots in the bundle name with slashes and adds the suffix, so
		// "a.b.Help" becomes "a/b/Help.xml", which is then resolved against the source directory.
		ResourceBundle.Control control = new XmlPropertyResourceBundle.XmlPropertyResourceBundleControl();
		String resourceBundlePath = control.toResourceName(resourceBundleName, "xml");
		
		File srcDir = new File(srcDirName);
		if (!srcDir.isDirectory()) {
			System.err.println("Error: The specified base source directory " + srcDir.getAbsolutePath() + " doesn't exist");
			System.exit(6);			
		}
	
		File resourceBundleFile = new File(srcDir, resourceBundlePath);
		// Stopping here keeps an already written help file from being replaced by an empty stub.
		if (resourceBundleFile.exists()) {
			System.err.println("Error: The resource bundle file " + resourceBundleFile.getAbsolutePath() + " already exists");
			System.exit(7);	
		}
		
		File resourceBundleParent = resourceBundleFile.getParentFile();
		// mkdirs runs only when the parent is missing; if it returns false the directory could not
		// be created and the tool exits with 8.
		if (!resourceBundleParent.exists() && !resourceBundleParent.mkdirs()) {
			System.err.println("Error: The resource bundle parent directory " + resourceBundleParent.getAbsolutePath() + " could not be created");
			System.exit(8);				
		}
		
		Document bundleDoc = generateBundleDocument(commandClass, commandHelpAnnotation);
		
		// Empty elements are expanded to an open and close tag pair rather than a self-closing
		// tag, leaving a visible slot for the help text.
		Format format = Format.getPrettyFormat();
		format.setTextMode (Format.TextMode.NORMALIZE);
		format.setExpandEmptyElements(true);
		XMLOutputter out = new XMLOutputter(format);
		
		Writer writer = null;
		try {
			writer = new OutputStreamWriter(new FileOutputStream(resourceBundleFile), "UTF-8");
			out.output(bundleDoc, writer);
			// Close errors are ignored on the success path; if writing fails, the catch block
			// closes the writer before exiting with 9.
			try { writer.close(); } catch (IOException ignored) {}
		} catch (IOException e) {
			System.err.println("Error generating resource bundle: " + e.getMessage());
			if (writer != null) {
				try { writer.close(); } catch (IOException ignored) {}
			}
			System.exit(9);	
		}
		System.out.println("Generated resource bundle stub in file " + resourceBundleFile.getAbsolutePath());
		System.exit(0);
	}

}
