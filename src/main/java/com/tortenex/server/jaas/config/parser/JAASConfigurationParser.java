/*
 * Reads a JAAS-style login configuration into a map from application name to its list of
 * AppConfigurationEntry objects. Input first passes through CommentDiscardingReader. parse() then
 * applies a chain of regular expressions: application blocks, module lines within each block,
 * options within each line, and finally each key=value option, optionally expanding ${...} system
 * properties in values. parse() closes the reader whether or not parsing succeeds, so the input is
 * consumed by a single call. The returned map and every list and option map in it are
 * unmodifiable.
 */
package com.tortenex.server.jaas.config.parser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.login.AppConfigurationEntry;

public class JAASConfigurationParser
{
    /**
     * Matches 'name { ... };' with a lazy body, so a block ends at the first '};' after it, even
     * across lines thanks to DOTALL. Group 1 is the application name, group 2 the body.
     */
    private static final String APPLICATION_CONFIG_EXPR = "\\s*([\\w\\$\\-]+)\\s+\\{(.*?)\\};";
    /**
     * Matches one module line: a class name with dots allowed, a flag of letters only, then
     * everything up to the next ';' as raw option text. For ' com.x.Mod required debug=true;' the
     * groups are 'com.x.Mod', 'required' and ' debug=true'.
     */
    private static final String LOGIN_MODULE_CONFIG_EXPR = "\\s*([\\w\\$\\-\\.]+)\\s+([a-zA-Z]+)([^;]*);";
    /**
     * Finds options one at a time. A quoted value stops at its closing quote and cannot hold a
     * quote mark, caret or line break. An unquoted value runs to the end of the line. So ' a="x"
     * b=y' yields 'a="x"' then 'b=y', while 'a=1 b=2' yields the single option 'a=1 b=2'.
     */
    private static final String MODULE_OPTIONS_EXPR = "\\s*(([\\w\\$\\-]+=\"[^\"^\\n]*\")|([\\w\\$\\-]+=[^\\n]*))";
    /**
     * Group 1 is the key. Group 3 holds the text inside quotes; when it is null, group 2 is the
     * unquoted value.
     */
    private static final String MODULE_OPTION_EXPR = "([\\w\\$\\-]+)=(\"([^\"^\\n]*)\"|([^\\n]*))";
    /**
     * Captures the property name between '${' and '}'.
     */
    private static final String JAVA_PROPERTY_EXPR = "\\$\\{([^\\}]+)\\}";

    private static final Pattern APPLICATION_CONFIG_PATTERN = Pattern.compile(APPLICATION_CONFIG_EXPR, Pattern.DOTALL);
    private static final Pattern LOGIN_MODULE_CONFIG_PATTERN = Pattern.compile(LOGIN_MODULE_CONFIG_EXPR, Pattern.DOTALL);
    private static final Pattern MODULE_OPTIONS_PATTERN = Pattern.compile(MODULE_OPTIONS_EXPR, Pattern.DOTALL);
    private static final Pattern MODULE_OPTION_PATTERN = Pattern.compile(MODULE_OPTION_EXPR, Pattern.DOTALL);
    private static final Pattern JAVA_PROPERTY_PATTERN = Pattern.compile(JAVA_PROPERTY_EXPR, Pattern.DOTALL);

    private static final String REQUIRED_FLAG = "REQUIRED";
    private static final String REQUISITE_FLAG = "REQUISITE";
    private static final String SUFFICIENT_FLAG = "SUFFICIENT";
    private static final String OPTIONAL_FLAG = "OPTIONAL";

    /**
     * Always a CommentDiscardingReader, so the patterns never see comment text.
     */
    private Reader m_reader;
    private boolean m_expandProperties;
    private boolean m_debug = false;

    public JAASConfigurationParser(Reader reader, boolean expandProperties) throws IOException
    {
        if (reader instanceof CommentDiscardingReader)
        {
            m_reader = reader;
        }
        else
        {
            m_reader = new CommentDiscardingReader(reader);
        }
        m_expandProperties = expandProperties;
    }

