/*
 * Stand-in for the outside PLC communication library: a reply of the PLC that
 * the protocol refuses, with its status.
 */
package com.schneiderautomation.util.control;

public class ProtocolException extends RuntimeException
{
  private static final long serialVersionUID = 1L;
  /** The reply comes from another program than the one read at start. */
  public static final int BAD_SIGNATURE = 1;
  /** The reply does not hold one word per control. */
  public static final int BAD_LENGTH = 2;
  private final int status;

  public ProtocolException(String message, int status)
  {
    super(message);
    this.status = status;
  }

  public int getStatus()
  {
    return status;
  }
}
