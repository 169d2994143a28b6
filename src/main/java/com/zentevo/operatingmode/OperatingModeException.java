package com.zentevo.operatingmode;

import com.zentevo.framework.TechnicalException;

/**
 * A service was asked for what its operating mode does not allow, such as
 * starting while it runs.
 */
public class OperatingModeException extends TechnicalException
{
  private static final long serialVersionUID = 1L;

  public OperatingModeException(String message)
  {
    super(message);
  }
}
