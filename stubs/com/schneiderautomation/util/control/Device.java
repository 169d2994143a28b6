/*
 * Stand-in for the outside PLC communication library: a device that talks to
 * a simulated PLC held in memory, a table of words and the signature of the
 * program it runs. The real library talks to a PLC on the network.
 */
package com.schneiderautomation.util.control;

import com.zentevo.data.Data;
import com.zentevo.data.IData;
import com.zentevo.data.IMultiData;
import com.zentevo.data.MultiData;
import com.zentevo.orb.space.ISubscriber;
import com.zentevo.template.IPlc;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Category;

public class Device
{
  private static final Category cat =
    Category.getInstance(Device.class.getName());
  private static final long POLL_PERIOD = 100;
  private static final short[] plcWords = new short[65536];
  private static int plcSignature = 1;

  private final IMultiData conf;
  private final boolean autoSubscribe;
  private final Map<String, Control> controls = new LinkedHashMap<>();
  private final Protocol protocol;
  private final String address;
  private IPlc publisher;
  private int timeOut;
  private int signature;
  private int reads;
  private int writes;
  private int[] lastBlock;
  private volatile Thread poller;

  public Device(IMultiData conf, boolean autoSubscribe)
  {
    this.conf = conf;
    this.autoSubscribe = autoSubscribe;
    IMultiData device = (IMultiData) conf.getData("Device");
    protocol = new Protocol(device.getString("PROTOCOL"));
    address = device.getString("ADDRESS");
  }

  /**
   * loads a new program into the simulated PLC, which changes its signature.
   */
  public static synchronized void loadProgram()
  {
    plcSignature++;
  }

  public static synchronized int readWord(int offset)
  {
    return plcWords[offset];
  }

  public static synchronized void writeWord(int offset, int value)
  {
    plcWords[offset] = (short) value;
  }

  /**
   * gives the simulated PLC's reply to a message: its signature, then one
   * word per control.
   */
  public static synchronized byte[] request(OptimizedMessage om)
  {
    ByteBuffer reply = ByteBuffer.allocate(4 + 2 * om.controls.size());
    reply.putInt(plcSignature);
    for (IControl ctrl : om.controls)
    {
      reply.putShort(plcWords[ctrl.getParsedAddress()]);
    }
    return reply.array();
  }

  /**
   * builds one control per entry of the list, from its ADDRESS %MW&lt;n&gt;.
   */
  public void setCtrlList(IMultiData list)
  {
    for (Map.Entry<String, Object> entry : ((MultiData) list).entrySet())
    {
      MultiData ctrlConf = (MultiData) entry.getValue();
      Control ctrl = new Control(entry.getKey(),
        Integer.parseInt(ctrlConf.getString("ADDRESS").substring(3)));
      controls.put(ctrl.name, ctrl);
      ctrlConf.setCorrespondance(ctrl);
    }
  }

  public IControl getControl(String name)
  {
    return controls.get(name);
  }

  public String[] getVariables()
  {
    return controls.keySet().toArray(new String[0]);
  }

  public IMultiData getConfParam()
  {
    return conf;
  }

  public void setPublisher(IPlc publisher)
  {
    this.publisher = publisher;
  }

  public void setTimeOut(int timeOut)
  {
    this.timeOut = timeOut;
  }

  public Protocol getProtocol()
  {
    return protocol;
  }

  public String[][] getStatistics()
  {
    return new String[][] {{"timeout", "reads", "writes"},
      {String.valueOf(timeOut), String.valueOf(reads), String.valueOf(writes)}};
  }

  /**
   * gives the offsets of the last block written, in their order.
   */
  public int[] getLastBlock()
  {
    return lastBlock;
  }

  /**
   * connects: reads the PLC's signature and every control's value, then polls
   * the controls that have a subscriber.
   */
  public synchronized void start()
  {
    signature = ByteBuffer.wrap(request(new OptimizedMessage(List.of()))).getInt();
    for (Control ctrl : controls.values())
    {
      ctrl.update(new Data(String.valueOf(readWord(ctrl.offset))));
      reads++;
    }
    poller = new Thread(this::poll, "poller " + address);
    poller.start();
  }

  /**
   * ends the polling; it may be called from the polling thread itself.
   */
  public synchronized void stop()
  {
    poller = null;
  }

