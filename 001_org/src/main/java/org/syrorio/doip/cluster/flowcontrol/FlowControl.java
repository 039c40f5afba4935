package org.syrorio.doip.cluster.flowcontrol;

/**
 * Request-rate limiter: a request asks for a permit before it is sent and gives it back after its
 * reply was handled.
 */
public interface FlowControl {
    boolean enableRequestPass();

    /**
     * Call once for each permit granted, after its reply was handled, or permits stay taken.
     */
    void maintainFlowControl();
}
