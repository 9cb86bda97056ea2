package com.obvelor.lisaint;

import java.util.ArrayList;
import java.util.List;

/**
 * A SQL statement seen by an agent, with the result sets it returned
 */
public class LoggedSql {
    private final String sql;
    private final List loggedResultSets = new ArrayList();

    public LoggedSql(String sql) {
        this.sql = sql;
    }

    public String getSQL() {
        return sql;
    }

    /**
     * @return The LoggedResultSets of the statement
     */
    public List getLoggedResultSets() {
        return loggedResultSets;
    }
}
