package com.zentevo.framework;

/**
 * A service failed for a technical reason.
 */
public class TechnicalException extends Exception
{
  private static final long serialVersionUID = 1L;

  public TechnicalException(String message)
  {
    super(message);
  }
}
