/*
 * Holds a bounded list of EventMessage objects, guarded by a single-permit semaphore, with atomic
 * flags that mirror whether the list is full or empty. To send, a caller first claims the send
 * flag through checkBlockedOnSendAndSet(true). dispatchEvents then turns the list into JSON with
 * toJSON and hands it to the CollectorDispatcher; on success, clear() empties the list, deletes
 * the cache file and drops the flag. cacheCollector writes the list as a JSON array to the
 * optional cache file, and the constructor reloads that file through restoreFromCache. Attempt,
 * failure, success and send-time counters feed the statistics getters.
 */
package com.gm.analytics.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

/**
 * EventCollector is used as repository for enqueued event messages
 * 
 * 
 */
public class EventCollector {

	private String mFramework = null;
	private String mVinPart = null;
	private String mDeviceId = null;
	private String mGuid = null;
	
	private Integer mFailedDispatches = Integer.valueOf(0);
	private Integer mDispatchAttempts = Integer.valueOf(0);
	private Integer mSuccessfullDispatches = Integer.valueOf(0);
	/**
	 * Sums elapsed milliseconds of successful sends only; a failed send adds nothing.
	 */
	private Long mSendTimeMilli = Long.valueOf(0);
	private String mClientVersion = null;

	public String getClientVersion() {
		return mClientVersion;
	}

	public final static Integer DEFAULT_QUEUE_SIZE = 50;

	private List<EventMessage> mEvents = new ArrayList<EventMessage>();

	private Integer mMaxEvents = DEFAULT_QUEUE_SIZE;
	/**
	 * One permit makes this a mutex over mEvents and the counter reads; it is not reentrant, so
	 * code holding it must not call toJSON, clear or restoreFromCache.
	 */
	private Semaphore mSem = new Semaphore(1);
	private File mCache = null;

	/**
	 * These flags let isFull and isEmpty answer without taking mSem; only filled() and clear()
	 * refresh them.
	 */
	private AtomicBoolean mFullQueue = new AtomicBoolean(false);
	private AtomicBoolean mBlockOnSend = new AtomicBoolean(false);
	private AtomicBoolean mEmpty = new AtomicBoolean(true);

	private CollectorDispatcher mSend = null;

	private final static Logger LOGGER = Logger.getLogger(EventCollector.class
			.getName());

	/**
	 * Recomputes both flags from the current list and must run under mSem. With mMaxEvents 50 and
	 * 50 events it sets full to true and empty to false.
	 */
	private boolean filled() {
		mFullQueue.set(this.mEvents.size() >= this.mMaxEvents);
		mEmpty.set(this.mEvents.isEmpty());
		return (this.mFullQueue.get());
	}

	/**
	 * Deletes the file only if it exists, and logs only when the delete succeeds.
	 */
	private void removeCache() {
		if(mCache!=null){
			if (mCache.exists() && mCache.delete()) {
				LOGGER.info(mCache.getName() + " cleared");
			}
		}
		else return;
	}

	public void setBlockOnSend(boolean block) {
		mBlockOnSend.set(block);
	}

	public boolean isBlockedOnSend() {
		return mBlockOnSend.get();
	}

	/**
	 * Requires the send flag to be set already and the collector to be non-empty, otherwise it
	 * throws DispatchException. The attempt counter rises before the send.
	 */
	public boolean dispatchEvents() throws InvalidArgumentException, InterruptedException,
			DispatchException {

		if (!isBlockedOnSend()) {
			throw new DispatchException("dispatcher fault, attempt to "
					+ "send while others can access collection data");
		}
		
		if (isEmpty()) {
			throw new DispatchException(
					"dispatcher fault, attempt to dispatch an empty collector");
		}

		this.mDispatchAttempts++;
		long start = System.currentTimeMillis();
		if (mSend.onSend(toJSON())) {
			// clear() also deletes the cache file and resets the send flag, and the elapsed time
			// below includes that work.
			this.clear();
			this.mSendTimeMilli += (System.currentTimeMillis() - start);
			this.mSuccessfullDispatches++;
			return true;
		}
		// On failure the events and the send flag are left as they were, so the same batch can be
		// retried or cached.
		this.mFailedDispatches++;
		return false;
	}
	
	
	public Integer getDispatchAttempts() throws InterruptedException{
		Integer val  = 0;
		
		this.mSem.acquire();
		val = mDispatchAttempts;
		this.mSem.release();
		return val;		
	}
	
