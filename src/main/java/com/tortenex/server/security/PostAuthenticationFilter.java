package com.tortenex.server.security;

/**
 * <p>
 * Interface for post-authentication filters.
 * 
 */
public interface PostAuthenticationFilter {
    
    /**
     * Set the configuration in an implementation dependent format
     * @param configuration the filter configuration
     * @throws PostAuthenticationFilterException when configuration parsing fails
     */
    public void setConfiguration(String configuration) throws PostAuthenticationFilterException;
        
    
    /**
     * Return the resulting SecurityContext (may be modified or just returns same context)
     * 
     * @param securityContext
     * @param authenticationContext 
     */
    public SecurityContext filter(SecurityContext securityContext, AuthenticationContext authenticationContext);


}
