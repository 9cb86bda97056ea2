package com.obvelor.lisa.remote.capture;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the agent system's ticket notifier: ticket pages are under lisa.portal.url
 */
public class TicketNotifier {
    public static String getUrlForTicket(String ticketId) {
        return System.getProperty("lisa.portal.url", "http://localhost:1507") + "/tickets/"
                + URLEncoder.encode(ticketId, StandardCharsets.UTF_8);
    }
}
