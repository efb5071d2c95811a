/*
 * Posts the jobs for listen sockets, connection groups, SSL switches, the sockets of a virtual
 * server and magnus.conf for instance https-test. Each check re-reads server.xml through ls, ssl
 * and vs, or magnus.conf through magnusHas, so it sees only what was saved. Many posts repeat
 * field groups (Action, Option, name) that are applied in order. Tests check both the saved result
 * and that a refused post writes nothing and leaves nothing behind for a later save.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.iplanet.server.http.util.XmlNode;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** The jobs on listen sockets, their groups and SSL settings, and magnus.conf. */
public class ListenSocketJobsTest extends WebAppHarness
{
    /**
     * Instance every job here runs against.
     */
    private static final String I = "https-test";

    /**
     * The LS element with that id, read again on each call; the deletion and refusal checks expect
     * null when it is absent.
     */
    private static XmlNode ls(String id) throws Exception
    {
        return child(serverXml(), "LS", id);
    }

    /**
     * SSLPARAMS of group1 on ls1, so it depends on both of them existing.
     */
    private static XmlNode ssl() throws Exception
    {
        return child(ls("ls1"), "CONNECTIONGROUP", "group1").findConfig("SSLPARAMS");
    }

    /**
     * Newlines on both sides make only a whole line match, so "DNS on" does not match "DNS onx"; a
     * line with no newline on one side, as at the file's start or end, does not match either.
     */
    private static boolean magnusHas(String line) throws Exception
    {
        return read("https-test/conf_bk/magnus.conf").contains("\n" + line + "\n");
    }

    @Test
    public void createlsAddsASocketAndRefusesAnEmptyOrTakenOne() throws Exception
    {
        // security 1 is expected to be stored as on and acceptorthreads as given.
        String page = post("/createls", "INSTANCE_NAME", I, "id", "ls2", "ip", "127.0.0.1", "port", "8081",
                           "servername", "localhost", "security", "1", "acceptorthreads", "2");
        assertTrue(page, page.contains("The listen socket has been created."));
        assertEquals("on", ls("ls2").getString("security", null));
        assertEquals("2", ls("ls2").getString("acceptorthreads", null));

        assertTrue(post("/createls", "INSTANCE_NAME", I, "id", "", "ip", "1.2.3.4", "port", "1", "servername", "x")
                   .contains("The listen socket id or IP address is empty."));
        assertTrue(post("/createls", "INSTANCE_NAME", I, "id", "ls2", "ip", "1.2.3.4", "port", "1", "servername", "x")
                   .contains("already exists"));
        assertTrue(post("/createls", "INSTANCE_NAME", I, "id", "ls3", "ip", "0.0.0.0", "port", "" + port,
                        "servername", "x").contains("already exists"));
        assertNull(ls("ls3"));
    }

    @Test
    public void editlsShowsTheTableAndEditsAddsAndDeletesSockets() throws Exception
    {
        String table = get("/editls?INSTANCE_NAME=" + I);
        // Fields are matched by their exact attribute text in the rendered table.
        assertTrue(table, table.contains("NAME=\"id\" SIZE=\"4\" VALUE=\"ls1\""));
        assertTrue(table, table.contains("NAME=\"INSTANCE_NAME\" VALUE=\"https-test\""));

        // Each group of fields starts with Action: this post edits ls1 and adds ls2 with defaultvs
        // shop.
        String page = post("/editls", "INSTANCE_NAME", I,
                           "Action", "edit", "id", "ls1", "ip", "127.0.0.1", "port", "" + port, "security", "off",
                           "acceptorthreads", "4", "servername", "", "defaultvs", "",
                           "Action", "add", "id", "ls2", "ip", "127.0.0.1", "port", "8082", "security", "off",
                           "acceptorthreads", "", "servername", "localhost", "defaultvs", "shop");
        assertTrue(page, page.contains("The listen sockets have been saved."));
        assertEquals("127.0.0.1", ls("ls1").getString("ip", null));
        assertEquals("4", ls("ls1").getString("acceptorthreads", null));
        assertEquals("shop", ls("ls2").getString("defaultvs", null));
        assertTrue(get("/editls?INSTANCE_NAME=" + I).contains("VALUE=\"ls2\""));

        // A delete still sends the socket's other fields, left empty.
        post("/editls", "INSTANCE_NAME", I, "Action", "delete", "id", "ls2", "ip", "", "port", "", "security", "off",
             "acceptorthreads", "");
        assertNull(ls("ls2"));
    }

    @Test
    public void editlsRefusesADuplicateSocketAndOneInUse() throws Exception
    {
        // ls9 reuses the IP address and port of an existing socket, so it is refused.
        String page = post("/editls", "INSTANCE_NAME", I, "Action", "add", "id", "ls9", "ip", "0.0.0.0",
                           "port", "" + port, "security", "off", "acceptorthreads", "1", "servername", "localhost",
                           "defaultvs", "test");
        assertTrue(page, page.contains("A listen socket with this id, or with this IP address and port, already exists."));
        // ls1 is named by a virtual server, so its deletion is refused.
        page = post("/editls", "INSTANCE_NAME", I, "Action", "delete", "id", "ls1", "ip", "", "port", "",
                    "security", "off", "acceptorthreads", "");
        assertTrue(page, page.contains("This listen socket is used by a virtual server and cannot be deleted."));
        assertNotNull(ls("ls1"));
        assertNull(ls("ls9"));
    }

