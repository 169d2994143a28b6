/*
 * Stand-in for the outside PLC communication library: a value to write at a
 * control's address in a block write.
 */
package com.schneiderautomation.util.control;

import com.zentevo.data.IData;

public class DataBuffer
{
  final int address;
  final IData data;

  public DataBuffer(int parsedAddress, IData data)
  {
    this.address = parsedAddress;
    this.data = data;
  }

  /**
   * gives the word offset of the address in the Unite protocol.
   */
  public int getUniteOffset()
  {
    return address;
  }
}
