package com.obvelor.lisa.remote.capture;

import java.util.Map;

/**
 * Stand-in for the agent system's ticket: the TICKETS columns that the console changes
 */
public class Ticket {
    private final String ticketId;
    private int status;
    private int severity;
    private String title;
    private String description;
    private String component;
    private String defectId;
    private String reporterEmail;

    /** @param row A row of TICKETS */
    public Ticket(Map row) {
        ticketId = (String) row.get("TICKET_ID");
        status = ((Number) row.get("STATUS")).intValue();
        severity = ((Number) row.get("SEVERITY")).intValue();
        title = (String) row.get("TITLE");
        description = (String) row.get("DESCRIPTION");
        component = (String) row.get("COMPONENT");
        defectId = (String) row.get("DEFECT_ID");
        reporterEmail = (String) row.get("REPORTER_EMAIL");
    }

    public String getTicketId() {
        return ticketId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getSeverity() {
        return severity;
    }

    public void setSeverity(int severity) {
        this.severity = severity;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getComponent() {
        return component;
    }

    public void setComponent(String component) {
        this.component = component;
    }

    public String getDefectId() {
        return defectId;
    }

    public void setDefectId(String defectId) {
        this.defectId = defectId;
    }

    public String getReporterEmail() {
        return reporterEmail;
    }

    public void setReporterEmail(String reporterEmail) {
        this.reporterEmail = reporterEmail;
    }
}
