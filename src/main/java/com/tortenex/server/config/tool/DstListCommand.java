package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.WritableConfigurationProperties;
import com.tortenex.server.util.sql.DataSourceTemplate;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

import org.apache.logging.log4j.Logger;

/**
 * Provides command line support for listing the data source templates.
 */
@Command(
	name = "list-ds-template", group = "Information Services",
	properties = {"m_configFile", "m_bootstrapConfigFile"}
)
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.DstListCommand")
public class DstListCommand extends AbstractConfiguratorCommand {

	private static Logger s_log = LogManager.getLogger(DstListCommand.class.getName());

	// Columns are separated by an empty string padded to this many spaces.
	private static final int SEPARATOR_WIDTH = 3;
	
	// Held per instance: getResult returns the list from this instance's most recent run.
	private List<DataSourceTemplate> m_entries;
	
	
	/**
	 * Creates a new uninitialized command.
	 */
	public DstListCommand() {
		super();
	}


	/**
	 * Creates a new command that uses the given properties and bootstrap configuration file.
	 * 
	 * @param configuration The ConfigurationProperties to operate on.
	 * @param bootstrapConfigFile The filepath of the bootstrap configuration file.
	 */
	public DstListCommand(final WritableConfigurationProperties configuration, final String bootstrapConfigFile) {
		super(configuration, bootstrapConfigFile);
	}
	
	
	/**  
	 * Lists the data source templates of the given configuration.
	 */
	@Override
	protected boolean run(WritableConfigurationProperties configProps) throws CommandException {
		
		s_log.debug("Listing data source templates");
		
		listDataSourceTemplates(configProps);
		
		return false;
	}
	
	
	/**
	 * Gets the result of the command. This method may only be called after the command has been run.
	 * 
	 * @return The list of data source templates.
	 */
	public List<DataSourceTemplate> getResult() {
		// Null only until this instance has run.
		if (m_entries == null) {
			throw new IllegalStateException("The command has not yet been run");
		}
		// Returns the stored sorted list itself, not a copy.
		return m_entries;
	}
	
	
	/**
	 * Gets a string representation of this object.
	 * 
	 * @return A string representation of this object.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getClass().getSimpleName());
		sb.append("[name=");
		sb.append(getName());
		sb.append("]");
		return sb.toString();
	}
	

	private void listDataSourceTemplates(WritableConfigurationProperties configProps) {
		m_entries = configProps.getValues(
				"data-source-templates.data-source-template",
				DataSourceTemplate.class);
		// Sorts in place, so the stored result is also in name order.
		Collections.sort(m_entries, new DataSourceTemplateComparator());
		print(m_entries);
	}
	
	
	private static void print(List<DataSourceTemplate> templates) {
		String nameColumnHeader = "Name";
		String typeNameColumnHeader = "Type Name";
		String enabledColumnHeader = "Enabled";
		
		// Each column is as wide as its longest value or its header, whichever is longer. Names
		// "Oracle" (6) and "SQL Server" (10) give a width of 10; with only "DB2" (3) the header
		// "Name" sets it to 4. An empty list prints just the header and dash rows.
		int maxTemplateName = 0;
		int maxTypeNameLength = 0;
		for (DataSourceTemplate t : templates) {
			int templateNameLength = t.getName().length();
			if (templateNameLength > maxTemplateName) {
				maxTemplateName = templateNameLength;
			}
			int typeNameLength = t.getTypeName().length();
			if (typeNameLength > maxTypeNameLength) {
				maxTypeNameLength = typeNameLength;
			}
		}
				
		StringBuilder sb = new StringBuilder();
		// Locale.US fixes formatting regardless of the default locale.
		Formatter f = new Formatter(sb, Locale.US);
		int colWidth1 = Math.max(maxTemplateName, nameColumnHeader.length());
		int colWidth2 = Math.max(maxTypeNameLength, typeNameColumnHeader.length());
		// Seven is the length of "Enabled"; "true" and "false" both fit.
		int colWidth3 = 7;
		// Widths 10, 9 and 7 give "%-10s%-3s%-9s%-3s%-7s\n". Values are left-justified and padded,
		// never truncated.
		String formatString =
			"%-" + colWidth1 + "s" + "%-" + SEPARATOR_WIDTH + "s" +
			"%-" + colWidth2 + "s" + "%-" + SEPARATOR_WIDTH + "s" +
			"%-" + colWidth3 + "s" +
			"\n";
		f.format(formatString, nameColumnHeader, "", typeNameColumnHeader, "", enabledColumnHeader);
		// The dash row is always six dashes per column, whatever the column width.
		f.format(formatString, "------", "", "------", "", "------");
		for (DataSourceTemplate t : templates) {
			f.format(formatString, t.getName(), "", t.getTypeName(), "", t.isEnabled());
		}
		
		// println adds a newline after the last row's own, leaving a blank line at the end.
		System.out.println(sb.toString());
	}
	
		
	private static class DataSourceTemplateComparator implements Comparator<DataSourceTemplate> {

		private final Comparator<Object> m_comparator;
		
		DataSourceTemplateComparator() {
			// The collator follows the default locale; TERTIARY strength keeps case and accent
			// differences, so names that differ only in case are not equal.
			Collator collator = Collator.getInstance();
			collator.setStrength(Collator.TERTIARY);

			m_comparator = collator;
		}

		/**  
		 * @inheritDoc
		 */
		@Override
		public int compare(DataSourceTemplate t1, DataSourceTemplate t2) {
			return m_comparator.compare(t1.getName(), t2.getName());
		}
		
	}
}
