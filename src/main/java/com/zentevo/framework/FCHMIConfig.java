package com.zentevo.framework;

/**
 * The process settings, read from the Java system properties.
 */
public class FCHMIConfig
{
  public static String getProperty(String key, String defaultValue)
  {
    return System.getProperty(key, defaultValue);
  }
}
