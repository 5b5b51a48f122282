package com.tortenex.server.security;

import com.tortenex.server.annotations.Api;
import com.tortenex.server.api.userdir.UserDirectory;
import com.tortenex.server.internal.util.JavaApiUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * PostAuthenticationFilterInitContext contains the information a PostAuthenticationFilter is initialized with.
 */
@Api
public class PostAuthenticationFilterInitContext {

   private final Map<String, String> m_parameters;
   private final String m_legacyConfiguration;
   private final UserDirectory m_userDirectory;

   /**
    * Constructor used to create context.
    *
    * @param parameters
    *           the initialization parameters.
    * @param legacyConfiguration
    *           a legacy parameter, see
    *           {@link PostAuthenticationFilter#setConfiguration(String)}
    * @param userDirectory
    *           the default user directory, must not be <code>null</code>.
    */
   PostAuthenticationFilterInitContext(Map<String, String> parameters, String legacyConfiguration, UserDirectory userDirectory) {
      // Unlike the authenticator init contexts, a user directory is required here. A null value is
      // rejected.
      JavaApiUtil.validateArgumentNotNull("parameters", parameters); //$NON-NLS-1$
      JavaApiUtil.validateArgumentNotNull("userDirectory", userDirectory); //$NON-NLS-1$

      // legacyConfiguration is not checked and may be null. The parameters map is kept by
      // reference.
      m_parameters = parameters;
      m_legacyConfiguration = legacyConfiguration;
      m_userDirectory = userDirectory;
   }

   /**
    * @return a copy of the initialization parameters.
    */
   public Map<String, String> getParameters() {
      // Each call returns a new copy, so changes made by a filter never reach the stored map.
      // Later changes by whoever supplied the map do show up in subsequent copies.
      return new HashMap<>(m_parameters);
   }

   /**
    * @return the legacy config string
    *
    * @deprecated {@link #getParameters()} should be used instead.
    */
   @Deprecated
   public String getLegacyConfiguration() {
      return m_legacyConfiguration;
   }

   /**
    * @return The default user directory.
    */
   public UserDirectory getUserDirectory() {
      return m_userDirectory;
   }
}
