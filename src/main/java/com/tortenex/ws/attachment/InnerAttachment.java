/*
 * Holds one attachment's bytes, either as a byte array or as an ordered list of files, and keeps
 * the current form in a State object that is replaced as the attachment is paged out or destroyed.
 * Each public or package method locks the attachment and delegates to the current state. The state
 * tracks whether input streams, one output stream, or nothing is open, and it refuses to mix input
 * and output. Every output stream writes a new temp file that is appended to the list, and reads
 * join the files in order. When a key is set, each array or file is decrypted on its own with
 * AES/CBC and the same IV.
 */
package com.tortenex.ws.attachment;

import com.tortenex.logging.LogManager;
import com.tortenex.server.util.FasterCIS;
import com.tortenex.server.util.Guid;
import com.tortenex.server.util.StreamUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.apache.logging.log4j.Logger;

/** Attachment implementation detail. "Inner" refers to the attachment not being exposed to users but the class instances being used within the attachment framework. */
public final class InnerAttachment {
  /**
   * Used only for debug and trace messages about paging out, temp files and file deletion.
   */
  private static final Logger s_log = LogManager.getLogger(InnerAttachment.class.getName());

  /**
   * A fresh id is generated in each constructor; session aliases are kept separately in
   * m_aliasedIds.
   */
  private final Guid m_id;
  private final String m_contentType;
  private final String m_characterEncoding;
  private final String m_contentEncoding;
  /**
   * Filled from the caller's map at construction; getAdditionalHeaders hands out a copy, so
   * callers cannot change these headers.
   */
  private final java.util.HashMap<String, String> m_additionalHeaders = new HashMap<>();
  private final AttachmentManagerImpl m_attachmentManager;
  /**
   * Current storage state; pageOut and destroy replace it, and every access happens under this
   * object's lock.
   */
  private State m_state;
  private Date m_lastUpdatedDate;
  // Contains all session scoped GUID addressing this object.
  private Set<Guid> m_aliasedIds = new HashSet<Guid>();

  /**
   * Number of bytes in the actual attachment.
   * 
   * The actual content length is the size of the content as how the client uploaded it.
   */
  private long m_actualContentLength;
  
  /** The (optional) encryption key used to protect this attachment. */
  private SecretKey m_key;
  
  /** The (optional) iv spec.  This must have the same value whenever the attachment is read or written. */
  private IvParameterSpec m_ivSpec;

  /**
   * Tells which State subclass is current: InMemoryState, PagedOutState or DestroyedState.
   */
  public enum StorageMode {
    InMemory, PagedOut, Destroyed
  };

  /**
   * Input allows several readers at once, while Output allows exactly one writer and no readers.
   */
  public enum StreamingMode {
    Input, Output, None
  }

  /**
   * The content length is taken from data.length, with no key or IV, so reads return the array
   * unchanged.
   */
  public InnerAttachment(byte[] data, AttachmentManagerImpl attachmentManager, String contentType, String characterEncoding, String contentEncoding) {
    this(data, attachmentManager, contentType, characterEncoding, contentEncoding, null, data.length, null, null);
  }

  public InnerAttachment(byte[] data, AttachmentManagerImpl attachmentManager, String contentType, String characterEncoding, String contentEncoding,
    Map<String, String> additionalHeaders) {
    this(data, attachmentManager, contentType, characterEncoding, contentEncoding, additionalHeaders, data.length, null, null);
  }

  /**
   * When a key is given, data is read back through decryption, so actualContentLength can differ
   * from data.length; with PKCS5 padding, 20 bytes of content become 32 stored bytes.
   */
  public InnerAttachment(byte[] data,
                         AttachmentManagerImpl attachmentManager,
                         String contentType,
                         String characterEncoding,
                         String contentEncoding,
                         Map<String, String> additionalHeaders,
                         long actualContentLength,
                         SecretKey key,
                         IvParameterSpec ivSpec) {
    // The array is kept as passed and not copied, so any later change by the caller shows up in
    // reads.
    m_state = new InMemoryState(data);
    m_attachmentManager = attachmentManager;
    m_id = new Guid();
    m_actualContentLength = actualContentLength;
    m_key = key;
    m_ivSpec = ivSpec;
    m_contentType = contentType;
    m_characterEncoding = characterEncoding;
    m_contentEncoding = contentEncoding;
    if (additionalHeaders != null) {
      m_additionalHeaders.putAll(additionalHeaders);
    }
  }

