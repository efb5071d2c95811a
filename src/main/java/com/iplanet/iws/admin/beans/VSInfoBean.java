/*
 * Finds a virtual server by searching every VSCLASS under SERVER, then edits it through static
 * methods or reads it through an instance bound by init. Each static setter looks the VS up again
 * in the per-request tree from AdminConfig.server. Docroot, accesslog, CGI and webapps values go
 * into the VS's VARS through AdminConfig.setVar, while errorlog, state, mime, aclids and
 * connections go into plain attributes through setAttribute. The readers fall back to the class's
 * or the server's settings when the VS has none, and the server error log is read from magnus.conf
 * on each call.
 */
package com.iplanet.iws.admin.beans;

import com.iplanet.server.http.util.XmlNode;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * One virtual server (VS) of the configuration. The static members edit a VS in the tree of
 * AdminConfig.getInstance, which the servlet then writes; an empty value removes the setting, so
 * that the class's applies again. A VS that is not there is left alone.
 */
public class VSInfoBean
{
    /**
     * All five fields are set only by init; dir and request are kept so getDocroot and
     * getServerErrorLog can reach AdminConfig and magnus.conf later.
     */
    private XmlNode server;
    private XmlNode vsclass;
    private XmlNode vs;
    private String dir;
    private HttpServletRequest request;

    /** The class that holds the VS of that id, or null. */
    private static XmlNode classOf(XmlNode server, String vsid)
    {
        // The first class holding that id wins, so if two classes hold a VS with the same id, the
        // later one is never found.
        for (Iterator it = server.iterate("VSCLASS"); it.hasNext(); ) {
            XmlNode vsclass = (XmlNode) it.next();
            if (AdminConfig.findById(vsclass, "VS", vsid) != null)
                return vsclass;
        }
        return null;
    }

    /** The VS of that id in any class, or null. */
    private static XmlNode findVS(XmlNode server, String vsid)
    {
        XmlNode vsclass = classOf(server, vsid);
        return vsclass == null ? null : AdminConfig.findById(vsclass, "VS", vsid);
    }

    private static XmlNode findVS(String sRoot, String vsid, HttpServletRequest request) throws IOException
    {
        return findVS(AdminConfig.server(sRoot, request), vsid);
    }

    private static void setVars(String sRoot, String vsid, String[] names, String[] values, HttpServletRequest request)
        throws IOException
    {
        // names and values are parallel arrays; an empty value removes that variable, and setVar
        // drops the VARS node once it has no children left.
        XmlNode vs = findVS(sRoot, vsid, request);
        if (vs == null)
            return;
        for (int i = 0; i < names.length; i++)
            AdminConfig.setVar(vs, names[i], values[i]);
    }

    private static void setAttributes(String sRoot, String vsid, String[] names, String[] values, HttpServletRequest request)
        throws IOException
    {
        XmlNode vs = findVS(sRoot, vsid, request);
        if (vs == null)
            return;
        for (int i = 0; i < names.length; i++)
            AdminConfig.setAttribute(vs, names[i], values[i]);
    }

    public static void setDocroot(String sRoot, String vsid, String docroot, HttpServletRequest request) throws IOException
    {
        setVars(sRoot, vsid, new String[] {"docroot"}, new String[] {docroot}, request);
    }

    public static void removeDocroot(String sRoot, String vsid, HttpServletRequest request) throws IOException
    {
        // With the VS's own docroot removed, getDocroot falls back to the class's docroot, then to
        // the server's.
        setDocroot(sRoot, vsid, "", request);
    }

    public static void setLogs(String sRoot, String vsid, String accesslog, String errorlog, HttpServletRequest request)
        throws IOException
    {
        // accesslog lives in VARS but errorlog is an attribute of the VS itself, matching where
        // getAccesslog and getErrorlog read them.
        setVars(sRoot, vsid, new String[] {"accesslog"}, new String[] {accesslog}, request);
        setAttributes(sRoot, vsid, new String[] {"errorlog"}, new String[] {errorlog}, request);
    }