	public Integer getFailedDispatches() throws InterruptedException{
		Integer val  = 0;
		
		this.mSem.acquire();
		val = mFailedDispatches;
		this.mSem.release();
		return val;		
	}
	
	public Integer getSuccessfullDispatches() throws InterruptedException{
		Integer val  = 0;
		
		this.mSem.acquire();
		val = this.mSuccessfullDispatches;
		this.mSem.release();
		return val;		
	}
	
	public Long getAverageOffboardTimeMilli() throws InterruptedException {
		Long val = 0L;
		
		this.mSem.acquire(); 
		
		// Uses whole-number division and gives -1 before any success; 250 ms over 3 successes
		// yields 83.
		val = mSuccessfullDispatches == 0 ? -1 : mSendTimeMilli / mSuccessfullDispatches;
		
		this.mSem.release();
		return val;
	}
		
	/**
	 * A null maxEvents becomes 50 and values of zero or below are rejected; framework, vinPart and
	 * deviceId are required, while guid and clientVersion may be null.
	 */
	EventCollector(Integer maxEvents, String framework, String vinPart, String deviceId, String guid, String clientVersion,
			CollectorDispatcher send, File cache) throws InvalidArgumentException, InterruptedException,
			IOException {
		if (maxEvents == null) {
			maxEvents = DEFAULT_QUEUE_SIZE;
		}
		if (maxEvents <= 0) {
			throw new InvalidArgumentException("zero length queue");
		}
		if (framework == null) {
			throw new InvalidArgumentException("framework not defined");
		}
		if (vinPart == null) {
			throw new InvalidArgumentException("vin part not defined");
		}
		if (deviceId == null) {
			throw new InvalidArgumentException("device id not defined");
		}
		
		this.mClientVersion = clientVersion;
		this.mGuid = guid;

		this.mCache = cache;
		this.mSend = send;
		// Runs before mMaxEvents is assigned below, so filled() during the load compares against
		// DEFAULT_QUEUE_SIZE.
		if (mCache != null) {
			restoreFromCache();
		}

		mFramework = framework;
		mVinPart = vinPart;
		mDeviceId = deviceId;
		mMaxEvents = maxEvents;
	}
	
	EventCollector(Integer maxEvents, String framework, String vinPart, String deviceId,
			CollectorDispatcher send, File cache) throws InvalidArgumentException, InterruptedException,
			IOException {		
		
		this(maxEvents, framework, vinPart, deviceId, null, null, send, cache);
		
	}

	/**
	 * Returns false when there is no cache file. It writes only if this call wins the send flag;
	 * if another caller holds the flag, it returns true without writing. An empty list writes
	 * nothing and leaves any existing file in place.
	 */
	public boolean cacheCollector() throws InterruptedException{
		if(mCache == null) return false;
		
		if(checkBlockedOnSendAndSet(true)){
			this.mSem.acquire();
			if (mEvents.isEmpty()) {
				mSem.release();
				setBlockOnSend(false);
				return true;
			}
			try {
				Gson gson = new Gson();
				// Opens with append off, so each dump replaces the previous file contents.
				FileWriter w = new FileWriter(mCache, false);
				w.write(gson.toJson(mEvents));
				w.close();
			} catch (IOException e) {
				// Releases both the permit and the send flag before returning, so later callers
				// are not locked out.
				mSem.release();
				setBlockOnSend(false);
				e.printStackTrace();
				return false;
			}
			mSem.release();
			LOGGER.info(
					"dumped "+mEvents.size()+" events to " + mCache.getName() + ".");
			setBlockOnSend(false);
		}
		return true;
	}
	