  /**
   * File.length() returns 0 for a missing file, which would make the content length 0.
   */
  public InnerAttachment(File file, AttachmentManagerImpl attachmentManager, String contentType, String characterEncoding, String contentEncoding) {
    this(file, attachmentManager, contentType, characterEncoding, contentEncoding, null, file.length(), null, null);
  }

  public InnerAttachment(File file, AttachmentManagerImpl attachmentManager, String contentType, String characterEncoding, String contentEncoding,
    Map<String, String> additionalHeaders) {
    this(file, attachmentManager, contentType, characterEncoding, contentEncoding, additionalHeaders, file.length(), null, null);
  }

  public InnerAttachment(File file,
                         AttachmentManagerImpl attachmentManager,
                         String contentType,
                         String characterEncoding,
                         String contentEncoding,
                         Map<String, String> additionalHeaders,
                         long actualContentLength,
                         SecretKey key,
                         IvParameterSpec ivSpec) {
    // PagedOutState records this file as the first segment and its length as the disk size.
    m_state = new PagedOutState(file);
    m_attachmentManager = attachmentManager;
    m_id = new Guid();
    m_actualContentLength = actualContentLength;
    m_key = key;
    m_ivSpec = ivSpec;
    m_contentType = contentType;
    m_characterEncoding = characterEncoding;
    m_contentEncoding = contentEncoding;
    if (additionalHeaders != null) {
      m_additionalHeaders.putAll(additionalHeaders);
    }
  }

  /**
   * Returns a copy, so callers cannot change the stored date through the returned object.
   */
  public synchronized Date getLastModificationDate() {
    return m_lastUpdatedDate == null ? null : new Date(m_lastUpdatedDate.getTime());
  }

  public synchronized void setLastModificationDate(Date lastModificationDate) {
    m_lastUpdatedDate = (lastModificationDate == null) ? null : new Date(lastModificationDate.getTime());
  }

  /**
   * Adds the supplied GUID as a session scoped alias for this attachment.
   * 
   * @param aliasId new session scoped alias.
   */
  protected synchronized void addAlias(Guid aliasId) {
    // Adding an alias that is already present leaves the set unchanged.
    m_aliasedIds.add(aliasId);
  }

  /**
   * Removes the supplied GUID as a session scoped alias for this attachment.
   * 
   * @param aliasId session scoped alias to remove.
   */
  protected synchronized void removeAlias(Guid aliasId) {
    m_aliasedIds.remove(aliasId);
  }

  /**
   * Returns a collection containind session scoped alias to this attachment.
   * 
   * @return collection containing all session scoped aliasses.
   */
  protected synchronized Set<Guid> getAliases() {
    // Returns a read-only view rather than a copy, so later addAlias and removeAlias calls show
    // through it.
    return Collections.unmodifiableSet(m_aliasedIds);
  }

  /**
   * Works only from the in-memory state, and a second call throws IllegalStateException. The array
   * is written exactly as held, so data that is already encrypted stays encrypted with the same
   * key and IV.
   */
  synchronized void pageOut(File file) throws IOException, IllegalStateException {
    if (!StorageMode.InMemory.equals(m_state.getStorageMode())) {
      throw new IllegalStateException("attachment not in memory");
    }

    byte[] data = ((InMemoryState)m_state).getData();
    // The file is written before the state is swapped, so if writing throws, the attachment stays
    // in memory.
    writeDataToFile(file, data);
    m_state = new PagedOutState(file);
    if (s_log.isDebugEnabled()) {
      s_log.debug("Paged out inner attachment " + m_id + " to temp file " + file.getName());
    }
  }

  /**
   * Creates or truncates the file, writes the whole array through its channel, and closes the
   * stream even when the write fails.
   */
  protected void writeDataToFile(File file, byte[] data) throws IOException {
    FileOutputStream out = new FileOutputStream(file);
    FileChannel channel = out.getChannel();
    ByteBuffer byteBuffer = ByteBuffer.wrap(data);
    try {
      channel.write(byteBuffer);
    } finally {
      out.close();
    }
  }

  /**
   * Stays true while any input stream or the output stream remains open.
   */
  synchronized boolean isInUse() {
    return !StreamingMode.None.equals(m_state.getStreamingMode());
  }

  /**
   * Reports the array length while in memory and 0 in the other states.
   */
  synchronized int getMemoryUsage() {
    return m_state.getMemoryUsage();
  }

