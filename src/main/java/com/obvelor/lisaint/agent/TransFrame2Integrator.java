package com.obvelor.lisaint.agent;

import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisaint.CompInfo;
import com.obvelor.lisaint.Integrator;
import com.obvelor.lisaint.LoggedResultSet;
import com.obvelor.lisaint.LoggedSql;

import java.util.Iterator;

/**
 * Turns a tree of Pathfinder transaction frames into its Integrator representation
 */
public class TransFrame2Integrator {
    /**
     * The category of a jdbc frame
     */
    private static final int JDBC_CATEGORY = 50;

    public TransFrame2Integrator() {
    }

    /**
     * @param frame The frame the transaction begins with
     *
     * @return The Integrator whose current transaction mirrors the frame tree, or null for a null frame
     */
    public Integrator transform(TransactionFrame frame) {
        if (frame == null) return null;
        return new Integrator(toCompInfo(frame));
    }

    private CompInfo toCompInfo(TransactionFrame frame) {
        CompInfo compInfo = new CompInfo(frame.getFrameId());
        if (frame.getCategory() == JDBC_CATEGORY) {
            LoggedSql loggedSql = new LoggedSql(frame.getArguments());
            if (frame.getResult() != null) {
                loggedSql.getLoggedResultSets().add(new LoggedResultSet(frame.getResult()));
            }
            compInfo.getLoggedSqls().add(loggedSql);
        }
        for (Iterator itr = frame.getChildren().iterator(); itr.hasNext(); ) {
            compInfo.getChildren().add(toCompInfo((TransactionFrame) itr.next()));
        }
        return compInfo;
    }
}
