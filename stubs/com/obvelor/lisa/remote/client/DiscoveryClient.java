package com.obvelor.lisa.remote.client;

import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.persist.PersistManager;
import com.obvelor.lisa.remote.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Stand-in for the agent system's discovery client; the agents' VM is this VM
 */
public class DiscoveryClient {
    /** @return The agent's AGENT_STATS rows from..to (null = open), oldest first, each a Map of column to value */
    public List getStatistics(IAgentInfo agent, Date from, Date to) {
        StringBuffer sql = new StringBuffer("SELECT * FROM AGENT_STATS WHERE AGENT_ID = ?");
        List params = new ArrayList();
        params.add(agent.getGuid());
        PersistManager.and(sql, params, "TIME >= ?", from);
        PersistManager.and(sql, params, "TIME <= ?", to);
        try {
            return PersistManager.query(sql + " ORDER BY TIME", params.toArray());
        } catch (SQLException e) {
            Log.getLogger().error("Could not read agent statistics", e);
            return new ArrayList();
        }
    }

    /** @return The source of the class from the class path, or null when there is none */
    public String getClassSrc(IAgentInfo agent, String className, boolean unused) throws IOException {
        InputStream in = getClass().getClassLoader().getResourceAsStream(className.replace('.', '/') + ".java");
        if (in == null) return null;
        try {
            return new String(in.readAllBytes(), "UTF-8");
        } finally {
            in.close();
        }
    }
}
