package com.tortenex.server.config.tool;

/**
 * <b>INTERNAL</b><br>
 * Indicates that the command should print its usage instead of running.
 */
public class CommandUsageException extends CommandException {
}
