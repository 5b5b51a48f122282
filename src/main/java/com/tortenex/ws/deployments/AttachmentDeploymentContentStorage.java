package com.tortenex.ws.deployments;

import com.tortenex.server.util.StreamUtil;
import com.tortenex.ws.attachment.Attachment;
import com.tortenex.ws.attachment.AttachmentManager;
import com.tortenex.ws.attachment.AttachmentOutputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * 
 * A {@link DeploymentContentStorage} that is based on the {@link AttachmentManager}.
 * 
 * 
 */
public class AttachmentDeploymentContentStorage implements DeploymentContentStorage
{
  private final AttachmentManager m_attachmentManager;

  /**
   * Initializes this DeploymentContentStorage with the AttachmentManager to be used.
   * 
   * @param attachmentManager
   *          the AttachmentManager
   */
  public AttachmentDeploymentContentStorage(AttachmentManager attachmentManager) {
    m_attachmentManager = attachmentManager;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.tortenex.ws.deployments.DeploymentContentStorage#create(java.io.InputStream)
   */
  @Override
  public DeploymentContent create(InputStream is) throws IOException
  {
    AttachmentOutputStream aos = null;
    try
    {
      // On success the stream becomes the attachment. If readAll, toAttachment or lock throws, the
      // finally block closes it.
      aos = m_attachmentManager.createOutputStream();
      aos.readAll(is);
      final Attachment packageAttachment = aos.toAttachment();
      // Locked so the stored package survives until the returned content's destroy unlocks it.
      m_attachmentManager.lock(packageAttachment);
      aos = null; /* Prevent closing the stream in the finally block */
      return new AttachmentDeploymentContent(m_attachmentManager, packageAttachment.getId());
    }
    finally
    {
      StreamUtil.close(aos);
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.tortenex.ws.deployments.DeploymentContentStorage#create()
   */
  @Override
  public DeploymentContent create() throws IOException
  {
    // Write-mode content. Nothing is stored until the caller writes to its output stream and the
    // content is first read.
    return new AttachmentDeploymentContent(m_attachmentManager);
  }
}
