package com.tortenex.server.security;

import java.util.Map;

/**
 * Service provider interface for Custom Authentication of client requests.
 */
public interface CustomAuthenticator
{
    /**
     * Allows the implementing class to do initialization work.
     * 
     * <p>
     * By default, this method does nothing.
     * </p>
     * 
     * @param initParameters a map with init parameters; never null and never empty
     * @throws CustomAuthenticatorException if initialization fails for some reason
     */
    public default void init(Map<String, String> initParameters) throws CustomAuthenticatorException
    {
    }

    /**
     * Authenticates the calling client.
     * <p/>
     * There are four different possible outcomes: (1) The client's identity is not established or
     * not accepted; return null. (2) The client's identity is established and accepted; return the
     * identity. (3) An error occurs which makes it impossible to know if the client is authorized
     * or not; throw CustomAuthenticatorException. (4) An unexpected exception occurs as a result of
     * implementation error or similar, throw any other runtime exception.
     */
    public abstract CustomAuthenticatorPrincipal authenticate(AuthenticationContext authenticationContext) 
            throws CustomAuthenticatorException;
}
