package com.zentevo.services.plc;

import com.schneiderautomation.util.control.ControlException;
import com.schneiderautomation.util.control.DataBuffer;
import com.schneiderautomation.util.control.IControl;
import com.schneiderautomation.util.control.ProtocolException;
import com.zentevo.data.IData;
import com.zentevo.data.IMultiData;
import com.zentevo.data.MultiData;
import com.zentevo.framework.Configurator;
import com.zentevo.framework.FCHMIConfig;
import com.zentevo.framework.TFProcess;
import com.zentevo.framework.TechnicalException;
import com.zentevo.operatingmode.OperatingModeException;
import com.zentevo.orb.space.ISubscriber;
import com.zentevo.template.AbstractService;
import com.zentevo.template.IPlc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.log4j.Category;

/**
 * <p>
 * The Plc service is in charge to communicate with a PLC in order to
 * read and write its configured controls.
 * </p>
 * <p>
 * The Plc Service creates and uses a Device to access its configured controls.
 * </p>
 */
public class Plc extends AbstractService implements IPlc
{
  private static final long serialVersionUID = 1L;
  /**
   * Not serialized. Until init runs this is null, which getControl, getConfig and getNamedValues
   * check for.
   */
  private transient FchmiDevice mDevice;
  /** Status of the ORB reload:
  * true if ORB reload is running, false if not running. 
  */
  private volatile boolean reloadInProgress = false;

  private static final Category cat =
    Category.getInstance(Plc.class.getName());

  /**
   * Set on the service by FchmiDevice when an update reports a bad signature.
   */
  public static final int SIGNATURE_ERROR = 2;
  
  public static final String timeout_plc_send_receive 
    = "timeout.plc.sndrcv";

  public static final String timeout_plc_remote_send_receive 
    = "timeout.remoteplc.sndrcv";
  
  public static final String timeout_plc_connect 
    = "timeout.plc.connect";
  
  public static final String DEVICE_TAG = "Device";

  public void init() throws OperatingModeException, TechnicalException
  {
    String timeout 
      = FCHMIConfig.getProperty (timeout_plc_connect, null);
    
    MultiData device = (MultiData) getConfig ().getData (DEVICE_TAG);
    
    String conParam = device.getString ("CONNECT_PARAM");
    // The timeout.plc.connect property is used only when the device configuration has no
    // CONNECT_PARAM. If that property is also unset, null is stored.
    if (conParam == null)
    {
    	device.setString("CONNECT_PARAM", timeout);
    }
    // Auto-subscription is on only when fchmi.autosubscribe reads "true" in any case. Any other
    // value, or no value, leaves it off.
    mDevice = new FchmiDevice (this, this.getConfig(), 
			       Boolean.parseBoolean(FCHMIConfig.getProperty("fchmi.autosubscribe", "false"))
			       );
    mDevice.setPublisher(this);
     
    // Set Device timeout
    String protocol = ((MultiData) getConfig ().getData (DEVICE_TAG)).getString ("PROTOCOL");
    String address = ((MultiData) getConfig ().getData (DEVICE_TAG)).getString ("ADDRESS");
    // UNITE_SIMULATION, UMAS and UNITE default to 5000 on localhost and 10000 otherwise. UMASMB
    // and every other protocol read timeout.plc.nwm, which defaults to 10000. A non-numeric
    // property makes init throw NumberFormatException.
    if (protocol.equals("UNITE_SIMULATION") || protocol.equals("UMAS") || protocol.equals("UNITE"))
    {
      if (address.equals("localhost"))
      {
      	mDevice.setTimeOut(Integer.parseInt (FCHMIConfig.getProperty ("timeout.plc.wmy", "5000")));
      }
      else
      {
      	mDevice.setTimeOut(Integer.parseInt (FCHMIConfig.getProperty ("timeout.plc.wmy_remote", "10000")));
      }
    }
    else if (protocol.equals("UMASMB"))
      {
      	mDevice.setTimeOut(Integer.parseInt (FCHMIConfig.getProperty ("timeout.plc.nwm", "10000")));
      }
    else 
      {
      	mDevice.setTimeOut(Integer.parseInt (FCHMIConfig.getProperty ("timeout.plc.nwm", "10000")));
      }
    
    super.init ();
    // The control list is handed to the device only after the base service has initialised.
    mDevice.setCtrlList((IMultiData)getData("CONTROLS"));
  }

  public void start () throws OperatingModeException, TechnicalException
  {
    cat.info ("start()");
    // The device starts before the base service, and stop undoes this in reverse order.
    mDevice.start();
    super.start();
  }

  public void stop () throws OperatingModeException, TechnicalException
  {
    super.stop();
    mDevice.stop();
    cat.info ("stop()");
  }

  /**
   * subscribes the given control for the subscriber.
   */
  public synchronized void subscribe (String name, int uniteDescriptor, ISubscriber aSubscriber)
     throws ControlException
  {
    if (cat.isDebugEnabled())
    {
      cat.debug("subcribe() called with address : " + name);
    }
    if (name == null)
    { 
      throw new IllegalArgumentException ("PLC class, subscribe method, name == null");
    }
    mDevice.subscribe(name, aSubscriber, uniteDescriptor);
  }