  @Override
  public String toString() {
    // This method takes no lock itself, but each getter it calls does.
    return "InnerAttachment[" + "id=" + this.getId() + ", contentType=" + this.getContentType() + ", characterEncoding=" + this.getCharacterEncoding()
      + ", contentEncoding=" + this.getContentEncoding() + ", contentLength=" + this.getContentLength() + contentSample() + "]";

  }

  /**
   * Gives a sample only for non-destroyed, non-empty text/ content, reading up to four lines. It
   * calls doConstructInputStream directly, so the streaming mode does not switch to Input, but the
   * stream still registers and deregisters when closed.
   */
  private synchronized String contentSample() {
    if (isDestroyed() || this.getContentType() == null || !this.getContentType().startsWith("text/") || this.getContentLength() == 0L)
      return "";

    try {
      String charset = getCharacterEncoding();
      // Falls back to UTF-8 when no character encoding was given.
      charset = charset == null ? "UTF-8" : charset;
      InputStream in = m_state.doConstructInputStream();
      BufferedReader sample;
      try {
        sample = new BufferedReader(new InputStreamReader(in, charset));
      } catch (IOException e) {
        StreamUtil.close(in);
        throw e;
      }
      try {
        StringBuilder sb = new StringBuilder();
        sb.append(", content sample:\n");
        // Takes at most four lines, and each one is written back with its own newline.
        for (int i = 0; i < 4; i++) {
          String line = sample.readLine();
          if (line == null)
            break;
          sb.append(line + "\n");
        }
        return sb.toString();
      } finally {
        StreamUtil.close(sample);
      }
    } catch (IOException e) {
      // Read errors become part of the returned text, so toString never throws an IOException.
      return "Error while getting sample: " + e;
    }
  }

  public Guid getId() {
    return m_id;
  }

  public String getContentType() {
    return m_contentType;
  }

  public String getCharacterEncoding() {
    return m_characterEncoding;
  }

  public String getContentEncoding() {
    return m_contentEncoding;
  }

  /**
   * Returns 0 once the attachment is destroyed.
   */
  public synchronized long getContentLength() {
    return m_state.getContentLength();
  }

  /**
   * In the paged-out state this is the stored size on disk, which includes any cipher padding. The
   * in-memory and destroyed states report 0.
   */
  public synchronized long getDiskSize() {
    return m_state.getDiskSize();
  }

  public Map<String, String> getAdditionalHeaders() {
    return new HashMap<String, String>(m_additionalHeaders);
  }

  /**
   * Only the paged-out state can report broken, which happens when one of its files is no longer a
   * regular file.
   */
  public synchronized boolean isBroken() {
    return m_state.isBroken();
  }

  /**
   * If the state cannot close its streams or delete its files, this returns false and keeps the
   * current state and key. Otherwise it switches to DestroyedState and drops the key and IV. A
   * second call returns false.
   */
  synchronized boolean destroy() {
    if (!m_state.destroy()) {
      return false;
    }

    m_state = new DestroyedState();
    m_key = null;
    m_ivSpec = null;

    return true;
  }

  public synchronized boolean isDestroyed() {
    return StorageMode.Destroyed.equals(m_state.getStorageMode());
  }

  /**
   * Several readers may be open at once, but this throws IllegalStateException while the output
   * stream is open.
   */
  public synchronized InputStream getInputStream() throws IOException {
    return m_state.constructInputStream();
  }

  public synchronized StreamingMode getStreamingMode() {
    return m_state.getStreamingMode();
  }

  public synchronized StorageMode getStorageMode() {
    return m_state.getStorageMode();
  }

  /**
   * Only the paged-out state can write, because the in-memory state throws, so in-memory data must
   * be paged out first. It also throws if any stream is already open.
   */
  synchronized OutputStream getOutputStream() throws IOException, IllegalStateException {
    return m_state.constructOutputStream();
  }

  /**
   * Shares the rules of getOutputStream, because it opens the output stream itself.
   */
  synchronized WritableByteChannel getWritableChannel() throws IOException {
    return m_state.constructWritableChannel();
  }
  
