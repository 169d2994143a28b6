/*
 * Holds a control's value as a string plus an int quality. setData and clone carry both, but
 * equals and hashCode look only at the string, so two data that differ only in quality count as
 * equal.
 */
package com.zentevo.data;

import java.util.Objects;

/**
 * The plain value held by a control. Two data are equal when their values are.
 */
public class Data implements IData
{
  private String value;
  private int quality;

  public Data(String value)
  {
    this.value = value;
  }

  public String getString()
  {
    return value;
  }

  public void setString(String value)
  {
    this.value = value;
  }

  public int getQuality()
  {
    return quality;
  }

  public void setQuality(int quality)
  {
    this.quality = quality;
  }

  public void setData(IData other)
  {
    value = other.getString();
    quality = other.getQuality();
  }

  public Object clone()
  {
    Data copy = new Data(value);
    copy.quality = quality;
    return copy;
  }

  public boolean equals(Object o)
  {
    // Objects.equals makes two null strings equal; quality plays no part.
    return o instanceof IData && Objects.equals(value, ((IData) o).getString());
  }

  public int hashCode()
  {
    return Objects.hashCode(value);
  }
}
