/*
 * Jackson deserializer for string fields. It decrypts the JSON text with the transform
 * CredentialTransformFactory holds at parse time, so whichever transform is configured then
 * applies.
 */
package com.tortenex.server.util.transform;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdScalarDeserializer;

import java.io.IOException;

public class CredentialTransformJsonDeserializer extends StdScalarDeserializer<String> {
  public CredentialTransformJsonDeserializer() {
    super(String.class);
  }

  @Override
  public String deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
    CredentialTransform ct = CredentialTransformFactory.getInstance().getCredentialTransform();
    return ct.decrypt(jp.getText());
  }
}
