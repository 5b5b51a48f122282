package com.tortenex.ws.attachment;

import com.tortenex.server.ServerInitializationException;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.util.Guid;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Map;

/**
 * This class is a manager responsible for holding and managing the attachments,
 * clients should use this class to access attachments.
 * 
 * All methods in this class are thread safe.
 * 
 * The attachment manager also supports caching attachment by a key. 
 * 
 * @see AttachmentManagerFactory
 *
 */
public interface AttachmentManager
{
	/**
	 * Initializes the attachment manager with the configuration properties 
	 * and the temp directory it should use.
	 * 
	 * @param configurationProperties the configuration properties the 
	 * 		  attachmentmanager is configured with
	 * @param parentDir The directory under which any temp files can be stored
	 * @throws ServerInitializationException if something goes wrong
	 * when initializing the manager.
	 */
	void init(final ConfigurationProperties configurationProperties, 
			  final File parentDir) 
		throws ServerInitializationException;

	/**
	 * Destroys the attachment manager. This must be the final operation on 
	 * the manager.
	 */
	void destroy();

	/**
	 * Gets the current size of cached attachments
	 * @return the number of bytes occupied by cached attachments
	 */
	long getMemoryUsage();

	/**
	 * Gets the number of minutes attachments wait until they expire.
	 * @return the numbers of minutes attachments are valid when stale
	 */
	int getLeaseTime();

	/**
	 * Gets the number of attachments currently managed.
	 * @return the number of attachments
	 */
	int getAttachmentCount();

	/**
	 * Creates an Attachment with the supplied data.  
	 * 
	 * @param buffer the data.
	 * @param contentType The MIME type of the attachment.
	 * @param charEncoding The character encoding used in the attachment
	 * @param transferEncoding The transfer encoding used in the attachment
	 * @param additionalHeaders any additional headers for the attachment
	 * @return a new attachment wrapping the data
	 * @throws IOException if the attachment cannot be created
	 */
	Attachment createAttachment(byte[] buffer, String contentType, String charEncoding,	String transferEncoding, Map<String, String> additionalHeaders) throws IOException;

	/**
	 * Creates a Stream in which attachments can be created
	 * 
	 * @return an AttachmentOutputStream that can be used to write data 
	 * @throws IOException if the stream cannot be created
	 */
	AttachmentOutputStream createOutputStream() throws IOException;

	/**
	 * Creates a Stream in which attachments can be created, that will be stored
	 * directly in a file. 
	 * 
	 * @return an AttachmentOutputStream that can be used to write data 
	 * directly to file.
	 */
	AttachmentOutputStream createFileOutputStream() throws IOException;
	
	/**
	 * Creates a Stream in which attachments can be created
	 * 
	 * @param size the maximum size the stream needs to hold.
	 * @return an AttachmentOutputStream that can be used to write data 
	 */
	AttachmentOutputStream createOutputStream(long size) throws IOException;

	/**
	 * Appends data to an existing Attachment.
	 * 
	 * @param attachment the attachment where data should be appended.
	 * @return an OutputStream that can be used to write data
	 * @throws IOException if the stream cannot be created
	 */
	OutputStream appendOutputStream(Attachment attachment) throws IOException;

	/**
	 * Gets an attachment with the specified ID.
	 * 
	 * @param attachmentId the id of the attachment
	 * @return the attachment
	 */
	Attachment getAttachment(Guid attachmentId);

	/**
	 * Locks the attachment.  
	 * A locked attachment is not removed due to the lease time expiring.
	 * 
	 * @param attachment the attachment to lock.
	 */
	void lock(Attachment attachment);

	/**
	 * Unlocks a locked attachment.
	 * 
	 * @param attachment the attachment to unlock.
	 */
	void unlock(Attachment attachment);

	
	/**
	 * Marks an Attachment for destruction after read.
	 * The destruction will happen directly after the next read. 
	 * 
	 * NB: it's not allowed to lock an attachment marked as destroyAfterRead.
	 * 
	 * @param attachment the attachment to mark
	 */
	void destroyAfterRead(Attachment attachment);
	
	/**
	 * Removes an attachment manually from the attachment manager.
	 * 
	 * @param attachment The attachment to remove.
	 * @return true if the attachment was removed
	 */
	boolean destroyAttachment(Attachment attachment);
	
	/**
	 * Adds the attachment to the cache using the provided key.
	 * 
	 * @param attachment the attachment to cache
	 * @param key the key to use
	 * @param ttlExpiry the expiration date of the attachment
	 * @param priority the priority of the attachment
	 */
	void cacheAttachment(Attachment attachment, String key, Date ttlExpiry, int priority);
	
	/**
	 * Gets an attachment using the specified key. If no attachment can be found or the attachment is unavailable null will be returned
	 * 
	 * @param key the key of the attachment to be found
	 * @param ttlExpiry the longest amount of time the attachment is allowed to live
	 * @return an attachment for the provided key or null
	 */
	Attachment getCachedAttachment(String key, Date ttlExpiry);
	
	/**
	 * Removes an attachment from the cache if found
	 * 
	 * @param key the key of the attachment to remove
	 * @return true if an attachment was removed
	 */
	boolean removeFromCache(String key);
	
	/**
	 * Returns true if the attachment manager is configured to use caching
	 */
	boolean isCachingEnabled();
}
