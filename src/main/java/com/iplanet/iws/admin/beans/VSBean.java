package com.iplanet.iws.admin.beans;

import com.iplanet.server.http.util.XmlNode;

import java.io.IOException;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * The virtual servers (VS) of a configuration.
 */
public class VSBean
{
    private XmlNode server;

    public void init(String sRoot, HttpServletRequest request) throws IOException
    {
        server = AdminConfig.server(sRoot, request);
    }

    /** The VSs that a listen socket or a connection group names as its default. */
    public String[] getAllDefaultVS()
    {
        Vector ids = new Vector();
        for (Iterator it = server.iterate("LS"); it.hasNext(); ) {
            XmlNode ls = (XmlNode) it.next();
            ids.add(ls.getString("defaultvs", ""));
            for (Iterator groups = ls.iterate("CONNECTIONGROUP"); groups.hasNext(); )
                ids.add(((XmlNode) groups.next()).getString("defaultvs", ""));
        }
        return (String[]) ids.toArray(new String[ids.size()]);
    }

    /** The ids of that class's VSs in the current configuration. */
    public static String[] getAllVS(String classId)
    {
        return vsIds(AdminConfig.current(), classId, null, null);
    }

    /** The ids of all VSs in the current configuration. */
    public static String[] getAllVS()
    {
        return vsIds(AdminConfig.current(), null, null, null);
    }

    /** The VSs whose connections list that listen socket. */
    public static String[] getAllVSUsingLS(String lsid, String sRoot, HttpServletRequest request) throws IOException
    {
        return vsIds(AdminConfig.server(sRoot, request), null, "connections", lsid);
    }

    /**
     * The ids of the VSs of class classId (of every class when it is null) whose space separated
     * attribute listName holds member (every VS when listName is null).
     */
    static String[] vsIds(XmlNode server, String classId, String listName, String member)
    {
        Vector ids = new Vector();
        if (server == null)
            return new String[0];
        for (Iterator classes = server.iterate("VSCLASS"); classes.hasNext(); ) {
            XmlNode vsclass = (XmlNode) classes.next();
            if (classId != null && !vsclass.getString("id", "").equals(classId))
                continue;
            for (Iterator it = vsclass.iterate("VS"); it.hasNext(); ) {
                XmlNode vs = (XmlNode) it.next();
                if (listName == null || lists(vs.getString(listName, ""), member))
                    ids.add(vs.getString("id", ""));
            }
        }
        return (String[]) ids.toArray(new String[ids.size()]);
    }

    private static boolean lists(String list, String member)
    {
        for (StringTokenizer st = new StringTokenizer(list); st.hasMoreTokens(); ) {
            if (st.nextToken().equals(member))
                return true;
        }
        return false;
    }
}
