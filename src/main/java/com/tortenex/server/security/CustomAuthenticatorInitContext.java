package com.tortenex.server.security;

import com.tortenex.server.annotations.Api;
import com.tortenex.server.api.userdir.UserDirectory;
import com.tortenex.server.internal.util.JavaApiUtil;

import java.util.Map;

/**
 * {@code CustomAuthenticatorInitContext} contains the information a {@link CustomAuthenticator} is initialized with.
 */
@Api
public class CustomAuthenticatorInitContext {

   private final Map<String, String> m_parameters;
   private final UserDirectory m_userDirectory;

   /**
    * Constructor used to create context.
    *
    * @param parameters
    *           initialization parameters.
    * @param userDirectory
    *           the default user directory.
    */
   CustomAuthenticatorInitContext(Map<String, String> parameters, UserDirectory userDirectory) {
      // parameters must not be null, but userDirectory may be null. The map is stored by
      // reference, not copied.
      JavaApiUtil.validateArgumentNotNull("parameters", parameters); //$NON-NLS-1$
      m_parameters = parameters;
      m_userDirectory = userDirectory;
   }

   /**
    * @return initialization parameters.
    */
   public Map<String, String> getParameters() {
      // The caller gets the same stored map, so any change made to it is visible to every other
      // holder of this context.
      return m_parameters;
   }

   /**
    *
    * @return the default user directory, can be <code>null</code>.
    */
   public UserDirectory getUserDirectory() {
      return m_userDirectory;
   }
}
