package com.zentevo.orb.space;

/**
 * receives the data published on a topic it subscribed to.
 */
public interface ISubscriber
{
  void receive(Object data, String topic);
}
