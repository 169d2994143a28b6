package com.zentevo.framework;

import com.zentevo.data.MultiData;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The configuration of a service, with the statistics it reports by slot.
 */
public class Configurator extends MultiData
{
  private static final long serialVersionUID = 1L;
  private final Map<Integer, String[]> statistics = new TreeMap<>();

  /**
   * loads a configuration file of lines PATH=VALUE, where the dots of PATH name
   * the nested entries, such as CONTROLS.Speed.ADDRESS=%MW10.
   */
  public static Configurator load(String file) throws IOException
  {
    Properties props = new Properties();
    try (Reader in = new FileReader(file))
    {
      props.load(in);
    }
    Configurator conf = new Configurator();
    for (String key : new TreeSet<>(props.stringPropertyNames()))
    {
      String[] path = key.split("\\.");
      MultiData node = conf;
      for (int i = 0; i < path.length - 1; i++)
      {
        node = (MultiData) node.computeIfAbsent(path[i], k -> new MultiData());
      }
      node.setString(path[path.length - 1], props.getProperty(key));
    }
    return conf;
  }

  public Map getMap(String name)
  {
    return (Map) get(name);
  }

  /**
   * gives the statistics by slot, each a name and a value.
   */
  public Map<Integer, String[]> getStatistics()
  {
    return statistics;
  }
}
