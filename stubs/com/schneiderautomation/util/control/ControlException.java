/*
 * Stand-in for the outside PLC communication library: a control the device
 * does not have.
 */
package com.schneiderautomation.util.control;

public class ControlException extends Exception
{
  private static final long serialVersionUID = 1L;

  public ControlException(String message)
  {
    super(message);
  }
}