    public static void unsetLogs(String sRoot, String vsid, HttpServletRequest request) throws IOException
    {
        setLogs(sRoot, vsid, "", "", request);
    }

    public static void setCgiVars(String sRoot, String vsid, String user, String group, String chroot, String nice,
                                  String dir, HttpServletRequest request) throws IOException
    {
        setVars(sRoot, vsid, new String[] {"user", "group", "chroot", "nice", "dir"},
                new String[] {user, group, chroot, nice, dir}, request);
    }

    /**
     * The QOSPARAMS node is replaced whole: with maxbps "" and maxconn "100" with cnx "on", only
     * the connection limits remain.
     */
    public static void setQosParams(String sRoot, String vsid, String maxbps, String bw, String maxconn, String cnx,
                                    HttpServletRequest request) throws IOException
    {
        XmlNode vs = findVS(sRoot, vsid, request);
        if (vs != null)
            AdminConfig.setQos(vs, maxbps, bw, maxconn, cnx);
    }

    public static void unsetQosParams(String sRoot, String vsid, HttpServletRequest request) throws IOException
    {
        XmlNode vs = findVS(sRoot, vsid, request);
        if (vs != null)
            AdminConfig.unsetQos(vs);
    }

    public static void setState(String sRoot, String vsid, String state, String mime, HttpServletRequest request)
        throws IOException
    {
        setAttributes(sRoot, vsid, new String[] {"state", "mime"}, new String[] {state, mime}, request);
    }

    public static void setOnlyState(String sRoot, String vsid, String state, HttpServletRequest request) throws IOException
    {
        setAttributes(sRoot, vsid, new String[] {"state"}, new String[] {state}, request);
    }

    public static void formWebApps(String sRoot, String vsid, String file, String enabling, HttpServletRequest request)
        throws IOException
    {
        setVars(sRoot, vsid, new String[] {"webapps_file", "webapps_enable"}, new String[] {file, enabling}, request);
    }

    public static void unsetWebApps(String sRoot, String vsid, HttpServletRequest request) throws IOException
    {
        formWebApps(sRoot, vsid, "", "", request);
    }

    /** Points the VS's user database at dbid, database and basedn. */
    public static void enableAcl(String sRoot, String vsid, String dbid, String basedn, String database,
                                 HttpServletRequest request) throws IOException
    {
        XmlNode vs = findVS(sRoot, vsid, request);
        if (vs == null)
            return;
        // USERDB is created when missing; an empty dbid, database or basedn removes that attribute
        // but keeps the USERDB node.
        XmlNode userdb = vs.findConfig("USERDB");
        if (userdb == null) {
            userdb = new XmlNode(vs, "USERDB", "", "", 0);
            vs.addChild(userdb);
        }
        AdminConfig.setAttribute(userdb, "id", dbid);
        AdminConfig.setAttribute(userdb, "database", database);
        AdminConfig.setAttribute(userdb, "basedn", basedn);
    }

    /** Sets the aclids of the VS h.get("id") from h and returns the SERVER node. */
    public static XmlNode formNode(HttpServletRequest request, Hashtable h) throws IOException
    {
        return formAttribute(h, "aclids", request);
    }

    /** Sets the connections of the VS h.get("id") from h and returns the SERVER node. */
    public static XmlNode formNodeLS(Hashtable h, HttpServletRequest request) throws IOException
    {
        return formAttribute(h, "connections", request);
    }

    private static XmlNode formAttribute(Hashtable h, String name, HttpServletRequest request) throws IOException
    {
        // h must carry SROOT and id; a missing value under name gives null, which removes the
        // attribute. The returned SERVER node comes from the same per-request tree, so the caller
        // can write it back.
        String sRoot = (String) h.get("SROOT");
        String vsid = (String) h.get("id");
        setAttributes(sRoot, vsid, new String[] {name}, new String[] {(String) h.get(name)}, request);
        return AdminConfig.server(sRoot, request);
    }

