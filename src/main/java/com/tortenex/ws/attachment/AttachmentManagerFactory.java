package com.tortenex.ws.attachment;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ServerInitializationException;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.util.FileUtils;
import com.tortenex.server.util.StringUtil;

import java.io.File;

import org.apache.logging.log4j.Logger;

/**
 * A factory class giving access to the one singleton instance 
 * of the attachment manager.
 */
public final class AttachmentManagerFactory
{
	/**
	 * One manager, created when the class loads, is shared by every factory instance.
	 */
	private final static AttachmentManager INSTANCE = new AttachmentManagerImpl();
	
	private static final Logger s_log = LogManager.getLogger(AttachmentManagerFactory.class.getName());
	
	private final ConfigurationProperties m_configurationProperties;

	public AttachmentManagerFactory(final ConfigurationProperties configurationProperties)
	{
		this.m_configurationProperties = configurationProperties;
	}
	
	/**
	 * Gets the single instance of the attachment manager,
	 * note that the attachment manager should only
	 * be initialized once per server.
	 * 
	 * @see AttachmentManagerFactory#init()
	 * 
	 * @return the one instance of the AttachmentManager.
	 */
	synchronized public static AttachmentManager getAttachmentManager()
	{
		return INSTANCE;
	}

	/**
	 * Initializes the attachment manager. This must not
	 * be called more than once. 
	 */
	synchronized public void init() throws ServerInitializationException 
	{
		// The default temp folder is used unless the configured path is an existing, writable
		// directory. A bad setting only logs a warning and never stops startup.
		File tempFolder = FileUtils.getTempDir();
		
		final String tempFolderPath = m_configurationProperties.getString("attachment.temp-folder");
		
		if (!StringUtil.isEmpty(tempFolderPath))
		{
			final File configuredFolder = new File(tempFolderPath);
			
			if (!configuredFolder.isDirectory())
			{
				if (configuredFolder.exists())
				{
					s_log.warn(String.format("The configured temporary folder (%s) exists, but is not a directory. Falling back to the default temporary folder (%s).", tempFolderPath, tempFolder.getAbsolutePath()));
				}
				else
				{
					s_log.warn(String.format("The configured temporary folder (%s) does not exist. Falling back to the default temporary folder (%s).", tempFolderPath, tempFolder.getAbsolutePath()));
				}
			}
			else if (!configuredFolder.canWrite())
			{
				s_log.warn(String.format("Cannot write to the configured temporary folder (%s). Falling back to the default temporary folder (%s)", tempFolderPath, tempFolder.getAbsolutePath()));
			}
			else
			{
				s_log.debug("Using the configured temp folder: " + tempFolderPath);
				tempFolder = configuredFolder;
			}
		}
		
		AttachmentManager attachmentManager = AttachmentManagerFactory.getAttachmentManager();
		// This initializes the shared manager. A second factory calling init would initialize the
		// same instance again.
		attachmentManager.init(m_configurationProperties, tempFolder);
	}

	/**
	 * Gets the attachment manager instance.
	 * 
	 * @see AttachmentManagerFactory#getAttachmentManager
	 * 
	 * @return the AttachmentManager
	 */
	synchronized public AttachmentManager getInstance() 
	{
		// getAttachmentManager locks on the class, while init, getInstance and destroy lock on the
		// factory object. Calls through two different factories therefore do not wait for each
		// other.
		return AttachmentManagerFactory.getAttachmentManager();
	}

	/**
	 * Destroys the attachment manager, which will cause it to release all its 
	 * resources.
	 */
    synchronized public void destroy() 
	{
    	AttachmentManagerFactory.getAttachmentManager().destroy();
	}
}
