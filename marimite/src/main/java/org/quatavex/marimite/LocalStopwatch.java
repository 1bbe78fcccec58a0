/*
 * Public wrapper that creates a Stopwatch for a starting point and forwards each lap call to its
 * lapImpl.
 */
package org.quatavex.marimite;

public class LocalStopwatch {
    private final Stopwatch stopwatch;
    
    public LocalStopwatch(String point){
        stopwatch = new Stopwatch(point);
    }
    
    /**
     * @param point point from where
     */
    public void lap(String point){
        stopwatch.lapImpl(point);
    }
}