  private void poll()
  {
    Thread me = Thread.currentThread();
    try
    {
      while (poller == me)
      {
        Thread.sleep(POLL_PERIOD);
        List<IControl> polled = new ArrayList<>();
        for (Control ctrl : controls.values())
        {
          if (autoSubscribe || !ctrl.subscribers.isEmpty())
          {
            polled.add(ctrl);
          }
        }
        if (poller == me && !polled.isEmpty())
        {
          OptimizedMessage om = new OptimizedMessage(polled);
          reads += polled.size();
          updateValues(om, request(om), 0);
        }
      }
    }
    catch (Exception e)
    {
      if (e instanceof ProtocolException
          && ((ProtocolException) e).getStatus() == ProtocolException.BAD_SIGNATURE)
      {
        signatureError(address);
      }
      else
      {
        cat.error("Polling " + address + " ended: " + e);
      }
    }
  }

  /**
   * gives each control of the message its word from the reply.
   */
  public void updateValues(OptimizedMessage om, byte[] isdm, int off)
      throws Exception
  {
    ByteBuffer reply = ByteBuffer.wrap(isdm, off, isdm.length - off);
    if (reply.remaining() != 4 + 2 * om.controls.size())
    {
      throw new ProtocolException("Reply of " + reply.remaining() + " bytes", ProtocolException.BAD_LENGTH);
    }
    if (reply.getInt() != signature)
    {
      throw new ProtocolException("Bad signature from " + address, ProtocolException.BAD_SIGNATURE);
    }
    for (IControl ctrl : om.controls)
    {
      ((Control) ctrl).update(new Data(String.valueOf(reply.getShort())));
    }
  }

  public void signatureError(String failedDevice)
  {
    cat.error("Signature error on " + failedDevice);
  }

  public void subscribe(String name, ISubscriber subscriber, int descriptor)
    throws ControlException
  {
    find(name).subscribers.add(subscriber);
  }

  public void subscribe(String[] names, ISubscriber subscriber, int descriptor)
    throws ControlException
  {
    for (String name : names)
    {
      subscribe(name, subscriber, descriptor);
    }
  }

  public void unSubscribe(String[] names, ISubscriber subscriber)
    throws ControlException
  {
    for (String name : names)
    {
      find(name).subscribers.remove(subscriber);
    }
  }

  private Control find(String name) throws ControlException
  {
    Control ctrl = controls.get(name);
    if (ctrl == null)
    {
      throw new ControlException("No control " + name);
    }
    return ctrl;
  }

  /**
   * writes each buffer's value at its offset, in the order given.
   */
  public void writeBlock(DataBuffer[] buffers)
  {
    int[] offsets = new int[buffers.length];
    for (int i = 0; i < buffers.length; i++)
    {
      write(buffers[i].address, buffers[i].data);
      offsets[i] = buffers[i].address;
    }
    lastBlock = offsets;
  }

  private void write(int offset, IData data)
  {
    writeWord(offset, Short.parseShort(data.getString()));
    writes++;
  }

  /**
   * The protocol the device speaks.
   */
  public static class Protocol
  {
    private final String type;

    Protocol(String type)
    {
      this.type = type;
    }

    public String getType()
    {
      return type;
    }
  }

  /**
   * A control of this device, holding the last value read or written.
   */
  class Control implements IControl
  {
    final String name;
    final int offset;
    final IData value = new Data("0");
    final List<ISubscriber> subscribers = new CopyOnWriteArrayList<>();

    Control(String name, int offset)
    {
      this.name = name;
      this.offset = offset;
    }

    public String getName()
    {
      return name;
    }

    public String getStringValue()
    {
      return value.getString();
    }

    public void setStringValue(String newValue)
    {
      IData data = (IData) value.clone();
      data.setString(newValue);
      setDataValue(data);
    }

    public IData getDataValue()
    {
      return value;
    }

    public void setDataValue(IData data)
    {
      write(offset, data);
      update(data);
    }

    /**
     * takes a new value, and tells of it when it changed.
     */
    void update(IData data)
    {
      if (!value.equals(data))
      {
        value.setData(data);
        firePropertyChange();
      }
    }

    public int getParsedAddress()
    {
      return offset;
    }

    public void firePropertyChange()
    {
      if (publisher != null)
      {
        publisher.publishValue(this);
      }
      for (ISubscriber subscriber : subscribers)
      {
        subscriber.receive(value.clone(), name);
      }
    }

    public Device getDevice()
    {
      return Device.this;
    }
  }
}
