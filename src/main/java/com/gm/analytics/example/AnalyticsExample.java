package com.gm.analytics.example;

import com.gm.analytics.core.AnalyticsEventManager;
import com.gm.analytics.core.AnalyticsMetrics;
import com.gm.analytics.core.CollectorDispatcher;
import com.gm.analytics.core.Event;
import com.gm.analytics.core.EventMessage;

import java.io.File;

/*
 * example caller: enqueues one event per name given, forces a dispatch to a
 * dispatcher that prints each JSON batch, prints the metrics and closes.
 *
 * usage: AnalyticsExample <cache folder> <event name> [<event name> ...]
 */
public class AnalyticsExample {

  public static void main(String[] args) throws Exception {
    /*
     * the caller's own dispatcher, typically an HTTP send to the back end.
     */
    CollectorDispatcher dispatcher = new CollectorDispatcher() {
      @Override
      public boolean onSend(String jsonData) {
        System.out.println(jsonData);
        // returning false would mark the batch as refused. The manager would then retry it and
        // keep its events for the cache on close.
        return true;
      }
    };
    // args[0] must name an existing folder and the collector count must be at least 1. A missing
    // folder or a count of 0 is rejected with InvalidArgumentException.
    AnalyticsEventManager manager = new AnalyticsEventManager("example", "1.0", "com.gm.analytics.example", null, null, dispatcher, new File(args[0]), 2);
    for(int i = 1; i < args.length; i++) {
      manager.enqueue(new EventMessage("example", "com.gm.analytics.example", "1.0", new Event(args[i])));
    }
    // without this, events in collectors that are not yet full stay queued, and close writes them
    // to the cache folder.
    manager.dispatchEvents();
    AnalyticsMetrics metrics = manager.getMetrics();
    System.out.println("dispatch attempts: " + metrics.getDispatchAttempts() + ", success: " + metrics.getPercentSuccess()
        + "%, events received: " + metrics.getEventsRecieved() + ", dropped: " + metrics.getDroppedRequests());
    manager.close();
  }
}
