package com.iplanet.iws.admin.beans;

import com.iplanet.server.http.util.XmlNode;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

/**
 * Edits a class of virtual servers (VSCLASS) in the tree of AdminConfig.getInstance; an empty
 * value removes the setting. A class that is not there is left alone.
 */
public class ClassInfoBean
{
    private static void setVars(String sRoot, String classId, String[] names, String[] values,
                                HttpServletRequest request) throws IOException
    {
        XmlNode vsclass = AdminConfig.findById(AdminConfig.server(sRoot, request), "VSCLASS", classId);
        if (vsclass == null)
            return;
        for (int i = 0; i < names.length; i++)
            AdminConfig.setVar(vsclass, names[i], values[i]);
    }

    public static void setCgiVars(String sRoot, String classId, String user, String group, String chroot,
                                  String nice, String dir, HttpServletRequest request) throws IOException
    {
        setVars(sRoot, classId, new String[] {"user", "group", "chroot", "nice", "dir"},
                new String[] {user, group, chroot, nice, dir}, request);
    }

    public static void setDocroot(String sRoot, String classId, String docroot, HttpServletRequest request)
        throws IOException
    {
        setVars(sRoot, classId, new String[] {"docroot"}, new String[] {docroot}, request);
    }

    /** Sets the class's QOSPARAMS and returns the SERVER node. */
    public static XmlNode setQosParams(String sRoot, String classId, String maxbps, String bw, String maxconn,
                                       String cnx, HttpServletRequest request) throws IOException
    {
        XmlNode server = AdminConfig.server(sRoot, request);
        XmlNode vsclass = AdminConfig.findById(server, "VSCLASS", classId);
        if (vsclass != null)
            AdminConfig.setQos(vsclass, maxbps, bw, maxconn, cnx);
        return server;
    }

    /** Removes the class's QOSPARAMS and returns the SERVER node. */
    public static XmlNode unsetQosParams(String sRoot, String classId, HttpServletRequest request) throws IOException
    {
        XmlNode server = AdminConfig.server(sRoot, request);
        XmlNode vsclass = AdminConfig.findById(server, "VSCLASS", classId);
        if (vsclass != null)
            AdminConfig.unsetQos(vsclass);
        return server;
    }
}