    @Test
    public void aRefusedEditlsPostLeavesNothingForTheNextSave() throws Exception
    {
        post("/createls", "INSTANCE_NAME", I, "id", "lsx1", "ip", "127.0.0.2", "port", "9001", "servername", "localhost");
        // The edit of lsx1 comes before the refused delete of ls1 in the same post; the createls
        // that follows must not carry that edit along, so lsx1 keeps 127.0.0.2.
        String page = post("/editls", "INSTANCE_NAME", I,
                           "Action", "edit", "id", "lsx1", "ip", "192.168.9.9", "port", "9001", "security", "off",
                           "acceptorthreads", "", "servername", "localhost", "defaultvs", "",
                           "Action", "delete", "id", "ls1", "ip", "", "port", "", "security", "off",
                           "acceptorthreads", "", "servername", "", "defaultvs", "");
        assertTrue(page, page.contains("This listen socket is used by a virtual server and cannot be deleted."));
        post("/createls", "INSTANCE_NAME", I, "id", "lsx2", "ip", "127.0.0.3", "port", "9002", "servername", "localhost");
        assertNotNull(ls("lsx2"));
        assertEquals("127.0.0.2", ls("lsx1").getString("ip", null));
    }

    @Test
    public void aTablePageWithoutInstanceNameUsesTheOneOfItsSession() throws Exception
    {
        // The first request names the instance and starts a session; only the name=value part of
        // its cookie is kept.
        HttpURLConnection first = open("/editls?INSTANCE_NAME=" + I);
        assertEquals(200, first.getResponseCode());
        String cookie = first.getHeaderField("Set-Cookie").split(";")[0];
        // The second request names no instance and sends only the cookie.
        HttpURLConnection again = open("/editls");
        again.setRequestProperty("Cookie", cookie);
        String table = new String(again.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(table, table.contains("NAME=\"INSTANCE_NAME\" VALUE=\"https-test\""));
        // a session that never named an instance has none
        assertEquals(500, open("/editls").getResponseCode());
    }

    @Test
    public void editlsSetsSecurityInMagnusConfAsItsEditsSay() throws Exception
    {
        // An edit with security on is expected to set the socket attribute and write "Security on"
        // to magnus.conf.
        post("/editls", "INSTANCE_NAME", I, "Action", "edit", "id", "ls1", "ip", "0.0.0.0", "port", "" + port,
             "security", "on", "acceptorthreads", "1");
        assertTrue(magnusHas("Security on"));
        assertEquals("on", ls("ls1").getString("security", null));

        // an add without security after an edit with it leaves the setting alone
        post("/editls", "INSTANCE_NAME", I, "Action", "edit", "id", "ls1", "ip", "0.0.0.0", "port", "" + port,
             "security", "off", "acceptorthreads", "1", "servername", "", "defaultvs", "",
             "Action", "add", "id", "ls2", "ip", "0.0.0.0", "port", "8083", "security", "off",
             "acceptorthreads", "1", "servername", "localhost", "defaultvs", "test");
        assertTrue(magnusHas("Security on"));

        // When the only socket posted has security off, the setting turns off, and the ServerID
        // line is still there after the rewrite.
        post("/editls", "INSTANCE_NAME", I, "Action", "edit", "id", "ls1", "ip", "0.0.0.0", "port", "" + port,
             "security", "off", "acceptorthreads", "1");
        assertTrue(magnusHas("Security off"));
        assertTrue(magnusHas("ServerID https-test"));
    }

    @Test
    public void editlsgroupsAddsEditsAndDeletesGroups() throws Exception
    {
        // new_ip, new_sname and new_defvs describe a group to add alongside the edit of group1;
        // the new one is expected as group2 with matchingip 127.0.0.1.
        String page = post("/editlsgroups", "INSTANCE_NAME", I, "lsid", "ls1", "new_ip", "127.0.0.1",
                           "new_sname", "local", "new_defvs", "shop",
                           "Option", "edit", "id", "group1", "defaultvs", "shop", "servername", "www");
        assertTrue(page, page.contains("The groups of the listen socket have been saved."));
        XmlNode group2 = child(ls("ls1"), "CONNECTIONGROUP", "group2");
        assertEquals("127.0.0.1", group2.getString("matchingip", null));
        assertEquals("shop", child(ls("ls1"), "CONNECTIONGROUP", "group1").getString("defaultvs", null));

        page = post("/editlsgroups", "INSTANCE_NAME", I, "lsid", "ls1", "new_ip", "127.0.0.1",
                    "new_sname", "again", "new_defvs", "test", "Option", "delete", "id", "group1",
                    "defaultvs", "", "servername", "");
        assertTrue(page, page.contains("one of its groups already has this IP address"));
        assertNotNull(child(ls("ls1"), "CONNECTIONGROUP", "group1"));

        // With every new_ field empty, only the delete runs.
        post("/editlsgroups", "INSTANCE_NAME", I, "lsid", "ls1", "new_ip", "", "new_sname", "", "new_defvs", "",
             "Option", "delete", "id", "group1", "defaultvs", "", "servername", "");
        assertNull(child(ls("ls1"), "CONNECTIONGROUP", "group1"));
    }

    @Test
    public void lsalloccertificateSetsTheCertificateOfEachGroup() throws Exception
    {
        String page = post("/lsalloccertificate", "INSTANCE_NAME", I, "lsid", "ls1", "id", "group1",
                           "certInfo", "Server-Cert%201", "cert_send_list", "Server-Cert 1");
        assertTrue(page, page.contains("ls=ls1\\u0026certs=Server-Cert+1"));
        assertEquals("Server-Cert 1", ssl().getString("servercertnickname", null));
    }

    @Test
    public void lsciphermodifyKeepsTheSwitchesOfTheOtherPages() throws Exception
    {
        // Each typeOfService page sets only its own switches: a switch posted as 1 becomes on, one
        // of the page's switches left out becomes off, and another page's switch is untouched, so
        // ssl3 is still missing after this ssl2 post.
        String page = post("/lsciphermodify", "INSTANCE_NAME", I, "typeOfService", "ssl2Type", "lsid", "ls1",
                           "id", "group1", "ssl2", "1", "rc4", "1");
        assertTrue(page, page.contains("ls_ssl2Cipher.jsp?lsid=ls1\\u0026id=group1"));
        assertEquals("on", ssl().getString("ssl2", null));
        assertEquals("off", ssl().getString("rc2", null));
        assertNull(ssl().getString("ssl3", null));

        // rc4128md5 is stored as rsa_rc4_128_md5; tls, not posted on this page, becomes off, while
        // ssl2 from the previous post stays on.
        page = post("/lsciphermodify", "INSTANCE_NAME", I, "typeOfService", "ssl3Type", "lsid", "ls1",
                    "id", "group1", "ssl3", "1", "rc4128md5", "1");
        assertTrue(page, page.contains("ls_ssl3Cipher.jsp?lsid=ls1\\u0026id=group1"));
        assertEquals("on", ssl().getString("rsa_rc4_128_md5", null));
        assertEquals("off", ssl().getString("tls", null));
        assertEquals("on", ssl().getString("ssl2", null));

        // Client authentication has its own page; the ssl3 switch set before is kept.
        page = post("/lsciphermodify", "INSTANCE_NAME", I, "typeOfService", "clientauth", "lsid", "ls1",
                    "id", "group1", "clauth", "1");
        assertTrue(page, page.contains("../security?cmd=sec-list\\u0026ls=ls1"));
        assertEquals("on", ssl().getString("clientauth", null));
        assertEquals("on", ssl().getString("ssl3", null));

        // defaultSetting resets the switches, turning ssl2 and clientauth off.
        post("/lsciphermodify", "INSTANCE_NAME", I, "typeOfService", "defaultSetting", "lsid", "ls1", "id", "group1");
        assertEquals("off", ssl().getString("ssl2", null));
        assertEquals("off", ssl().getString("clientauth", null));
    }

    @Test
    public void lsmodifyvsSetsTheSocketsOfAVs() throws Exception
    {
        post("/createls", "INSTANCE_NAME", I, "id", "ls2", "ip", "127.0.0.1", "port", "8081", "servername", "x");
        // connections repeats once per socket; the saved value is expected to join them with one
        // space in the order posted.
        String page = post("/lsmodifyvs", "INSTANCE_NAME", I, "vsid", "shop", "connections", "ls1",
                           "connections", "ls2");
        assertTrue(page, page.contains("listensocketvs.jsp?id=shop"));
        assertEquals("ls1 ls2", vs("shop").getString("connections", null));
    }

    @Test
    public void magnusSetsVariablesAndABadNumberSavesNothing() throws Exception
    {
        // Each variable is a name, type and a field named after it; type 1 values must be numbers,
        // as the refusal of 12a below shows.
        String page = post("/magnus", "INSTANCE_NAME", I, "name", "DNS", "type", "0", "DNS", "on",
                           "name", "RqThrottle", "type", "1", "RqThrottle", "256",
                           "name", "ListenQ", "type", "1", "ListenQ", "200");
        assertTrue(page, page.contains("Magnus.conf Updated"));
        assertTrue(magnusHas("DNS on"));
        assertTrue(magnusHas("RqThrottle 256"));
        assertTrue(magnusHas("ListenQ 200"));

        page = post("/magnus", "INSTANCE_NAME", I, "name", "DNS", "type", "0", "DNS", "off",
                    "name", "RqThrottle", "type", "1", "RqThrottle", "12a");
        // The message is matched exactly as the page writes it, spacing included.
        assertTrue(page, page.contains("The  12ais not valid entry"));
        // Because 12a is refused, DNS off, posted in the same request, is not written either.
        assertTrue(magnusHas("DNS on"));
        assertFalse(magnusHas("DNS off"));
    }
}
