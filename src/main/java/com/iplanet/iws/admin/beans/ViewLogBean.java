package com.iplanet.iws.admin.beans;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.regex.Pattern;

/**
 * Writes the page that shows the last lines of a log file of a virtual server.
 */
public class ViewLogBean
{
    private String helpLocation = "";

    public void setHelpLocation(String url)
    {
        helpLocation = url;
    }

    /**
     * Writes the last num lines (25 when num is not a number) of file. When checkpage is true the
     * file is the server's log shared by all virtual servers, and only the lines of vsid count: in
     * the access log those whose last field, the %vsid% of its format, is vsid, in the error log
     * those that name vsid.
     */
    public void sendLogs(PrintWriter out, String instance, String className, String file, String logtype,
                         String num, String vsid, boolean checkpage) throws IOException
    {
        int lines;
        try {
            lines = Integer.parseInt(num.trim());
        } catch (RuntimeException e) {
            lines = 25;
        }
        String title = (logtype.equals("access") ? "Access" : "Error") + " Log of " + vsid;
        out.println("<html>");
        out.println("<head><title>" + escapeHtml(title) + "</title></head>");
        out.println("<BODY BGCOLOR=\"#ffffff\" LINK=\"#666699\" VLINK=\"#666699\" ALINK=\"#333366\" >");
        out.println("<TABLE BORDER=\"0\" BGCOLOR=\"#9999cc\" CELLPADDING=\"5\" CELLSPACING=\"0\" WIDTH=\"100%\">");
        out.println("<TR><TD NOWRAP><FONT FACE=\"PrimaSans BT, Verdana, sans-serif\" SIZE=\"3\" COLOR=\"white\"><B>"
                    + escapeHtml(title) + "</B></FONT></TD></TR>");
        out.println("</TABLE>");
        out.println("<form method=GET action=\"" + escapeHtml(vsid) + "\">");
        out.println("<input type=hidden name=cmd value=viewlog>");
        out.println("<input type=hidden name=logtype value=\"" + escapeHtml(logtype) + "\">");
        out.println("<input type=hidden name=INSTANCE_NAME value=\"" + escapeHtml(instance) + "\">");
        out.println("<input type=hidden name=CLASS_NAME value=\"" + escapeHtml(className) + "\">");
        out.println("Number of lines: <input type=text name=num size=5 value=\"" + lines + "\">");
        out.println("<input type=submit value=\"View\">");
        out.println("<input type=button value=\"  Help  \" onClick=\"window.open('" + escapeHtml(helpLocation)
                    + "/useradminHelp.html#logs', 'infowin_https', 'scrollbars=1,resizable=1,width=500,height=500');\">");
        out.println("</form>");
        File log = new File(file);
        if (!log.isFile()) {
            out.println("<P>The log file " + escapeHtml(file) + " does not exist.");
        } else {
            Pattern names = Pattern.compile("(^|[^\\w.-])" + Pattern.quote(vsid) + "($|[^\\w.-])");
            LinkedList last = new LinkedList();
            BufferedReader in = new BufferedReader(new FileReader(log));
            try {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    if (checkpage && !(logtype.equals("access") ? lastField(line).equals(vsid)
                                                                : names.matcher(line).find()))
                        continue;
                    last.add(line);
                    if (last.size() > lines)
                        last.removeFirst();
                }
            } finally {
                in.close();
            }
            out.println("<P>" + escapeHtml(file) + "<pre>");
            for (Iterator it = last.iterator(); it.hasNext(); )
                out.println(escapeHtml((String) it.next()));
            out.println("</pre>");
        }
        out.println("</body>");
        out.println("</html>");
    }

    /** The last of the fields, separated by white space, of a log line. */
    private static String lastField(String line)
    {
        String[] fields = line.trim().split("\\s+");
        return fields[fields.length - 1];
    }

    private static String escapeHtml(String s)
    {
        if (s == null)
            return "";
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