    /** Whether any class holds a VS of that id. */
    public static boolean checkExists(XmlNode serverNode, String id)
    {
        return findVS(serverNode, id) != null;
    }

    public static XmlNode[] getNodeArrayFromVector(Vector nodes)
    {
        return (XmlNode[]) nodes.toArray(new XmlNode[nodes.size()]);
    }

    /** The id of the class that holds the VS, "" when none does or the instance has no server.xml. */
    public static String belongsTo(String dir, String vsid, HttpServletRequest request) throws IOException
    {
        XmlNode server;
        try {
            // Only a missing server.xml is mapped to ""; other IOExceptions, such as a missing
            // INSTANCE_NAME, still propagate.
            server = AdminConfig.server(dir, request);
        } catch (FileNotFoundException e) {
            return "";
        }
        XmlNode vsclass = classOf(server, vsid);
        return vsclass == null ? "" : vsclass.getString("id", "");
    }

    public void init(String dir, HttpServletRequest request, String vsid) throws IOException
    {
        this.dir = dir;
        this.request = request;
        server = AdminConfig.server(dir, request);
        vsclass = classOf(server, vsid);
        // init throws when the VS is missing, which lets every getter below dereference vs and
        // vsclass without checks.
        vs = vsclass == null ? null : AdminConfig.findById(vsclass, "VS", vsid);
        if (vs == null)
            throw new IOException("There is no virtual server " + vsid);
    }

    public String getId()
    {
        return vs.getString("id", "");
    }

    public String getClassname()
    {
        return vsclass.getString("id", "");
    }

    public String getHosts()
    {
        return vs.getString("urlhosts", "");
    }

    public String getState()
    {
        return vs.getString("state", "");
    }

    public String getMime()
    {
        return vs.getString("mime", "");
    }

    public String[] getAclids()
    {
        // The list is split on whitespace: "acl1  acl2" gives {"acl1", "acl2"}, and an empty or
        // absent list gives an empty array.
        StringTokenizer st = new StringTokenizer(vs.getString("aclids", ""));
        String[] ids = new String[st.countTokens()];
        for (int i = 0; i < ids.length; i++)
            ids[i] = st.nextToken();
        return ids;
    }

    private String getVar(String name)
    {
        XmlNode vars = vs.findConfig("VARS");
        return vars == null ? null : vars.getString(name, null);
    }

    /** Its own docroot, else its class's, with the variables evaluated. */
    public String getDocroot() throws IOException
    {
        // Its own VARS docroot comes first; otherwise AdminConfig.getDocroot tries the class's
        // VARS, then the server's, then "". The result is then evaluated, so "/docs/$id" for VS
        // vs1 becomes "/docs/vs1".
        String docroot = getVar("docroot");
        if (docroot == null)
            docroot = AdminConfig.getDocroot(dir, getClassname(), request);
        return DocRootBean.evaluateDocroot(getId(), getClassname(), docroot, server);
    }

    public String getAccesslog()
    {
        String accesslog = getVar("accesslog");
        // Null means the VS sets no accesslog in its VARS; the server's VARS accesslog, or "", is
        // used instead.
        return accesslog == null ? getServerAccessLog() : accesslog;
    }

    public String getErrorlog() throws IOException
    {
        // Read as an attribute of the VS rather than from VARS, since setLogs stores it there.
        String errorlog = vs.getString("errorlog", null);
        return errorlog == null ? getServerErrorLog() : errorlog;
    }

    public String getServerAccessLog()
    {
        XmlNode vars = server.findConfig("VARS");
        return vars == null ? "" : vars.getString("accesslog", "");
    }

    /** The instance's error log, as magnus.conf names it. */
    public String getServerErrorLog() throws IOException
    {
        // magnus.conf is read fresh on each call and an unreadable file throws. For a line
        // "ErrorLog /logs/errors", get_mag_var returns "/logs/errors".
        MagObj magnus = new MagObj();
        magnus.init(dir, request);
        String errorlog = magnus.get_mag_var("ErrorLog");
        return errorlog == null ? "" : errorlog;
    }
}
