/*
 * Times each thread's path through named points and stores the milliseconds between consecutive
 * points. Each previous/current pair of points is an interned Section. Its durations go into a
 * RingBuffer of size 100, held in a static map that all threads share. start sets the thread's
 * starting point, and lap records a span. get, getSectionSet and removeSection read and prune the
 * shared map.
 */
package org.quatavex.marimite;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class Stopwatch {
	private final static int BUFFER_SIZE = 100;
	private final static ConcurrentMap<Section, RingBuffer> spanMap = new ConcurrentHashMap<Section, RingBuffer>();
	
	/**
	 * A thread that calls lap without start gets a stopwatch whose first point is "default", timed
	 * from its creation.
	 */
	private static ThreadLocal<Stopwatch> threadStopwatch = new ThreadLocal<Stopwatch>() {
        @Override
        protected synchronized Stopwatch initialValue() {
            return new Stopwatch("default");
        }
    };
    
	private long lastSplitTime = System.currentTimeMillis();
    
	private String lastPoint;


	Stopwatch(String startPoint) {
		lastPoint = startPoint;
	}
	    
	// lapImpl() should not throw any exceptions
	void lapImpl(String point) {
	    // Any failure, such as a point containing " - ", is swallowed before lastPoint or
	    // lastSplitTime changes.
	    try {   
		    long current = System.currentTimeMillis();
			final Section s = Section.getInstance(lastPoint, point);
			RingBuffer rb = spanMap.get(s);
			if(rb == null) {
				// putIfAbsent and then get make concurrent threads share one buffer per section.
				spanMap.putIfAbsent(s, new RingBuffer(BUFFER_SIZE, s));
				rb = spanMap.get(s);
			}
			// For example, start("a") at 1000 ms and then lap("b") at 1250 ms stores 250 under "a
			// - b", and "b" becomes the next start.
			rb.put(current - lastSplitTime);
			lastSplitTime = current;
			lastPoint = point;
		} catch (Throwable t) {}
	}
	
	// Throwing exceptions from start() is not allowed
	public static void start(String point){
		if(threadStopwatch == null)
			return;
		// Replaces the thread's stopwatch, so timing restarts from now at this point.
		threadStopwatch.set(new Stopwatch(point));
	}
		
	// Throwing exceptions from lap() is not allowed
	public static void lap(String point) {
		if(threadStopwatch == null)
			return;
		Stopwatch s = threadStopwatch.get();
		if(s != null)
			s.lapImpl(point);
	}
	
	/**
	 * Returns null for a section that has no recorded spans.
	 */
	static Long[] get(Section s) {
		RingBuffer b = spanMap.get(s);
		if(b == null)
			return null;
		else
			return b.getArray();
	}
	
	static String[] getSectionSet() {
		Set<String> ss = new HashSet<String>();
		for(Section s: spanMap.keySet())
			ss.add(s.toString());
		return ss.toArray(new String[ss.size()]);
	}
	
	static void removeSection(Section s) {
		// Removes only the buffer; the interned Section and its cached id remain.
		spanMap.remove(s);
	}
}
