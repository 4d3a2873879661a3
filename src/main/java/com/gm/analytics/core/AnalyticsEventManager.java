package com.gm.analytics.core;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

/*
 * public api of the library. This is a Queue implementation that stores events.
 */
public class AnalyticsEventManager {
  /*
   * The list contains collectors that will hold our events.  Collectors will
   * be used in round robin fashion and do not gaurentee order.  
   */
  private List<EventCollector> mCollectors = new ArrayList<>();
  /**
   * Format 1 is used when no guid and clientVersion are given; the constructor switches to 2 when
   * both are.
   */
  public static final int DEFAULT_FORMAT_VERSION = 1;
  
  /**
   * Static, so every manager in the process shares it. The most recently constructed manager
   * decides the version, and Event constructors read it when checking sid.
   */
  private static int sFormatVersion = DEFAULT_FORMAT_VERSION;
  /*
   * Index of current collector. 
   */
  private int mCurrentCollector = 0;
  
  public static int getVersion() {
    return sFormatVersion;
  }
  public static void setVersion(int value) {
    sFormatVersion = value;
  }
  private AnalyticsMetrics mMetrics = new AnalyticsMetrics();
  /*
   * once the current collector is full it is added to the collector queue for
   * dispatch by the dispatch thread.  Collector will need to know if there is a 
   * current reference to it who is trying to add to it. If there is they should
   * block and either wait until it tells them it is ready to be queued or 
   * time out and attempt to fill a new one. 
   */
  private BlockingQueue<EventCollector> mCollectorQueue = null;
  
  /*
   * when disk cache returns orphans they are added to this orphans list to get
   * dispatched. the dispatcher checks this list after it has succesffully sent
   * a filled up queue.  It removes the collector from the orphans list and 
   * attempts to dispatch.  It may lastly permanently fail at which point it 
   * will break out of that sub loop without removing and continue with checking 
   * for events that have filled a queue. 
   */
  private List<EventCollector> mOrphanedCollectors = null;
  /*
   * referneces to other threads that we hold.
   */
  private Thread mDispatchThread = null;
  
  /*
   * pointer to the implementation of the dispatch to unblock an event sent for
   * wait(timeout) so user doesn't have to wait for timeout period.
   */
  private DataDispatcher mDispatcher = null;
  /*
   * flags
   */
  private AtomicBoolean mClosed = new AtomicBoolean(false);
  private AtomicBoolean mVerbose = new AtomicBoolean(false);

  /*
   * final flags
   */
  private static final String BASE_CACHE_FILENAME = "cache";
  
  /*
   * static fields
   */
  private static final Logger LOGGER = Logger.getLogger(AnalyticsEventManager.class.getName());

  /**
   * enables or disables verbose debuging output to log output.
   * 
   * @param value
   */
  public void setVerbose(boolean value) {
    mVerbose.set(value);
  }
  
  /**
   * checks if this event manager will log or not
   * 
   * @return if this object is prints verbose information.
   */
  public boolean isVerbose(){
    return mVerbose.get();
  }
  /**
   * queries this AnaltycisEventManager for various metrics
   * such as success/failure rate to the analytics platform.
   * 
   * @return {@link AnalyticsMetrics} object.
   */
  public AnalyticsMetrics getMetrics() throws InterruptedException {
    // Totals are rebuilt from the collectors on every call, so the metrics object reflects the
    // current collector counters instead of adding to earlier results.
    Integer attempts = 0;
    Integer failedAttempts = 0;
    Integer successfulAttempts = 0;
    Integer avgCounter = 0;
    Long totalOffboardTime = 0L;
    for(int i = 0; i < mCollectors.size(); i++){
      attempts += mCollectors.get(i).getDispatchAttempts();
      failedAttempts += mCollectors.get(i).getFailedDispatches();
      // A negative average means the collector has none to report, so it is left out of both the
      // sum and the count.
      if(mCollectors.get(i).getAverageOffboardTimeMilli() >= 0) {
        totalOffboardTime += mCollectors.get(i).getAverageOffboardTimeMilli();
        avgCounter++;
      }
      successfulAttempts += mCollectors.get(i).getSuccessfullDispatches();
    }
    
    mMetrics.setDispatchAttempts(attempts);
    mMetrics.setFailedDispatchAttempts(failedAttempts);
    mMetrics.setSuccessfullDispatches(successfulAttempts);
    mMetrics.setCollectorsInOffboardQueue(mCollectorQueue.size());
    mMetrics.setCurrentCollector(mCurrentCollector);

    // set the average offboard time in metrics based on our averages we got
    // from each collector and the number of collectors that reported one.
    mMetrics.setAverageOffboardTimeMilli(avgCounter > 0 ? (long) ((float) totalOffboardTime / avgCounter) : -1L);
    return mMetrics;
  }
  

