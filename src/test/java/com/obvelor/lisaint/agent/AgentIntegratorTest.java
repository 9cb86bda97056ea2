/*
 * Runs AgentIntegrator's static API against an in-memory H2 database that fill() empties and
 * refills before each test: two agent transactions, agent rows and statistics, and three tickets.
 * Tests call the API and compare its results with the seeded rows. Transaction results are turned
 * into short strings by find, trees and tree, so a whole search result fits in one assertion. The
 * database URL lives in a system property, which noBroker clears and then restores.
 */
package com.obvelor.lisaint.agent;

import com.obvelor.lisa.remote.capture.Ticket;
import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.client.TransactionsClient;
import com.obvelor.lisa.remote.persist.PersistManager;
import com.obvelor.lisaint.*;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.Date;
import java.util.*;

import static org.junit.Assert.*;

public class AgentIntegratorTest {
    /**
     * DB_CLOSE_DELAY=-1 keeps H2's in-memory database alive after its last connection closes,
     * which sql() does after every call.
     */
    private static final String URL = "jdbc:h2:mem:pathfinder;DB_CLOSE_DELAY=-1";

    static {
        // Set in a static initializer so the property exists before fill() or any test runs.
        System.setProperty("lisa.pathfinder.url", URL);
    }

    @Before
    public void fill() throws Exception {
        AgentIntegrator.isAvailable(); // its loading sets the sink of this process
        // Seeds the tree t1 → t1a → t1b. t1b has category 50, a SQL text and a tab-separated
        // result set whose escapes STRINGDECODE turns into tabs and a CRLF. The root t2 belongs to
        // agent 3, which has no AGENTS row, and agent 2 has an empty name and no frames.
        sql("DELETE FROM TRANSACTIONS; DELETE FROM AGENTS; DELETE FROM AGENT_STATS; DELETE FROM TICKETS; DELETE FROM TICKET_STATS;"
                + "INSERT INTO AGENTS VALUES (1, 'alpha', 'm1'), (2, '', 'm2');"
                + "INSERT INTO TRANSACTIONS (FRAME_ID, PARENT_ID, TRANSACTION_ID, AGENT_ID, CATEGORY, CLASSNAME, METHOD,"
                + " SESSION_ID, STARTING_IP, SERVICE_IP, TIME, DURATION, ARGUMENTS, RESULT) VALUES"
                + "('t1', NULL, 't1', 1, 20, 'web.Shop', 'doGet', 's1', 'h1', 'h2', '2026-01-01', 4000000000, NULL, NULL),"
                + "('t1a', 't1', 't1', 1, 40, 'ejb.Cart', 'add', 's1', NULL, NULL, '2026-01-02', 1000000, NULL, NULL),"
                + "('t1b', 't1a', 't1', 1, 50, 'jdbc.Stmt', 'execute', 's1', NULL, NULL, '2026-01-03', 1000,"
                + " 'SELECT ID FROM T', STRINGDECODE('ID\\tNAME\\r\\n1\\ta<b&\"c')),"
                + "('t2', NULL, 't2', 3, 30, 'rmi.Pay', 'charge', 's2', 'h3', 'h4', '2026-02-01', 1000000, NULL, NULL);"
                + "INSERT INTO AGENT_STATS VALUES (1, '2026-01-01', 'cpu', 0.5), (1, '2026-03-01', 'cpu', 0.7);"
                + "INSERT INTO TICKETS (TICKET_ID, CREATED, STATUS, SEVERITY, TITLE, REPORTER_EMAIL, SCREENSHOT) VALUES"
                + "('k1', '2026-01-01', 0, 1, 'Login fails', 'bo@x', X'0102'), ('k2', '2026-01-02', 1, 2, 'Slow', 'al@x', NULL),"
                + "('k3', '2026-01-03', 1, 3, 'Login slow', 'al@x', NULL); INSERT INTO TICKET_STATS VALUES ('k1', 'hits', 3)");
    }

    /**
     * Runs the statements on a fresh connection and closes it. The data survives the close because
     * of DB_CLOSE_DELAY.
     */
    private static void sql(String sql) throws Exception {
        java.sql.Connection c = PersistManager.getSafeConnection();
        c.createStatement().execute(sql);
        c.close();
    }

