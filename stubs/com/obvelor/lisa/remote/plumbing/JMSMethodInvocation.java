package com.obvelor.lisa.remote.plumbing;

/**
 * Stand-in for the agent system's remote invocation: a statement for the broker to run
 */
public class JMSMethodInvocation {
    private final String statement;

    public JMSMethodInvocation(String statement) {
        this.statement = statement;
    }

    public String getStatement() {
        return statement;
    }
}
