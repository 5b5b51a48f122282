package com.tortenex.server.util.transform;

import com.tortenex.server.util.StringUtil;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * An XML adapter that applies the configured {@link CredentialTransform} when XML is marshaled and unmarshaled.
 */
public class CredentialTransformXmlAdapter extends XmlAdapter<String, String> {

  @Override
  public String unmarshal(String v) throws Exception {
    if (StringUtil.isEmpty(v)) {
      return v;
    }

    // Get the credential transform from the factory to decrypt the text and return it
    CredentialTransform ct = CredentialTransformFactory.getInstance().getCredentialTransform();
    return ct.decrypt(v);
  }

  @Override
  public String marshal(String v) throws Exception {
    if (v == null) {
      return null;
    }

    // Get the credential transform from the factory to encrypt the text and return it
    CredentialTransform ct = CredentialTransformFactory.getInstance().getCredentialTransform();
    return ct.encrypt(v);
  }
}
