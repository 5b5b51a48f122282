package com.tortenex.server.util.transform;

/**
 * Exception thrown when a {@link CredentialTransform} cannot be instantiated or initialized.
 */
public class CredentialTransformInitializationException extends Exception {
  public CredentialTransformInitializationException() {
    super();
  }

  public CredentialTransformInitializationException(String message) {
    super(message);
  }

  public CredentialTransformInitializationException(String message, Throwable cause) {
    super(message, cause);
  }

  public CredentialTransformInitializationException(Throwable cause) {
    super(cause);
  }
}