  /** Helper method.  Sets up the decryption for the supplied input stream. */
  private InputStream decryptIfNeeded(InputStream is) throws IOException {
    // With no key, the stream is returned unchanged.
    if (m_key == null) {
      return is;
    }

    
    try {
      // A new cipher is created for each stream, and every one uses the same key and IV. This way
      // each file or array segment decrypts on its own from its start.
      Cipher decryptingCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      decryptingCipher.init(Cipher.DECRYPT_MODE, m_key, m_ivSpec);
      return new FasterCIS(is, decryptingCipher);
    } catch (NoSuchAlgorithmException e) {
      // All checked cipher setup errors are reported as IOException with the cause attached.
      throw new IOException("Unable to set up a cipher for decryption", e);
    } catch (NoSuchPaddingException e) {
      throw new IOException("Unable to set up a cipher for decryption", e);
    } catch (InvalidKeyException e) {
      throw new IOException("Unable to set up a cipher for decryption", e);
    } catch (InvalidAlgorithmParameterException e) {
      throw new IOException("Unable to set up a cipher for decryption", e);
    }
  }

  /** Abstract class for managing compatible streams for an attachment */
  private abstract class State {
    /**
     * Each state starts with no open streams.
     */
    protected StreamingMode streamingMode = StreamingMode.None;
    /**
     * Holds the raw registered streams, not the buffered or decrypting wrappers handed to callers;
     * each one removes itself from the set on close.
     */
    protected Set<InputStream> inputStreams = new HashSet<>();
    protected OutputStream outputStream;

    State() {
    }

    /** @return mode for current streams */
    public StreamingMode getStreamingMode() {
      return streamingMode;
    }

    public Set<InputStream> getInputStreams() {
      return inputStreams;
    }

    public OutputStream getOutputStream() {
      return outputStream;
    }

    public boolean isBroken() {
      return false;
    }

    /** Constructs an input stream for a given attachment. A state can contain one or more streams that refer to the same object
     * @return input stream */
    public InputStream constructInputStream() throws IOException {
      // Allowed in the None and Input modes. The mode is set before the stream is built.
      if (StreamingMode.Output.equals(getStreamingMode())) {
        throw new IllegalStateException("Attachment is already in output streaming mode");
      }
      streamingMode = StreamingMode.Input;
      return doConstructInputStream();
    }

    /** Constructs an output stream for a given attachment. A states can only have one writable stream
     * @return output stream */
    public OutputStream constructOutputStream() throws IOException {
      // Allowed only when nothing is open, so a second writer or a writer during reads is refused.
      checkNotStreaming();

      streamingMode = StreamingMode.Output;

      this.outputStream = doConstructOutputStream();
      return this.outputStream;
    }
    
    public WritableByteChannel constructWritableChannel() throws IOException {
      OutputStream stream = constructOutputStream();
      // In the paged-out state the stream is a CountingOutputStream, so the Channels wrapper is
      // used and writes still pass through counting and encryption.
      return stream instanceof FileOutputStream ? ((FileOutputStream) stream).getChannel() : Channels.newChannel(stream);
    }

    public void onStreamClose() {
      // Clears the writer reference so a later destroy does not try to close it again.
      streamingMode = StreamingMode.None;
      this.outputStream = null;
    }

    protected void onInputStreamClose(final InputStream inputStream) {
      // Locks the attachment because stream close() may be called from any thread without holding
      // the lock.
      synchronized (InnerAttachment.this) {
        this.inputStreams.remove(inputStream);
        // Only the last open input stream ends the input mode.
        if (StreamingMode.Input.equals(streamingMode) && this.inputStreams.isEmpty()) {
          onStreamClose();
        }
      }
    }

    protected void checkNotStreaming() {
      if (!StreamingMode.None.equals(getStreamingMode())) {
        throw new IllegalStateException("Attachment is already in streaming mode");
      }
    }

    public abstract StorageMode getStorageMode();

    public abstract int getMemoryUsage();

    public abstract long getDiskSize();

    public abstract long getContentLength();

    /** @return true if successfully destroyed, false if an active stream could not be closed */
    public boolean destroy() {
      // Close all input streams

      if (StreamingMode.Input.equals(getStreamingMode())) {
        // Iterates over a copy because each close removes the stream from the set through
        // onInputStreamClose. Stopping at the first failed close leaves the state in place.
        for (InputStream stream : new ArrayList<>(getInputStreams())) {
          if (!tryCloseStream(stream)) {
            return false;
          }
        }
      }

      // Close output stream if set

      if (StreamingMode.Output.equals(getStreamingMode())) {
        // Closing the writer also writes the final cipher block and adds the byte count to the
        // content length; if close throws, destroy fails.
        if (!tryCloseStream(getOutputStream())) {
          return false;
        }
      }

      return true;
    }