    public JAASConfigurationParser(Reader reader) throws IOException
    {
        this(reader, false);
    }

    public JAASConfigurationParser(String fileName, boolean expandProperties) throws IOException
    {
        // Decodes the file as UTF-8 regardless of the platform default charset.
        this(new InputStreamReader(new FileInputStream(fileName), "UTF-8"), expandProperties);
    }

    public Map<String, List<AppConfigurationEntry>> parse() throws IOException
    {
        try
        {
            return parseApplicationConfigurations();
        }
        catch (IllegalStateException e)
        {
            // Callers can treat every parse failure as an IOException. Invalid control flags are
            // already IOExceptions and pass through unchanged.
            throw new IOException("Parsing error", e);
        }
        finally
        {
            try
            {
                // Closed on success and failure alike. A close failure is dropped so it cannot
                // replace the result or the original error.
                m_reader.close();
            }
            catch (IOException e)
            {
                // Ignore
            }
        }
    }

    private Map<String, List<AppConfigurationEntry>> parseApplicationConfigurations() throws IOException
    {
        HashMap<String, List<AppConfigurationEntry>> configurations = new HashMap<String, List<AppConfigurationEntry>>();
        Scanner scanner = new Scanner(m_reader);
        int n = 0;
        // Horizon 0 lets the search run over all remaining input, with the Scanner buffering as
        // much as it needs.
        while (scanner.findWithinHorizon(APPLICATION_CONFIG_PATTERN, 0) != null)
        {
            n++;
            MatchResult result = scanner.match();
            String entryName = result.group(1);
            String entryConfig = result.group(2);

            debug("Entry name: " + entryName);
            List<AppConfigurationEntry> appConfigurationEntries = parseAppConfigurationEntries(entryConfig);

            // A repeated application name replaces the earlier entry list.
            configurations.put(entryName, appConfigurationEntries);
        }
        debug((n == 0 ? "No" : "#" + n) + " application configuration entries found!");
        return Collections.unmodifiableMap(configurations);
    }

    private List<AppConfigurationEntry> parseAppConfigurationEntries(String entryConfig) throws IOException
    {
        ArrayList<AppConfigurationEntry> appConfigurationEntries = new ArrayList<AppConfigurationEntry>();
        Scanner scanner = new Scanner(entryConfig);
        int n = 0;
        while (scanner.findWithinHorizon(LOGIN_MODULE_CONFIG_PATTERN, 0) != null)
        {
            n++;
            MatchResult result = scanner.match();
            String moduleClass = result.group(1);
            String flag = result.group(2);
            String options = result.group(3);

            debug("\tModule class: " + moduleClass);
            debug("\t\tFlag: " + flag);
            // Any flag other than the four known names throws IOException, which ends the whole
            // parse.
            AppConfigurationEntry.LoginModuleControlFlag controlFlag = parseControlFlag(flag);

            Map<String, String> optionMap = parseModuleOptions(options);

            AppConfigurationEntry appConfigurationEntry = new AppConfigurationEntry(moduleClass, controlFlag, optionMap);
            appConfigurationEntries.add(appConfigurationEntry);
        }
        debug("\t" + (n == 0 ? "No" : "#" + n) + " login module configurations found!");
        return Collections.unmodifiableList(appConfigurationEntries);
    }

    /**
     * Case is ignored, so 'Required' and 'required' both map to REQUIRED.
     */
    private AppConfigurationEntry.LoginModuleControlFlag parseControlFlag(String flag) throws IOException
    {
        if (REQUIRED_FLAG.equalsIgnoreCase(flag))
        {
            return AppConfigurationEntry.LoginModuleControlFlag.REQUIRED;
        }
        else if (REQUISITE_FLAG.equalsIgnoreCase(flag))
        {
            return AppConfigurationEntry.LoginModuleControlFlag.REQUISITE;
        }
        else if (SUFFICIENT_FLAG.equalsIgnoreCase(flag))
        {
            return AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT;
        }
        else if (OPTIONAL_FLAG.equalsIgnoreCase(flag))
        {
            return AppConfigurationEntry.LoginModuleControlFlag.OPTIONAL;
        }
        else
        {
            throw new IOException("Invalid control flag: " + flag);
        }
    }

