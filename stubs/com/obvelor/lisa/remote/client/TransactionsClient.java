package com.obvelor.lisa.remote.client;

import com.obvelor.lisa.remote.persist.PersistManager;
import com.obvelor.lisa.remote.plumbing.JMSInvocationException;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.Log;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the agent system's client of the Pathfinder transactions, kept in TRANSACTIONS. The agents'
 * VMs are not rebuilt: the socket tracker is only a state.
 */
public class TransactionsClient {
    private boolean socketTrackerInstalled;

    public void installSocketTracker(boolean andVerify) {
        socketTrackerInstalled = true;
        if (andVerify) Log.getLogger().info("Socket tracker installed: " + socketTrackerInstalled);
    }

    public void uninstallSocketTracker(boolean andVerify) {
        socketTrackerInstalled = false;
        if (andVerify) Log.getLogger().info("Socket tracker installed: " + socketTrackerInstalled);
    }

    public boolean isSocketTrackerInstalled() {
        return socketTrackerInstalled;
    }

    /** Store a client transaction with no run id and an empty run info */
    public TransactionFrame addClientTransaction(String stamp, String message, Object[] request, Object result,
            long elapsed) throws JMSInvocationException {
        return addClientTransaction(null, new HashMap(), stamp, message, request, result, elapsed);
    }

    /**
     * Store a root frame of category LISA whose id is the stamp; agent frames that carry the stamp hang below it
     *
     * @return The stored frame
     */
    public TransactionFrame addClientTransaction(String runID, Map runInfo, String stamp, String location,
            Object[] args, Object ret, long elapsed) throws JMSInvocationException {
        TransactionFrame frame = new TransactionFrame();
        Map values = frame.getValues();
        values.put("FRAME_ID", stamp);
        values.put("TRANSACTION_ID", stamp);
        values.put("CATEGORY", 90);
        values.put("METHOD", location);
        values.put("TIME", new Timestamp(System.currentTimeMillis()));
        values.put("DURATION", elapsed * 1000000L);
        values.put("ARGUMENTS", args == null ? null : Arrays.asList(args).toString());
        values.put("RESULT", ret == null ? null : ret.toString());
        values.put("RUN_ID", runID);
        values.put("RUN_INFO", runInfo == null ? null : runInfo.toString());
        try {
            store(frame);
        } catch (SQLException e) {
            throw new JMSInvocationException("Could not store the transaction " + stamp, e);
        }
        return frame;
    }

    /** Store the frame and every frame below it */
    public static void store(TransactionFrame frame) throws SQLException {
        Map values = frame.getValues();
        PersistManager.update("INSERT INTO TRANSACTIONS (" + String.join(", ", values.keySet()) + ") VALUES ("
                + String.join(", ", Collections.nCopies(values.size(), "?")) + ")",
                values.values().toArray());
        for (Iterator itr = frame.getChildren().iterator(); itr.hasNext(); ) {
            store((TransactionFrame) itr.next());
        }
    }

    /** @return Every frame of the transaction that holds the frame, by id, each with its children in order */
    private Map getTransactionFrames(String frameId) throws SQLException {
        Map frames = new LinkedHashMap();
        List rows = PersistManager.query("SELECT * FROM TRANSACTIONS WHERE TRANSACTION_ID ="
                + " (SELECT TRANSACTION_ID FROM TRANSACTIONS WHERE FRAME_ID = ?) ORDER BY TIME, FRAME_ID", frameId);
        for (Iterator itr = rows.iterator(); itr.hasNext(); ) {
            TransactionFrame frame = new TransactionFrame((Map) itr.next());
            frames.put(frame.getFrameId(), frame);
        }
        for (Iterator itr = frames.values().iterator(); itr.hasNext(); ) {
            TransactionFrame frame = (TransactionFrame) itr.next();
            TransactionFrame parent = (TransactionFrame) frames.get(frame.get("PARENT_ID"));
            if (parent != null) parent.getChildren().add(frame);
        }
        return frames;
    }

    /** @return The root frame of the transaction with every frame below it, or null when there is none */
    public TransactionFrame getRootFrameWithChildren(String transactionId) throws SQLException {
        return (TransactionFrame) getTransactionFrames(transactionId).get(transactionId);
    }

