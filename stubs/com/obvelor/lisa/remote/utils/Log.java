package com.obvelor.lisa.remote.utils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Stand-in for the agent system's log
 */
public class Log {
    public static Logger getLogger() {
        return LogManager.getLogger("com.obvelor.lisa");
    }
}
