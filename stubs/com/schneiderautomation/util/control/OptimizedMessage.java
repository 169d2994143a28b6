/*
 * Stand-in for the outside PLC communication library: one request that reads
 * several controls at once.
 */
package com.schneiderautomation.util.control;

import java.util.List;

public class OptimizedMessage
{
  final List<IControl> controls;

  public OptimizedMessage(List<IControl> controls)
  {
    this.controls = controls;
  }
}