	/**
	 * The caller must hold mSem. The loaded array replaces mEvents outright, and the file is
	 * deleted afterward so the same events are not loaded twice. A missing file returns false.
	 */
	private boolean loadCache(File file) throws IOException {
		BufferedReader r;
		try {
			r = new BufferedReader(new FileReader(file));
			EventMessage[] cache = new GsonBuilder().create()
					.fromJson(r, EventMessage[].class);
			mEvents = new ArrayList<EventMessage>(Arrays.asList(cache));
			LOGGER.info(mEvents.size()+" events loaded from "
					+ file.getName());
			this.filled();
			this.removeCache();
			r.close();
			return true;

		} catch (FileNotFoundException e) {
			LOGGER.info(mCache.getName() + " empty");
			return false;
		}
	}

	/**
	 * The finally block returns the permit even when loadCache throws IOException.
	 */
	public boolean restoreFromCache() throws InterruptedException, IOException {
		if(mCache == null) return false;
		
		this.mSem.acquire();		
		try {
			return loadCache(mCache);
		} finally {
			this.mSem.release();
		}
	}

	/**
	 * Rejects the event once the list is already full; the flags are refreshed after the add. With
	 * a limit of 2, the second add sets full and the third throws CollectorFullException.
	 */
	public void enqueue(EventMessage event) throws InterruptedException,
			CollectorFullException, InvalidArgumentException {
		if(event == null){
			throw new InvalidArgumentException("event can't be null");
		}
		this.mSem.acquire();
		if (filled()) {
			this.mSem.release();
			throw new CollectorFullException();
		}
		this.mEvents.add(event);
		this.filled(); // update flag
		this.mSem.release();
	}

	public boolean isFull() throws InterruptedException {
		return mFullQueue.get();
	}

	public boolean isEmpty() throws InterruptedException {
		return mEmpty.get();
	}

	/**
	 * Changes the flag only from !val to val and returns whether this call made the change; with
	 * val true, a flag already set returns false.
	 */
	public boolean checkBlockedOnSendAndSet(boolean val) {
		return this.mBlockOnSend.compareAndSet(!val, (val));
	}
	
	/**
	 * Serialize staged event to JSON format for backend
	 * @throws InterruptedException 
	 * @throws InvalidArgumentException 
	 */
	public String toJSON() throws InvalidArgumentException, InterruptedException {

		// root
		EventCollectorGSONSerializerHelper json = new EventCollectorGSONSerializerHelper(mDeviceId, mFramework, mVinPart, mGuid, mClientVersion);

		// received events collection by application name
		Map<String, AppGSONSerializerHelper> appMap = new HashMap<String, AppGSONSerializerHelper>();

		AppGSONSerializerHelper jsonApp = null;
		EventMessage evt;
		// Groups events by app name; the first event seen for an app supplies its id and version.
		// Apps appear in order of first occurrence and events keep list order.
		this.mSem.acquire();
		for (Iterator<EventMessage> it = mEvents.iterator(); it.hasNext();) {
			evt = it.next();
			if (!appMap.containsKey(evt.getAppName())) {
				jsonApp = new AppGSONSerializerHelper(evt.getAppName(), evt.getAppId(),
						evt.getAppVersion());
				json.addApp(jsonApp);
				appMap.put(evt.getAppName(), jsonApp);
			} else {
				jsonApp = appMap.get(evt.getAppName());
			}
			jsonApp.addEvent(evt.getEvent());
		}
		// Only the walk over the list is locked; building the JSON string happens after the
		// release.
		this.mSem.release();
		return json.toJSON();
	}

	/**
	 * Also ends the send cycle by resetting the send flag; the flags are reset only when the list
	 * held something.
	 */
	private void clear() throws InterruptedException {
		mSem.acquire();
		
		if (!mEvents.isEmpty()) {
			mEvents.clear();
			mFullQueue.set(false);
			mEmpty.set(true);
		}
		if (mCache != null) {
			removeCache();
		}
		this.setBlockOnSend(false);
		mSem.release();
	}
}
