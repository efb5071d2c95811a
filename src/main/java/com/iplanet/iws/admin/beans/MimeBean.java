package com.iplanet.iws.admin.beans;

import com.iplanet.server.http.util.XmlNode;

import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * The MIME types files (MIME) of a configuration.
 */
public class MimeBean
{
    private XmlNode server;

    public void init(String dir, HttpServletRequest request) throws IOException
    {
        server = AdminConfig.server(dir, request);
    }

    private String[] getAll(String attribute)
    {
        Vector values = new Vector();
        for (Iterator it = server.iterate("MIME"); it.hasNext(); )
            values.add(((XmlNode) it.next()).getString(attribute, ""));
        return (String[]) values.toArray(new String[values.size()]);
    }

    /** The files of the MIME entries. */
    public String[] getAllMimeTypes()
    {
        return getAll("file");
    }

    /** The ids of the MIME entries. */
    public String[] getAllMimeIds()
    {
        return getAll("id");
    }

    /** The file of that MIME entry, or "" when there is none. */
    public String getFile(String id)
    {
        XmlNode mime = AdminConfig.findById(server, "MIME", id);
        return mime == null ? "" : mime.getString("file", "");
    }
}
