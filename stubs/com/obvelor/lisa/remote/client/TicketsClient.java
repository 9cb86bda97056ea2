package com.obvelor.lisa.remote.client;

import com.obvelor.lisa.remote.capture.Ticket;
import com.obvelor.lisa.remote.persist.PersistManager;

import java.io.IOException;
import java.sql.Date;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the agent system's client of the tickets, kept in TICKETS and TICKET_STATS
 */
public class TicketsClient {
    public TicketsClient() {
    }

    /** @return The distinct reporters of the tickets, sorted */
    public List<String> getAllReporters() throws SQLException {
        List<String> reporters = new ArrayList<String>();
        List rows = PersistManager.query("SELECT DISTINCT REPORTER_EMAIL FROM TICKETS WHERE REPORTER_EMAIL IS NOT NULL ORDER BY 1");
        for (Iterator itr = rows.iterator(); itr.hasNext(); ) {
            reporters.add((String) ((Map) itr.next()).get("REPORTER_EMAIL"));
        }
        return reporters;
    }

    /** @return The TICKET_STATS rows of the ticket, each a Map of column to value */
    public List getStatistics(String ticketId) throws SQLException {
        return PersistManager.query("SELECT * FROM TICKET_STATS WHERE TICKET_ID = ? ORDER BY NAME", ticketId);
    }

    /** @return The ticket, or null when there is none */
    public Ticket findTicketById(String ticketId) throws SQLException {
        List rows = PersistManager.query("SELECT * FROM TICKETS WHERE TICKET_ID = ?", ticketId);
        return rows.isEmpty() ? null : new Ticket((Map) rows.get(0));
    }

    public void updateTicket(Ticket t) throws SQLException {
        PersistManager.update("UPDATE TICKETS SET COMPONENT = ?, DEFECT_ID = ?, DESCRIPTION = ?, REPORTER_EMAIL = ?,"
                + " SEVERITY = ?, STATUS = ?, TITLE = ? WHERE TICKET_ID = ?",
                t.getComponent(), t.getDefectId(), t.getDescription(), t.getReporterEmail(),
                t.getSeverity(), t.getStatus(), t.getTitle(), t.getTicketId());
    }

    /** @return The screenshot of the ticket, or null for a null ticket or one without a screenshot */
    public byte[] extractScreenshot(Ticket ticket) throws SQLException, IOException {
        if (ticket == null) return null;
        List rows = PersistManager.query("SELECT SCREENSHOT FROM TICKETS WHERE TICKET_ID = ?", ticket.getTicketId());
        return rows.isEmpty() ? null : (byte[]) ((Map) rows.get(0)).get("SCREENSHOT");
    }

    /**
     * @return Every matching ticket, newest first; null dates and empty texts match all, texts are LIKE
     * patterns, a negative status matches all
     */
    public List getTickets(int offset, int limit, Date from, Date to, int status, String ticketId, String defectId,
            String component, String title, String customer, String reporter) throws SQLException {
        StringBuffer sql = new StringBuffer("SELECT * FROM TICKETS WHERE 1 = 1");
        List params = new ArrayList();
        PersistManager.and(sql, params, "CREATED >= ?", from);
        PersistManager.and(sql, params, "CREATED <= ?", to);
        PersistManager.and(sql, params, "STATUS = ?", status < 0 ? null : status);
        PersistManager.and(sql, params, "TICKET_ID LIKE ?", ticketId);
        PersistManager.and(sql, params, "DEFECT_ID LIKE ?", defectId);
        PersistManager.and(sql, params, "COMPONENT LIKE ?", component);
        PersistManager.and(sql, params, "TITLE LIKE ?", title);
        PersistManager.and(sql, params, "CUSTOMER LIKE ?", customer);
        PersistManager.and(sql, params, "REPORTER_EMAIL LIKE ?", reporter);
        List tickets = new ArrayList();
        for (Iterator itr = PersistManager.query(sql + " ORDER BY CREATED DESC", params.toArray()).iterator(); itr.hasNext(); ) {
            tickets.add(new Ticket((Map) itr.next()));
        }
        return tickets;
    }
}
