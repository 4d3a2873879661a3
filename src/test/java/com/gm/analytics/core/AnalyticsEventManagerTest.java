/*
 * tests drive the event manager end to end through a recording dispatcher that stands in for the
 * back end, then read back the JSON batches it was handed and the manager's metrics. Every manager
 * is built by newManager over a fresh temporary folder, which also holds the cache files that
 * close writes and the next manager reads. Cases that depend on the background sender hold the
 * dispatcher's lock or poll with waitFor, since sends of full collectors happen off the test
 * thread.
 */
package com.gm.analytics.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AnalyticsEventManagerTest {

  /**
   * a new empty folder per test, so cache files never carry over and the file count checked at the
   * end of the restore test starts from zero.
   */
  @Rule
  public TemporaryFolder mFolder = new TemporaryFolder();

  /*
   * the caller's dispatcher: records each JSON batch it is handed and
   * refuses it when told to, or throws once when given a fault. onSend
   * is synchronized so a test can hold the background thread inside a send.
   */
  private static class RecordingDispatcher implements CollectorDispatcher {
    /**
     * a copy-on-write list because the background thread adds batches while the test thread reads
     * and iterates them.
     */
    private List<String> mBatches = new CopyOnWriteArrayList<>();
    private volatile boolean mRefuse = false;
    private volatile RuntimeException mFault = null;

    @Override
    public synchronized boolean onSend(String jsonData) {
      // the fault is read and cleared before throwing, so it fires on one send only and the next
      // send records normally.
      RuntimeException fault = mFault;
      mFault = null;
      if(fault != null) {
        throw fault;
      }
      // a batch is recorded even when refused, so mBatches counts send attempts, not successes.
      mBatches.add(jsonData);
      return !mRefuse;
    }
  }

  private RecordingDispatcher mDispatcher = new RecordingDispatcher();

  private AnalyticsEventManager newManager(String guid, String clientVersion, int collectorCount, int collectorCapacity) throws Exception {
    // the first three values come back in each batch as framework "nav", deviceId "2.1" and
    // vinPart "com.gm.nav".
    return new AnalyticsEventManager("nav", "2.1", "com.gm.nav", guid, clientVersion, mDispatcher, mFolder.getRoot(), collectorCount, collectorCapacity, 2, 100);
  }

  private static EventMessage message(String appName, String eventName) throws Exception {
    // "nav" gives app id "nav.id"; the event's name, "data" and 7 come back as fields e, p and t.
    return new EventMessage(appName, appName + ".id", "2.1", new Event(eventName, "data", 7L));
  }

  private static void waitFor(Callable<Boolean> condition) throws Exception {
    // at most 100 polls 50 ms apart, about five seconds; the final call after the loop makes a
    // timeout fail with a message.
    for(int i = 0; i < 100 && !condition.call(); i++) {
      Thread.sleep(50);
    }
    assertTrue("condition not met in time", condition.call());
  }

  private static JsonObject parse(String json) {
    return JsonParser.parseString(json).getAsJsonObject();
  }

  private static JsonArray firstAppEvents(String batch) {
    return parse(batch).getAsJsonArray("apps").get(0).getAsJsonObject().getAsJsonArray("events");
  }

  @Test
  public void constructionRejectsInvalidArguments() {
    File missing = new File(mFolder.getRoot(), "missing");
    // rejected in turn: a null dispatcher, a missing folder, zero collectors, and a guid without a
    // client version.
    assertThrows(InvalidArgumentException.class, () -> new AnalyticsEventManager("nav", "2.1", "com.gm.nav", null, null, null, mFolder.getRoot(), 1));
    assertThrows(InvalidArgumentException.class, () -> new AnalyticsEventManager("nav", "2.1", "com.gm.nav", null, null, mDispatcher, missing, 1));
    assertThrows(InvalidArgumentException.class, () -> new AnalyticsEventManager("nav", "2.1", "com.gm.nav", null, null, mDispatcher, mFolder.getRoot(), 0));
    assertThrows(InvalidArgumentException.class, () -> new AnalyticsEventManager("nav", "2.1", "com.gm.nav", "g-1", null, mDispatcher, mFolder.getRoot(), 1));
  }

  @Test
  public void fullCollectorsAreSentByTheDispatchThreadAndOverflowIsDropped() throws Exception {
    AnalyticsEventManager manager = newManager(null, null, 2, 2);
    // holding the dispatcher's monitor blocks onSend, so a full collector handed to the sender
    // stays stuck there until this block ends.
    synchronized(mDispatcher) {
      for(int i = 0; i < 4; i++) {
        assertTrue(manager.enqueue(message("nav", "e" + i)));
      }
      // collector 0 is held in onSend by this lock, collector 1 is full.
      assertFalse(manager.enqueue(message("nav", "e4")));
    }
    // the lock is released, so both collectors' sends can finish; waiting for both keeps the
    // metric checks from racing them.
    waitFor(() -> manager.getMetrics().getDispatchAttempts() == 2 && manager.IsCollectorsEmpty());
    assertEquals(2, mDispatcher.mBatches.size());
    for(String batch : mDispatcher.mBatches) {
      assertEquals(2, firstAppEvents(batch).size());
    }
    AnalyticsMetrics metrics = manager.getMetrics();
    assertEquals(Integer.valueOf(5), metrics.getEventsRecieved());
    assertEquals(Integer.valueOf(4), metrics.getEventsProcessed());
    assertEquals(Integer.valueOf(1), metrics.getDroppedRequests());
    assertEquals(100f, metrics.getPercentSuccess(), 0f);
    manager.close();
  }

  @Test
  public void dispatchEventsSendsPartialCollectorsGroupedByApp() throws Exception {
    // three events fit in one collector of capacity 10, so nothing is sent until dispatchEvents
    // forces it.
    AnalyticsEventManager manager = newManager(null, null, 2, 10);
    manager.enqueue(message("nav", "open"));
    manager.enqueue(message("radio", "tune"));
    manager.enqueue(message("nav", "route"));
    assertTrue(manager.dispatchEvents());
    assertTrue(manager.IsCollectorsEmpty());
    manager.close();
    assertEquals(1, mDispatcher.mBatches.size());
    JsonObject json = parse(mDispatcher.mBatches.get(0));
    assertEquals("2.1", json.get("deviceId").getAsString());
    assertEquals("nav", json.get("framework").getAsString());
    assertEquals("com.gm.nav", json.get("vinPart").getAsString());
    // with no guid or client version those keys are left out of the batch.
    assertFalse(json.has("guid") || json.has("clientVersion"));
    JsonArray apps = json.getAsJsonArray("apps");
    // events are grouped by app name: the two nav events share one entry, in the order they were
    // enqueued, ahead of radio.
    assertEquals(2, apps.size());
    JsonObject nav = apps.get(0).getAsJsonObject();
    assertEquals("nav", nav.get("app").getAsString());
    assertEquals("nav.id", nav.get("appID").getAsString());
    JsonArray events = nav.getAsJsonArray("events");
    assertEquals(2, events.size());
    JsonObject route = events.get(1).getAsJsonObject();
    assertEquals("route", route.get("e").getAsString());
    assertEquals("data", route.get("p").getAsString());
    assertEquals(7L, route.get("t").getAsLong());
    assertFalse(route.has("sid"));
    assertEquals("radio", apps.get(1).getAsJsonObject().get("app").getAsString());

    // the same dispatcher is reused, so this manager's batch is the second one recorded.
    manager = newManager("g-1", "cv-1", 1, 10);
    manager.enqueue(message("nav", "open"));
    assertTrue(manager.dispatchEvents());
    manager.close();
    json = parse(mDispatcher.mBatches.get(1));
    assertEquals("g-1", json.get("guid").getAsString());
    assertEquals("cv-1", json.get("clientVersion").getAsString());
  }

  @Test
  public void sidIsSentInVersion2AndRefusedOnceVersionRevertsTo1() throws Exception {
    AnalyticsEventManager manager = newManager("g-1", "cv-1", 1, 10);
    manager.enqueue(new EventMessage("nav", "nav.id", "2.1", new Event("tap", "x", 5L, "s-9")));
    assertTrue(manager.dispatchEvents());
    manager.close();
    JsonObject event = firstAppEvents(mDispatcher.mBatches.get(0)).get(0).getAsJsonObject();
    assertEquals("s-9", event.get("sid").getAsString());
    assertEquals("tap", event.get("e").getAsString());

    manager = newManager(null, null, 1, 10);
    // right after a manager with no guid or client version is built, constructing an Event with a
    // sid is itself refused.
    InvalidArgumentException e = assertThrows(InvalidArgumentException.class, () -> new Event("tap", "x", 5L, "s-9"));
    assertEquals("attempt to use message format for version 1. sid requires guid and clientVersion.", e.getMessage());
    manager.close();
  }

  @Test
  public void closeCachesEventsAndNextManagerRestoresThemWithOrphans() throws Exception {
    AnalyticsEventManager manager = newManager(null, null, 2, 10);
    manager.enqueue(message("nav", "open"));
    manager.close();
    // only collector 0 held an event, so only cache_0 is written.
    File cache = new File(mFolder.getRoot(), "cache_0");
    assertTrue(cache.exists());
    assertFalse(new File(mFolder.getRoot(), "cache_1").exists());
    // a file past the collector count, as left by a manager with more collectors.
    Files.copy(cache.toPath(), new File(mFolder.getRoot(), "cache_4").toPath());

    manager = newManager(null, null, 2, 10);
    // cache_4 lies past the two collectors, so it is taken as one extra queue beside collector 0's
    // restored cache_0.
    assertEquals(Integer.valueOf(1), manager.getMetrics().getExtraQueues());
    assertFalse(manager.IsCollectorsEmpty());
    assertTrue(manager.dispatchEvents());
    // one batch for collector 0 and one for the extra queue, each holding the single "open" event.
    assertEquals(2, mDispatcher.mBatches.size());
    for(String batch : mDispatcher.mBatches) {
      JsonObject event = firstAppEvents(batch).get(0).getAsJsonObject();
      assertEquals("open", event.get("e").getAsString());
    }
    manager.close();
    // after both sends succeed and the manager closes, no cache file remains.
    assertEquals(0, mFolder.getRoot().list().length);
  }

  @Test
  public void refusedCollectorIsRetriedTheConfiguredNumberOfTimes() throws Exception {
    mDispatcher.mRefuse = true;
    AnalyticsEventManager manager = newManager(null, null, 1, 1);
    assertTrue(manager.enqueue(message("nav", "open")));
    // capacity 1: the first event fills the only collector and starts its send, so the second is
    // dropped.
    assertFalse(manager.enqueue(message("nav", "route")));
    waitFor(() -> manager.getMetrics().getFailedDispatchAttempts() == 2);
    // the pause shows no third attempt follows the two counted ones.
    Thread.sleep(300);
    AnalyticsMetrics metrics = manager.getMetrics();
    assertEquals(2, mDispatcher.mBatches.size());
    assertEquals(Integer.valueOf(2), metrics.getDispatchAttempts());
    assertEquals(Integer.valueOf(2), metrics.getFailedDispatchAttempts());
    assertEquals(100f, metrics.getPercentFailure(), 0f);
    manager.close();
  }

  @Test
  public void refusedForcedDispatchReturnsFalseAndKeepsEventsForTheCache() throws Exception {
    mDispatcher.mRefuse = true;
    AnalyticsEventManager manager = newManager(null, null, 1, 10);
    manager.enqueue(message("nav", "open"));
    // a refused send makes the forced dispatch return false, and close then caches the event.
    assertFalse(manager.dispatchEvents());
    manager.close();
    File cache = new File(mFolder.getRoot(), "cache_0");
    assertTrue(cache.exists());
    // taken as an orphan by the next manager, which has one collector.
    File orphan = new File(mFolder.getRoot(), "cache_1");
    assertTrue(cache.renameTo(orphan));

    manager = newManager(null, null, 1, 10);
    // the orphan's send is refused too, so its file is left in place and the total reaches two
    // batches, one per manager.
    assertFalse(manager.dispatchEvents());
    manager.close();
    assertTrue(orphan.exists());
    assertEquals(2, mDispatcher.mBatches.size());
  }

  @Test
  public void forcedDispatchThatThrowsLeavesTheCollectorToBeSentAgain() throws Exception {
    AnalyticsEventManager manager = newManager(null, null, 1, 10);
    manager.enqueue(message("nav", "open"));
    mDispatcher.mFault = new IllegalStateException("back end unreachable");
    // the fault thrown by onSend passes out of dispatchEvents; the collector keeps its event, so
    // the next call sends it, and only that send is recorded.
    assertThrows(IllegalStateException.class, () -> manager.dispatchEvents());
    assertTrue(manager.dispatchEvents());
    assertEquals(1, mDispatcher.mBatches.size());
    manager.close();
  }

  /**
   * the timeout turns a call that blocks into a failure.
   */
  @Test(timeout = 5000)
  public void corruptCacheFileLeavesTheCollectorUsable() throws Exception {
    File file = new File(mFolder.getRoot(), "cache_0");
    EventCollector collector = new EventCollector(10, "nav", "com.gm.nav", "2.1", mDispatcher, file);
    // truncated JSON, so restoreFromCache throws; the collector must still take an event and show
    // exactly that one.
    Files.write(file.toPath(), "[{\"mAppName\":".getBytes());
    assertThrows(RuntimeException.class, () -> collector.restoreFromCache());
    collector.enqueue(message("nav", "open"));
    assertEquals(1, firstAppEvents(collector.toJSON()).size());
  }

  @Test
  public void closedManagerRefusesOperations() throws Exception {
    AnalyticsEventManager manager = newManager(null, null, 1, 10);
    EventMessage message = message("nav", "open");
    manager.close();
    assertThrows(InvalidOperationException.class, () -> manager.enqueue(message));
    assertThrows(InvalidOperationException.class, () -> manager.dispatchEvents());
    assertThrows(InvalidOperationException.class, () -> manager.cacheCollectors());
    assertThrows(InvalidOperationException.class, () -> manager.IsCollectorsEmpty());
    // after close every call throws, a second close included.
    assertThrows(InvalidOperationException.class, () -> manager.close());
  }
}
