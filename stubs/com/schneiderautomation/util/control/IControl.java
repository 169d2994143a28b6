/*
 * Stand-in for the outside PLC communication library: a named value of the
 * PLC at a word address.
 */
package com.schneiderautomation.util.control;

import com.zentevo.data.IData;

public interface IControl
{
  String getName();

  String getStringValue();

  /**
   * writes the value to the PLC; a value that is not a word fails.
   */
  void setStringValue(String value);

  IData getDataValue();

  void setDataValue(IData value);

  int getParsedAddress();

  /**
   * tells the publisher and the subscribers of the control's value.
   */
  void firePropertyChange();

  Device getDevice();
}
