/*
 * Drives the cluster servlets over HTTP and checks the result by parsing
 * https-admserv/config/cluster.xml again with XmlConfig. It also checks the monitor statistics
 * pages by reducing one table row to plain text. The cluster helpers re-read the file on every
 * call, so each assertion sees what the latest request wrote. The statistics tests rewrite
 * stats/iwsstats.xml between requests: one shows that a changed value shows up on the next page,
 * another that a value that is not a number gives an alert instead of a table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.iplanet.server.http.util.XmlConfig;
import com.iplanet.server.http.util.XmlNode;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

/** The cluster jobs on https-admserv/config/cluster.xml and the statistics tables. */
public class ClusterAndStatsTest extends WebAppHarness
{
    /**
     * Instance the cluster jobs run under; cluster.xml is read from its config directory.
     */
    private static final String A = "https-admserv";

    /**
     * Posts an ADD job for host with fixed admin credentials and the harness's port; more holds
     * extra name, value pairs placed after the defaults, so a test can add fields without
     * restating them.
     */
    private String add(String host, String... more) throws Exception
    {
        // The request is a flat list of alternating names and values, the same layout the other
        // post calls use.
        String[] pairs = {"INSTANCE_NAME", A, "requestType", "ADD", "rhost", host, "port", "" + port,
                          "protocol", "http", "userName", "admin", "passwd", "secret"};
        // Concatenates the defaults and more; with more empty, all holds just the defaults.
        String[] all = new String[pairs.length + more.length];
        System.arraycopy(pairs, 0, all, 0, pairs.length);
        System.arraycopy(more, 0, all, pairs.length, more.length);
        return post("/claddservlet", all);
    }

    /**
     * Parses cluster.xml anew on each call and returns MASTER, which findConfig gives as the root
     * itself or as the root's first MASTER child element, else null.
     */
    private static XmlNode master() throws Exception
    {
        return new XmlConfig(file("https-admserv/config/cluster.xml").getPath()).parseConfig().findConfig("MASTER");
    }

    /**
     * Finds the SLAVE child of the master whose hostname attribute equals host; a slave without
     * that attribute counts as empty. Returns null when none matches, which the removal and
     * refusal assertions rely on.
     */
    private static XmlNode slaveOn(String host) throws Exception
    {
        for (java.util.Iterator it = master().iterate("SLAVE"); it.hasNext(); ) {
            XmlNode slave = (XmlNode) it.next();
            if (slave.getString("hostname", "").equals(host))
                return slave;
        }
        return null;
    }

    /**
     * Requests the monitor page of instance https-test with a 30 second poll interval; type
     * selects the table shown.
     */
    private String stats(String type) throws Exception
    {
        return get("/monitorstats?INSTANCE_NAME=https-test&pollInterval=30&statisticsType=" + type);
    }

    /** The cells of the row that starts with label. */
    private static String row(String page, String label)
    {
        // Cuts from the first place where label ends a line, so the label must be followed by a
        // newline in the page; if it is absent, indexOf gives -1 and substring throws.
        String row = page.substring(page.indexOf(label + "\n"));
        // Keeps the text up to the row's closing tag, strips every tag and folds whitespace, so
        // cells AllProcesses, 5 and 512 become "AllProcesses 5 512".
        return row.substring(0, row.indexOf("</tr>")).replaceAll("<[^>]*>", "").replaceAll("\\s+", " ").trim();
    }