    private Map<String, String> parseModuleOptions(String options) throws IOException
    {
        HashMap<String, String> optionMap = new HashMap<String, String>();
        Scanner scanner = new Scanner(options);
        int n = 0;
        while (scanner.findWithinHorizon(MODULE_OPTIONS_PATTERN, 0) != null)
        {
            n++;
            MatchResult result = scanner.match();
            // Group 1 excludes the leading whitespace, so the whole option can be matched below.
            String option = result.group(1);

            debug("\t\tOption: " + option);

            parseModuleOption(option, optionMap);
        }
        debug("\t\t" + (n == 0 ? "No" : "#" + n) + " module options found!");
        return Collections.unmodifiableMap(optionMap);
    }

    private void parseModuleOption(String option, HashMap<String, String> optionMap) throws IOException
    {
        Matcher matcher = MODULE_OPTION_PATTERN.matcher(option);
        // The entire option must match; one that doesn't is skipped and only reported through
        // debug output.
        if (matcher.matches())
        {
            String key = matcher.group(1);
            String value = null;
            if (matcher.group(3) != null)
            {
                // With quotes ("...")
                value = m_expandProperties ? expandProperties(matcher.group(3)) : matcher.group(3);
            }
            else
            {
                // Without quotes (...)
                value = m_expandProperties ? expandProperties(matcher.group(2)) : matcher.group(2);
            }
            // A repeated key keeps the last value.
            optionMap.put(key, value);

            debug("\t\t\tKey: " + key);
            debug("\t\t\tValue: " + value);
        }
        else
        {
            debug("No match!");
        }
    }

    /**
     * Expand java system property values enclosed with the<br />
     * '${' and '}' parenthesis, e.g '${user.home}'.
     *
     * @param value The string to inspect.
     * @return  A new string with all expressions expanded.
     *
     * @see {@link #JAVA_PROPERTY_PATTERN}
     */
    private String expandProperties(String value)
    {
        if ("".equals(value))
        {
            return value;
        }
        Scanner scanner = new Scanner(value);
        ArrayList<String> properties = new ArrayList<String>();
        // Collects every name before replacing. A name used twice is listed twice, but the second
        // replaceAll finds nothing left to change.
        while (scanner.findWithinHorizon(JAVA_PROPERTY_PATTERN, 0) != null)
        {
            MatchResult result = scanner.match();
            String propertyKey = result.group(1);
            properties.add(propertyKey);
        }

        String returnValue = value;
        for (String propertyKey : properties)
        {
            // The name '/' expands to the platform file separator, so 'a${/}b' becomes 'a/b' on
            // Unix and 'a\b' on Windows.
            String propertyValue = "/".equals(propertyKey) ? "" + File.separatorChar : System.getProperty(propertyKey);
            if (propertyValue == null)
            {
                // An unset property leaves its '${name}' text in place.
                continue;
            }

            // Quoting both sides stops regex characters in the name, and '$' or '\' in the value,
            // from being interpreted. With user.home set to /home/u, '${user.home}/x' becomes
            // '/home/u/x'.
            String replaceExpr = Pattern.quote("${" + propertyKey + "}");
            String replacement = Matcher.quoteReplacement(propertyValue);
            returnValue = returnValue.replaceAll(replaceExpr, replacement);
        }
        return returnValue;
    }

    void setDebug(boolean debug)
    {
        m_debug = debug;
    }

    private void debug(String msg)
    {
        if (m_debug)
        {
            // Prints only after setDebug(true), and to standard output rather than a logger.
            System.out.println(msg);
        }
    }
}
