package com.gm.analytics.core;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

/*
 * background thread for forced dispatch and timer pushes of 
 * the current state of the analytics queue.
 */
public class DataDispatcher implements  Runnable{

  
  private BlockingQueue<EventCollector> mQueue = null;
  private List<EventCollector> mUnresolvedQueues = null;
  private AtomicBoolean mRunning = new AtomicBoolean(true);
  /**
   * Set by cancel and cleared by run once the queue has been drained.
   */
  private AtomicBoolean mCancel = new AtomicBoolean(false);
  /*
   * default number of attempts
   */
  public final static Integer MAX_SEND_ATTEMPTS = 3;
  /*
   * default wait period between attempts.
   */
  public final static Integer ATTEMPT_DELTA_MILLI = 5000;
  private Integer mMaxRetry = 0;
  private Integer mRetryDelta = 0;
  
  /*
   * static objects
   */
  private static final Logger LOGGER = Logger.getLogger(DataDispatcher.class.getName());
  
  DataDispatcher(BlockingQueue<EventCollector> queue, List<EventCollector> unresolvedQueues) {
    // The defaults are 3 attempts, 5000 ms apart.
    this(queue, unresolvedQueues, MAX_SEND_ATTEMPTS, ATTEMPT_DELTA_MILLI);
  };
  
  DataDispatcher(BlockingQueue<EventCollector> queue, List<EventCollector> unresolvedQueues, int maxSendRetry, int retryDelta) {
    mQueue = queue;
    mUnresolvedQueues = unresolvedQueues;
    mMaxRetry = maxSendRetry;
    mRetryDelta = retryDelta;
  }
  
  public Integer getMaxRetry() {
    return mMaxRetry;
  }
  
  public Integer getRetryDelta() {
    return mRetryDelta;
  }
  /**
   * Synchronized and thread safe way to stop the dispatch thread.
   */
  public void stop(){
    mRunning.set(false);
  }
  
  /**
   * pulsres the dispatcher to interrupted out of current attempt.  Useful
   * for events that are forced and user want to force it finished out.
   */
  public void cancel() {
    mCancel.set(true);
  }
  
  /**
   * removes current runtime state of queue in case of stop/cancel
   * or close.
   */
  private void cancelQueue() {
    /*
     * we must cancel as we don't know why this function was called.
     * anything on the queue should get removed and unblocked to free
     * resource.
     */
    try{
      // Each removed collector gets its blocked flag cleared, so enqueue can offer it to the queue
      // again. remove can still find the queue empty if another thread takes the last entry
      // between the two calls.
      while(!mQueue.isEmpty()) {
        mQueue.remove().setBlockOnSend(false);
      }
    }catch(NoSuchElementException e){
      e.printStackTrace();
    }
  }
  
  /**
   * attempts to resolve orphaned collectors.
   */
  private void retrySendUnresolvedCollectors() throws InterruptedException, InvalidArgumentException, DispatchException {
    // Null when the manager found no orphan files at startup.
    if(mUnresolvedQueues == null) {
      return;
    }
    /*
     * case we have unresolved queue. Lets try to get rid of these now that
     * we have a good send.  In the case of a failure we break out of 
     * the loop leaving the collectors in the list for processing. This
     * way we don't clutter the log file with error messages from a busted 
     * VM.
     */
    for(Iterator<EventCollector> itr = mUnresolvedQueues.iterator(); itr.hasNext();) {
      EventCollector collector = itr.next();
      // Marked while sending. The flag is cleared on both paths, and send clears it as well.
      collector.setBlockOnSend(true);
      if(send(collector)) {
        collector.setBlockOnSend(false);
        itr.remove();
      }else {
        /*
         * we failed to send the resolved collector so leave it and move
         * on.
         */
        collector.setBlockOnSend(false);
        // Stops at the first failure, leaving this orphan and all later ones in the list. This
        // method is only called after a successful send.
        break;
      }
    }

  }
  
  /**
   * send the collector off for dispatch.
   * 
   * @param collector
   *    {@link EventCollector} object that was filled to append their data after success.
   * @return
   *    if the events were dispatched.
   * @throws InterruptedException
   */
  private boolean send(EventCollector collector) throws InterruptedException, InvalidArgumentException, DispatchException {
    
    boolean dispatched = false;
   /*
    * try a certain amount of times unless we've been woke up.
    */
    for(int i = 0; i < mMaxRetry; i++) {
      // Makes up to mMaxRetry attempts. A failed attempt is followed by a sleep even when it was
      // the last, so a send that never succeeds takes at least 3 × 5000 = 15000 ms with the
      // defaults.
      dispatched = collector.dispatchEvents();
      /*
       * check for break
       */
      if(dispatched || !mRunning.get() || mCancel.get()) {
        break;
      }
      Thread.sleep(mRetryDelta);
    }
    
    if(!dispatched) {
      LOGGER.warning("could not dispatch events after " + getMaxRetry() + " attempts");
    }
    /*
     * exited loop so even if sent failed we should 
     * make it available for other threads to use.
     */
    collector.setBlockOnSend(false);
    
    return dispatched;
 }
  
 @Override
 public void run() {
   /*
    * contactenation of events and send off to
    * check if we have unresolved.
    */
   EventCollector collector = null;
   try {
     /*
      * while we are in a running state we should attempt to actively use the 
      * collector queue.
      */
     while(mRunning.get()){
       try {
         /*
          * check if we went to cancel the current run. 
          */
         if(mCancel.get()) {
           /*
            * we must cancel as we don't know why this function was called.
            * anything on the queue should get removed and unblocked to free
            * resource.
            */
           cancelQueue();
           // Cleared only after the drain, so a cancel that arrives during the drain is absorbed
           // by this pass.
           mCancel.set(false);
           // notifyAll needs this monitor. It wakes AnalyticsEventManager.dispatchEvents, which
           // waits on the same queue, and the continue releases the monitor as it leaves the
           // block.
           synchronized (mQueue) {
             /*
              * waiting threads will get unblocked.
              */
             mQueue.notifyAll();
             continue;
           }
         }
         /*
          * get the next collector off the queue if there is one. Timeout if 
          * there is none so we can check if we've been cancelled/stopped.
          */
         collector = mQueue.poll(1000, TimeUnit.MILLISECONDS);
         // Orphans are retried only after a queued collector has been sent successfully, so
         // nothing drains them while the queue stays empty.
         if(collector != null && send(collector)) {
           /*
            * now that we've dispatched properly we should send any unresolved
            * queues that are just hanging out there taking up space....
            */
           retrySendUnresolvedCollectors();

         }
       } catch (InvalidArgumentException e) {
         e.printStackTrace();
         
       } catch (DispatchException e) {
         e.printStackTrace();
         /*
          * case that it failed we should probably unblock it so we can continue to 
          * attempt to use it.
          */
         collector.setBlockOnSend(false);
       }
     }
   }catch (InterruptedException e) {
     // Restores the interrupt status. The loop is left and the queue is drained below.
     Thread.currentThread().interrupt();
   }
   /*
    * remove anything on the queue on exit as we know now longer trying
    * to service the collectors.
    */
   cancelQueue();
  }
}