    /**
     * An IOException from close is turned into false rather than passed on.
     */
    private boolean tryCloseStream(final Closeable stream) {
      try {
        stream.close();
        return true;
      } catch (IOException ioe) {
        return false;
      }
    }

    /** Override in subclasses if needed. Initial input stream check already done.
     * @return input stream */
    protected abstract java.io.InputStream doConstructInputStream() throws IOException;

    /** Override in subclasses if needed. Initial output stream check already done.
     * @return output stream */
    protected abstract java.io.OutputStream doConstructOutputStream() throws IOException;
  }

  /**
   * Read-only state; writing needs the paged-out form.
   */
  private final class InMemoryState extends State {
    private byte[] data;

    public byte[] getData() {
      return data;
    }

    InMemoryState(byte[] data) {
      this.data = data;
    }

    @Override
    public StorageMode getStorageMode() {
      return StorageMode.InMemory;
    }

    @Override
    protected java.io.InputStream doConstructInputStream() throws IOException {
      // Overrides close so that closing this stream, directly or through the decrypting wrapper,
      // removes it from the open set.
      InputStream is = new ByteArrayInputStream(this.data) {
        @Override
        public void close() throws IOException {
          try {
            super.close();
          } finally {
            onInputStreamClose(this);
          }
        }
      };
      // The stream that reports its close is the one registered as open.
      inputStreams.add(is);
      
      is = decryptIfNeeded(is);
      
      return is;
    }

    @Override
    protected java.io.OutputStream doConstructOutputStream() {
      // Reached after constructOutputStream has already set the Output mode.
      throw new IllegalStateException("attachment not on file");
    }

    @Override
    public int getMemoryUsage() {
      return data.length;
    }

    @Override
    public long getDiskSize() {
      return 0;
    }

    @Override
    public long getContentLength() {
      // Returns the stored content length, not data.length, because the array may hold padded
      // ciphertext.
      return m_actualContentLength;
    }
    
    @Override
    public boolean destroy() {
      return super.destroy();
    }
  }

  /**
   * The files are kept in the order they were written, and m_diskSize is the sum of their sizes on
   * disk.
   */
  private final class PagedOutState extends State {
    private final List<File> m_files = new ArrayList<File>();
    private long m_diskSize;

    PagedOutState(File file) {
      m_files.add(file);
      m_diskSize = file.length();
    }

    @Override
    public StorageMode getStorageMode() {
      return StorageMode.PagedOut;
    }

    @Override
    public boolean isBroken() {
      // Checks that every file is still a regular file; the first missing one is logged and makes
      // the state broken.
      for (File file : m_files) {
        if (!file.isFile()) {
          s_log.debug("Temporary file missing: " + file);
          return true;
        }
      }
      return false;
    }

    @Override
    protected java.io.InputStream doConstructInputStream() throws IOException {
      // With a single file there is no need for a sequence stream.
      if (m_files.size() == 1) {
        return constructFileInputStream(m_files.get(0));
      }

      // Each file is opened and decrypted on its own, then the files are joined. For example,
      // segments holding 100 and 50 bytes read as 150 bytes, first segment first. If a later file
      // fails to open, the streams already opened are closed so they deregister.
      List<InputStream> streams = new ArrayList<InputStream>();
      try {
        for (File file : m_files) {
          streams.add(constructFileInputStream(file));
        }
      } catch (IOException e) {
        for (InputStream stream : streams) {
          com.tortenex.server.util.StreamUtil.close(stream);
        }
        throw e;
      }
      return new BufferedInputStream(new SequenceInputStream(Collections.enumeration(streams)));
    }

    /**
     * Opens one file, registers the raw stream, buffers it, and decrypts when a key is set.
     */
    private InputStream constructFileInputStream(File file) throws IOException {
      FileInputStream fis = new FileInputStream(file) {
        @Override
        public void close() throws IOException {
          try {
            super.close();
          } finally {
            onInputStreamClose(this);
          }
        }
      };
      // The stream that reports its close is the one registered as open.
      inputStreams.add(fis);
      InputStream is = new BufferedInputStream(fis);
      
      try {
        
        is = decryptIfNeeded(is);
        
        return is;
      } catch (IOException e) {
        // Closing the wrapper closes the FileInputStream, which deregisters it.
        StreamUtil.close(is);
        throw e;
      }
    }

