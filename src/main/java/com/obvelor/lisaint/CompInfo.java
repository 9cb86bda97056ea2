package com.obvelor.lisaint;

import java.util.ArrayList;
import java.util.List;

/**
 * One component (transaction frame) of a transaction, with the components it called
 */
public class CompInfo {
    private final String uniqueId;
    private final List children = new ArrayList();
    private final List loggedSqls = new ArrayList();

    public CompInfo(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    /**
     * @return The id of the frame this component stands for
     */
    public String getUnqiueId() {
        return uniqueId;
    }

    /**
     * @return The CompInfos this component called, in order
     */
    public List getChildren() {
        return children;
    }

    /**
     * @return The LoggedSqls this component ran
     */
    public List getLoggedSqls() {
        return loggedSqls;
    }
}
