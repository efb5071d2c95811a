package com.iplanet.iws.admin.beans;

import com.iplanet.server.http.util.XmlNode;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

/**
 * The ACL files (ACLFILE) of a configuration.
 */
public class AclBean
{
    private XmlNode server;

    /** The VSs whose aclids list that ACL file, in the current configuration. */
    public static String[] getAllVSUsingAcl(String aclId)
    {
        return VSBean.vsIds(AdminConfig.current(), null, "aclids", aclId);
    }

    public void init(String dir, HttpServletRequest request) throws IOException
    {
        server = AdminConfig.server(dir, request);
    }

    /** The file of that ACL file entry, or "" when there is none. */
    public String getFile(String aclId)
    {
        XmlNode acl = AdminConfig.findById(server, "ACLFILE", aclId);
        return acl == null ? "" : acl.getString("file", "");
    }
}
