/*
 * Drives the Plc service as Main does, with Main.create then init and start, against Device's
 * in-memory word table, which tests also read and write directly. Each test loads its own
 * configuration, so changes to it stay local. Subscribers record what they hear as topic=value,
 * and await waits for changes made on the polling thread.
 */
package com.zentevo.services.plc;

import static org.junit.Assert.*;

import com.schneiderautomation.util.control.ControlException;
import com.schneiderautomation.util.control.Device;
import com.schneiderautomation.util.control.OptimizedMessage;
import com.schneiderautomation.util.control.ProtocolException;
import com.sun.net.httpserver.HttpServer;
import com.zentevo.data.Data;
import com.zentevo.data.IData;
import com.zentevo.data.MultiData;
import com.zentevo.framework.Configurator;
import com.zentevo.framework.TFProcess;
import com.zentevo.operatingmode.OperatingModeException;
import com.zentevo.orb.space.ISubscriber;
import com.zentevo.template.AbstractService;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;

/**
 * Runs the jobs of the Plc service as Main joins it, on the simulated PLC.
 */
public class PlcTest
{
  /**
   * Services still running after a test; tearDown stops each, so a test that stops one itself
   * removes it first.
   */
  private final List<Plc> started = new CopyOnWriteArrayList<>();
  private final List<String> heard = new CopyOnWriteArrayList<>();
  /**
   * The device passes the control name as topic, so entries read like Speed=5.
   */
  private final ISubscriber subscriber = (data, topic) -> heard.add(topic + "=" + ((IData) data).getString());

  private static Configurator sample() throws Exception
  {
    return Configurator.load("src/main/resources/plc.properties");
  }

  private static MultiData device(Configurator conf)
  {
    return (MultiData) conf.getData(Plc.DEVICE_TAG);
  }

  /**
   * Leaves out start, so no polling runs and values change only through the test's own calls.
   */
  private static Plc init(Configurator conf) throws Exception
  {
    Plc plc = Main.create(conf);
    plc.init();
    return plc;
  }

  private Plc start(Configurator conf) throws Exception
  {
    Plc plc = init(conf);
    plc.start();
    started.add(plc);
    return plc;
  }

  private static void await(BooleanSupplier condition) throws InterruptedException
  {
    // Tries up to 100 times 50 ms apart, about five seconds, then asserts, so a condition never
    // met fails rather than hangs.
    for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
    {
      Thread.sleep(50);
    }
    assertTrue(condition.getAsBoolean());
  }

  private static String stat(Plc plc, int slot)
  {
    // A slot holding timeout and 5000 gives timeout=5000.
    return String.join("=", plc.getConfig().getStatistics().get(slot));
  }

  @After
  public void tearDown() throws Exception
  {
    // Clears the timeout.plc settings a test set, so later tests see the defaults.
    System.getProperties().keySet().removeIf(k -> k.toString().startsWith("timeout.plc."));
    for (Plc plc : started)
    {
      plc.stop();
    }
  }

  @Test
  public void startsAndStops() throws Exception
  {
    Plc plc = start(sample());
    assertThrows(OperatingModeException.class, plc::start);
    // Stopped here, so tearDown must not stop it again, which would throw.
    started.remove(plc);
    plc.stop();
    assertThrows(OperatingModeException.class, plc::stop);
  }

  @Test
  public void connectParamDefaultsToTheSetting() throws Exception
  {
    System.setProperty(Plc.timeout_plc_connect, "1500");
    Configurator conf = sample();
    // init is expected to fill CONNECT_PARAM from the setting, while a value already configured
    // wins on the next init.
    init(conf);
    assertEquals("1500", device(conf).getString("CONNECT_PARAM"));
    device(conf).setString("CONNECT_PARAM", "300");
    init(conf);
    assertEquals("300", device(conf).getString("CONNECT_PARAM"));
  }

  @Test
  public void deviceTimeoutFollowsProtocolAndAddress() throws Exception
  {
    System.setProperty("timeout.plc.wmy_remote", "7000");
    System.setProperty("timeout.plc.nwm", "8000");
    Configurator conf = sample();
    // Slot 3 holds the device timeout; changing ADDRESS, then PROTOCOL, is expected to select
    // timeout.plc.wmy_remote, then timeout.plc.nwm.
    assertEquals("timeout=5000", stat(init(conf), 3));
    device(conf).setString("ADDRESS", "plc2");
    assertEquals("timeout=7000", stat(init(conf), 3));
    device(conf).setString("PROTOCOL", "UMASMB");
    assertEquals("timeout=8000", stat(init(conf), 3));
  }

