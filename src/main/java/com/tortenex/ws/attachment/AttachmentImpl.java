package com.tortenex.ws.attachment;

import com.tortenex.server.util.Guid;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;
import java.util.Map;

/**
 * A small wrapper around InnerAttachment used to expose id and timestamp.
 * It is important to understand that Attachments with the same inner attachment
 * may be returned to different clients. For that reason id and timestamp may 
 * not be placed in the inner attachment. The content related calls are
 * delegated to the InnerAttachment.
 */
public final class AttachmentImpl implements Attachment
{


	/**
	 * The delegate attachment all calls are passed to
	 */
	private final InnerAttachment m_innerAttachment;
	
	/**
	 * The id of the Attachment to be returned in a response.
	 */
	private final Guid m_aliasId;
	
	/**
	 * True if the attachment is locked.
	 */
	private boolean m_isLocked;
	
	/**
	 * indicates if an attachment should be destroyed directly after next read
	 * operation
	 */
	private boolean m_destroyAfterRead;

	/**
	 * Time of last action on the attachment.
	 */
	private long m_timestamp;
	
	/**
	 * True if this attachment is to be a part of the download response.
	 */
	private boolean m_downloadable = false;
	
	private final AttachmentManager m_attachmentManager;
	
	/**
	 * The owner of this attachment
	 */
	private Principal m_owner;

	/**
	 * Each wrapper gets a fresh alias id, so wrappers sharing one InnerAttachment return different
	 * ids to their clients.
	 */
	public AttachmentImpl(final InnerAttachment attachment, final AttachmentManager attachmentManager)
	{
		this.m_innerAttachment = attachment;
		this.m_attachmentManager = attachmentManager;
		m_aliasId = new Guid();
	}

	public Guid getId()
	{
		return m_aliasId;
	}

	public synchronized boolean isDownloadable()
	{
		return m_downloadable;
	}
	
	public synchronized void setDownloadable(boolean downloadable)
	{
		if (downloadable && m_owner == null)
		{
			throw new IllegalStateException("Cannot make attachment without owner downloadable.");
		}

		this.m_downloadable = downloadable;
	}

	public synchronized void setOwner(Principal owner)
	{
		// Passing null while no owner is set leaves the owner unset, so a later setOwner still
		// succeeds.
		if (m_owner != null)
		{
			throw new IllegalStateException("An owner is already set");
		}
		
		this.m_owner = owner;
	}
	
	public synchronized Principal getOwner()
	{
		return m_owner;
	}

	
	public InputStream getInputStream() throws IOException
	{
		// Destroys the attachment on close if it is marked for destruction after read
		InputStream is = new FilterInputStream(this.m_innerAttachment.getInputStream())
			{
			@Override
				public void close() throws IOException
				{
					try
					{
						super.close();
					}
					finally
					{
						// This runs in finally, so the attachment is destroyed even if closing the
						// stream throws. The flag is read at close time, so marking the attachment
						// after the stream was opened still takes effect.
						if (shouldDestroyAfterRead()) {
							m_attachmentManager.destroyAttachment(AttachmentImpl.this);
						}
					}
				}
			};
		return is;
	}

	public String getContentType()
	{
		return m_innerAttachment.getContentType();
	}
	
	public String getCharacterEncoding()
	{
		return m_innerAttachment.getCharacterEncoding();
	}

	public String getContentEncoding()
	{
		return m_innerAttachment.getContentEncoding();
	}

	public long getContentLength()
	{
		return m_innerAttachment.getContentLength();
	}

	public Map<String, String> getAdditionalHeaders()
	{
		return m_innerAttachment.getAdditionalHeaders();
	}
	
	@Override
	public String toString()
	{
		return "AliasedAttachment[attachment=" + m_innerAttachment + ", aliasId=" + m_aliasId + "]";
	}

	
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + m_innerAttachment.getId().hashCode();
		return result;
	}

	/**
	 * Equality and hashCode use the inner attachment's id, not the alias id. Two wrappers of the
	 * same inner attachment are therefore equal even though their getId() values differ.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		if (getClass() != obj.getClass())
		{
			return false;
		}
		AttachmentImpl other = (AttachmentImpl) obj;
		if (!m_innerAttachment.getId().equals(other.m_innerAttachment.getId()))
		{
			return false;
		}
		return true;
	}

	synchronized void updateTimestamp()
	{
		this.m_timestamp = System.currentTimeMillis();
	}

	synchronized long getTimestamp()
	{
		return m_timestamp;
	}
	
	/**
	 * Marks this attachment as locked. Locked attachments will not be deleted 
	 * when the attachment lease time expires
	 */
	synchronized void lock()
	{
		// Locking and destroyAfterRead exclude each other. Whichever is set first makes the other
		// throw.
		if (m_destroyAfterRead)
		{
			throw new IllegalStateException("Cannot lock attachment when destroyAfterRead is set");
		}
		m_isLocked = true;
	}
	
	/**
	 * Unlocks a locked attachment
	 */
	synchronized void unlock()
	{
		// Locks are not counted. Two lock calls are undone by a single unlock, and a second unlock
		// throws.
		if (!m_isLocked)
		{
			throw new IllegalStateException("unlocking a already unlocked item");
		}
		m_isLocked = false;
	}
	
	/**
	 * @return true if this attachment is locked
	 */
	synchronized boolean isLocked()
	{
		return m_isLocked;
	}
	
	/**
	 * Marks an Attachment as destroyable after its data has been consumed. 
	 */
	synchronized void destroyAfterRead()
	{
		if (m_isLocked)
		{
			throw new IllegalStateException("destroyAfterRead cannot be set on locked attachment");
		}
		m_destroyAfterRead = true;
	}
	
	/**
	 * An attachment is considered in use if it's locked or its inner
	 * attachment is in use
	 * 
	 * @return true if this attachment is in use.
	 */
	synchronized boolean isInUse()
	{
		return m_isLocked || m_innerAttachment.isInUse();
	}
	
	/**
	 * @return the inner wrapped attachment
	 */
	InnerAttachment getWrappedAttachment()
	{
		return m_innerAttachment;
	}
	
	/**
	 * Returns true if an Attachment should be destroyed after read.
	 */
	private synchronized boolean shouldDestroyAfterRead()
	{
		return m_destroyAfterRead;
	}
}
