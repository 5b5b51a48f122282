/*
 * Command-line command that reads an XML file and an XDT transformation file, runs
 * Transformer.transform on them, and writes the result over the input file. Issues the transformer
 * finds are collected in a list. Unless --force is set, any issue stops the command before
 * anything is backed up or written; with force, the result is written anyway and the issues are
 * listed. An optional backup copy of the input is made just before the overwrite.
 */
package com.tortenex.server.config.services;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.services.xdt.Transformer;
import com.tortenex.server.config.tool.AbstractCommand;
import com.tortenex.server.config.tool.Command;
import com.tortenex.server.config.tool.CommandArgument;
import com.tortenex.server.config.tool.CommandArgumentHelp;
import com.tortenex.server.config.tool.CommandException;
import com.tortenex.server.config.tool.CommandHelp;
import com.tortenex.server.util.FileUtils;
import com.tortenex.server.util.StringUtil;
import com.tortenex.server.util.XMLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Implements the command used to apply an XDT transformation file to an XML
 * input file, overwriting the input file with the transformed document.
 */
@Command(
		name = "apply-xdt-transformation",
		group = "services",
		properties = {"m_inputFile", "m_transformationFile", "m_backupFile", "m_force"},
		hidden = true)
@CommandHelp(resourceBundle = "com.tortenex.server.config.services.ApplyXdtTransformationCommand")
public class ApplyXdtTransformationCommand extends AbstractCommand {

	private static final Logger s_log = LogManager.getLogger(ApplyXdtTransformationCommand.class);

	@CommandArgument(labels = {"-i", "--input-file"}, flag = true, required = true)
	@CommandArgumentHelp(sectionKey = "arg.input-file")
	private String m_inputFile;

	@CommandArgument(labels = {"-t", "--transformation-file"}, flag = true, required = true)
	@CommandArgumentHelp(sectionKey = "arg.transformation-file")
	private String m_transformationFile;

	@CommandArgument(labels = {"-b", "--backup-file"}, flag = true, required = false)
	@CommandArgumentHelp(sectionKey="arg.backup-file")
	private String m_backupFile;

	@CommandArgument(labels = {"-f", "--force"}, flag = true, required = false, defaultValue = "false")
	@CommandArgumentHelp(sectionKey="arg.force")
	private Boolean m_force;

	@Override
	public void run() throws CommandException {
		try {
			// Both paths are checked before any parsing, so a missing or unreadable file fails
			// with a specific message.
			File inputFile = getFile(m_inputFile);
			s_log.info("Using input file: " + m_inputFile);
			File transformationFile = getFile(m_transformationFile);
			s_log.info("Using transformation file: " + m_transformationFile);
			SAXBuilder builder = XMLUtil.createSAXBuilder();
			// The BOM-stripping reader keeps a leading byte-order mark from reaching the parser.
			Document input = builder.build(XMLUtil.getReaderWithoutBOM(inputFile));
			Document transformation = builder.build(XMLUtil.getReaderWithoutBOM(transformationFile));
			List<String> issues = new ArrayList<String>();
			// Issues come back through the passed list, which later decides both whether to abort
			// and what to report.
			Document result = Transformer.transform(input, transformation, issues);
			// Was there any issues in the transformation file we should bail out?
			if(!m_force && issues.size() > 0) {
				System.out.println("The transformation was aborted because the following issues where found :");
				for(String issue : issues) {
					System.out.println("  " + issue);
				}
				System.out.println("");
				System.out.println("Run again with --force=true to apply the transformation anyway in a best-effort manner.");
				// Aborting returns normally rather than throwing, and at this point the input file
				// is still unchanged.
				return;
			}
			// Copy the original file if a backup file is requested
			if(!StringUtil.isEmpty(m_backupFile)) {
				// The copy is made after the transformation and the force check but before the
				// overwrite, so it holds the untransformed content.
				File backupFile = new File(m_backupFile);
				FileUtils.copy(inputFile.toPath(), backupFile.toPath());
			}
			// Then overwrite the file with the transformed document
			XMLOutputter outputter = createXMLOutputter();
			// Opening a FileOutputStream truncates the input file; try-with-resources closes the
			// stream even if writing fails.
			try (FileOutputStream outStream = new FileOutputStream(inputFile)) {
				outputter.output(result, outStream);
			}
			// Were all issues resolved or have we applied a best effort transformation
			if(issues.size() == 0) {
				System.out.println("Successfully applied the transformation to " + inputFile.getAbsolutePath());
			}
			else {
				System.out.println("The transformation was applied to " + inputFile.getAbsolutePath() +
						" but the following issues where found :");
				for(String issue : issues) {
					System.out.println("  " + issue);
				}
			}
		} catch (IOException | JDOMException e) {
			throw new CommandException("Failed to apply transformation: " + e.getMessage(), e);
		}
	}

   	// isFile is false both for missing paths and for directories or other non-regular entries;
   	// exists() tells these apart for the message.
   	private static File getFile(String path) {
		File result = new File(path);
		if(!result.isFile()) {
			if(!result.exists()) {
				throw new CommandException("The specified file " + path + " does not exist");
			}
			else {
				throw new CommandException("The specified file " + path + " is not a valid file");
			}
		}
		else {
			if(!result.canRead()) {
				throw new CommandException("Unable to read from the specified file " + path);
			}
		}
		return result;
	}
	
    private static XMLOutputter createXMLOutputter() {
        // Raw format writes whitespace as it was parsed instead of reindenting; only the line
        // separator is set to the platform's.
        Format format = Format.getRawFormat();
        format.setLineSeparator(System.getProperty("line.separator"));
        XMLOutputter out = new XMLOutputter(format);
        return out;
    }
}
