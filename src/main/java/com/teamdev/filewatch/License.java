package com.teamdev.filewatch;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * A license file of "Name: value" lines. The "Signature" line holds an RSA signature over the
 * lines before it; fields written after it are secondary fields, outside the signature.
 */
final class License
{
  private static final String SIGNATURE_FIELD = "Signature";

  /**
   * The public half of the license key; the private half is not kept with this product.
   */
  private static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyiLo8D0/WTuzUeK13Yc1e2Ek30cggHNdrlW8"
          + "OvW/NbVAH1tkUaryNoBidPku6HBsoeZYilR+Gpn2F0bWtZeSZxQKInlyqedUtd3EX9FK8jNuee46ffUI"
          + "dBQbTcMWkTaXJG65mg0/SZZJzxNH6hrDJwnSJlfSLb5w0oqThJzb72K9M+bjRZ4v7KYmCyOAJeAa+khO"
          + "BywW3OSrJTZXxoC5Vq4ORxWHMw0w1IJYGGu27B1TsbpH6DyFjePY2nnCXeDMQTzskibNtYL6b8xQ8yeA"
          + "cXBbEBqrZErjaBQQ7TUE1WG48hHZOGvNF4H5FbzxDWBUCDd4v23TwAImkdBxE9G61QIDAQAB";

  private final Map<String, String> fields = new HashMap<String, String>();
  private final Map<String, String> secondaryFields = new HashMap<String, String>();
  private final StringBuilder signedText = new StringBuilder();
  private String signature;

  /**
   * Reads the license from the stream; the stream is left open.
   */
  License(InputStream stream) throws IOException
  {
    BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
    for (String line = reader.readLine(); line != null; line = reader.readLine())
    {
      int colon = line.indexOf(':');
      // A line with no colon is a name with an empty value, as is "Name:".
      String name = colon == -1 ? line.trim() : line.substring(0, colon).trim();
      String value = colon == -1 ? "" : line.substring(colon + 1).trim();
      // Only the first Signature line ends the signed part; any later Signature line is kept as a
      // secondary field.
      if (signature == null && name.equals(SIGNATURE_FIELD))
      {
        signature = value;
      }
      else if (signature == null)
      {
        // Each line is kept untrimmed and ended with '\n', since readLine drops CR and LF. So the
        // verified bytes are the lines joined by LF whatever endings the file had. A repeated name
        // keeps its last value, but both lines stay signed.
        signedText.append(line).append('\n');
        fields.put(name, value);
      }
      else
      {
        // These values lie outside the signature, so isSignatureValid tells nothing about them.
        secondaryFields.put(name, value);
      }
    }
  }

  /**
   * Returns the string as given: the names handed to it are kept as they are.
   */
  static String decode(String value)
  {
    return value;
  }

  /**
   * Returns a signed field's value, or null when the license has no such field.
   */
  String getField(String name)
  {
    return fields.get(name);
  }

  /**
   * Returns the value of a field written after the signature line, or null.
   */
  String getSecondaryField(String name)
  {
    return secondaryFields.get(name);
  }

  /**
   * Verifies the signature line over the lines before it with the public key.
   */
  boolean isSignatureValid()
  {
    // A license without a Signature line is never valid.
    if (signature == null)
    {
      return false;
    }
    try
    {
      PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY)));
      Signature verifier = Signature.getInstance("SHA256withRSA");
      verifier.initVerify(key);
      verifier.update(signedText.toString().getBytes(StandardCharsets.UTF_8));
      // A malformed signature gives false rather than an exception: bad Base64 throws
      // IllegalArgumentException and key or signature errors throw GeneralSecurityException, both
      // caught below.
      return verifier.verify(Base64.getDecoder().decode(signature));
    }
    catch (GeneralSecurityException | IllegalArgumentException e)
    {
      return false;
    }
  }
}
