package com.zentevo.services.plc;

import com.zentevo.framework.Configurator;
import com.zentevo.template.AbstractService;

import org.apache.log4j.Category;

/**
 * Starts the Plc service on a service configuration file, and stops it when
 * the process ends.
 */
public class Main
{
  private static final Category cat =
    Category.getInstance(Main.class.getName());

  /** The topic the service publishes its values on. */
  public static final String TOPIC = "plc";

  /**
   * creates the Plc service with its context and the given configuration.
   */
  static Plc create(Configurator config)
  {
    Plc plc = new Plc();
    plc.setup(new AbstractService.Context(TOPIC, false), config);
    return plc;
  }

  public static void main(String[] args) throws Exception
  {
    Plc plc = create(Configurator.load(args[0]));
    plc.init();
    plc.start();
    for (String name : plc.getNamedValues())
    {
      cat.info(name + " = " + plc.getStringValue(name));
    }
    Runtime.getRuntime().addShutdownHook(new Thread(() ->
    {
      try
      {
        plc.stop();
      }
      catch (Exception e)
      {
        cat.error("Can't stop the PLC service", e);
      }
    }));
  }
}
