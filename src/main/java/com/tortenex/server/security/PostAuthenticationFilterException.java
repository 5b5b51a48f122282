/*
 * A checked exception that PostAuthenticationFilter.setConfiguration declares for configuration
 * parsing failures; its constructors simply hand any message and cause to Exception.
 */
package com.tortenex.server.security;

/**
 * <p>
 * Exception for post-authentication filter configuration failures
 * 
 */
public class PostAuthenticationFilterException extends Exception
{
    public PostAuthenticationFilterException() {
        
    }
    
    public PostAuthenticationFilterException(String message) {
        super(message);
    }

    public PostAuthenticationFilterException(String message, Throwable cause) {
        super(message, cause);
    }

    public PostAuthenticationFilterException(Throwable cause) {
        super(cause);
    }
  

}
