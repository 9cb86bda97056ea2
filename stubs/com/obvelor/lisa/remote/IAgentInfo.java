package com.obvelor.lisa.remote;

/**
 * Stand-in for the agent system's description of an agent
 */
public interface IAgentInfo {
    String getName();

    String getMachine();

    /** @return The agent id */
    long getGuid();

    void setConsole(boolean console);
}
