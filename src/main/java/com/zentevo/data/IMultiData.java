package com.zentevo.data;

/**
 * A named tree of configuration: each entry is a string or another IMultiData.
 */
public interface IMultiData
{
  Object getData(String name);

  String getString(String key);

  /**
   * gives the object built from this entry, such as a control.
   */
  Object getCorrespondance();
}
