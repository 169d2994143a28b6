/*
 * Orders data buffers by ascending Unite offset, so that a block write can send them in address
 * order.
 */
package com.zentevo.services.plc;

import com.schneiderautomation.util.control.DataBuffer;

import java.util.Comparator;

/**
 * sorts the data buffers by their Unite offset.
 */
class ProtocolAddressComparator
  implements Comparator
{

  public int compare (Object o1, Object o2)
  {
    int res = 0;
    int add1 = ((DataBuffer) o1).getUniteOffset();
    int add2 = ((DataBuffer) o2).getUniteOffset();
    // Comparing the offsets directly avoids the int overflow that subtracting them could cause;
    // equal offsets give 0.
    if (add1 > add2)
      res = 1;
    else if (add1 < add2)
      res = -1;
    return res;
  }
}