  /**
   * create this version of the analytics event manager using the default format versin of mosts recent.
   * 
   * @param app
   *    {@link Event}
   * @param appV
   *    {@link Event}
   * @param appID
   *    {@link Event}
   * @param guid
   *    used as the unique sender id
   * @param clientVersion
   *    used as the version control number for ont with the same guid
   * @param dispatcher
   *    implementation of {@link CollectorDispatcher} interface for handling bulk event data operations.
   * @param rootCacheDirectory
   *    the directory where the collector objects should be saved off to.  these objects are serialized
   *    and could become orphaned.  
   * @param collectorCount
   *    the number of event collectors to maintain for queuing up different events.
   * @throws Exception
   *    if there is any error when trying to start up or construct an EventCollector. 
   */
  public AnalyticsEventManager(String app, String appV, String appID, String guid, String clientVersion, CollectorDispatcher dispatcher, File rootCacheDirectory, Integer collectorCount) throws Exception {
    // Passes null for capacity, attempts and retry delta. The dispatcher falls back to its
    // defaults when either attempts or delta is null.
    this(app, appV, appID, guid, clientVersion, dispatcher, rootCacheDirectory, collectorCount, null, null, null);
  }
  
  /**
   * 
   * This constructor allows for more precise control over what version of the 
   * {@link EventCollector} is used. 
   * @param app
   * @param appV
   * @param appID
   * @param guid
   *    used as the unique sender id
   * @param clientVersion
   *    used as the version control number for ont with the same guid
   * @param dispatcher
   *    implementation of {@link CollectorDispatcher} interface for handling bulk event data operations.
   * @param rootCacheDirectory
   * @param collectorCount
   * @param collectorCapacity
   * @param dispatchAttempts
   * @param dispatchRetryDeltaMilli
   * @throws InvalidArgumentException
   * @throws IOException
   * @throws InterruptedException
   */
  public AnalyticsEventManager(String app, String appV, String appID, String guid, String clientVersion, CollectorDispatcher dispatcher, File rootCacheDirectory, Integer collectorCount, Integer collectorCapacity, Integer dispatchAttempts, Integer dispatchRetryDeltaMilli) throws InvalidArgumentException, IOException, InterruptedException {
    /*
     * sanity checks
     */
    if(dispatcher == null) {
      throw new InvalidArgumentException("missing send directive");
    }
    // isDirectory is already false for a path that does not exist.
    if(rootCacheDirectory == null || (!rootCacheDirectory.isDirectory() || !rootCacheDirectory.exists())) {
      throw new InvalidArgumentException("invalid directory");
    }
    if(collectorCount == null || (collectorCount <= 0)) {
      throw new InvalidArgumentException("there must be more than zero collectors");
    }
    
    // guid and clientVersion must be both set or both null.
    if((guid != null && clientVersion == null) || guid == null && clientVersion != null) {
      throw new InvalidArgumentException("attempt to use V2 but either guid or clientVersion were null");
    }
    
    /*
     * if we don't get both a guid and clientID we will revert to using the 
     * old DEFAULT_FORMAT_VERSION which is typically 1.
     */
    if(guid != null) {
      // Having both selects format 2. This changes the static version for every Event built
      // afterward, including events meant for other managers.
      setVersion(2);
    }else {
      setVersion(DEFAULT_FORMAT_VERSION);
    }
    
    /*
     * create collectors in the file directory and hold on to all of them by
     * adding them to our list of collectors.  Size is predetermined at
     * collectorCount. 
     */
    int i = 0;
    File f;
    for(; i < collectorCount; i++) {
      
      // Collector i always uses the file cache_<i> in the canonical cache directory, e.g. cache_0
      // to cache_2 for three collectors, so the same path is reused across runs.
      f = new File(rootCacheDirectory.getCanonicalFile() + File.separator + BASE_CACHE_FILENAME + "_" + String.valueOf(i));
      mCollectors.add(new EventCollector(collectorCapacity, app, appID, appV, guid, clientVersion, dispatcher, f));
    }
    
    // Capacity equals the collector count, so every collector can sit in the dispatch queue at
    // once.
    mCollectorQueue = new LinkedBlockingDeque<EventCollector>(collectorCount);
    
    /*
     * in the case that we have orphans from previous that we couldn't identify 
     * either due to garbage collection or something else we should scan an
     * report how many there are and add them to the list of eabled collectors
     * if we can 
     */
    /*
     * check for orphaned collectors that got serialized and could not 
     * identify them.  This is typically the cause of garbage collection 
     * or something that results ins java.io.FileNotFound exception because
     * the location we're is pooiting at does't exist or is removed. 
     */
    for(; i < 99; i++) {
      
      /*
        * get orphaned collectors 
        */
       if((f = new File(rootCacheDirectory.getCanonicalFile() + File.separator + BASE_CACHE_FILENAME + "_" + String.valueOf(i))).exists()) {
         // Reached only for existing cache_<i> files with i from collectorCount to 98, e.g.
         // cache_3 to cache_98 for three collectors; no live collector uses these files. The list
         // is created lazily and stays null when no such file exists, so every user of it checks
         // for null.
         if(mOrphanedCollectors == null) {
           mOrphanedCollectors = new ArrayList<EventCollector>(collectorCount);
         }
         mOrphanedCollectors.add(new EventCollector(collectorCapacity, app, appID, appV, guid, clientVersion, dispatcher, f));
         mMetrics.incrExtraQueues();
       } 

    }
    /*
     * if dispatch attempts is null or dispatchRetryDeltaMilli is null then use 
     * default.
     */
    if(dispatchAttempts != null && dispatchRetryDeltaMilli != null) {
      // Custom retry settings apply only when both values are given. Otherwise the defaults of 3
      // attempts and 5000 ms are used.
      mDispatcher = new DataDispatcher(mCollectorQueue, mOrphanedCollectors, dispatchAttempts, dispatchRetryDeltaMilli);
    }else {
      mDispatcher = new DataDispatcher(mCollectorQueue, mOrphanedCollectors);
    }
    
    mDispatchThread = new Thread(mDispatcher);
    // The dispatch thread runs from construction onward, and only close stops it.
    mDispatchThread.start();
  }
  
