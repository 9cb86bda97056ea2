package com.obvelor.lisa.remote.client;

import com.obvelor.lisa.remote.AgentInfo;
import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.persist.PersistManager;
import com.obvelor.lisa.remote.plumbing.JMSInvocationException;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Stand-in for the agent system's client of the broker; the broker is this VM, there when
 * lisa.pathfinder.url is set
 */
public class AgentClient {
    private static AgentClient instance;

    private final TransactionsClient transactionClient = new TransactionsClient();
    private final DiscoveryClient discoveryClient = new DiscoveryClient();

    /** @return The shared client, or null without a broker */
    public static synchronized AgentClient getInstance() {
        if (System.getProperty("lisa.pathfinder.url") == null) return null;
        if (instance == null) instance = new AgentClient();
        return instance;
    }

    public TransactionsClient getTransactionClient() {
        return transactionClient;
    }

    public DiscoveryClient getDiscoveryClient() {
        return discoveryClient;
    }

    /** @return The agents of AGENTS, as Long agent id to IAgentInfo */
    public Map getPersistedAgentInfos(Object filter) throws SQLException {
        Map agents = new HashMap();
        for (Iterator itr = PersistManager.query("SELECT * FROM AGENTS").iterator(); itr.hasNext(); ) {
            IAgentInfo agent = new AgentInfo((Map) itr.next());
            agents.put(agent.getGuid(), agent);
        }
        return agents;
    }

    /** @return The agent of that id, or null */
    public IAgentInfo getRemoteAgentInfo(long agentId) throws JMSInvocationException {
        try {
            return (IAgentInfo) getPersistedAgentInfos(null).get(agentId);
        } catch (SQLException e) {
            throw new JMSInvocationException("Could not read agent " + agentId, e);
        }
    }
}
