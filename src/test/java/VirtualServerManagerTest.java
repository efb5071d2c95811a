/*
 * Drives the per-virtual-server manager pages, reached at /<instance name without https->/<vs id>
 * with a cmd query parameter. It checks the frames, the status and settings pages, the log views
 * and the not-found redirects against the same starting configuration. The settings test scrapes
 * LAST_MODIFIED_TIME from the GET form before posting, and the log tests cut out the <pre> block
 * so that page chrome does not affect the assertions.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.Test;

/** The Virtual Server Manager (UserServlet) at /<instance without https->/<vs id>. */
public class VirtualServerManagerTest extends WebAppHarness
{
    /**
     * Appended to log view URLs to name the instance and the class of the VS.
     */
    private static final String Q = "&INSTANCE_NAME=https-test&CLASS_NAME=defaultclass";

    private String logLines(String page)
    {
        // The cut keeps the <pre> tag and stops before </pre>. If either tag is missing, one index
        // is -1 and substring throws.
        return page.substring(page.indexOf("<pre>"), page.indexOf("</pre>"));
    }

    @Test
    public void theIndexFramesTheTabsAndTheStatusOfTheVs() throws Exception
    {
        // The index is a frameset whose frames point back at the VS path with cmd values and carry
        // the class and instance names.
        String page = get("/test/shop");
        assertTrue(page, page.contains("FRAME SRC=\"shop?cmd=top&CLASS_NAME=defaultclass&INSTANCE_NAME=https-test\""));
        assertTrue(page, page.contains("shop?cmd=vsadmin&type=status"));
    }

    @Test
    public void theTopFrameNamesTheVs() throws Exception
    {
        String page = get("/test/shop?cmd=top");
        assertTrue(page, page.contains("<input type=button name=vsid value=shop>"));
    }

    @Test
    public void theStatusPageShowsTheValuesOfTheVs() throws Exception
    {
        String page = get("/test/shop?cmd=vsadmin&type=status");
        assertTrue(page, page.contains(">shop</FONT>"));
        assertTrue(page, page.contains(">defaultclass</FONT>"));
        assertTrue(page, page.contains(">shop.localhost</FONT>"));
        assertTrue(page, page.contains(">on</FONT>"));
        assertTrue(page, page.contains(">mime.types</FONT>"));
        assertTrue(page, page.contains(">" + file("docs/shop").getPath() + "</FONT>"));
        assertTrue(page, page.contains(">" + file("httpacl/generated.https-test.acl").getPath() + ", </FONT>"));
        assertTrue(page, page.contains("shop?cmd=viewlog&logtype=error&INSTANCE_NAME=https-test"));
        // a VS without its own docroot shows its class's, evaluated
        assertTrue(get("/test/test?cmd=vsadmin&type=status").contains(">" + file("docs").getPath() + "</FONT>"));
    }

    @Test
    public void theSettingsFormPostsTheStateOfTheVs() throws Exception
    {
        String form = get("/test/shop?cmd=vsadmin&type=set");
        assertTrue(form, form.contains("<option value=\"on\" selected> On"));
        assertTrue(form, form.contains("name=\"INSTANCE_NAME\" value=\"https-test\""));
        // The (?s) flag lets .* cross lines, so the whole form collapses to the digits after
        // LAST_MODIFIED_TIME. If the field were missing, replaceAll would return the form
        // unchanged.
        String modified = form.replaceAll("(?s).*NAME=\"LAST_MODIFIED_TIME\" VALUE=(\\d+).*", "$1");

        // cmd postvsadmin with state off changes only shop; test stays on.
        String page = post("/test/shop", "vsid", "shop", "type", "set", "classname", "defaultclass",
                           "INSTANCE_NAME", "https-test", "cmd", "postvsadmin", "referer", "shop?cmd=vsadmin",
                           "state", "off", "LAST_MODIFIED_TIME", modified);
        assertTrue(page, page.contains("alert('Virtual Server Configured');"));
        assertEquals("off", vs("shop").getString("state", null));
        assertEquals("on", vs("test").getString("state", null));
        assertTrue(get("/test/shop?cmd=vsadmin&type=set").contains("<option value=\"off\" selected> Off"));
    }

