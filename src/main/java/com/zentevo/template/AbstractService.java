package com.zentevo.template;

import com.zentevo.framework.Configurator;
import com.zentevo.framework.TechnicalException;
import com.zentevo.operatingmode.OperatingModeException;

import java.io.Serializable;

/**
 * The base of a service: its context, its configuration, its running state
 * and its error.
 */
public abstract class AbstractService implements Serializable
{
  private static final long serialVersionUID = 1L;
  protected Configurator config;
  private Context context;
  private boolean running = false;
  private volatile int error = 0;

  /**
   * hands the service its context and configuration, before init.
   */
  public void setup(Context context, Configurator config)
  {
    this.context = context;
    this.config = config;
  }

  public Configurator getConfig()
  {
    return config;
  }

  public Context getContext()
  {
    return context;
  }

  /**
   * gives an entry of the service configuration.
   */
  public Object getData(String name)
  {
    return config.getData(name);
  }

  public void init() throws OperatingModeException, TechnicalException
  {
  }

  public synchronized void start() throws OperatingModeException, TechnicalException
  {
    if (running)
    {
      throw new OperatingModeException("service already running");
    }
    running = true;
  }

  public synchronized void stop() throws OperatingModeException, TechnicalException
  {
    if (!running)
    {
      throw new OperatingModeException("service not running");
    }
    running = false;
  }

  public void setError(int error)
  {
    this.error = error;
  }

  public int getError()
  {
    return error;
  }

  /**
   * reports a statistic in the given slot of the configuration.
   */
  protected void addStatistic(int slot, String name, String value)
  {
    config.getStatistics().put(slot, new String[] {name, value});
  }

  /**
   * Where a service runs: the topic it publishes on, and whether it is only
   * being designed.
   */
  public static class Context implements Serializable
  {
    private static final long serialVersionUID = 1L;
    private final String topic;
    private final boolean designTime;

    public Context(String topic, boolean designTime)
    {
      this.topic = topic;
      this.designTime = designTime;
    }

    public String getTopic()
    {
      return topic;
    }

    public boolean isDesignTime()
    {
      return designTime;
    }
  }
}