  /**
   * subscribes the given controls for the subscriber.
   */
  public synchronized void subscribe (String[] name, int uniteDescriptor, ISubscriber aSubscriber)
     throws ControlException
  {
    if (cat.isDebugEnabled())
    {
      for (int i = 0; i < name.length; i++)
      {
      	cat.debug("subcribe() called with addresses list : ");
      	cat.debug(name[i]);
      }
    }
    if (name == null)
    { 
      throw new IllegalArgumentException ("PLC class, subscribe method, name == null");
    }
    mDevice.subscribe(name, aSubscriber, uniteDescriptor);
  }

  /**
   * unsubscribes the given controls for the subscriber.
   */
  public synchronized void unSubscribe (ISubscriber aSubscriber, String[] name)
    throws ControlException
  {
    if (cat.isDebugEnabled())
    {
      for (int i = 0; i < name.length; i++)
      {
        cat.debug("unSubcribe() called with addresses list : ");
        cat.debug(name[i]);
      }
    }
    if (aSubscriber == null)
    { 
      throw new IllegalArgumentException ("PLC class, unSubscribe method, aSubscriber == null");
    }

    mDevice.unSubscribe(name, aSubscriber);
  }

  /**
   * provides access to a control's internal representation.
   */
  public IControl getControl (String name)
  {
    IControl retour = null;
    if (mDevice != null)
    {
      retour = mDevice.getControl(name);
    }
    return retour;
  }

  /**
   * gets a control's current value.
   */
  public String getStringValue (String name)
  {
    
      IControl ctrl = getControl(name);
      return ctrl == null ? null : ctrl.getStringValue();
      
  }
  
  public Configurator getConfig() {
    if (!getContext().isDesignTime() && mDevice!=null) {
      // Device statistics fill slots from 3 upward. For example, two device statistics land in
      // slots 3 and 4. This is skipped at design time and before init.
      String[][] stats = mDevice.getStatistics();
      for (int i=0; i<stats[0].length; i++) {
        addStatistic(3+i, stats[0][i], stats[1][i]);
      }
    }
    return super.getConfig();
  }
  
  public IData getDataValue(String name)
    {
      IData val = null;
      IControl ctrl = getControl(name);
      if (ctrl!=null) {
        val = ctrl.getDataValue();
      }
      return val;
    }
  
  public IMultiData getConfData(String name)
  {
      // Reads from the device's own configuration, so init must have run.
      return (IMultiData)((IMultiData)mDevice.getConfParam().getData("CONTROLS")).getData(name);
  }
  
  IControl getControl(IMultiData conf)
  {
      return (IControl)conf.getCorrespondance();
  }

  /**
   * sets a control's current value.
   */
  public void setStringValue (String name, String value)
  {
    
    // The control is looked up through its configuration entry's correspondance, not by name on
    // the device.
    IControl ctrl = getControl(this.getConfData(name));
      

    if (ctrl == null)
    {
      throw new NoSuchElementException("Control object "+name+"not found");
    }
    // A failed write is only logged, so the caller is never told.
    try
    {
      ctrl.setStringValue(value);
    }
    catch (Exception e)
    {
      cat.error("PLC - setStringValue:: " + e.getMessage());
    }
  }

  /**
   * sets all given controls with the new values.
   * @param name an array of controls name
   * @param values an array of the new controls values
   */
  public void setBlockValue(String[] name, String[] values)
  {
    // The buffer follows values. name needs at least as many entries as values.
    DataBuffer[] buffer = new DataBuffer[values.length];
    IControl[] ctrls = new IControl[values.length];
    IData[] datas = new IData[values.length];
    IControl ctrl = null;
    IData data = null;
    for (int i = 0; i < values.length; i++)
    {
      ctrl = getControl(this.getConfData(name[i]));
      if (ctrl == null)
      {
        throw new NoSuchElementException("Control object "
                                         +name[i]
                                         +"not found");
      }
      IData oldValue = ctrl.getDataValue();
      // The new value is built on a clone so the live value stays as it is until the block is
      // written.
      data = (IData) oldValue.clone();
      data.setString(values[i]);
      buffer[i] = new DataBuffer(ctrl.getParsedAddress(), data);
      ctrls[i] = ctrl;
      datas[i] = data;
    }
    if (ctrl == null)
    {
      return;
    }

    // Sort the data buffer given their address for UNITE controls
    if (ctrl.getDevice ().getProtocol ().getType ().equalsIgnoreCase ("Unite"))
    {
      // For the Unite protocol type, matched case-insensitively, buffers are sent in ascending
      // offset order. The type is taken from the last control's device.
      Arrays.sort (buffer, new ProtocolAddressComparator());
    }

    try
    {
      // All buffers go out in one block write through the last control's device. Errors are only
      // logged, and leave the cached values as they were.
      ctrl.getDevice().writeBlock(buffer);
    }
    catch (Exception e)
    {
      cat.error ("PLC-setBlockValue WRITE Error: " + e);
      return;
    }
    finally 
    {
	  buffer = null;
	}
    // Once written, only a changed value replaces the cached value and fires a change, keeping
    // the old quality.
    for (int i = 0; i < values.length; i++)
    {
      ctrl = ctrls[i];
      data = datas[i];
      IData oldValue = ctrl.getDataValue();
      if (!oldValue.equals(data))
      {
        data.setQuality(oldValue.getQuality());
        oldValue.setData(data);
        ctrl.firePropertyChange();
      }
    }
  }

