/*
 * Holds the counters and snapshot values that describe how events and dispatches have gone since
 * this object was built. The incr methods add one to running counts, while the set methods
 * overwrite values with totals worked out elsewhere. The getters turn these into rates and
 * percentages each time they are called. A percentage getter returns -1 when its guard count is
 * zero, so no division by zero happens.
 */
package com.gm.analytics.core;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashSet;

public class AnalyticsMetrics {

  /*
   * fields
   */
  private long mStartTimeMilli = System.currentTimeMillis();
  private Integer mEventsProcessed = 0;
  private Integer mEventsRecieved = 0;
  private Integer mExtraQueues = 0;
  private Integer mFailedDispatches = 0;
  private Integer mDispatchAttempts = 0;
  private Integer mSuccessfullDispatches = 0;
  private Integer mDroppedRequests = 0;
  private Long mAverageOffboard = 0L;
  private Integer mCollectorsUsed = 0;
  private Integer mCollectorsQueued = 0;
  private Integer mCurrentCollector = 0;
  /**
   * A set, so an app name added more than once is counted only once by getUniqueApps.
   */
  private HashSet<String> mUniqueApps = new HashSet<>();
  private Integer mFilledCollectors = 0;
  
  
  /**
   * 
   * @return
   *    received events per minute, or -1 if less than a minute has passed.
   */
  public int getEventsPerMinute() {
    // A rate is only reported once at least 60000 ms have passed since construction; before that
    // the result is -1.
    if((System.currentTimeMillis() - mStartTimeMilli) < 60000) {
      return -1;
    }
    // Example: 300 received events over 120000 ms gives 300 / 120000 * 60000 = 150 per minute, and
    // the int cast drops any fraction.
    return (int) (((float)mEventsRecieved / (System.currentTimeMillis() - mStartTimeMilli)) * 1000 * 60);
  }
  
  private static float round(double n, int precision){
    if(precision < 0)
      throw new IllegalArgumentException();

    // Going through Double.toString rounds the decimal text form, so HALF_UP turns 12.345 into
    // 12.35 at precision 2.
    BigDecimal bd = new BigDecimal(Double.toString(n));
    bd = bd.setScale(precision, RoundingMode.HALF_UP);
    return bd.floatValue();
  }

  public void setDispatchAttempts(Integer dispatchAttempts) {
    mDispatchAttempts = dispatchAttempts;
  }
  
  public void setCurrentCollector(int currentCollector) {
    this.mCurrentCollector = currentCollector;
  }
  
  public float getPercentEventFailure() {
    if(mEventsProcessed == 0) {
      return -1;
    }
    // Example: 3 dropped out of 40 received gives 3 / 40 * 100 = 7.5.
    return round((((float)mDroppedRequests / mEventsRecieved) * 100), 2);
  }
  
  public int getCurrentCollector() {
    return mCurrentCollector;
  }
  
  /**
   * 
   * @param collectorIndex
   *    index of a used collector; the highest index seen is kept.
   */
  public void setCollectorsUsed(Integer collectorIndex) {
    // Only the highest index seen is kept, and getCollectorsUsed adds one to turn it into a count,
    // so index 2 reports 3.
    mCollectorsUsed = Math.max(mCollectorsUsed, collectorIndex);
  }
  
  public void setSuccessfullDispatches(Integer successfullDispatches) {
    mSuccessfullDispatches = successfullDispatches;
  }
  
  public float getPercentFailure() {
    if(mDispatchAttempts == 0) {
      return -1;
    }
    
    // The failure rate is the complement of the success rate, so 87.5 percent success gives 12.5.
    return 100.f - getPercentSuccess();
  }
  
  public float getPercentSuccess() {
    if(mDispatchAttempts == 0) {
      return -1;
    }
    
    // Example: 7 successful dispatches out of 8 attempts gives 87.5.
    return round((((float)mSuccessfullDispatches / mDispatchAttempts) * 100), 2);
  }
  
  public void setFailedDispatchAttempts(Integer failedDispatches){
    mFailedDispatches = failedDispatches;
  }
  
  public void setAverageOffboardTimeMilli(Long ms) {
    mAverageOffboard = ms;
  }
  
  public void incrDroppedRequests() {
    mDroppedRequests++;
  }
  
  public Integer getDroppedRequests() {
    return mDroppedRequests;
  }
  
  public Integer getCollectorsUsed() {
    return mCollectorsUsed + 1;
  }
  
  public Long getAverageOffboardTimeMilli() {
    return mAverageOffboard;
  }
  
  public void incrDispatchAttempts() {
    mDispatchAttempts++;
  }
  
  public void incrFilledCollectors() {
    mFilledCollectors++;
  }
  
  public void incrEventsProcessed() {
    mEventsProcessed++;
  }
  
  public void incrEventsReceived() {
    mEventsRecieved++;
  }
  
  public void incrExtraQueues() {
    mExtraQueues++;
  }
  
  public Integer getEventsRecieved() {
    return mEventsRecieved;
  }
  
  public Integer getExtraQueues() {
    return mExtraQueues;
  }
  
  public Integer getFailedDispatchAttempts() {
    return mFailedDispatches;
  }
  
  public Integer getDispatchAttempts() {
    return mDispatchAttempts;
  }
  
  public void setCollectorsInOffboardQueue(int collectorsInOffboardQueue) {
    this.mCollectorsQueued = collectorsInOffboardQueue;
  }
  
  public int getCollectorsInOffboardQueue() {
    return mCollectorsQueued;
  }
  
  public Integer getEventsProcessed() {
    return mEventsProcessed;
  }
  
  /**
   * adds a new appID to this metrics report.
   * 
   * @param appName
   *    the app identifier to append.
   */
  public void addApp(String appName) {
    mUniqueApps.add(appName);
  }
  
  public Integer getUniqueApps() {
    return mUniqueApps.size();
  }
  
  public Integer getFilledCollectors() {
    return mFilledCollectors;
  }
  
  /**
   * Package-private, so instances come only from classes in this package, and the start time is
   * taken at construction.
   */
  AnalyticsMetrics() {}
  
}
