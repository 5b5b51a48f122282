package com.tortenex.ws.library;

import com.tortenex.server.config.tool.AbstractUserDirectoryCommand;
import com.tortenex.server.config.tool.CommandException;
import com.tortenex.server.userdir.PrincipalUtil;
import com.tortenex.server.userdir.UserDirectoryImpl;
import com.tortenex.server.userdir.UserPrincipalImpl;
import com.tortenex.server.util.sql.DataSourceManager;
import com.tortenex.ws.attachment.AttachmentManager;
import com.tortenex.ws.attachment.AttachmentManagerFactory;
import com.tortenex.ws.library.acl.AccessControl;
import com.tortenex.ws.library.acl.AccessControlManagerFactory;

/**
 * Test helper: runs a piece of test code against the library of a bootstrapped database, with the
 * library manager built as the tool's library commands and the server wiring build it.
 */
public final class TestLibrary extends AbstractUserDirectoryCommand {

	public interface Job {
		void run(LibraryManager libraryManager, UserPrincipalImpl user) throws Exception;
	}

	private final String m_user;
	private final Job m_job;

	private TestLibrary(String bootstrapFile, String toolPassword, String user, Job job) {
		super(bootstrapFile, toolPassword);
		m_user = user;
		m_job = job;
	}

	/** Runs the job as the given user; the attachment manager is released afterwards, as at the end of a tool run. */
	public static void run(String bootstrapFile, String toolPassword, String user, Job job) {
		new TestLibrary(bootstrapFile, toolPassword, user, job).run();
	}

	@Override
	protected void run(UserDirectoryImpl userDirectory) {
		try {
			DataSourceManager dataSourceManager = new DataSourceManager(getPoolingDataSource());
			AttachmentManagerFactory attachmentManagerFactory = new AttachmentManagerFactory(getConfiguration());
			attachmentManagerFactory.init();
			try {
				AttachmentManager attachmentManager = attachmentManagerFactory.getInstance();
				AccessControl acl = new AccessControlManagerFactory(dataSourceManager, userDirectory, userDirectory.getRoleManager())
						.createAccessControlManager();
				Persister persister = new PersisterFactory(dataSourceManager, acl, attachmentManager, getConfiguration()).createPersister();
				LibraryManagerImpl libraryManager = new LibraryManagerImpl(getConfiguration(), dataSourceManager, persister, userDirectory);
				libraryManager.init();
				m_job.run(libraryManager, PrincipalUtil.getUserPrincipal(userDirectory, getConfiguration(), m_user));
			} finally {
				attachmentManagerFactory.destroy();
			}
		} catch (Exception e) {
			throw new CommandException(e);
		}
	}
}
