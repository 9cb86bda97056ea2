/*
 * Records two client transactions through the agent integrator, fetches matching transactions into
 * a list, prints the count and their root ids, then exports those ids to standard output.
 */
import com.obvelor.lisaint.Integrator;
import com.obvelor.lisaint.agent.AgentIntegrator;

import java.util.ArrayList;
import java.util.List;

/**
 * Records two client transactions in the Pathfinder, lists them and exports them as XML
 */
public class Example {
    public static void main(String[] args) {
        // Returns early when the agent reports it is unavailable, so none of the calls below run.
        if (!AgentIntegrator.isAvailable()) {
            System.out.println("The Pathfinder is not available: set lisa.pathfinder.url");
            return;
        }
        AgentIntegrator.addClientTransaction("order-1", "shop/checkout", new Object[]{"cart=3"}, "ok", 120);
        AgentIntegrator.addClientTransaction("order-2", "shop/pay", new Object[]{"card"}, "paid", 80);

        List integrators = new ArrayList();
        // The untyped list is filled with Integrator objects, which the loop casts back.
        int count = AgentIntegrator.getMatchingIntegrators(integrators, null, null, null, 0, 10, null, null, "LISA",
                null, null, null, null, 0, 0, null, true, 0);
        System.out.println(count + " transactions:");
        List<String> ids = new ArrayList<String>();
        for (Object integrator : integrators) {
            // Takes the id of each transaction's root component.
            ids.add(((Integrator) integrator).getCurTrans().getUnqiueId());
        }
        System.out.println(ids);
        AgentIntegrator.exportTransactions(ids, System.out);
    }
}
