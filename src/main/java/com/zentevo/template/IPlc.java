package com.zentevo.template;

import com.schneiderautomation.util.control.IControl;

/**
 * What a device calls on the service that publishes its values.
 */
public interface IPlc
{
  void publishValue(IControl ctrl);
}