  private boolean isClosed() {
    return mClosed.get();
  }
  
  private void setClosed(boolean value) {
    mClosed.set(value);
  }
  
  /**
   * forces a dispatch of the given collector if it holds events.
   * 
   * @param collector
   * @return
   *    true if the collector was dispatched or is empty.
   * @throws InterruptedException
   * @throws InvalidArgumentException
   * @throws DispatchException
   */
  private boolean dispatchCollector(EventCollector collector) throws InterruptedException, InvalidArgumentException, DispatchException {
    /*
     * if our collector has events we need to mark it non waitable
     * and inactive.
     */
    if(!collector.isEmpty()) {
      // Dispatches only when this test passes, which is the same test enqueue uses before queuing
      // a collector. When it fails, a non-empty collector counts as not dispatched.
      if(collector.checkBlockedOnSendAndSet(true)) {
          try {
            return collector.dispatchEvents();
          } finally {
            // Cleared in finally, so an exception from dispatchEvents does not leave the collector
            // marked.
            collector.setBlockOnSend(false);
          }
      }
    }else if(collector.isEmpty()) {
      return true;
    }
    return false;
  }
  
  /**
   * call once at end of use and before removing AnlyticsEventManager from memory. If the user object
   * is not closed properly there could be data loss as dispatcher thread will not get shutdown and attempt
   * a graceful exit. This is looking like this should be called on shutdown hook
   * 
   * @throws InterruptedException
   *    if thread is interrupted by system
   * @throws InvalidOperationException
   *    if this object is already closed
   */
  public void close() throws InterruptedException, InvalidOperationException {
    /*
     * put in this check just to be consistent we could just allow
     * this to be called multiple times without crashing the DataDispacher
     * thread.
     */
    if(isClosed()) {
      // Closing twice is an error. On the first close the dispatcher is stopped and then joined
      // for at most retryDelta × (maxRetry - 1) ms, which is 10000 ms with the defaults. With
      // maxRetry 1 the product is 0, and join(0) waits without limit. Caching runs before the
      // closed flag is set because cacheCollectors throws once the manager is closed.
      throw new InvalidOperationException("this AnalyticsEventManager has already been closed");
    }
    /*
     * shut it down
     */
    mDispatcher.stop();
    
    /*
     * wait for it to complete its retry loop.
     */
    mDispatchThread.join(mDispatcher.getRetryDelta() * (mDispatcher.getMaxRetry() - 1));
    
    /*
     * cache our collector values. This writes them all to disc in the given 
     * working directory.
     */
    if(!cacheCollectors() && isVerbose()) {
      LOGGER.warning("cache failure on close, could not update cache");
    }
    
    /*
     * mark the object as closed.
     */
    setClosed(true);
  }
  
