package com.tortenex.ws.deployments;

import com.tortenex.logging.LogManager;
import com.tortenex.server.util.Guid;
import com.tortenex.ws.attachment.Attachment;
import com.tortenex.ws.attachment.AttachmentManager;
import com.tortenex.ws.attachment.AttachmentOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.logging.log4j.Logger;

/**
 * 
 * A {@link DeploymentContent} that uses the AttachmentManager to store the
 * contents.
 * 
 * 
 */
public class AttachmentDeploymentContent implements DeploymentContent
{
  private final static Logger s_log = LogManager.getLogger(AttachmentDeploymentContent.class.getName());

  private final AttachmentManager m_attachmentManager;
  /**
   * Not final. It is filled in later when written content is turned into an attachment.
   */
  private Guid m_attachmentID;
  /**
   * Pending write stream. It is non-null only between getOutputStream and the first call to
   * getAttachmentID, which consumes it.
   */
  private AttachmentOutputStream m_aos;

  /**
   * Initializes an {@link AttachmentDeploymentContent} with an {@link Attachment}.
   * 
   * @param attachmentManager
   *          the attachmentManager
   * @param attachmentID
   *          the attachment where the content is stored
   */
  public AttachmentDeploymentContent(AttachmentManager attachmentManager, Guid attachmentID) {
    m_attachmentManager = attachmentManager;
    m_attachmentID = attachmentID;
  }

  /**
   * Initializes an {@link AttachmentDeploymentContent} without {@link Attachment}.
   * {@link AttachmentDeploymentContent} is in write mode, and will store the contents as an
   * {@link Attachment} once they have been written to the {@link OutputStream}.
   * 
   * @param attachmentManager
   *          the attachmentManager
   */
  public AttachmentDeploymentContent(AttachmentManager attachmentManager) {
    m_attachmentManager = attachmentManager;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.tortenex.ws.deployments.DeploymentContent#getInputStream()
   */
  @Override
  public InputStream getInputStream() throws IOException
  {
    return getAttachment().getInputStream();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.tortenex.ws.deployments.DeploymentContent#getContentLength()
   */
  @Override
  public long getContentLength() throws IOException
  {
    return getAttachment().getContentLength();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.tortenex.ws.deployments.DeploymentContent#destroy()
   */
  @Override
  public void destroy()
  {
    try
    {
      // This may first turn a pending write stream into a locked attachment, so that written
      // content is destroyed too.
      Guid attachmentID = getAttachmentID();
      if (attachmentID == null)
      {
        // There is no attachment to destroy.
        return;
      }
      // We have to unlock the attachment before it can be destroyed.
      Attachment a = m_attachmentManager.getAttachment(attachmentID);
      m_attachmentManager.unlock(a);
      // A failed destroy is only logged. destroy never throws.
      if (!m_attachmentManager.destroyAttachment(a))
      {
        s_log.debug("Unable to destroy attachment.");
      }
    }
    catch (IOException e)
    {
      s_log.debug("Unable to destroy the attachment", e);
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.tortenex.ws.deployments.DeploymentContent#getOutputStream()
   */
  @Override
  public synchronized OutputStream getOutputStream() throws IOException
  {
    // Once the written content has become an attachment, through a read, a length query or
    // destroy, further writes are refused.
    Guid attachmentID = getAttachmentID();
    if (attachmentID != null)
    {
      throw new IOException("Illegal state - cannot write once an attachment has been created");
    }
    m_aos = m_attachmentManager.createOutputStream();
    return m_aos;
  }

  private Attachment getAttachment() throws IOException
  {
    // The first read or length query finalizes any written content into the attachment.
    Guid attachmentID = getAttachmentID();
    if (attachmentID == null)
    {
      throw new IOException("Illegal state - no attachment created");
    }
    // The attachment may have been removed from the manager since it was created, so null is
    // checked here.
    Attachment a = m_attachmentManager.getAttachment(attachmentID);
    if (a == null)
    {
      throw new IOException("No attachment with the given ID found");
    }
    return a;
  }

  /**
   * Returns the ID of the attachment containing the content, or <code>null</code>
   * if no attachment has been created.
   * If {@link #getOutputStream()} has been called, the written content is turned into
   * a new, locked attachment and its Guid is stored as the attachment ID.
   * 
   * @return the ID of the attachment containing the content, or <code>null</code>
   *         if no attachment has been created
   * 
   * @throws IOException
   *           if an I/O error occurs
   */
  private synchronized Guid getAttachmentID() throws IOException
  {
    if (m_attachmentID == null)
    {
      if (m_aos == null)
      {
        return null;
      }
      // The conversion happens at most once. Locking keeps the attachment until destroy unlocks
      // it.
      final Attachment a = m_aos.toAttachment();
      m_attachmentManager.lock(a);
      m_attachmentID = a.getId();
      // Cleared so the same stream is never converted again. From here on the attachment ID alone
      // describes the content.
      m_aos = null;
    }
    return m_attachmentID;
  }
}
