package com.obvelor.lisa.remote.transactions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the agent system's transaction frame: one row of TRANSACTIONS, its values kept by column
 * name, and the frames it called
 */
public class TransactionFrame {
    private final Map values;
    private final List children = new ArrayList();

    public TransactionFrame(Map values) {
        this.values = values;
    }

    public TransactionFrame() {
        this(new LinkedHashMap());
    }

    /** @return The values of the frame's columns, by column name */
    public Map getValues() {
        return values;
    }

    public Object get(String column) {
        return values.get(column);
    }

    /** @return The TransactionFrames this frame called */
    public List getChildren() {
        return children;
    }

    public String getFrameId() {
        return (String) get("FRAME_ID");
    }

    public int getCategory() {
        Object category = get("CATEGORY");
        return category == null ? 0 : Integer.parseInt(category.toString());
    }

    public String getArguments() {
        return (String) get("ARGUMENTS");
    }

    public String getResult() {
        return (String) get("RESULT");
    }
}
