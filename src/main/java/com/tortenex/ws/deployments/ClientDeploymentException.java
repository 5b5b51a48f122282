/*
 * Web-service fault for client deployment operations: each instance carries a FaultKey plus
 * message arguments, and its text comes from the resource bundle named by
 * getResourceBundleClassPath.
 */
package com.tortenex.ws.deployments;

import com.tortenex.ws.AbstractWebServiceException;
import com.tortenex.ws.FaultKey;

import javax.xml.bind.annotation.XmlType;
import javax.xml.ws.WebFault;

@WebFault(targetNamespace = "http://tortenex.tibco.com/ws/2008/11/faults.xsd")
public final class ClientDeploymentException extends AbstractWebServiceException
{
  /**
   * Keys extends the base Keys, so callers can also use inherited keys such as
   * INTERNAL_SERVER_ERROR alongside the three defined here.
   */
  @XmlType(namespace = "http://tortenex.tibco.com/ws/2008/11/faults.xsd")
  public static final class Keys extends AbstractWebServiceException.Keys
  {
    public static final FaultKey ILLEGAL_ARGUMENT = createKey(30);
    public static final FaultKey INVALID_FILE = createKey(31);
    public static final FaultKey ILLEGAL_STATE = createKey(40);
  }

  public ClientDeploymentException(FaultKey faultKey, Object... args)
  {
    super(faultKey, args);
  }

  @Override
  protected String getResourceBundleClassPath()
  {
    // Must match the bundle's fully qualified name if that bundle is moved or renamed.
    return "com.tortenex.ws.deployments.ClientDeploymentFaultResources";
  }
}