  /**
   * sets a control's current value.
   */
  public void setDataValue (String name, IData value)
  {
    IControl control = getControl(name);
    if (control == null)
    {
      throw new NoSuchElementException("Control object "+name+"not found");
    }
    control.setDataValue (value);
  }

  public String[] getNamedValues ()
  {
    if (mDevice == null)
    {
      // Before init, the names come from the keys of the configured CONTROLS map, or an empty
      // array if there is none.
      Map m = config.getMap("CONTROLS"); 
      if (m != null)
	return (String[]) m.keySet().toArray(new String[0]);
      else
	return new String[0];
    }
    else
    {
      return mDevice.getVariables();
    }
  }

  /** 
  * publishes the control's current value on the service topic.
  */
  public void publishValue(IControl ctrl)
  {
    // The topic is the service topic, a dot, then the control name. For example, topic plant.plc
    // and control Speed give plant.plc.Speed.
    StringBuffer domain = new StringBuffer (getContext().getTopic());
    domain.append('.');
    domain.append(ctrl.getName());
    if (cat.isDebugEnabled())
    {
      cat.debug ("Publish value "+ctrl.getDataValue().clone()+" for "+domain.toString());
    }
    // A clone is published, so subscribers never hold the live value object.
    TFProcess.getProcess().getChannel().publish (ctrl.getDataValue().clone(), domain.toString());
  }

  /**
   * Does nothing.
   */
  public void flush()
  {
  }

  /**
   * Does nothing.
   */
  public void run()
  {
  }
  
  /**
   * Called back by the device if a signature error occures.
   * The service is stopped and reloaded.
   */
  public void signatureError(String failedDevice)
  {
    // Stop the service, then reload it in a separate thread.
    try
    {
      // The service stops on this thread. execReconfigure returns at once, and the restart happens
      // on the reload thread.
      stop ();
      execReconfigure();
    }
    catch (OperatingModeException ome)
    {
    	// Only an OperatingModeException is passed back to the device, as a BAD_SIGNATURE
    	// ProtocolException. A TechnicalException is only logged.
    	cat.error("Can't reconfigure PLC device after signature error",ome);
    	// Forward the exception 
    	throw new ProtocolException ("SIGNATURE ERROR", ProtocolException.BAD_SIGNATURE);
    }
    catch (TechnicalException te)
    {
    	cat.error("Can't reconfigure PLC device after signature error",te);
    }
  }
  
  /** Launch a separate thread for Orb reload. */
  public synchronized void execReconfigure() 
  {
	  // Repeated signature errors start at most one reload thread. doReload clears the flag, which
	  // happens before the service is restarted.
	  if (!reloadInProgress) 
	  {
      reloadInProgress = true;
      Thread reloader = new Thread(new ReconfigureThread());
      reloader.start();
	  }
   }
   
  /** Runs the reconfiguration. */
  private class ReconfigureThread implements Runnable {
      public void run() {
          cat.info("Do reload");
          try {
              doReconfigure();
              cat.info("done");
          } catch (Exception e) {
              // Failures in reload or restart are only logged, and the service may stay stopped.
              cat.error(e);
          }
      }
  }
     
  /**
   * Reloads, rebuilds the configurator and restarts the service.
   * @throws TechnicalException If the service can't be started.
   */
  private void doReconfigure() throws TechnicalException {
      // The service starts again only after the reload request has finished.
      doReload();
      doRebuildConfigurator();
      start();
  }
   
  /**
   * Do reload: read the URL http://localhost/unsecure/embedded/getReload.
   */
  private void doReload() {
    String url = "http://localhost/unsecure/embedded/getReload";
    BufferedReader in =  null;
    try {
        URL thisUrl = new URL(url);
        URLConnection urlConnection = thisUrl.openConnection();
        // Caching is off, so each call sends a fresh request.
        urlConnection.setUseCaches(false);
        urlConnection.connect();
        in = new BufferedReader(new InputStreamReader(
                    urlConnection.getInputStream()));
        String buffer = null;
        try {
            // The response is read to its end and discarded. Only the completed request matters.
            while((buffer=in.readLine()) != null) { } 
        } catch (IOException io) {
            cat.error("Error reading " + url);
        }
        in.close();
    } catch (Exception e) {
        cat.error("Error opening " + url);
    }
    // The flag is cleared whether or not the request succeeded, so a later signature error can
    // start another reload.
    reloadInProgress = false;
  }
  
  /**
   * Rebuild configurator; currently does nothing.
   */
  private void doRebuildConfigurator() {
  }
}
