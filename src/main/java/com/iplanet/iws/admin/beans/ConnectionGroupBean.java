package com.iplanet.iws.admin.beans;

import com.iplanet.server.http.util.XmlNode;

import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * The connection groups (CONNECTIONGROUP) of a listen socket and their SSL settings (SSLPARAMS).
 */
public class ConnectionGroupBean
{
    private static final List SSL2 = Arrays.asList(new String[] {
        "ssl2", "rc4", "rc4export", "rc2", "rc2export", "des", "desede3"});
    private static final List SSL3 = Arrays.asList(new String[] {
        "ssl3", "tls", "tlsrollback", "rsa_rc4_128_md5", "rsa_rc4_40_md5", "rsa_3des_sha", "rsa_des_sha",
        "rsa_rc2_40_md5", "rsa_null_md5", "rsa_des_56_sha", "rsa_rc4_56_sha", "fortezza",
        "fortezza_rc4_128_sha", "fortezza_null", "fips_des_sha", "fips_3des_sha"});
    private static final List CLIENTAUTH = Arrays.asList(new String[] {"clientauth"});

    private static XmlNode group(XmlNode root, String lsid, String groupId)
    {
        XmlNode ls = AdminConfig.findById(root.findConfig("SERVER"), "LS", lsid);
        return ls == null ? null : AdminConfig.findById(ls, "CONNECTIONGROUP", groupId);
    }

    /** The SSLPARAMS of that group, made when it has none; null when there is no such group. */
    private static XmlNode sslParams(String sRoot, HttpServletRequest request, String lsid, String groupId)
        throws IOException
    {
        XmlNode group = group(AdminConfig.server(sRoot, request), lsid, groupId);
        if (group == null)
            return null;
        XmlNode ssl = group.findConfig("SSLPARAMS");
        if (ssl == null) {
            ssl = new XmlNode(group, "SSLPARAMS", "", "", 0);
            group.addChild(ssl);
        }
        return ssl;
    }

    /**
     * Adds a group matching ip to listen socket lsid and returns 0; returns -1 and changes nothing
     * when there is no such socket or one of its groups already matches ip.
     */
    public static int CreateLS(String lsid, String ip, String servername, String defaultvs, XmlNode root)
    {
        XmlNode ls = AdminConfig.findById(root.findConfig("SERVER"), "LS", lsid);
        if (ls == null)
            return -1;
        for (Iterator it = ls.iterate("CONNECTIONGROUP"); it.hasNext(); ) {
            if (((XmlNode) it.next()).getString("matchingip", "").equals(ip))
                return -1;
        }
        int n = 1;
        while (AdminConfig.findById(ls, "CONNECTIONGROUP", "group" + n) != null)
            n++;
        XmlNode group = new XmlNode(ls, "CONNECTIONGROUP", "", "", 0);
        group.addChild("id", "group" + n, "", 0);
        group.addChild("matchingip", ip, "", 0);
        group.addChild("servername", servername, "", 0);
        group.addChild("defaultvs", defaultvs, "", 0);
        ls.addChild(group);
        return 0;
    }

    public static void EditGroup(String lsid, String groupId, String servername, String defaultvs, XmlNode root)
    {
        XmlNode group = group(root, lsid, groupId);
        if (group == null)
            return;
        AdminConfig.setAttribute(group, "servername", servername);
        AdminConfig.setAttribute(group, "defaultvs", defaultvs);
    }

    public static void DeleteGroup(String lsid, String groupId, XmlNode root)
    {
        XmlNode ls = AdminConfig.findById(root.findConfig("SERVER"), "LS", lsid);
        XmlNode group = ls == null ? null : AdminConfig.findById(ls, "CONNECTIONGROUP", groupId);
        if (group != null)
            ls.removeChild(group);
    }

    /** Sets the certificate nickname of that group. */
    public static void formCertificate(HttpServletRequest request, String sRoot, String lsid, String groupId,
                                       String certInfo) throws IOException
    {
        XmlNode ssl = sslParams(sRoot, request, lsid, groupId);
        if (ssl != null)
            AdminConfig.setAttribute(ssl, "servercertnickname", certInfo);
    }

    /**
     * Writes the switches of h that typeOfService covers as that group's SSL settings: the SSL2
     * ones for ssl2Type, the SSL3 and TLS ones for ssl3Type and tlsType, clientauth alone for
     * clientauth, and all of them for defaultSetting.
     */
    public static void formNode(Hashtable h, HttpServletRequest request, String sRoot, String lsid, String groupId,
                                String typeOfService) throws IOException
    {
        XmlNode ssl = sslParams(sRoot, request, lsid, groupId);
        if (ssl == null)
            return;
        boolean all = typeOfService.equals("defaultSetting");
        if (all || typeOfService.equals("ssl2Type"))
            setSwitches(ssl, h, SSL2);
        if (all || typeOfService.equals("ssl3Type") || typeOfService.equals("tlsType"))
            setSwitches(ssl, h, SSL3);
        if (all || typeOfService.equals("clientauth"))
            setSwitches(ssl, h, CLIENTAUTH);
    }

    private static void setSwitches(XmlNode ssl, Hashtable h, List names)
    {
        for (Iterator it = names.iterator(); it.hasNext(); ) {
            String name = (String) it.next();
            AdminConfig.setAttribute(ssl, name, (String) h.get(name));
        }
    }
}
