/*
 * Adds, edits and removes listen socket nodes under the SERVER node of the parsed server.xml tree
 * the caller passes in, and reads one socket's security through an instance bound by init. The
 * static edits work on whatever root they are given. init instead looks the socket up in the
 * per-request tree that AdminConfig.server returns, so getSecurityStatus sees edits made earlier
 * in the same request.
 */
package com.iplanet.iws.admin.beans;

import com.iplanet.server.http.util.XmlNode;

import java.io.IOException;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

/**
 * The listen sockets (LS) under SERVER.
 */
public class LSInfoBean
{
    /**
     * Null until init, and still null after init when no socket has that id; getSecurityStatus
     * then answers "off".
     */
    private XmlNode ls;

    /**
     * Adds a listen socket and returns 0, or returns -1 and changes nothing when a socket already
     * has that id, or that ip and port.
     */
    public static int CreateLS(String id, String ip, String port, String security, String acceptorthreads,
                               String servername, String defaultvs, XmlNode root)
    {
        XmlNode server = root.findConfig("SERVER");
        for (Iterator it = server.iterate("LS"); it.hasNext(); ) {
            XmlNode ls = (XmlNode) it.next();
            if (ls.getString("id", "").equals(id)
                || (ls.getString("ip", "").equals(ip) && ls.getString("port", "").equals(port)))
                return -1;
        }
        XmlNode ls = new XmlNode(server, "LS", "", "", 0);
        ls.addChild("id", id, "", 0);
        ls.addChild("ip", ip, "", 0);
        ls.addChild("port", port, "", 0);
        ls.addChild("security", security, "", 0);
        ls.addChild("acceptorthreads", acceptorthreads, "", 0);
        ls.addChild("servername", servername, "", 0);
        ls.addChild("defaultvs", defaultvs, "", 0);
        server.addChild(ls);
        return 0;
    }

    public static void EditLS(String id, String ip, String port, String security, String acceptorthreads,
                              XmlNode root, String sRoot, HttpServletRequest request)
    {
        XmlNode ls = AdminConfig.findById(root.findConfig("SERVER"), "LS", id);
        if (ls == null)
            return;
        // setAttribute removes an attribute given an empty or null value, so an empty port deletes
        // the port attribute rather than storing "".
        AdminConfig.setAttribute(ls, "ip", ip);
        AdminConfig.setAttribute(ls, "port", port);
        AdminConfig.setAttribute(ls, "security", security);
        AdminConfig.setAttribute(ls, "acceptorthreads", acceptorthreads);
    }

    public static void DeleteLS(String id, XmlNode root)
    {
        XmlNode server = root.findConfig("SERVER");
        XmlNode ls = AdminConfig.findById(server, "LS", id);
        // An unknown id leaves the tree unchanged.
        if (ls != null)
            server.removeChild(ls);
    }

    public void init(String sRoot, HttpServletRequest request, String lsid) throws IOException
    {
        ls = AdminConfig.findById(AdminConfig.server(sRoot, request), "LS", lsid);
    }

    /** The socket's security, "off" when it has none. */
    public String getSecurityStatus()
    {
        return ls == null ? "off" : ls.getString("security", "off");
    }
}
