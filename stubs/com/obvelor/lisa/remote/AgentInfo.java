package com.obvelor.lisa.remote;

import java.util.Map;

/**
 * Stand-in for the agent system's description of an agent: a row of AGENTS
 */
public class AgentInfo implements IAgentInfo {
    private final long guid;
    private final String name;
    private final String machine;
    private boolean console;

    /** @param row The AGENT_ID, NAME and MACHINE of the agent */
    public AgentInfo(Map row) {
        this.guid = Long.parseLong(String.valueOf(row.get("AGENT_ID")));
        this.name = (String) row.get("NAME");
        this.machine = (String) row.get("MACHINE");
    }

    public String getName() {
        return name;
    }

    public String getMachine() {
        return machine;
    }

    public long getGuid() {
        return guid;
    }

    public void setConsole(boolean console) {
        this.console = console;
    }
}
