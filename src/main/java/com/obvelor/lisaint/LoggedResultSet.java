package com.obvelor.lisaint;

import java.io.PrintWriter;

/**
 * A result set as an agent records it: the column names on the first line, then one line a row,
 * values separated by tabs
 */
public class LoggedResultSet {
    private final String text;

    public LoggedResultSet(String text) {
        this.text = text;
    }

    /**
     * Write the result set as XML, e.g. &lt;resultSet&gt;&lt;row&gt;&lt;column name="ID"&gt;1&lt;/column&gt;&lt;/row&gt;&lt;/resultSet&gt;
     *
     * @param out The writer to write to; it is flushed
     */
    public void writeXML(PrintWriter out) {
        String[] lines = text.split("\r?\n");
        String[] names = lines[0].split("\t", -1);
        out.print("<resultSet>");
        for (int i = 1; i < lines.length; i++) {
            String[] values = lines[i].split("\t", -1);
            out.print("<row>");
            for (int j = 0; j < names.length && j < values.length; j++) {
                out.print("<column name=\"" + escape(names[j]) + "\">" + escape(values[j]) + "</column>");
            }
            out.print("</row>");
        }
        out.print("</resultSet>");
        out.flush();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