  /**
   * 
   * @return
   *    true if none of the collectors hold events.
   * @throws InterruptedException
   * @throws InvalidOperationException
   */
  public boolean IsCollectorsEmpty() throws InterruptedException, InvalidOperationException {
    if(isClosed()) {
      throw new InvalidOperationException("can't check collector statuses, this AnalyticsEventManager is closed");
    }
    for(int i = 0; i < mCollectors.size(); i++) {
      if(!mCollectors.get(i).isEmpty()) {
        return false;
      }
    }
    return true;
  }
  
  /**
   * method to cache collectors to disc via serialization.  This is typically
   * called for the stops cases.
   * 
   * @throws InterruptedException
   * @throws InvalidOperationException
   */
  public boolean cacheCollectors() throws InterruptedException, InvalidOperationException {
    
    if(isClosed()) {
      throw new InvalidOperationException("can't cache collectors, this AnalyticsEventManager is closed");
    }
    
    boolean retval = true;
    /*
     * attempt to cache all of them
     */
    for(int i = 0; i < mCollectors.size(); i++) {
      // A failure is recorded but does not stop the loop, so every collector still gets a chance
      // to be written.
      if(!mCollectors.get(i).cacheCollector()) {
        retval = false;
      }
    }
    /*
     * attempt to cache orphans that have not been resolved.
     */
    if(mOrphanedCollectors != null) {
      for(int i = 0; i < mOrphanedCollectors.size(); i++) {
        if(!mOrphanedCollectors.get(i).cacheCollector()) {
          retval = false;
        }
      }
    }
    
    return retval;
  }
  
