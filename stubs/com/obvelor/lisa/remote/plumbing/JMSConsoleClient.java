package com.obvelor.lisa.remote.plumbing;

import bsh.Interpreter;

/**
 * Stand-in for the agent system's console client: the broker is this VM, running the statement with
 * BeanShell; there is none when lisa.pathfinder.url is unset
 */
public class JMSConsoleClient {
    /** @return The value of the invocation's statement */
    public static Object invoke(JMSMethodInvocation jmi) throws JMSInvocationException {
        if (System.getProperty("lisa.pathfinder.url") == null) {
            throw new JMSInvocationException("No broker: lisa.pathfinder.url is not set", null);
        }
        try {
            Interpreter interpreter = new Interpreter();
            interpreter.eval("import com.obvelor.lisa.remote.persist.*;");
            return interpreter.eval(jmi.getStatement());
        } catch (Exception e) {
            throw new JMSInvocationException("Could not invoke " + jmi.getStatement(), e);
        }
    }
}
