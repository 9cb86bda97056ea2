package com.obvelor.lisa.remote.plumbing;

/**
 * Stand-in for the agent system's failure of a remote invocation
 */
public class JMSInvocationException extends Exception {
    public JMSInvocationException(String message, Throwable cause) {
        super(message, cause);
    }
}