    @Test
    public void claddservletAddsModifiesAndRemovesSlaves() throws Exception
    {
        String page = add("localhost");
        assertTrue(page, page.contains("The server has been added to the cluster."));
        // The first ADD also fills in the master's own hostname and instance list; the expected
        // list holds two spaces between the names.
        assertEquals("localhost", master().getString("hostname", null));
        assertEquals("https-admserv  https-test", master().getString("instance", null));
        assertEquals("https-admserv  https-test", slaveOn("localhost").getString("instance", null).trim());

        assertTrue(add("127.0.0.1").contains("The server has been added to the cluster."));
        // The second slave's id is read back, not assumed, because it is the name of the checkbox
        // field in the REMOVE post below.
        String secondId = slaveOn("127.0.0.1").getString("id", null);

        // MODIFY targets slave0, the id the first slave is expected to get, with rhost and port
        // empty; the assertions expect the protocol to change and adminport to keep the port given
        // when adding.
        page = post("/claddservlet", "INSTANCE_NAME", A, "requestType", "MODIFY", "slaveId", "slave0",
                    "CL_NSERVER", "2", "rhost", "", "port", "", "protocol", "https");
        assertTrue(page, page.contains("The cluster has been modified."));
        assertEquals("https", slaveOn("localhost").getString("protocol", null));
        assertEquals("" + port, slaveOn("localhost").getString("adminport", null));

        // REMOVE takes the server count and one field per checked slave, named by its id with
        // value on; only the second slave is checked, so the first must remain.
        page = post("/claddservlet", "INSTANCE_NAME", A, "requestType", "REMOVE", "CL_NSERVER", "2",
                    secondId, "on");
        assertTrue(page, page.contains("The servers have been removed from the cluster."));
        assertNull(slaveOn("127.0.0.1"));
        assertNotNull(slaveOn("localhost"));
    }

    @Test
    public void claddservletRefusesASlaveHostTwiceAndAnAddWithoutUser() throws Exception
    {
        add("localhost");
        assertTrue(add("localhost").contains("This host is already a slave of the cluster."));
        // Without userName and passwd the add is refused and no slave is written.
        String page = post("/claddservlet", "INSTANCE_NAME", A, "requestType", "ADD", "rhost", "127.0.0.1",
                           "port", "" + port, "protocol", "http");
        assertTrue(page, page.contains("A user name and a password are needed"));
        assertNull(slaveOn("127.0.0.1"));

        // asked under another name, this server is not the master the cluster names
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/claddservlet").openConnection();
        // Setting doOutput makes the connection send a POST body.
        conn.setDoOutput(true);
        // The body is form-encoded by hand; none of these values needs escaping.
        conn.getOutputStream().write(("INSTANCE_NAME=" + A + "&requestType=ADD&rhost=127.0.0.1&port=" + port
                                      + "&protocol=http&userName=admin&passwd=secret").getBytes());
        page = new String(conn.getInputStream().readAllBytes());
        assertTrue(page, page.contains("This server is not the master of the cluster."));
        assertNull(slaveOn("127.0.0.1"));
    }

    @Test
    public void varsservletAddsEditsAndDeletesTheVariablesOfASlave() throws Exception
    {
        add("localhost");
        post("/varsservlet", "INSTANCE_NAME", A, "slaveId", "slave0", "varname", "docroot", "value", "/www",
             "Option", "add");
        // One post may carry several varname, value, Option groups, applied in order: here an edit
        // of docroot and an add of port.
        post("/varsservlet", "INSTANCE_NAME", A, "slaveId", "slave0", "varname", "docroot", "value", "/www2",
             "Option", "edit", "varname", "port", "value", "81", "Option", "add");
        // vars is a parsed snapshot taken before the next post, so the post for an unknown slave
        // cannot change what it holds.
        XmlNode vars = slaveOn("localhost").findConfig("VARS");
        // An unknown slaveId is answered with a link to the vars page carrying the id
        // form-encoded, the space written as plus.
        assertTrue(post("/varsservlet", "INSTANCE_NAME", A, "slaveId", "other slave", "varname", "x", "value", "1",
                        "Option", "add").contains("vars.jsp?slaveId=other+slave"));
        assertEquals("/www2", vars.getString("docroot", null));
        assertEquals("81", vars.getString("port", null));

        // The final add of port, a name that already exists, is answered with the duplicate
        // message.
        String page = post("/varsservlet", "INSTANCE_NAME", A, "slaveId", "slave0", "varname", "docroot",
                           "value", "/www2", "Option", "edit", "varname", "port", "value", "81", "Option", "edit",
                           "varname", "port", "value", "82", "Option", "add");
        assertTrue(page, page.contains("A variable of this name already exists."));

        // Deletes docroot, edits port to its current value and adds an entry with an empty name;
        // afterwards docroot is expected gone and port still 81.
        post("/varsservlet", "INSTANCE_NAME", A, "slaveId", "slave0", "varname", "docroot", "value", "",
             "Option", "delete", "varname", "port", "value", "81", "Option", "edit",
             "varname", "", "value", "", "Option", "add");
        // Read again, since the earlier vars snapshot does not see this post.
        vars = slaveOn("localhost").findConfig("VARS");
        assertNull(vars.getString("docroot", null));
        assertEquals("81", vars.getString("port", null));
    }