    @Test
    public void theSharedAccessLogShowsOnlyTheLinesOfTheVsAndNumLimitsThem() throws Exception
    {
        // a line is the VS's by its last field, the %vsid% of the format, not by a word in its path
        Files.write(file("https-test/logs/access").toPath(),
                    "127.0.0.1 - - [16/Dec/2026:09:00:09 +0000] \"GET /test/page.html HTTP/1.1\" 200 10 shop\n"
                    .getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        // num=x is not a number, and the count shows three lines ending in " test". The appended
        // line has /test/ in its path but ends in shop, so it is left out.
        String lines = logLines(get("/test/test?cmd=viewlog&logtype=access&num=x" + Q));
        assertEquals(3, lines.split(" test\n", -1).length - 1);
        assertFalse(lines, lines.contains("shop"));

        lines = logLines(get("/test/test?cmd=viewlog&logtype=access&num=2" + Q));
        assertFalse(lines, lines.contains("GET / HTTP"));
        assertTrue(lines, lines.contains("GET /about.html"));
    }

    @Test
    public void aVsWithItsOwnLogsSeesThemWhole() throws Exception
    {
        // shop has its own access and error logs, which are shown whole: both of its timestamped
        // access lines and its error line for /gone.html.
        String lines = logLines(get("/test/shop?cmd=viewlog&logtype=access&num=10" + Q));
        assertTrue(lines, lines.contains("10:00:01") && lines.contains("10:00:02"));
        lines = logLines(get("/test/shop?cmd=viewlog&logtype=error" + Q));
        assertTrue(lines, lines.contains("/gone.html"));
    }

    @Test
    public void theSharedErrorLogShowsOnlyTheLinesOfTheVs() throws Exception
    {
        // Only lines tagged "(virtual server test)" are shown, so shop's lines and server startup
        // lines are filtered out.
        String lines = logLines(get("/test/test?cmd=viewlog&logtype=error&num=25" + Q));
        assertTrue(lines, lines.contains("(virtual server test)"));
        assertFalse(lines, lines.contains("shop"));
        assertFalse(lines, lines.contains("startup"));
    }

    @Test
    public void aLogThatIsNotThereIsSaid() throws Exception
    {
        // Deleting shop's error log must not cause an error status; the page answers 200 and names
        // the missing file.
        file("https-test/logs/shop-errors").delete();
        String page = get("/test/shop?cmd=viewlog&logtype=error" + Q);
        assertEquals(200, status);
        assertTrue(page, page.contains("shop-errors does not exist."));
    }

    @Test
    public void theCookiePageAsksForCookies() throws Exception
    {
        assertTrue(get("/test/shop?cmd=cookie").contains("Cookies may not be enabled on your browser."));
    }

    @Test
    public void anUnknownServerOrVsEndsOnTheNotFoundPage() throws Exception
    {
        // Each path is an unknown instance, an unknown VS, an unknown cmd or the admin server
        // itself, and each answers 302 to pageNotFound.html on the same port.
        for (String path : new String[] {"/nosuch/x", "/test/nosuch", "/test/shop?cmd=nosuch", "/admserv/x"}) {
            HttpURLConnection conn = open(path);
            assertEquals(path, 302, conn.getResponseCode());
            assertTrue(path, conn.getHeaderField("Location").endsWith(":" + port + "/pageNotFound.html"));
        }
        assertTrue(get("/pageNotFound.html").contains("There is no such server or virtual server."));
    }

    @Test
    public void aSecureRequestIsSentOnAndHelpedOverHttps() throws Exception
    {
        HttpURLConnection conn = open("/admserv/x");
        // The header has to be set before getHeaderField or getInputStream opens the connection.
        // With it, the redirect's Location uses https.
        conn.setRequestProperty("X-Forwarded-Proto", "https");
        assertTrue(conn.getHeaderField("Location"), conn.getHeaderField("Location").startsWith("https://"));
        conn = open("/test/shop?cmd=vsadmin&type=status" + Q);
        conn.setRequestProperty("X-Forwarded-Proto", "https");
        String page = new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // With the forwarded https header, the status page's window.open URLs also start with
        // https.
        assertTrue(page, page.contains("window.open('https://"));
    }
}
