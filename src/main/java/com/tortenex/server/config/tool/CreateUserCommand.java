/*
 * Creates one user in the user directory after checking that the directory supports writing users
 * and that the username and password are non-empty and free of leading or trailing whitespace. A
 * missing password is asked for interactively, and the display name falls back to the username.
 * Directory failures become CommandExceptions, with an already existing user reported separately.
 * The created principal is kept in m_user, which callers read through getUser after run.
 */
package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.userdir.DirectoryException;
import com.tortenex.server.userdir.PrincipalAlreadyExistsDirectoryException;
import com.tortenex.server.userdir.ServiceProviderType;
import com.tortenex.server.userdir.UserDirectoryImpl;
import com.tortenex.server.userdir.UserDirectoryOperation;
import com.tortenex.server.userdir.UserPrincipalImpl;
import com.tortenex.server.util.StringUtil;

import org.apache.logging.log4j.Logger;

/**
 * Command for creating a new user with the specified username and password in the configured user directory.
 */
@Command(name = "create-user", group = "Administration",
         properties = {
                 "m_bootstrapConfigFile",
                 "m_toolPassword",
                 "m_username",
                 "m_password",
                 "m_displayName",
                 "m_email" })
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.CreateUserCommand")
public class CreateUserCommand extends AbstractUserDirectoryCommand
{
    private static Logger s_log = LogManager.getLogger(CreateUserCommand.class.getName());

    @CommandArgument(labels = { "-u", "--username" }, flag = true)
    @CommandArgumentHelp(sectionKey = "arg.username")
    private String m_username;

    // Prompted for in run when empty. The same whitespace rules apply to a typed password and a
    // given one.
    @CommandArgument(labels = { "-p", "--password" }, flag = true, required = false)
    @CommandArgumentHelp(sectionKey = "arg.password")
    private String m_password;

    // Trimmed before use; when empty, the username is used instead.
    @CommandArgument(labels = { "-d", "--display-name" }, flag = true, required = false)
    @CommandArgumentHelp(sectionKey = "arg.display-name")
    private String m_displayName;

    // Passed to the directory unchanged and possibly null. The five-argument constructor never
    // sets it.
    @CommandArgument(labels = { "-e", "--email" }, flag = true, required = false)
    @CommandArgumentHelp(sectionKey = "arg.email")
    private String m_email;


    // Stays null until run has created the user.
    private UserPrincipalImpl m_user;


    /** Constructor to be used when instantiating this command as a stand-alone command. */
    public CreateUserCommand()
    {
    }

    /**
     * Constructor to be used when the user data is already available.
     * 
     * @param bootstrapConfigFile the bootstrap configuration file
     * @param toolPassword the tool password
     * @param username the username of the new user
     * @param displayName the user's display name
     * @param password the password of the new user
     */
    public CreateUserCommand(String bootstrapConfigFile, String toolPassword,
                             String username, String displayName, String password)
    {
        super(bootstrapConfigFile, toolPassword);

        m_username = username;
        m_displayName = displayName;
        m_password = password;
    }


    // WRITE_USERS support is checked first, so an unsupported directory fails before any prompt.
    @Override
    protected void run(UserDirectoryImpl userDirectory) throws CommandException
    {
        if (!userDirectory.isOperationSupported(UserDirectoryOperation.WRITE_USERS, ServiceProviderType.ALL))
        {
            throw new CommandException("The user directory does not support creating new users");
        }

        if (StringUtil.isEmpty(m_username))
        {
            throw new CommandException("The username may not be an empty string");
        }
        // Surrounding whitespace is rejected rather than stripped: " ann" fails instead of
        // becoming "ann".
        if (!m_username.trim().equals(m_username))
        {
            throw new CommandException("The username may not start or end with whitespace characters");
        }

        if (StringUtil.isEmpty(m_password))
        {
            m_password = PromptUtil.promptForPassword("Password for new user: ", true, "--password");
        }
        // Checked again because the prompt may return an empty answer.
        if (StringUtil.isEmpty(m_password))
        {
            throw new CommandException("The password may not be an empty string");
        }
        if (!m_password.trim().equals(m_password))
        {
            throw new CommandException("The password may not start or end with whitespace characters");
        }

        try
        {
            s_log.debug("Creating new user '" + m_username + "'");
            
            // "  Ann  " becomes "Ann", and a null or empty display name uses the username.
            String displayName = StringUtil.isEmpty(m_displayName) ? m_username : m_displayName.trim();
            
            m_user = userDirectory.createUserPrincipal(m_username, m_password, displayName, m_email);
            
            s_log.debug("Successfully created user principal " + m_user);
        }
        catch (PrincipalAlreadyExistsDirectoryException e)
        {
            // The already-exists case is caught before the general DirectoryException so that it
            // gets its own message.
            throw new CommandException("User '" + m_username + "' already exists", e);
        }
        catch (DirectoryException e)
        {
            throw new CommandException("Error creating new user: " + e.getMessage(), e);
        }


        System.out.println("Successfully created the new user '" + m_username + "'");
    }


    // Returns null when run has not been called or did not create the user.
    public UserPrincipalImpl getUser()
    {
        return m_user;
    }
}