  @Test
  public void subscriberHearsPollsAndWritesUntilUnsubscribed() throws Exception
  {
    Plc plc = start(sample());
    plc.subscribe("Speed", 0, subscriber);
    plc.subscribe(new String[] {"Level"}, 0, subscriber);
    Device.writeWord(10, 5);
    // Speed sits at word 10 and is polled every 100 ms; a control notifies only when its value
    // changes, so repeated polls of 5 add nothing.
    await(() -> heard.contains("Speed=5"));
    plc.setStringValue("Level", "6");
    // A write notifies on the calling thread, so no await is needed.
    assertTrue(heard.contains("Level=6"));
    plc.unSubscribe(subscriber, new String[] {"Speed", "Level"});
    Device.writeWord(10, 9);
    plc.setStringValue("Level", "7");
    Thread.sleep(300);
    // The 300 ms sleep spans about three poll periods, so a notification after unSubscribe would
    // show up here.
    assertEquals(List.of("Speed=5", "Level=6"), heard);
  }

  @Test
  public void subscribeRefusesUnknownAndNullNames() throws Exception
  {
    Plc plc = init(sample());
    // An unknown name fails with ControlException, a null name or subscriber with
    // IllegalArgumentException.
    assertThrows(ControlException.class, () -> plc.subscribe("Pressure", 0, subscriber));
    assertThrows(IllegalArgumentException.class, () -> plc.subscribe((String) null, 0, subscriber));
    assertThrows(IllegalArgumentException.class, () -> plc.unSubscribe(null, new String[] {"Speed"}));
  }

  @Test
  public void readsAControl() throws Exception
  {
    // Written before start, since Device.start reads every control once.
    Device.writeWord(30, 33);
    Plc plc = start(sample());
    assertEquals("33", plc.getStringValue("Level"));
    assertEquals("33", plc.getDataValue("Level").getString());
    assertEquals("Level", plc.getControl("Level").getName());
    assertNull(plc.getDataValue("Pressure"));
    assertNull(plc.getControl("Pressure"));
  }

  @Test
  public void writesAControl() throws Exception
  {
    Plc plc = init(sample());
    plc.setStringValue("Speed", "42");
    assertEquals(42, Device.readWord(10));
    // fast is not a 16-bit word, so parsing fails; the control is expected to keep 42 without the
    // call throwing.
    plc.setStringValue("Speed", "fast");
    assertEquals("42", plc.getStringValue("Speed"));
    plc.setDataValue("Speed", new Data("43"));
    assertEquals(43, Device.readWord(10));
    assertThrows(NoSuchElementException.class, () -> plc.setDataValue("Pressure", new Data("1")));
  }

  @Test
  public void blockWriteSortsByOffsetForUniteOnly() throws Exception
  {
    Configurator conf = sample();
    MultiData speed2 = new MultiData();
    speed2.setString("ADDRESS", "%MW10");
    conf.getMap("CONTROLS").put("Speed2", speed2);
    String[] names = {"Level", "Speed2", "Speed"};
    Plc plc = init(conf);
    plc.subscribe("Speed", 0, subscriber);
    plc.setBlockValue(names, new String[] {"3", "1", "2"});
    // Speed2 shares word 10 with Speed. With the default protocol the buffers go by Unite offset,
    // Level's 30 last, and Speed2's 1 before Speed's 2, so word 10 ends at 2.
    assertArrayEquals(new int[] {10, 10, 30}, plc.getControl("Speed").getDevice().getLastBlock());
    assertEquals(2, Device.readWord(10));
    plc.setBlockValue(new String[] {"Speed"}, new String[] {"fast"});
    assertEquals("2", plc.getStringValue("Speed"));
    // The rejected fast write leaves Speed at 2 and tells no one, so only one entry is heard.
    assertEquals(List.of("Speed=2"), heard);
    device(conf).setString("PROTOCOL", "UMASMB");
    plc = init(conf);
    plc.setBlockValue(names, new String[] {"3", "1", "2"});
    // Under UMASMB the buffers keep the order the names were given.
    assertArrayEquals(new int[] {30, 10, 10}, plc.getControl("Speed").getDevice().getLastBlock());
  }

