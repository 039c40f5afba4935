/*
 * Lets concurrent requests take permits from, and return them to, one shared in-flight counter.
 */
package org.syrorio.doip.cluster.flowcontrol.core;

import java.util.concurrent.atomic.AtomicInteger;

import org.syrorio.doip.cluster.flowcontrol.FlowControl;

/**
 * At most threshold requests pass at once; a release never takes the count below zero.
 */
public class RateThresholdFlowControl implements FlowControl {
    private final int threshold;
    private final AtomicInteger inFlight = new AtomicInteger();

    public RateThresholdFlowControl(int threshold) {
        this.threshold = threshold;
    }

    @Override
    public boolean enableRequestPass() {
        int current;
        // If another thread changes the count between the read and the compare-and-set, the loop
        // rereads it and checks the threshold again, so racing callers cannot pass the limit. With
        // threshold 1, the first call moves 0 to 1 and the next call returns false.
        do {
            current = inFlight.get();
            if (current >= threshold) {
                return false;
            }
        } while (!inFlight.compareAndSet(current, current + 1));
        return true;
    }

    @Override
    public void maintainFlowControl() {
        inFlight.updateAndGet(n -> n > 0 ? n - 1 : 0);
    }
}
