package com.obvelor.lisaint.agent;

import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.capture.Ticket;
import com.obvelor.lisa.remote.capture.TicketNotifier;
import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.client.TicketsClient;
import com.obvelor.lisa.remote.client.TransactionsClient;
import com.obvelor.lisa.remote.persist.PersistManager;
import com.obvelor.lisa.remote.persist.Sink;
import com.obvelor.lisa.remote.plumbing.JMSConnectionConstants;
import com.obvelor.lisa.remote.plumbing.JMSConsoleClient;
import com.obvelor.lisa.remote.plumbing.JMSInvocationException;
import com.obvelor.lisa.remote.plumbing.JMSMethodInvocation;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.ImportExport;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisaint.CompInfo;
import com.obvelor.lisaint.Integrator;
import com.obvelor.lisaint.LoggedResultSet;
import com.obvelor.lisaint.LoggedSql;
import com.obvelor.lisaint.utils.DoNotUseThisStrUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static facade over the agent, transactions and tickets clients. Transaction methods return null
 * or 0 when no agent client exists, instead of throwing. Most database failures are logged or
 * printed, and a default value is returned.
 */
public class AgentIntegrator {
    /**
     * The number of nanoseconds in a millisecond
     */
    public final static int NANOS2MILLIS = 1000000;

    static {
        // Runs once, the first time the class is used, before any client is obtained through it.
        setConsoleProcess();
    }

    //it is a 'static use only' class
    private AgentIntegrator() {
    }

