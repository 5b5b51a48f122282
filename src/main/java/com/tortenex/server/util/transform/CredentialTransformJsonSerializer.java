/*
 * Writes a String to JSON in encrypted form. Each call fetches the credential transform from the
 * CredentialTransformFactory instance, encrypts the value with it, and writes the result as a JSON
 * string.
 */
package com.tortenex.server.util.transform;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdScalarSerializer;

import java.io.IOException;

public class CredentialTransformJsonSerializer extends StdScalarSerializer<String> {
  public CredentialTransformJsonSerializer() {
    super(String.class);
  }

  @Override
  public void serialize(String value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
    CredentialTransform ct = CredentialTransformFactory.getInstance().getCredentialTransform();
    jgen.writeString(ct.encrypt(value));
  }
}
