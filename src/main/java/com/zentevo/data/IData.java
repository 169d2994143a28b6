package com.zentevo.data;

/**
 * A control's value: its string form and its quality.
 */
public interface IData
{
  String getString();

  void setString(String value);

  int getQuality();

  void setQuality(int quality);

  /**
   * takes the value and quality of another data.
   */
  void setData(IData other);

  Object clone();
}