    /** texts: category, class, method, session, starting IP, service, agent, transaction id; returns "count:trees" */
    private static String find(int offset, int limit, boolean asc, int limitRows, int minMs, String... texts) {
        // Pads with nulls to eight entries, so callers name only the leading filters; find(0, 9,
        // true, 0, 0, "jdbc") gives {"jdbc", null, null, null, null, null, null, null}.
        String[] t = Arrays.copyOf(texts, 8);
        List found = new ArrayList();
        final List called = new ArrayList();
        // The filters go out in a different order than texts: starting IP and service first, the
        // transaction id before minMs, the agent last.
        int count = AgentIntegrator.getMatchingIntegrators(found, new IntegratorCallback() {
            public void process(Integrator integrator) {
                called.add(integrator);
            }
        }, Date.valueOf("2025-12-31"), null, offset, limit, t[4], t[5], t[0], t[1], t[2], t[3], t[7], minMs, 0, t[6], asc, limitRows);
        // Expects the callback to receive exactly the integrators put into found, in the same
        // order.
        assertEquals(found, called);
        // For example, "2:t1(t1a(t1b)) t2": the match count, then one tree per returned
        // transaction.
        return count + ":" + trees(found);
    }

    /**
     * Takes either Integrators or CompInfos, so the lists filled by importTransactions go through
     * the same helper.
     */
    private static String trees(List integratorsOrCompInfos) {
        String trees = "";
        for (Object o : integratorsOrCompInfos) {
            trees += " " + tree(o instanceof Integrator ? ((Integrator) o).getCurTrans() : (CompInfo) o);
        }
        return trees.trim();
    }

    /**
     * Writes the id and then each child's tree in parentheses; t1 with child t1a, which has child
     * t1b, gives "t1(t1a(t1b))".
     */
    private static String tree(CompInfo compInfo) {
        String tree = compInfo.getUnqiueId();
        for (Object child : compInfo.getChildren()) tree += "(" + tree((CompInfo) child) + ")";
        return tree;
    }

