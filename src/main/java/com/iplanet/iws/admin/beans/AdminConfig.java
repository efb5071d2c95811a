package com.iplanet.iws.admin.beans;

import com.iplanet.server.http.util.XmlConfig;
import com.iplanet.server.http.util.XmlNode;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The configuration of the instance a request names, shared by the servlets and the beans.
 * getInstance parses server.xml once a request and hands every caller of that request the same
 * tree, so the edits a bean makes are there when the servlet writes the tree back, and a request
 * that does not write leaves nothing behind for the next one.
 */
public class AdminConfig
{
    private static final ThreadLocal current = new ThreadLocal();
    private static Properties messages;

    /**
     * The request's INSTANCE_NAME, remembered in its session; without one, the one its session
     * remembers, or null.
     */
    public static String getInstanceName(HttpServletRequest request)
    {
        String instance = request.getParameter("INSTANCE_NAME");
        HttpSession session = request.getSession(false);
        if (session == null)
            return instance;
        if (instance == null)
            return (String) session.getAttribute("INSTANCE_NAME");
        session.setAttribute("INSTANCE_NAME", instance);
        return instance;
    }

    /** The folder getInstance reads: config for the admin server, conf_bk for an instance. */
    static File configDir(String sRoot, HttpServletRequest request) throws IOException
    {
        String instance = getInstanceName(request);
        if (instance == null)
            throw new IOException("INSTANCE_NAME is missing");
        return new File(sRoot + File.separator + instance, instance.equals("https-admserv") ? "config" : "conf_bk");
    }

    /** The parsed server.xml of the instance named by INSTANCE_NAME, the same all through a request. */
    public static synchronized XmlNode getInstance(String sRoot, HttpServletRequest request) throws IOException
    {
        File file = new File(configDir(sRoot, request), "server.xml");
        if (!file.isFile())
            throw new FileNotFoundException(file.getPath());
        String key = AdminConfig.class.getName() + ":" + file.getCanonicalPath();
        XmlNode root = (XmlNode) request.getAttribute(key);
        if (root == null) {
            root = new XmlConfig(file.getPath()).parseConfig();
            request.setAttribute(key, root);
        }
        current.set(root);
        return root;
    }

    /** The tree getInstance returned last on this thread, so the one of the request it serves. */
    static XmlNode current()
    {
        XmlNode root = (XmlNode) current.get();
        return root == null ? null : root.findConfig("SERVER");
    }

    static XmlNode server(String sRoot, HttpServletRequest request) throws IOException
    {
        return getInstance(sRoot, request).findConfig("SERVER");
    }

    public static synchronized String getMessage(String sRoot, String key)
    {
        if (messages == null) {
            messages = new Properties();
            try {
                InputStream in = AdminConfig.class.getResourceAsStream("AdminMessages.properties");
                messages.load(in);
                in.close();
            } catch (Exception e) {
                // without the file every key stands for itself
            }
        }
        return messages.getProperty(key, key);
    }

    /** The docroot of that class's VARS, else the server's, else "". */
    public static String getDocroot(String sRoot, String className, HttpServletRequest request) throws IOException
    {
        XmlNode server = server(sRoot, request);
        XmlNode vsclass = findById(server, "VSCLASS", className);
        String docroot = null;
        if (vsclass != null && vsclass.findConfig("VARS") != null)
            docroot = vsclass.findConfig("VARS").getString("docroot", null);
        if (docroot == null && server.findConfig("VARS") != null)
            docroot = server.findConfig("VARS").getString("docroot", null);
        return docroot == null ? "" : docroot;
    }

    public static long getXmlLastModified(String sRoot, String fileName, HttpServletRequest request) throws IOException
    {
        return new File(configDir(sRoot, request), fileName).lastModified();
    }

    /** The first child of node called name whose id is id, or null. */
    static XmlNode findById(XmlNode node, String name, String id)
    {
        for (Iterator it = node.iterate(name); it.hasNext(); ) {
            XmlNode child = (XmlNode) it.next();
            if (child.getString("id", "").equals(id))
                return child;
        }
        return null;
    }

    /** Sets an attribute of node; an empty or null value removes it. */
    static void setAttribute(XmlNode node, String name, String value)
    {
        XmlNode old = node.findChildNode(name);
        if (value == null || value.equals("")) {
            if (old != null)
                node.removeChild(old);
        } else if (old != null) {
            old.setValue(value);
        } else {
            node.addChild(name, value, "", 0);
        }
    }

    /**
     * Sets a variable in the VARS of a VS or a VSCLASS, making the VARS when it has none and
     * removing it when it is left empty.
     */
    static void setVar(XmlNode owner, String name, String value)
    {
        XmlNode vars = owner.findConfig("VARS");
        if (vars == null) {
            vars = new XmlNode(owner, "VARS", "", "", 0);
            owner.addChild(vars);
        }
        setAttribute(vars, name, value);
        if (vars.getFirstChild() == null)
            owner.removeChild(vars);
    }

    /**
     * Replaces the QOSPARAMS of a VS or a VSCLASS: bandwidth when maxbps is given and bw is not
     * off, connections when maxconn is given and cnx is not off; none when neither is.
     */
    static void setQos(XmlNode owner, String maxbps, String bw, String maxconn, String cnx)
    {
        unsetQos(owner);
        XmlNode qos = new XmlNode(owner, "QOSPARAMS", "", "", 0);
        boolean any = false;
        if (!maxbps.equals("") && !bw.equals("off")) {
            qos.addChild("maxbps", maxbps, "", 0);
            qos.addChild("enforcebandwidth", bw, "", 0);
            any = true;
        }
        if (!maxconn.equals("") && !cnx.equals("off")) {
            qos.addChild("maxconn", maxconn, "", 0);
            qos.addChild("enforceconnections", cnx, "", 0);
            any = true;
        }
        if (any)
            owner.addChild(qos);
    }

    static void unsetQos(XmlNode owner)
    {
        for (Iterator it = owner.iterate("QOSPARAMS"); it.hasNext(); )
            owner.removeChild((XmlNode) it.next());
    }
}