  /**
   * Task to synchronously and gracefully shutdown the current analytics state. 
   * wait until dispatch attempts have been made before continuing to issue events
   * that could be rejected or dropped.
   * 
   * @return
   *    if events were properly dispatched.
   * @throws InterruptedException
   *    if thread is interrupted by system
   * @throws InvalidArgumentException
   *    if argument to function is not valid.
   * @throws InvalidOperationException
   *    if this object has been closed.
   */
  public boolean dispatchEvents() throws InterruptedException, InvalidArgumentException, DispatchException, InvalidOperationException {
    if(isClosed()) {
      throw new InvalidOperationException("can't dispatch events, this AnalyticsEventManager is closed");
    }
    /*
     * breaks threads out of retry loop after we notify all to retry in progress.
     * typically done to force a dispatch right away.
     */
    if(!mCollectorQueue.isEmpty()) {
      // Sets the cancel flag. The dispatch thread then drains the queue, clears each collector's
      // flag and calls notifyAll on this queue.
      mDispatcher.cancel();
      synchronized(mCollectorQueue) {
        // Woken by that notifyAll or after retryDelta × (maxRetry - 1) ms, which is 10000 ms with
        // the defaults. A computed timeout of 0 waits without limit.
        mCollectorQueue.wait(mDispatcher.getRetryDelta() * (mDispatcher.getMaxRetry() - 1));
      }
    }
    
    for (EventCollector collector : mCollectors) {
      // Stops at the first collector that cannot be dispatched. Later collectors and all orphans
      // are left for the next call.
      if(!dispatchCollector(collector)) {
        return false;
      }
    }
    /*
     * check for orphaned collectors and attempt to cleanup if we were previously 
     * unable to do so.
     */
    if(mOrphanedCollectors != null) {
      Iterator<EventCollector> itr = mOrphanedCollectors.iterator();
      while(itr.hasNext()) {
        // An orphan is removed only after dispatchCollector returns true, which also holds for an
        // empty orphan.
        if(!dispatchCollector(itr.next())) {
          return false;
        }
        /*
         * remove because it was forced dispatched properly and now in server.
         */
        itr.remove();
      }
    }    
    return true;
  }
  
  /**
   * pushes/queues a new event to the incoming pool.   Goes through use
   * of round robin selection.  Starts from last and rotates selected collector.
   * 
   * @param event
   *    instance of {@link EventMessage}
   * @return
   *    if event was added to collector or not.
   * @throws InterruptedException
   * @throws InvalidArgumentException
   */
  public synchronized boolean enqueue(EventMessage event) throws InterruptedException, InvalidArgumentException, InvalidOperationException {
    if(isClosed()) {
      throw new InvalidOperationException("can't enqueue a new event, this AnalyticsEventManager is closed");
    }
    boolean enqueued = false;
    // Received and app counts are taken before any collector is tried, so they include events that
    // end up dropped.
    mMetrics.incrEventsReceived();
    mMetrics.addApp(event.getAppName());
    /*
     * attempt to add to existing collector.  If it is full we will put
     * it in the queue for dispatch thread to operate on it.  round robin 
     * until we are enqueued. 
     */
    for(int i = 0; i < mCollectors.size(); i++) {
      /*
       * when we add an event it will throw collector full. Move on to the
       * next collector and try again. 
       */
      try {
        // Makes at most one attempt per collector, starting at mCurrentCollector. The index
        // advances only past a full collector, e.g. from 2 to 0 with three collectors, so events
        // keep going to one collector until it fills. After a pass where all are full, the index
        // is back where it started.
        mCollectors.get(mCurrentCollector).enqueue(event);
        mMetrics.setCollectorsUsed(mCurrentCollector);
        enqueued = true;
        if(isVerbose()) {
          LOGGER.info("event pushed to collector(" + mCurrentCollector + ")");
        }
        mMetrics.incrEventsProcessed();
        break;
        
      }catch (CollectorFullException e) {
        // Counted on every full report, so a collector that stays full is counted again for each
        // event that reaches it.
        mMetrics.incrFilledCollectors();
        if(isVerbose()) {
          LOGGER.info("collector( " + mCurrentCollector + ") is full");
        }
        // A collector is handed to the dispatch queue only when this test passes.
        if(mCollectors.get(mCurrentCollector).checkBlockedOnSendAndSet(true)) {
          /*
           * check if its in the queue right now, if not put it in there.
           */
          if(!mCollectorQueue.offer(mCollectors.get(mCurrentCollector))) {
            // The queue holds at most collectorCount entries. When offer is refused the flag is
            // cleared again, so a later full report can retry the queuing.
            mCollectors.get(mCurrentCollector).setBlockOnSend(false);
          }
          
        }
        /*
         * round robin to next collector
         */
        mCurrentCollector = ((mCurrentCollector + 1) < mCollectors.size() ? mCurrentCollector + 1 : 0);
      }
    }
    if(!enqueued) {
      /*
       * every collector was full, so the event is dropped.
       */
      mMetrics.incrDroppedRequests();
    }
    return enqueued;
  }
 
}