    @Test
    public void monitorstatsShowsEachTableWithTotalsAcrossProcesses() throws Exception
    {
        // A dash is a cell that the page shows as "-" rather than a number.
        assertEquals("AllProcesses - 200 3 14 8192 1 197 900", row(stats("cnxs"), "AllProcesses"));
        assertEquals("AllProcesses 5 512 65 3 60", row(stats("kalive"), "AllProcesses"));
        assertEquals("AllProcesses - 60 20 6 2048 30720 20971520 0 0 150 25 80 9 70 16",
                     row(stats("cache"), "AllProcesses"));
        assertEquals("AllProcesses - 10 2048 50 10 - 0 0 0", row(stats("dns"), "AllProcesses"));
        assertEquals("AllVS 200 39000 520000 175 12 12 1 0 172 7 5 1 3 1 7", row(stats("virtualServer"), "AllVS"));
        assertTrue(stats("thread").contains("TBD"));
    }

    @Test
    public void monitorstatsReadsTheDocumentAnewAndRefusesABadNumber() throws Exception
    {
        // The original text is kept so each rewrite below starts from it, not from the previous
        // change.
        String xml = read("stats/iwsstats.xml");
        // Raising countHits from 25 to 35 moves the third keep-alive total from 65 to 75, so the
        // page must reflect the file as it is now.
        Files.write(file("stats/iwsstats.xml").toPath(), xml.replace("countHits=\"25\"", "countHits=\"35\"").getBytes());
        assertEquals("AllProcesses 5 512 75 3 60", row(stats("kalive"), "AllProcesses"));

        // byte counts pass what an int holds
        Files.write(file("stats/iwsstats.xml").toPath(), xml.replace("countBytesTransmitted=\"", "countBytesTransmitted=\"3000").getBytes());
        String totals = row(stats("virtualServer"), "AllVS");
        // Prefixing 3000 to each countBytesTransmitted value lifts the total from 520000 to
        // 6000520000, beyond 2147483647, the largest int, so the total cannot be right if it was
        // summed in an int.
        assertTrue(totals, totals.startsWith("AllVS 200 39000 6000520000 "));

        // A countQueued that is not a number makes the connections page show an alert instead of
        // the table.
        Files.write(file("stats/iwsstats.xml").toPath(), xml.replace("countQueued=\"2\"", "countQueued=\"two\"").getBytes());
        assertTrue(stats("cnxs").contains("alert('The statistics could not be shown.');"));
    }

    @Test
    public void monitorstatsReloadsItselfThroughTheAdminServersAddress() throws Exception
    {
        String page = stats("kalive");
        // The refresh goes through the instance's bin/monitor path; inside the meta tag its & is
        // written as &amp;, so the expectation applies the same replacement.
        String refresh = "/https-test/bin/monitor?pollInterval=30&statisticsType=kalive";
        assertTrue(page, page.contains("Content=\"30; url=http://localhost:" + port + refresh.replace("&", "&amp;") + "\""));
        // Following that address yields the same keep-alive row as the direct request.
        assertEquals("AllProcesses 5 512 65 3 60", row(get(refresh), "AllProcesses"));
    }

    @Test
    public void monitorstatsAnswersEachOfConcurrentRequestsItsOwnTable() throws Exception
    {
        // Alternates kalive and dns by index over 24 requests; each task prefixes its row with the
        // type it asked for, so a response carrying the other request's table fails the equality
        // checks below.
        List<String> rows = concurrently(24, i -> {
            String type = i % 2 == 0 ? "kalive" : "dns";
            return () -> type + row(stats(type), "AllProcesses");
        });
        for (String row : rows)
            assertTrue(row, row.equals("kaliveAllProcesses 5 512 65 3 60")
                            || row.equals("dnsAllProcesses - 10 2048 50 10 - 0 0 0"));
    }
}
