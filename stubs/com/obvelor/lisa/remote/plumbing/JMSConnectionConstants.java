package com.obvelor.lisa.remote.plumbing;

/**
 * Stand-in for the agent system's connection settings
 */
public class JMSConnectionConstants {
    private static boolean consoleProcess;

    /** Mark this process as the console */
    public static void setConsoleProcess() {
        consoleProcess = true;
    }
}