    private static void setConsoleProcess() {
        // Both settings are made before the remote call below, so that call runs with them in
        // effect.
        PersistManager.setBuildClassloader(false);
        JMSConnectionConstants.setConsoleProcess();

        try {
            // The string is evaluated on the remote side, and the sink it returns is adopted
            // locally by name. A null sink leaves the local sink as it was. An invocation failure
            // is only printed, so loading this class never fails because of it.
            JMSMethodInvocation jmi = new JMSMethodInvocation("return PersistManager.getNetworkSink();");
            Sink sink = (Sink) JMSConsoleClient.invoke(jmi);
            if (sink != null) {
                PersistManager.setRuntimeDefinedSink(sink.toString());
            }
        } catch (JMSInvocationException e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when an agent client instance exists. Each call with no client also logs at info
     * level.
     */
    public static boolean isAvailable() {
        return getAgentClient() != null;
    }

    /**
     * Install the socket tracker in the remote VM
     */
    public static void installTrackingSocket(boolean andVerify) {
        TransactionsClient client = getTransactionsClient();
        if (client == null) return;

        client.installSocketTracker(andVerify);
    }

    /**
     * Un-Install the socket tracker in the remote VM
     */
    public static void uninstallTrackingSocket(boolean andVerify) {
        TransactionsClient client = getTransactionsClient();
        if (client == null) return;

        client.uninstallSocketTracker(andVerify);
    }

    /**
     * Return a new transaction with default runId and runinfo
     *
     * @param stamp   The stamp we saw the invocation on
     * @param message The message we saw
     * @param request The request of the invocation or null
     * @param result  The object returned from the invocation or null
     * @param elapsed The amount of time that invoking this method took
     *
     * @return The new transaction or null if we are not properly initialized or the new transaction could not be created
     */
    public static TransactionFrame addClientTransaction(String stamp, String message, Object request[], Object result, long elapsed) {
        TransactionsClient client = getTransactionsClient();
        if (client == null) return null;

        TransactionFrame frm = null;
        try {
            frm = client.addClientTransaction(stamp, message, request, result, elapsed);
        } catch (JMSInvocationException e) {
            Log.getLogger().error("Could not create Client Transaction in Pathfinder: " + e.getMessage(), e);
        }
        return frm;
    }

    /**
     * Return a new transaction with given runId and runinfo
     *
     * @param runID         The run id we are being called by
     * @param runInfo       The run info of the running test case
     * @param eventStamp    The stamp we saw the invocation on
     * @param eventLocation The message we saw
     * @param methodArgs    The request of the invocation or null
     * @param returnValue   The object returned from the invocation or null
     * @param ellapseTime   The amount of time that invoking this method took
     *
     * @return The new transaction or null if we are not properly initialized or the new transaction could not be created
     */
    public static TransactionFrame addClientTransaction(String runID, Map runInfo, String eventStamp, String eventLocation, Object[] methodArgs, Object returnValue, long ellapseTime) {
        TransactionsClient client = getTransactionsClient();
        if (client == null) return null;

        TransactionFrame frm = null;
        try {
            frm = client.addClientTransaction(runID, runInfo, eventStamp, eventLocation, methodArgs, returnValue, ellapseTime);
        } catch (JMSInvocationException e) {
            Log.getLogger().error("Could not create Client Transaction in Pathfinder: " + e.getMessage(), e);
        }
        return frm;
    }

    /**
     * Get the integrator representation of the subtree that begins with the transaction Frame
     *
     * @param frameId The id of the new parent transaction we want the Integrator from
     *
     * @return The Integrator representation of the subtree that begins with the transaction
     */
    public static Integrator getIntegratorFromParentFrame(String frameId) {
        TransactionsClient client = getTransactionsClient();
        if (client == null) return null;

        List transactions;
        try {
            transactions = client.getTransactionsTree(new String[]{frameId});
        } catch (SQLException e) {
            Log.getLogger().error("Error getting transactions from Pathfinder DB: " + e.getMessage(), e);
            return null;
        }

        // A null or empty result is only logged at debug level and yields null.
        if (transactions == null || transactions.size() == 0) {
            Log.getLogger().debug("Found no transaction for the frame: " + frameId);
            return null;
        }
        // More than one result is logged as an error, and the first one is still used.
        if (transactions.size() > 1)
            Log.getLogger().error("We should never see > 1 transaction from a getIntegratorForFrame( " + frameId + " ) but we did!");
        return makeIntegrator((TransactionFrame) transactions.get(0));
    }

    /**
     * Get a single transaction frame
     *
     * @param frameId Unique ID of the transaction frame
     *
     * @return Transaction frame or null if not found
     */
    public static CompInfo getTransactionFrame(String frameId) {
        CompInfo result = null;
        TransactionsClient client = getTransactionsClient();
        if (client == null) return result;

        try {
            TransactionFrame frame = client.getTransactionTree2(frameId);
            if (frame != null) {
                Integrator ing = makeIntegrator(frame);
                // The whole tree is converted, then searched for the requested frame. The result
                // stays null if no node in the tree carries frameId, even though a frame was
                // returned.
                result = findMatchingFromList(ing.getCurTrans(), frameId);
            } else {
                Log.getLogger().error("Could not read Pathfinder transaction for frameId " + frameId);
            }
        } catch (SQLException e) {
            Log.getLogger().error("Could not read Pathfinder transaction: " + e.getMessage(), e);
        }
        return result;
    }

    /**
     * Depth-first pre-order search that returns the first node whose id equals frameId, or null.
     * compInfo must not be null, and the recursion goes as deep as the tree.
     */
    private static CompInfo findMatchingFromList(CompInfo compInfo, String frameId) {
        CompInfo result = null;

        if (!compInfo.getUnqiueId().equals(frameId)) {
            for (int i = 0; i < compInfo.getChildren().size(); i++) {
                CompInfo child = (CompInfo) compInfo.getChildren().get(i);
                result = findMatchingFromList(child, frameId);
                if (result != null) {
                    return result;
                }
            }
        } else {
            result = compInfo;
        }

        return result;
    }

    /**
     * Get a list of strings representing the starting IPs found in transactions
     *
     * @param from Permitted Date starting
     * @param to   Permitted Date ending
     *
     * @return List of IP addresses
     */
    public static List<String> getAllObservedStartingIps(java.sql.Date from, java.sql.Date to) {
        TransactionsClient client = getTransactionsClient();
        if (client == null) return null;
        return client.getAllObservedStartingIps(from, to);
    }

    /**
     * Get a list of strings representing the service IPs found in transactions
     *
     * @param from Permitted Date starting
     * @param to   Permitted Date ending
     *
     * @return List of IP addresses
     */
    public static List<String> getAllObservedServiceIPs(java.sql.Date from, java.sql.Date to) {
        TransactionsClient client = getTransactionsClient();
        if (client == null) return null;
        return client.getAllObservedServiceIPs(from, to);
    }

    /**
     * Get the class names that have been observed in transactions
     *
     * @param from Permitted Date starting
     * @param to   Permitted Date ending
     *
     * @return List of class names
     */
    public static List<String> getAllObservedClassNames(java.sql.Date from, java.sql.Date to, String classNameLikeExpression) {
        TransactionsClient client = getTransactionsClient();
        if (client == null) return null;
        return client.getAllObservedValuesForColumn(from, to, "CLASSNAME", classNameLikeExpression, null, true);
    }

    /**
     * Get the operations that have been observed in transactions
     *
     * @param from Permitted Date starting
     * @param to   Permitted Date ending
     *
     * @return List of operations
     */
    public static List<String> getAllObservedOperations(java.sql.Date from, java.sql.Date to, String methodNameLikeExpression) {
        TransactionsClient client = getTransactionsClient();
        if (client == null) return null;
        return client.getAllObservedValuesForColumn(from, to, "METHOD", methodNameLikeExpression, null, true);
    }

    /**
     * Get the agents that have been observed in transactions
     *
     * @param from Permitted Date starting
     * @param to   Permitted Date ending
     *
     * @return List of agent names, or agent IDs where no name is known
     */
    public static List<String> getAllObservedAgents(java.sql.Date from, java.sql.Date to) {
        TransactionsClient client = getTransactionsClient();
        if (client == null) return null;
        List<String> agentList = client.getAllObservedValuesForColumn(from, to, "AGENT_ID", null, null, false);

        Map<Long, String> nameMap = getAgentNameMap();

        ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; i < agentList.size(); i++) {
            // Each AGENT_ID value must parse as a long, or NumberFormatException propagates. The
            // long is boxed to Long, which matches the map's key type.
            long agentId = Long.parseLong(agentList.get(i));
            if (nameMap.containsKey(agentId)) {
                // Agents with no known name fall back to the bare numeric id as text.
                list.add(nameMap.get(agentId));
            } else {
                list.add(String.valueOf(agentId));
            }
        }
        return list;
    }

    /**
     * Get all reporters for tickets
     *
     * @return list of reporters
     */
    public static List<String> getAllObservedTicketReporters() {
        TicketsClient client = getTicketsClient();
        // Unlike the transaction queries, this one returns an empty list rather than null when
        // nothing can be read.
        if (client == null) return Collections.emptyList();

        try {
            return client.getAllReporters();
        } catch (SQLException e) {
            Log.getLogger().error("Failed retrieving reporters for tickets", e);
            return Collections.emptyList();
        }
    }

    /**
     * Get all root nodes in the transactions table that match the given parameters
     *
     * @param integrators    Output parameter - > All of the matching transactions are returned in here.  If this is null, no transactions will be returned.
     * @param callback       Plugin that will be called as soon as each frame is receieved from the DB.  This can be null if it isn't needed.
     * @param from           Permitted Date starting
     * @param to             Permitted Date ending
     * @param offset         Represents the number of items to skip over before taking returning to integrators
     * @param limit          Represents the number of items after the offset to return to the integrators
     * @param startingIpExpr The Expression to match the staring agent and port by, null will return all
     * @param serviceExpr    The Expression to match the service agent and port by, null will return all
     * @param catValue       The Expression to match the category(web, jdbc, etc) by, null will return all
     * @param clsNameExpr    The Expression to match the class name by, null will return all
     * @param methNameExpr   The Expression to match the method name by, null will return all
     * @param sessionIdExpr  The session id of the agent that made the request, null will return all
     * @param transactionId  The ID of the transaction (overrides other parameters!)
     * @param minute         the shorter bound for a transaction's duration (in milliseconds!!!)
     * @param minCompCnt     the shorter bound for a component count
     * @param agentId        The agent associated to all the transactions in the results
     * @param asc            Whether the sorting direction is ascending
     * @param limitRows      The limit for number of records to be returned from the select query
     *
     * @return Total number of matching transactions
     */
    public static int getMatchingIntegrators(java.util.List integrators, IntegratorCallback callback, java.sql.Date from, java.sql.Date to, int offset, int limit, String startingIpExpr, String serviceExpr, String catValue, String clsNameExpr, String methNameExpr, String sessionIdExpr, String transactionId,
                                             int minute, int minCompCnt, String agentId, boolean asc, int limitRows) {
        int totalCount = 0;
        TransactionsClient client = getTransactionsClient();
        if (client == null) return totalCount;

        try {
            ArrayList transIdList = new ArrayList();
            // A given transaction id overrides every filter, including offset and limit. The count
            // is set to 1 without checking that the id exists.
            if (transactionId != null) {
                totalCount = 1;

                transIdList.add(transactionId);
            } else {//if the transaction id is null, then the query is based off of the parameters
                // The duration bound arrives in milliseconds and the query wants nanoseconds.
                // Widening to long before the multiply keeps large values intact: 3000 ms gives
                // 3,000,000,000 ns, which is past the int maximum of about 2.147 billion.
                long minNano = (long) minute * NANOS2MILLIS;
                totalCount = client.getTransactionIds(transIdList, offset, limit, from, to,
                                                      agentId,
                                                      typeToCatId(catValue),
                                                      clsNameExpr,
                                                      methNameExpr,
                                                      sessionIdExpr,
                                                      minNano,
                                                      null,
                                                      startingIpExpr,
                                                      serviceExpr,
                                                      null,
                                                      asc,
                                                      limitRows);


            }

            // Each root is fetched with its children and converted once. The same Integrator goes
            // to the output list and to the callback, each only if non-null.
            for (int i = 0; i < transIdList.size(); i++) {
                transactionId = (String) transIdList.get(i);
                TransactionFrame root = client.getRootFrameWithChildren(transactionId);
                Integrator integrator = makeIntegrator(root);
                if (integrators != null)
                    integrators.add(integrator);
                if (callback != null)
                    callback.process(integrator);
            }
        } catch (SQLException e) {
            // If a fetch fails partway through, integrators keeps the entries added so far, and
            // the count already computed is still returned.
            Log.getLogger().error("Could not read Pathfinder transactions: " + e.getMessage(), e);
        }
        return totalCount;
    }

    /**
     * Convert a transaction frame to its Integrator representation
     *
     * @param frame transaction frame
     *
     * @return Integrator
     */
    public static Integrator makeIntegrator(TransactionFrame frame) {
        TransFrame2Integrator engine = new TransFrame2Integrator();
        return engine.transform(frame);
    }

    /**
     * Convert type to category id
     *
     * @param category requested (string)
     *
     * @return category id
     */
    private static int typeToCatId(String category) {
        // 0 is returned both for an empty name and for an unrecognised one, so an unknown category
        // is logged and then treated like an empty one.
        if (DoNotUseThisStrUtil.isEmpty(category)) {
            return 0;
        }
        // Names are matched exactly and case-sensitively; "LISA" is the only upper-case name. The
        // ids are not assigned in list order, and "mq" and "ibmmq" share 61.
        if ("throwable".equals(category)) {
            return 10;
        } else if ("logging".equals(category)) {
            return 15;
        } else if ("web (http)".equals(category)) {
            return 20;
        } else if ("web (https)".equals(category)) {
            return 21;
        } else if ("ws (http)".equals(category)) {
            return 22;
        } else if ("ws (https)".equals(category)) {
            return 23;
        } else if ("rmi".equals(category)) {
            return 30;
        } else if ("rmi (http)".equals(category)) {
            return 31;
        } else if ("rmi (https)".equals(category)) {
            return 32;
        } else if ("ejb".equals(category)) {
            return 40;
        } else if ("jdbc".equals(category)) {
            return 50;
        } else if ("jms".equals(category)) {
            return 60;
        } else if ("mq".equals(category)) {
            return 61;
        } else if ("wps".equals(category)) {
            return 120;
        } else if ("wm".equals(category)) {
            return 62;
        } else if ("rest".equals(category)) {
            return 24;
        } else if ("LISA".equals(category)) {
            return 90;
        } else if ("ibmmq".equals(category)) {
            // same id as "mq"
            return 61;
        } else {
            Log.getLogger().error("Could not convert '" + category + "' to an agent category type");
            return 0;
        }
    }

    private static TicketsClient getTicketsClient() {
        return new TicketsClient();
    }

    private static AgentClient getAgentClient() {
        AgentClient client = AgentClient.getInstance();
        if (client == null) {
            Log.getLogger().info("There is no DevTest Agent Client avaailable.  Pathfinder is disabled.");
        }
        return client;
    }

    /**
     * Returns null when there is no agent client, which is what the callers' null checks rely on.
     */
    private static TransactionsClient getTransactionsClient() {
        AgentClient client = AgentClient.getInstance();
        if (client == null) {
            Log.getLogger().info("There is no DevTest Agent Client avaailable.  Pathfinder is disabled.");
            return null;
        }
        return client.getTransactionClient();
    }

    /**
     * Stays an empty list when the query throws.
     */
    public static List getStatisticsForTicket(String ticketId) {
        List statistics = new ArrayList();

        try {
            TicketsClient tc = getTicketsClient();

            statistics = tc.getStatistics(ticketId);

        } catch (SQLException e) {
            Log.getLogger().error("Failed to retrieve statistics for ticket.", e);
        }

        return statistics;
    }

    public static Map<Long, String> getAgentNameMap() {
        Map<Long, String> result = new HashMap<Long, String>();

        Map agentMap = getPersistedAgents();
        for (Iterator itr = agentMap.keySet().iterator(); itr.hasNext(); ) {
            Long agentId = (Long) itr.next();
            IAgentInfo agentInfo = (IAgentInfo) agentMap.get(agentId);
            String name = agentInfo.getName();
            // An empty or null name is replaced by the machine and id, for example machine
            // "build7" with id 42 gives "build7(42)".
            if (name == null || name.equals("")) {
                name = agentInfo.getMachine() + "(" + String.valueOf(agentId) + ")";
            }
            result.put(agentId, name);
        }

        return result;
    }

    private static Map getPersistedAgents() {
        // On failure callers get this immutable empty map, so lookups simply find nothing.
        Map agentMap = Collections.EMPTY_MAP;

        try {

            agentMap = AgentClient.getInstance().getPersistedAgentInfos(null);

        } catch (SQLException e) {
            Log.getLogger().error("Failed to retrieve agent map.", e);
        }

        return agentMap;
    }

    public static List getStatisticsForAgent(long agentId, java.util.Date from, java.util.Date to) {
        // Stays an immutable empty list when the agent is unknown.
        List statistics = Collections.EMPTY_LIST;

        // The long id is boxed to Long for the lookup.
        IAgentInfo agentInfo = (IAgentInfo) getPersistedAgents().get(agentId);
        if (agentInfo != null) {
            agentInfo.setConsole(false);

            statistics = AgentClient.getInstance().getDiscoveryClient().getStatistics(agentInfo, from, to);
        } else {
            Log.getLogger().warn("Could not find agent info for agent id = " + agentId);
        }

        return statistics;
    }

    public static Ticket updateTicket(String ticketId, String component, String defectId, String description,
                                      String reporterEmail, int severity, int status, String title) {
        TicketsClient tc = new TicketsClient();
        Ticket ticket = null;
        try {
            ticket = tc.findTicketById(ticketId);

            if (ticket != null) {
                ticket.setComponent(component);
                ticket.setDefectId(defectId);
                ticket.setDescription(description);
                ticket.setReporterEmail(reporterEmail);
                ticket.setSeverity(severity);
                ticket.setStatus(status);
                ticket.setTitle(title);

                // If this update throws, the returned ticket already holds the new field values.
                // Every field is overwritten, including with null.
                tc.updateTicket(ticket);
            }
        } catch (SQLException e) {
            Log.getLogger().error("Failed to update ticket.", e);
        }

        return ticket;
    }

    public static Ticket getTicket(String ticketId) {
        Ticket ticket = null;
        try {
            ticket = getTicketsClient().findTicketById(ticketId);

        } catch (SQLException e) {
            Log.getLogger().error("Failed to retrieve ticket for ticket_id = " + ticketId);
        }

        return ticket;
    }

    public static byte[] getScreenshotForTicket(String ticketId) {
        byte[] imageBytes = null;

        try {
            TicketsClient tc = new TicketsClient();

            Ticket ticket = tc.findTicketById(ticketId);

            imageBytes = tc.extractScreenshot(ticket);
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Never returns null; an empty array stands for no screenshot or a failed read.
        if (imageBytes == null) {
            imageBytes = new byte[0];
        }

        return imageBytes;
    }

    public static String getUrlForTicket(String ticketId) {
        return TicketNotifier.getUrlForTicket(ticketId);
    }

    public static int getTickets(List tickets, int offset, int limit, java.sql.Date from, java.sql.Date to, int status,
                                 String ticketId, String defectId, String component, String title, String customer, String reporter) {
        int totalCount = 0;

        try {
            // A null or empty ticket id means a filtered search. Any other id is looked up
            // directly and the other filters are ignored.
            if (ticketId == null || ticketId.equals("")) {
                List ts = getTicketsClient().getTickets(offset, limit, from, to, status, ticketId, defectId, component,
                                                        title, customer, reporter);
                totalCount = ts.size();
                if (tickets != null) {
                    // The client returns the whole filtered list, so totalCount is its full size
                    // and paging happens here. For example, 25 matches with offset 20 and limit 10
                    // give lastIndex 25 and copy items 20 to 24. Offset must not exceed the list
                    // size, or subList throws IndexOutOfBoundsException.
                    int lastIndex = Math.min(ts.size(), offset + limit);

                    tickets.addAll(ts.subList(offset, lastIndex));
                }
            } else {
                Ticket ticket = getTicketsClient().findTicketById(ticketId);
                if (ticket != null) {
                    totalCount = 1;
                    if (tickets != null) {
                        tickets.add(ticket);
                    }
                }
            }
        } catch (SQLException e) {
            Log.getLogger().error("Failed to retrieve tickets from TicketsClient", e);
        }

        return totalCount;
    }

    public static String getResultsforLoggedSql(String frameId, String sql) {
        StringWriter result = new StringWriter(1024);

        CompInfo ci = getTransactionFrame(frameId);

        if (ci != null) {
            for (Iterator itr = ci.getLoggedSqls().iterator(); itr.hasNext(); ) {
                LoggedSql ls = (LoggedSql) itr.next();
                // The SQL must match exactly. Every logged SQL that matches contributes its result
                // sets. The result is an empty string when the frame is not found or nothing
                // matches.
                if (ls.getSQL().equals(sql)) {
                    for (Iterator itr2 = ls.getLoggedResultSets().iterator(); itr2.hasNext(); ) {
                        LoggedResultSet lrs = (LoggedResultSet) itr2.next();

                        // A PrintWriter built on a Writer adds no buffer of its own, so each
                        // result set's XML reaches the shared StringWriter without a flush. All
                        // result sets are concatenated in order.
                        lrs.writeXML(new PrintWriter(result));
                    }
                }
            }
        }

        return result.toString();
    }

    /**
     * Check to see that all required resources are available (DB connection, TransactionsClient singleton, etc)
     *
     * @return boolean - True if environment is ok
     */
    public static boolean checkPathfinderEnvironment() {
        boolean iAmOk = true;
        TransactionsClient client = getTransactionsClient();
        if (client == null) {
            iAmOk = false;
        } else {
            Connection c = null;
            try {
                // Flushing proves the JMS path to the server works, and opening a connection
                // proves the database is reachable. The connection is only a probe, so it is
                // closed at once and any close error is ignored.
                client.flushServerTransactions();
                c = PersistManager.getSafeConnection();
            } catch (JMSInvocationException e) {
                iAmOk = false;
            } catch (SQLException e) {
                iAmOk = false;
            } finally {
                if (c != null) {
                    try {
                        c.close();
                    } catch (SQLException e) {
                    }
                }
            }
        }

        return iAmOk;
    }

    /**
     * Creates an XML export of the given path into the outputStream
     *
     * @param roots        The list of paths, whose ids are just the unique ids
     * @param outputStream The stream to send the export XML to
     */
    public static void exportTransactions(List<String> roots, OutputStream outputStream) {
        try {
            // Ids with no stored tree are skipped, so the export may hold fewer roots than
            // requested. An SQLException aborts before anything is exported.
            List<TransactionFrame> rootFrames = new ArrayList<TransactionFrame>(roots.size());
            for (String frameId : roots) {
                TransactionFrame frame = getTransactionsClient().getTransactionTree2(frameId);
                if (frame != null) {
                    rootFrames.add(frame);
                }
            }

            ImportExport.doTransactionsExport(rootFrames, outputStream);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Import a set of transactions from an XML stream into the Pathfinder
     *
     * @param paths        A list of paths to be filled in
     * @param skipped      A list of paths which were not persisted
     * @param agentMap     Filled with the agent guids and names of the imported agents
     * @param inputStream  The stream to read from
     * @param persistTrans Whether to persist the transactions while loading
     */
    public static void importTransactions(List<CompInfo> paths, List<CompInfo> skipped, Map<Long, String> agentMap, InputStream inputStream, boolean persistTrans) {
        List<TransactionFrame> roots = new ArrayList<TransactionFrame>();
        List<TransactionFrame> skippedRoots = new ArrayList<TransactionFrame>();
        Set<IAgentInfo> agents = new HashSet<IAgentInfo>();
        try {
            // Any failure is only printed. Frames and agents already collected are still converted
            // below.
            ImportExport.doTransactionsImport(roots, skippedRoots, agents, inputStream, persistTrans);
        } catch (Exception e) {
            e.printStackTrace();
        }

        for (TransactionFrame frame : roots) {
            paths.add(makeIntegrator(frame).getCurTrans());
        }

        for (TransactionFrame frame : skippedRoots) {
            skipped.add(makeIntegrator(frame).getCurTrans());
        }

        for (IAgentInfo agentInfo : agents) {
            // Agents are keyed by guid, so a repeated guid keeps the last name seen.
            agentMap.put(agentInfo.getGuid(), agentInfo.getName());
        }
    }

    /**
     * Returns null when the agent is unknown or the source cannot be fetched.
     */
    public static String getSourceCodeForClass(long agentId, String className) {
        String sourceCode = null;
        try {
            IAgentInfo agentInfo = getAgentClient().getRemoteAgentInfo(agentId);
            if (agentInfo != null) {
                sourceCode = getAgentClient().getDiscoveryClient().getClassSrc(agentInfo, className, false);
            }
        } catch (JMSInvocationException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        return sourceCode;
    }
}
