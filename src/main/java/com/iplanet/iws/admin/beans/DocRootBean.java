package com.iplanet.iws.admin.beans;

import com.iplanet.server.http.util.XmlNode;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Evaluates the variables of a document root.
 */
public class DocRootBean
{
    private static final Pattern VARIABLE = Pattern.compile("\\$([A-Za-z_][A-Za-z0-9_]*)");

    /**
     * docroot with $id replaced by vsid (when vsid is not empty), $docroot by the server's docroot,
     * and any other $name by that variable of the class className, else of the server. A variable
     * that nothing defines stays as it is.
     */
    public static String evaluateDocroot(String vsid, String className, String docroot, XmlNode serverNode)
    {
        if (docroot == null)
            return "";
        XmlNode serverVars = serverNode.findConfig("VARS");
        XmlNode vsclass = AdminConfig.findById(serverNode, "VSCLASS", className);
        XmlNode classVars = vsclass == null ? null : vsclass.findConfig("VARS");
        Matcher m = VARIABLE.matcher(docroot);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String name = m.group(1);
            String value = null;
            if (name.equals("id")) {
                if (vsid != null && !vsid.equals(""))
                    value = vsid;
            } else {
                if (!name.equals("docroot") && classVars != null)
                    value = classVars.getString(name, null);
                if (value == null && serverVars != null)
                    value = serverVars.getString(name, null);
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