    @Override
    protected java.io.OutputStream doConstructOutputStream() throws IOException {
      // Each writer gets a new temp file, so data written later becomes a new segment after the
      // existing ones.
      final File file = m_attachmentManager.createTempFile();
      
      OutputStream os = new FileOutputStream(file.getPath(), true) {
        @Override
        public void close() throws IOException {
          try {
            super.close();
          } finally {
            // The lock matters because close can happen on any thread. The file length is read
            // after super.close, so it includes any final cipher block.
            synchronized (InnerAttachment.this) {
              onStreamClose();
              m_diskSize += file.length();
            }
          }
        }
      };
      
      // The cipher uses the same key and IV as reads, so this segment can be decrypted later by
      // itself.
      if (m_key != null) {
        try {
          Cipher encryptingCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
          encryptingCipher.init(Cipher.ENCRYPT_MODE, m_key, m_ivSpec);
          os = new CipherOutputStream(os, encryptingCipher);
          
        } catch (NoSuchAlgorithmException e) {
          // Closing the file stream runs its close override, which resets the streaming mode that
          // was already set to Output.
          StreamUtil.close(os);
          throw new IOException("Error while setting up encryption", e);
        } catch (InvalidKeyException e) {
          StreamUtil.close(os);
          throw new IOException("Error while setting up encryption", e);
        } catch (NoSuchPaddingException e) {
          StreamUtil.close(os);
          throw new IOException("Error while setting up encryption", e);
        } catch (InvalidAlgorithmParameterException e) {
          StreamUtil.close(os);
          throw new IOException("Error while setting up encryption", e);
        }
      }
      
      // The file is listed only after setup succeeds, so readers see it as the last segment.
      this.m_files.add(file);
      if (s_log.isDebugEnabled()) {
        s_log.debug("Added temp file " + file.getName() + " to inner attachment " + m_id);
      }
      // The counter is the outermost layer, so it counts the bytes the caller writes before
      // encryption.
      return new CountingOutputStream(os);
    }

    @Override
    public int getMemoryUsage() {
      return 0;
    }

    @Override
    public long getDiskSize() {
      return m_diskSize;
    }

    @Override
    public long getContentLength() {
      return m_actualContentLength;
    }

    @Override
    public boolean destroy() {
      // Deletion is attempted only after all streams have closed.
      if (!super.destroy()) {
        return false;
      }

      boolean success = true;

      // Deletes every file even after a failure. An already missing file still counts as success,
      // while any other IOException makes the result false.
      for (File file : m_files) {
        try {
          Files.delete(file.toPath());
        } catch (NoSuchFileException ignore) { // The file is already deleted
          s_log.trace("Unable to delete attachment temp file, the file might already have been deleted", ignore);
        } catch (IOException e) { // Success will be marked false
          s_log.debug("Unable to delete attachment temp file", e);
          success = false;
        }
      }

      return success;
    }
  }

  /** Used for destroyed attachments */
  private final class DestroyedState extends State {
    /**
     * Terminal state: sizes read 0, any stream request throws, and destroy returns false.
     */
    DestroyedState() {
    }

    @Override
    public StorageMode getStorageMode() {
      return StorageMode.Destroyed;
    }

    @Override
    public int getMemoryUsage() {
      return 0;
    }

    @Override
    public long getDiskSize() {
      return 0;
    }

    @Override
    public long getContentLength() {
      return 0;
    }

    @Override
    public boolean destroy() {
      return false;
    }

    @Override
    protected java.io.InputStream doConstructInputStream() throws IOException {
      throw new IllegalStateException("Attachment already destroyed");
    }

    @Override
    protected java.io.OutputStream doConstructOutputStream() throws IOException {
      throw new IllegalStateException("Attachment already destroyed");
    }
  }
  
  /** A helper class that counts the number of bytes written. */
  private class CountingOutputStream extends FilterOutputStream {
    private long m_bytesWritten = 0L;

    CountingOutputStream(OutputStream out) {
      super(out);
    }

    /**
     * Every write override calls the wrapped stream's matching method, so bulk writes are not
     * split into single bytes.
     */
    @Override
    public void write(int b) throws IOException {
      out.write(b);
      m_bytesWritten++;
    }

    @Override
    public void write(byte[] b) throws IOException {
      out.write(b);
      // Counts the full array length, which matches out.write(b).
      m_bytesWritten += b.length;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
      out.write(b, off, len);
      m_bytesWritten += len;
    }

    @Override
    public void close() throws IOException {
      super.close();
      // The count is added, not assigned, so 100 existing bytes plus 40 written give 140. If
      // super.close throws, nothing is added.
      m_actualContentLength += m_bytesWritten;
    }
  }
}
