package com.obvelor.lisa.remote.utils;

import com.obvelor.lisa.remote.AgentInfo;
import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.client.TransactionsClient;
import com.obvelor.lisa.remote.persist.PersistManager;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the agent system's import and export of transactions, as XML: the agents, then each
 * transaction as nested frame elements, each value an element named by its column
 */
public class ImportExport {
    /** Write the trees of the roots, and the agents they name, as XML */
    public static void doTransactionsExport(List<TransactionFrame> roots, OutputStream out) throws SQLException {
        Set agentIds = new LinkedHashSet();
        StringBuffer frames = new StringBuffer();
        for (TransactionFrame root : roots) {
            write(frames, "frame", root.getValues(), root.getChildren(), agentIds);
        }
        StringBuffer xml = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<transactions>\n");
        for (Iterator itr = agentIds.iterator(); itr.hasNext(); ) {
            List rows = PersistManager.query("SELECT * FROM AGENTS WHERE AGENT_ID = ?", itr.next());
            if (!rows.isEmpty()) write(xml, "agent", (Map) rows.get(0), null, null);
        }
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
        writer.print(xml.append(frames).append("</transactions>\n"));
        writer.flush();
    }

    private static void write(StringBuffer xml, String tag, Map values, List children, Set agentIds) {
        xml.append('<').append(tag).append('>');
        for (Iterator itr = values.entrySet().iterator(); itr.hasNext(); ) {
            Map.Entry entry = (Map.Entry) itr.next();
            if (entry.getValue() != null) {
                String value = String.valueOf(entry.getValue()).replace("&", "&amp;").replace("<", "&lt;")
                        .replace(">", "&gt;").replace("\r", "&#13;");
                xml.append('<').append(entry.getKey()).append('>').append(value).append("</").append(entry.getKey()).append('>');
            }
        }
        if (children != null) {
            if (values.get("AGENT_ID") != null) agentIds.add(values.get("AGENT_ID"));
            for (Iterator itr = children.iterator(); itr.hasNext(); ) {
                TransactionFrame child = (TransactionFrame) itr.next();
                write(xml, "frame", child.getValues(), child.getChildren(), agentIds);
            }
        }
        xml.append("</").append(tag).append(">\n");
    }

    /**
     * Read an export back. With persist, a tree whose root is already stored goes to skipped, the others are
     * stored and go to roots; without persist all go to roots.
     */
    public static void doTransactionsImport(List<TransactionFrame> roots, List<TransactionFrame> skipped,
            Set<IAgentInfo> agents, InputStream in, boolean persist) throws Exception {
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement().getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (!(node instanceof Element)) continue;
            TransactionFrame read = read((Element) node);
            if (node.getNodeName().equals("agent")) {
                agents.add(new AgentInfo(read.getValues()));
            } else if (persist && !PersistManager.query("SELECT FRAME_ID FROM TRANSACTIONS WHERE FRAME_ID = ?", read.getFrameId()).isEmpty()) {
                skipped.add(read);
            } else {
                if (persist) TransactionsClient.store(read);
                roots.add(read);
            }
        }
    }

    /** @return The values of the element's value elements, and a child for each of its frame elements */
    private static TransactionFrame read(Element element) {
        TransactionFrame frame = new TransactionFrame();
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (!(node instanceof Element)) continue;
            if (node.getNodeName().equals("frame")) {
                frame.getChildren().add(read((Element) node));
            } else {
                frame.getValues().put(node.getNodeName(), node.getTextContent());
            }
        }
        return frame;
    }
}