    private static byte[] export(String... frameIds) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AgentIntegrator.exportTransactions(Arrays.asList(frameIds), out);
        return out.toByteArray();
    }

    @Test
    public void availability() {
        assertTrue(AgentIntegrator.isAvailable());
        assertTrue(AgentIntegrator.checkPathfinderEnvironment());
        // An unusable sink must make the environment check fail; finally restores the H2 URL so
        // later tests still reach the data.
        PersistManager.setRuntimeDefinedSink("jdbc:none");
        try {
            assertFalse(AgentIntegrator.checkPathfinderEnvironment());
        } finally {
            PersistManager.setRuntimeDefinedSink(URL);
        }
    }

    @Test
    public void socketTracker() {
        TransactionsClient client = AgentClient.getInstance().getTransactionClient();
        AgentIntegrator.installTrackingSocket(true);
        assertTrue(client.isSocketTrackerInstalled());
        AgentIntegrator.uninstallTrackingSocket(true);
        assertFalse(client.isSocketTrackerInstalled());
    }

    @Test
    public void clientTransactions() {
        // The first call stores stamp c1, and the overload with a run id returns a map carrying
        // RUN_ID. Reusing c1 is expected to give null.
        assertEquals("c1", AgentIntegrator.addClientTransaction("c1", "pay", new Object[]{"card"}, "ok", 5).getFrameId());
        assertEquals("run1", AgentIntegrator.addClientTransaction("run1", new HashMap(), "c2", "cart", null, null, 5).get("RUN_ID"));
        assertNull(AgentIntegrator.addClientTransaction("c1", "again", null, null, 1));
        // Category "LISA" is expected to find both client transactions and neither seeded one.
        assertEquals("2:c1 c2", find(0, 9, true, 0, 0, "LISA"));
    }

    @Test
    public void search() {
        String t1 = "1:t1(t1a(t1b))";
        String all = "2:t1(t1a(t1b)) t2";
        assertEquals(all, find(0, 9, true, 0, 0));
        // Only t1 holds a category 50 frame (t1b), so "jdbc" selects it.
        assertEquals(t1, find(0, 9, true, 0, 0, "jdbc"));
        assertEquals(all, find(0, 9, true, 0, 0, ""));
        // An empty or unknown category name is expected to filter nothing.
        assertEquals(all, find(0, 9, true, 0, 0, "unknown"));
        assertEquals("1:t2", find(0, 9, true, 0, 0, null, "rmi.%"));
        assertEquals(t1, find(0, 9, true, 0, 0, null, null, "add"));
        assertEquals("1:t2", find(0, 9, true, 0, 0, null, null, null, "s2"));
        assertEquals("1:t2", find(0, 9, true, 0, 0, null, null, null, null, "h3"));
        assertEquals(t1, find(0, 9, true, 0, 0, null, null, null, null, null, "h2"));
        assertEquals("1:t2", find(0, 9, true, 0, 0, null, null, null, null, null, null, "3"));
        // t2 has no jdbc frame, yet it is found, so a transaction id is expected to win over the
        // category filter.
        assertEquals("1:t2", find(0, 9, true, 0, 0, "jdbc", null, null, null, null, null, null, "t2"));
        // Durations are in nanoseconds: 3000 ms is 3,000,000,000 ns, below t1's 4,000,000,000 and
        // above t2's 1,000,000.
        assertEquals(t1, find(0, 9, true, 0, 3000));
        assertEquals("2:t2 t1(t1a(t1b))", find(0, 9, false, 0, 0));
        // Offset 1 and limit 1 keep only the second transaction, while the count stays 2.
        assertEquals("2:t2", find(1, 1, true, 0, 0));
        // limitRows caps the count itself, unlike limit.
        assertEquals(t1, find(0, 9, true, 1, 0));
        // Null list and callback are accepted. Only t2's frame time falls within the range.
        assertEquals(1, AgentIntegrator.getMatchingIntegrators(null, null, Date.valueOf("2026-01-15"), Date.valueOf("2026-03-01"),
                0, 9, null, null, null, null, null, null, null, 0, 0, null, true, 0)); // by date range
    }

    @Test
    public void pathOfFrame() {
        // Expects the subtree that starts at the given frame, not the whole transaction.
        assertEquals("t1a(t1b)", tree(AgentIntegrator.getIntegratorFromParentFrame("t1a").getCurTrans()));
        assertNull(AgentIntegrator.getIntegratorFromParentFrame("unknown"));
    }

    @Test
    public void transactionFrame() {
        CompInfo frame = AgentIntegrator.getTransactionFrame("t1b");
        assertEquals("t1b", frame.getUnqiueId());
        assertEquals("SELECT ID FROM T", ((LoggedSql) frame.getLoggedSqls().get(0)).getSQL());
    }

    @Test
    public void filterValues() {
        // Distinct values, sorted; t1a, t1b and t2's null IPs are left out.
        assertEquals(Arrays.asList("h1", "h3"), AgentIntegrator.getAllObservedStartingIps(null, null));
        assertEquals(Arrays.asList("h4"), AgentIntegrator.getAllObservedServiceIPs(Date.valueOf("2026-01-15"), null));
        assertEquals(Arrays.asList("jdbc.Stmt"), AgentIntegrator.getAllObservedClassNames(null, null, "j%"));
        assertEquals(Arrays.asList("add", "charge"), AgentIntegrator.getAllObservedOperations(null, null, "%a%"));
        // Agent 1 appears by its name. Agent 3 has no AGENTS row and appears as its id.
        assertEquals(Arrays.asList("alpha", "3"), AgentIntegrator.getAllObservedAgents(null, null));
    }

    @Test
    public void loggedSql() {
        // The stored text splits on the CRLF into the header ID, NAME and one row; the value
        // a<b&"c comes back escaped.
        assertEquals("<resultSet><row><column name=\"ID\">1</column><column name=\"NAME\">a&lt;b&amp;&quot;c</column></row></resultSet>",
                AgentIntegrator.getResultsforLoggedSql("t1b", "SELECT ID FROM T"));
        // A SQL text the frame did not log gives an empty string, not null.
        assertEquals("", AgentIntegrator.getResultsforLoggedSql("t1b", "SELECT 1"));
    }

    @Test
    public void exportTransactions() {
        // Asking for t1a is expected to export all of transaction t1 and its agent, but nothing of
        // t2.
        String xml = new String(export("t1a"));
        assertTrue(xml.contains("<FRAME_ID>t1</FRAME_ID>") && xml.contains("<FRAME_ID>t1b</FRAME_ID>"));
        assertTrue(xml.contains("<NAME>alpha</NAME>") && !xml.contains("t2"));
    }

    @Test
    public void importTransactions() throws Exception {
        // Round trip: export, delete, import. The roots land in paths, the agents map gets
        // 1=alpha, and a second export is byte-equal.
        byte[] xml = export("t1", "t2");
        sql("DELETE FROM TRANSACTIONS");
        List paths = new ArrayList();
        List skipped = new ArrayList();
        Map agents = new HashMap();
        AgentIntegrator.importTransactions(paths, skipped, agents, new ByteArrayInputStream(xml), true);
        assertEquals("t1(t1a(t1b)) t2", trees(paths));
        assertEquals("{1=alpha}", agents.toString());
        assertArrayEquals(xml, export("t1", "t2"));
        // Importing the same frames again is expected to put every one in skipped.
        AgentIntegrator.importTransactions(paths, skipped, agents, new ByteArrayInputStream(xml), true);
        assertEquals("t1(t1a(t1b)) t2", trees(skipped));
    }

    @Test
    public void agentNames() {
        // Agent 2's empty name is expected to be shown as its machine followed by the id in
        // parentheses.
        assertEquals("{1=alpha, 2=m2(2)}", new TreeMap(AgentIntegrator.getAgentNameMap()).toString());
    }

    @Test
    public void agentStatistics() {
        // The range holds only the first of agent 1's two statistics rows.
        List stats = AgentIntegrator.getStatisticsForAgent(1, Date.valueOf("2025-12-31"), Date.valueOf("2026-02-01"));
        assertEquals(1, stats.size());
        assertEquals(0.5, ((Map) stats.get(0)).get("VAL"));
        assertTrue(AgentIntegrator.getStatisticsForAgent(9, null, null).isEmpty());
    }

    @Test
    public void classSource() {
        // Read from the test resource demo/Hello.java.
        assertEquals("class Hello {}\n", AgentIntegrator.getSourceCodeForClass(1, "demo.Hello"));
        assertNull(AgentIntegrator.getSourceCodeForClass(1, "demo.Unknown"));
    }

    @Test
    public void ticketSearch() {
        List page = new ArrayList();
        // Tickets are newest first (k3, k2, k1), so offset 1 and limit 1 put k2 in page while the
        // count is 3.
        assertEquals(3, AgentIntegrator.getTickets(page, 1, 1, null, null, -1, null, null, null, null, null, null));
        assertEquals(1, AgentIntegrator.getTickets(page, 0, 9, null, null, -1, "k1", null, null, null, null, null));
        // page is not cleared between calls, so it holds k2 from the first search, then k1.
        assertEquals("k2 k1", ((Ticket) page.get(0)).getTicketId() + " " + ((Ticket) page.get(1)).getTicketId());
        // Status 1 leaves k2 and k3, and only k3's title matches Login%. The empty ticket id
        // filters nothing.
        assertEquals(1, AgentIntegrator.getTickets(null, 0, 9, null, null, 1, "", null, null, "Login%", null, null));
        // From k2's creation on, reporter al@x matches k2 and k3.
        assertEquals(2, AgentIntegrator.getTickets(null, 0, 9, Date.valueOf("2026-01-02"), null, -1, null, null, null, null, null, "al@x"));
    }

    @Test
    public void ticketViewAndUpdate() {
        assertEquals("Login fails", AgentIntegrator.getTicket("k1").getTitle());
        assertNull(AgentIntegrator.getTicket("unknown"));
        // The argument order is component, defect id, description, reporter, severity, status,
        // title, as the assertion below reads them back.
        AgentIntegrator.updateTicket("k1", "ui", "D-7", "desc", "cy@x", 4, 2, "New");
        Ticket t = AgentIntegrator.getTicket("k1");
        assertEquals("ui D-7 desc cy@x 4 2 New", t.getComponent() + " " + t.getDefectId() + " " + t.getDescription() + " "
                + t.getReporterEmail() + " " + t.getSeverity() + " " + t.getStatus() + " " + t.getTitle());
    }

    @Test
    public void ticketScreenshotUrlStatisticsAndReporters() {
        assertArrayEquals(new byte[]{1, 2}, AgentIntegrator.getScreenshotForTicket("k1"));
        // A ticket without a screenshot is expected to give an empty array, not null.
        assertEquals(0, AgentIntegrator.getScreenshotForTicket("k2").length);
        // The id is URL-encoded: a space becomes + and a slash becomes %2F.
        assertEquals("http://localhost:1507/tickets/a+b%2F1", AgentIntegrator.getUrlForTicket("a b/1"));
        assertEquals(3.0, ((Map) AgentIntegrator.getStatisticsForTicket("k1").get(0)).get("VAL"));
        assertEquals(Arrays.asList("al@x", "bo@x"), AgentIntegrator.getAllObservedTicketReporters());
    }

    @Test
    public void noBroker() {
        System.clearProperty("lisa.pathfinder.url");
        try {
            // Without the URL property AgentClient.getInstance returns null, and each call below
            // is expected to degrade to false, null or "0:" instead of throwing.
            assertFalse(AgentIntegrator.isAvailable() || AgentIntegrator.checkPathfinderEnvironment());
            assertNull(AgentIntegrator.addClientTransaction("x", "m", null, null, 1));
            assertEquals("0:", find(0, 9, true, 0, 0));
            assertNull(AgentIntegrator.getIntegratorFromParentFrame("t1"));
            assertNull(AgentIntegrator.getTransactionFrame("t1"));
            assertNull(AgentIntegrator.getAllObservedStartingIps(null, null));
        } finally {
            System.setProperty("lisa.pathfinder.url", URL);
        }
    }
}
