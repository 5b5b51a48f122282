package com.tortenex.ws.attachment;

import com.tortenex.server.util.Guid;

import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;
import java.util.Map;

/**
 * Content and metadata of one stored attachment. The owner can be set only once. An attachment can
 * be marked downloadable only after it has an owner, so call setOwner before
 * setDownloadable(true). A content length of -1, or a null content type or transfer encoding,
 * means the value is unknown.
 */
public interface Attachment
{
	/**
	 * Returns the content of the Attachment as an InputStream
	 * @return The InputStream.
	 */
	public InputStream getInputStream() throws IOException;

	/**
	 * Returns the length of the content in the InputStream, or -1 if unknown.
	 * @return The length.
	 */
	public long getContentLength();

	/**
	 * Returns the MIME type of the content in the InputStream, or null if unknown.
	 * @return The content type.
	 */
	public String getContentType();
	
	/**
	 * Returns the character encoding of the content in the InputStream, this
	 * may be used when reading data from the InputStream.
	 * @return The encoding.
	 */
	public String getCharacterEncoding();

	/**
	 * Returns the transfer encoding of the content in the InputStream.
	 * @return The encoding, or null if unknown.
	 */
	public String getContentEncoding();

	/**
	 * Returns any additional metadata of the content in the InputStream.
	 * @return The metadata, possibly empty but never null.
	 */
	public Map<String, String> getAdditionalHeaders();

	/**
	 * Returns the unique ID of this attachment.
	 * 
	 * @return The ID.
	 */
	public Guid getId();
	
	/**
	 * Returns true if this attachment is downloadable.
	 * 
	 * @return true if the attachment can be part of the download response
	 */
	boolean isDownloadable();
	
	/**
	 * Sets if this attachment can be part of the download response or not.
	 * 
	 * The default value is false.
	 * 
	 * An attachment without an owner cannot be downloadable.
	 * 
	 * @param downloadable true means the attachment will be marked as downloadable.
	 */
	void setDownloadable(boolean downloadable);
	
	/**
	 * Sets the owner of this attachment
	 * 
	 * @param owner the owner of the attachment
	 * @throws IllegalStateException as soon as an owner is set a second setting 
	 * will result in the exception being thrown
	 */
	void setOwner(Principal owner);
	/**
	 * Gets the attachment owner or null
	 * @return the owner of the attachment
	 */
	Principal getOwner();
}
