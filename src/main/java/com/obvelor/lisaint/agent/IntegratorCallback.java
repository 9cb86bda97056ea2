package com.obvelor.lisaint.agent;

import com.obvelor.lisaint.Integrator;

/**
 * Called by AgentIntegrator.getMatchingIntegrators for each matching transaction as soon as it is read
 */
public interface IntegratorCallback {
    /**
     * Called in the same order as the integrators are added to the result list.
     */
    void process(Integrator integrator);
}
