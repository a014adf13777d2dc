package com.selnevan.ello.ngn.sip;

/** Identifies a session by its remote URI and a session attribute.
 */
public class NgnSessionIdentifier {

  /**
   * Both fields are public, mutable and start out null.
   */
  public String remoteUri;
  public String sessionAttribute;
  
}
