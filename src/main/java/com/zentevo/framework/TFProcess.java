/*
 * Shares one process-wide instance whose Channel maps each topic to its subscribers. Publishing
 * calls each subscriber of the topic in subscription order, on the publisher's own thread.
 */
package com.zentevo.framework;

import com.zentevo.orb.space.ISubscriber;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The process that hosts the services, with its publication channel.
 */
public class TFProcess
{
  private static final TFProcess process = new TFProcess();
  private final Channel channel = new Channel();

  public static TFProcess getProcess()
  {
    return process;
  }

  public Channel getChannel()
  {
    return channel;
  }

  /**
   * delivers published data to the subscribers of its topic.
   */
  public static class Channel
  {
    private final Map<String, List<ISubscriber>> subscribers = new ConcurrentHashMap<>();

    public void subscribe(String topic, ISubscriber subscriber)
    {
      // The list is created on a topic's first subscription. Its copy-on-write form lets publish
      // iterate while another thread subscribes, and a subscriber added twice is called twice.
      subscribers.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>()).add(subscriber);
    }

    public void publish(Object data, String topic)
    {
      // A topic nobody subscribed to gives an empty list, so publishing on it does nothing.
      for (ISubscriber subscriber : subscribers.getOrDefault(topic, List.of()))
      {
        subscriber.receive(data, topic);
      }
    }
  }
}
