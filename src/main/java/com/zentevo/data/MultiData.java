/*
 * Keeps configuration entries in insertion order and casts them on read, so getString fails with
 * ClassCastException on a nested node.
 */
package com.zentevo.data;

import java.util.LinkedHashMap;

/**
 * A node of configuration, holding its entries by name in their order.
 */
public class MultiData extends LinkedHashMap<String, Object> implements IMultiData
{
  private static final long serialVersionUID = 1L;
  /**
   * Being transient, the built object is left out when the map is serialized.
   */
  private transient Object correspondance;

  public Object getData(String name)
  {
    return get(name);
  }

  public String getString(String key)
  {
    return (String) get(key);
  }

  public void setString(String key, String value)
  {
    put(key, value);
  }

  public Object getCorrespondance()
  {
    return correspondance;
  }

  public void setCorrespondance(Object correspondance)
  {
    this.correspondance = correspondance;
  }
}
