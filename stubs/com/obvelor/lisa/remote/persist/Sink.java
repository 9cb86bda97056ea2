package com.obvelor.lisa.remote.persist;

/**
 * Stand-in for the agent system's Pathfinder sink: a JDBC URL
 */
public class Sink {
    private final String url;

    public Sink(String url) {
        this.url = url;
    }

    public String toString() {
        return url;
    }
}