    /** @return The whole tree of the transaction that holds the frame, or null when there is none */
    public TransactionFrame getTransactionTree2(String frameId) throws SQLException {
        Map frames = getTransactionFrames(frameId);
        TransactionFrame frame = (TransactionFrame) frames.get(frameId);
        return frame == null ? null : (TransactionFrame) frames.get(frame.get("TRANSACTION_ID"));
    }

    /** @return For each frame found, the subtree that begins with it */
    public List getTransactionsTree(String[] frameIds) throws SQLException {
        List trees = new ArrayList();
        for (int i = 0; i < frameIds.length; i++) {
            Object frame = getTransactionFrames(frameIds[i]).get(frameIds[i]);
            if (frame != null) trees.add(frame);
        }
        return trees;
    }

    public List<String> getAllObservedStartingIps(Date from, Date to) {
        return getAllObservedValuesForColumn(from, to, "STARTING_IP", null, null, false);
    }

    public List<String> getAllObservedServiceIPs(Date from, Date to) {
        return getAllObservedValuesForColumn(from, to, "SERVICE_IP", null, null, false);
    }

    /** @return The distinct values of the column in frames from..to (null = open), matching likeExpr when given, sorted */
    public List<String> getAllObservedValuesForColumn(Date from, Date to, String column, String likeExpr,
            Object unused, boolean unused2) {
        StringBuffer sql = new StringBuffer("SELECT DISTINCT " + column + " FROM TRANSACTIONS WHERE " + column + " IS NOT NULL");
        List params = new ArrayList();
        PersistManager.and(sql, params, "TIME >= ?", from);
        PersistManager.and(sql, params, "TIME <= ?", to);
        PersistManager.and(sql, params, column + " LIKE ?", likeExpr);
        List<String> values = new ArrayList<String>();
        try {
            List rows = PersistManager.query(sql + " ORDER BY " + column, params.toArray());
            for (Iterator itr = rows.iterator(); itr.hasNext(); ) {
                values.add(String.valueOf(((Map) itr.next()).get(column)));
            }
        } catch (SQLException e) {
            Log.getLogger().error("Could not read the values of " + column, e);
        }
        return values;
    }

    /**
     * Find the transactions that hold a frame matching every given filter (null, "" or 0 = any; texts are
     * LIKE patterns), ordered by the time of their root, at most limitRows of them when limitRows > 0
     *
     * @param ids Filled with the ids offset..offset+limit-1
     *
     * @return How many transactions matched
     */
    public int getTransactionIds(List ids, int offset, int limit, Date from, Date to, String agentId, int catId,
            String clsExpr, String methExpr, String sessionExpr, long minNano, Object unused,
            String startingIpExpr, String serviceExpr, Object unused2, boolean asc,
            int limitRows) throws SQLException {
        StringBuffer sql = new StringBuffer("SELECT FRAME_ID FROM TRANSACTIONS WHERE FRAME_ID = TRANSACTION_ID"
                + " AND TRANSACTION_ID IN (SELECT TRANSACTION_ID FROM TRANSACTIONS WHERE 1 = 1");
        List params = new ArrayList();
        PersistManager.and(sql, params, "TIME >= ?", from);
        PersistManager.and(sql, params, "TIME <= ?", to);
        PersistManager.and(sql, params, "AGENT_ID = ?", agentId);
        PersistManager.and(sql, params, "CATEGORY = ?", catId == 0 ? null : catId);
        PersistManager.and(sql, params, "CLASSNAME LIKE ?", clsExpr);
        PersistManager.and(sql, params, "METHOD LIKE ?", methExpr);
        PersistManager.and(sql, params, "SESSION_ID LIKE ?", sessionExpr);
        PersistManager.and(sql, params, "DURATION >= ?", minNano == 0 ? null : minNano);
        PersistManager.and(sql, params, "STARTING_IP LIKE ?", startingIpExpr);
        PersistManager.and(sql, params, "SERVICE_IP LIKE ?", serviceExpr);
        sql.append(") ORDER BY TIME ").append(asc ? "ASC" : "DESC").append(", FRAME_ID");
        if (limitRows > 0) sql.append(" LIMIT ").append(limitRows);
        List rows = PersistManager.query(sql.toString(), params.toArray());
        for (int i = offset; i < rows.size() && i < offset + limit; i++) {
            ids.add(((Map) rows.get(i)).get("FRAME_ID"));
        }
        return rows.size();
    }

    /** The stand-in writes at once: there is nothing to flush */
    public void flushServerTransactions() throws JMSInvocationException {
    }
}
