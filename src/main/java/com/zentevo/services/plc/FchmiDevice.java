package com.zentevo.services.plc;

import com.schneiderautomation.util.control.Device;
import com.schneiderautomation.util.control.OptimizedMessage;
import com.schneiderautomation.util.control.ProtocolException;
import com.zentevo.data.IMultiData;

import org.apache.log4j.Category;

/**
 * The FchmiDevice is a Device used by the Plc Service to communicate with the
 * PLC. It is used to detect signature errors and report them to the
 * Plc Service.
 */
public class FchmiDevice extends Device
{
  private static final Category cat =
    Category.getInstance(FchmiDevice.class.getName());
  Plc TheFchmiService;
  
  public FchmiDevice(Plc aService, IMultiData conf, boolean autoSubscribe)
  {
    super(conf, autoSubscribe);
    TheFchmiService = aService;
  }

  @Override
  public void updateValues(OptimizedMessage om, byte[] isdm, int off)
      throws Exception
  {
    try
    {
      super.updateValues(om, isdm, off);
    }
    catch (ProtocolException pe)
    {
      // Only a bad signature marks the service with SIGNATURE_ERROR. Any other protocol status
      // leaves the service state as it is.
      if (pe.getStatus() == ProtocolException.BAD_SIGNATURE)
      {
        TheFchmiService.setError(Plc.SIGNATURE_ERROR);
      }
      // The exception is rethrown in every case, so the caller still sees the protocol failure.
      throw pe;

    }
  }

  @Override
  public void signatureError(String failedDevice)
  {
    // On a signature error the Plc service is notified, which stops
    // and reloads itself.
    super.signatureError(failedDevice);
    // The base handling runs first, then the service stops itself and starts a reload.
    TheFchmiService.signatureError(failedDevice);
  }

}
