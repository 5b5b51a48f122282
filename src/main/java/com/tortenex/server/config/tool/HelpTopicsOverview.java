package com.tortenex.server.config.tool;

import com.tortenex.server.util.CollectionUtil;
import com.tortenex.server.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The help overview section is based on the loaded {@link CommandLineParser}s and
 * {@link StandAloneHelpTopic}s.
 *
 */
class HelpTopicsOverview extends HelpSection {
  /**
   * Keyed by command name; the commands are looked up again by the name each parser reports, so
   * these keys must match getCommandName().
   */
  private HashMap<String, CommandLineParser<? extends Runnable>> m_parsers;
  private HashMap<String, StandAloneHelpTopic> m_helpTopics;

  HelpTopicsOverview(HashMap<String, CommandLineParser<? extends Runnable>> parsers,
      HashMap<String, StandAloneHelpTopic> helpTopics) {
    m_parsers = parsers;
    m_helpTopics = helpTopics;
  }

  @Override
  public String format(int leftMargin, int rightMargin) {
    StringBuilder sb = new StringBuilder();

    // Find the maximum name length
    int maxCommandNameLength = 0;
    // The longest name sets the column where short help starts. For example, a longest name of 14
    // puts every short help at leftMargin + 17.
    for (String commandName : m_parsers.keySet()) {
      if (commandName.length() > maxCommandNameLength) {
        maxCommandNameLength = commandName.length();
      }
    }

    // Divide the commands into groups
    HashMap<String, ArrayList<String>> groupToNames = new HashMap<String, ArrayList<String>>();
    for (CommandLineParser<?> parser : m_parsers.values()) {
      String commandGroup = parser.getCommandGroup();
      ArrayList<String> commandNames = groupToNames.get(commandGroup);
      if (commandNames == null) {
        commandNames = new ArrayList<String>();
        groupToNames.put(commandGroup, commandNames);
      }
      commandNames.add(parser.getCommandName());
    }

    HashSet<StandAloneHelpTopic> displayedTopics = new HashSet<StandAloneHelpTopic>();

    // Display each named command group
    ArrayList<String> commandGroups = new ArrayList<String>(groupToNames.keySet());
    // HashMap order is unspecified, so groups, commands and topics are all sorted to give a stable
    // listing.
    Collections.sort(commandGroups);
    for (String commandGroup : commandGroups) {
      // The empty group name marks commands with no group. It is skipped here and always printed
      // last as "Other", even when no command lacks a group.
      if (!"".equals(commandGroup)) {
        displayCommandGroup(sb, leftMargin, rightMargin, maxCommandNameLength,
            groupToNames,
            commandGroup, displayedTopics);
        sb.append("\n");
      }
    }

    // Display the command group "Other", containing the commands without a group
    displayCommandGroup(sb, leftMargin, rightMargin, maxCommandNameLength, groupToNames, "",
        displayedTopics);
    sb.append("\nGeneral help topics:\n");

    // Display the help topics which have not been displayed in a command group
    ArrayList<String> topicNames = new ArrayList<String>(m_helpTopics.keySet());
    Collections.sort(topicNames);
    for (String topicName : topicNames) {
      StandAloneHelpTopic helpTopic = m_helpTopics.get(topicName);
      // Skips topics already shown as a group heading, and topics reached again under another key,
      // so each topic prints only once.
      if (!displayedTopics.contains(helpTopic)) {
        displayedTopics.add(helpTopic);

        // Append the alias
        appendText(sb, leftMargin, rightMargin, helpTopic.getAlias());

        // Append the description
        appendText(sb, leftMargin + 20, rightMargin, helpTopic.getDescription());
        sb.append("\n");
      }
    }

    sb.append("\nSee 'help <topic>' for more information on a specific topic.");

    return sb.toString();
  }

  /**
   * Displays all the commands in a group.
   */
  private void displayCommandGroup(StringBuilder sb, int leftMargin, int rightMargin,
      int maxCommandNameLength, HashMap<String, ArrayList<String>> groupToNames,
      String commandGroup, HashSet<StandAloneHelpTopic> displayedTopics) {
    // Find the title and description for the group
    String title;
    String description;
    if (StringUtil.isEmpty(commandGroup)) {
      title = "Other";
      description = null;
    } else {
      StandAloneHelpTopic groupHelpTopic = m_helpTopics.get(commandGroup);
      if (groupHelpTopic != null) {
        // Marking the group's topic as displayed keeps it out of the General help topics list.
        displayedTopics.add(groupHelpTopic);
        title = groupHelpTopic.getTitle();
        description = groupHelpTopic.getDescription();
      } else {
        title = commandGroup;
        description = null;
      }
    }

    // Append the title
    sb.append(title);
    sb.append(" commands:\n");

    // Append the description
    if (!StringUtil.isEmpty(description)) {
      appendText(sb, leftMargin, rightMargin, description);
      sb.append("\n\n");
    }

    // Append a line for each command
    ArrayList<String> commandNames = groupToNames.get(commandGroup);
    if (!CollectionUtil.isEmpty(commandNames)) {
      Collections.sort(commandNames);
      for (String commandName : commandNames) {
        // The width is taken over all parsers, not just this group, so descriptions line up across
        // every group.
        CommandLineParser<? extends Runnable> parser = m_parsers.get(commandName);
        try {
          String shortHelp = parser.getShortHelp();
          // Append the command name
          appendText(sb, leftMargin, rightMargin, commandName);

          // Append the short description with indentation
          appendText(sb, leftMargin + maxCommandNameLength + 3, rightMargin,
              shortHelp);
          sb.append("\n");
        } catch (InvalidCommandException ignored) {
          // Commands whose help cannot be produced are skipped
        }
      }
    }
  }
}