  @Test
  public void namesComeFromTheConfigurationThenTheDevice() throws Exception
  {
    Configurator conf = sample();
    Plc plc = Main.create(conf);
    String[] names = {"Level", "Speed", "Temperature"};
    // Names come from CONTROLS right after create; Configurator.load inserts keys in sorted order,
    // so they come out alphabetically.
    assertArrayEquals(names, plc.getNamedValues());
    plc.init();
    assertArrayEquals(names, plc.getNamedValues());
    conf.remove("CONTROLS");
    assertEquals(0, Main.create(conf).getNamedValues().length);
  }

  @Test
  public void configurationCarriesDeviceStatisticsButNotAtDesignTime() throws Exception
  {
    Plc plc = init(sample());
    plc.setStringValue("Speed", "1");
    assertEquals("writes=1", stat(plc, 5));
    assertEquals("%MW10", plc.getConfData("Speed").getString("ADDRESS"));
    plc.setup(new AbstractService.Context(Main.TOPIC, true), sample());
    // With designTime true, a new configuration is expected to carry no statistics after setup.
    assertTrue(plc.getConfig().getStatistics().isEmpty());
  }

  @Test
  public void publishesAChangeOnTheServiceTopic() throws Exception
  {
    List<Object> published = new CopyOnWriteArrayList<>();
    // The channel topic is the service topic plc, a dot, then the control name.
    TFProcess.getProcess().getChannel().subscribe("plc.Temperature", (data, topic) -> published.add(data));
    Plc plc = init(sample());
    plc.setStringValue("Temperature", "55");
    assertEquals(List.of(new Data("55")), published);
    // equals compares only the string, so the published value matches Data("55"), yet it must be a
    // copy rather than the control's own data.
    assertNotSame(plc.getDataValue("Temperature"), published.get(0));
  }

  @Test
  public void newProgramReloadsAndRestartsTheService() throws Exception
  {
    Plc plc = start(sample());
    plc.subscribe("Speed", 0, subscriber);
    Device.loadProgram();
    // loadProgram raises the program signature, so the next poll's reply fails the signature
    // check; the service is expected to show SIGNATURE_ERROR and then poll again.
    await(() -> plc.getError() == Plc.SIGNATURE_ERROR);
    Device.writeWord(10, 101);
    await(() -> heard.contains("Speed=101"));
    AtomicInteger reloads = new AtomicInteger();
    HttpServer server = HttpServer.create(new InetSocketAddress(80), 0);
    server.createContext("/unsecure/embedded/getReload", exchange ->
    {
      reloads.incrementAndGet();
      // A length of -1 sends the headers with no body.
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    server.start();
    try
    {
      Device.loadProgram();
      // With the reload path now answered, a second program change is expected to call it once
      // before polling resumes.
      await(() -> reloads.get() == 1);
      Device.writeWord(10, 102);
      await(() -> heard.contains("Speed=102"));
    }
    finally
    {
      server.stop(0);
    }
  }

  @Test
  public void badSignatureMarksTheServiceAndGoesBackToTheDevice() throws Exception
  {
    Plc plc = init(sample());
    Device device = plc.getControl("Speed").getDevice();
    OptimizedMessage om = new OptimizedMessage(List.of(plc.getControl("Speed")));
    // A one-control reply needs 6 bytes, a 4-byte signature plus one word, so 3 bytes give
    // BAD_LENGTH and leave the error at 0.
    ProtocolException pe = assertThrows(ProtocolException.class, () -> device.updateValues(om, new byte[3], 0));
    assertEquals(0, plc.getError());
    // A well-sized reply carrying the current program signature is expected to fail with
    // BAD_SIGNATURE and mark the service.
    pe = assertThrows(ProtocolException.class, () -> device.updateValues(om, Device.request(om), 0));
    assertEquals(ProtocolException.BAD_SIGNATURE, pe.getStatus());
    assertEquals(Plc.SIGNATURE_ERROR, plc.getError());
    pe = assertThrows(ProtocolException.class, () -> plc.signatureError("localhost"));
    assertEquals(ProtocolException.BAD_SIGNATURE, pe.getStatus());
  }
}
