/*
 * Wraps the commons-lang StopWatch so that starting takes one call and stopping and reading take
 * another. Stopping a watch that was never started throws.
 */
package com.talnolio.ls.util;

import org.apache.commons.lang3.time.StopWatch;

public class StopWatchUtil {

    public static StopWatch createAndStartStopWatch() {
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        return stopWatch;
    }

    /**
     * @return the elapsed time in ms
     */
    public static long stopAndGetTime(StopWatch stopWatch) {
        stopWatch.stop();
        return stopWatch.getTime();
    }
}
