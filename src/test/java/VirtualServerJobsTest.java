/*
 * Exercises the admin jobs that edit virtual servers and their classes in the https-test
 * instance's server.xml. Each test posts form fields to a servlet path, then reads back the page
 * and the saved configuration through vs, child, serverXml and var to check what changed and what
 * was kept. A field name repeated in one post, such as id, Option or docroot, starts a new row, so
 * one post can edit several virtual servers or classes. The tests rely on a starting configuration
 * that holds virtual servers test and shop in defaultclass, the listener ls1 and the MIME entry
 * mime1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.iplanet.server.http.util.XmlNode;

import java.nio.file.Files;

import org.junit.Test;

/** The jobs on virtual servers and their classes, each through its servlet as web.xml maps it. */
public class VirtualServerJobsTest extends WebAppHarness
{
    /**
     * Every request names this instance, and the expectations read files under the https-test
     * directory, so the two must match.
     */
    private static final String I = "https-test";

    @Test
    public void aclmodifySetsTheAclFilesOfAVs() throws Exception
    {
        // The acl field is posted twice, and the assert shows that both values are saved in posted
        // order, joined by one space, in the aclids attribute.
        String page = post("/aclmodify", "INSTANCE_NAME", I, "id", "shop", "acl", "a.acl", "acl", "b.acl");
        assertTrue(page, page.contains("The ACL files of the virtual server have been saved."));
        assertEquals("a.acl b.acl", vs("shop").getString("aclids", null));
    }

    @Test
    public void editaclPointsEachVsAtItsUserDatabase() throws Exception
    {
        // There are two rows here: edit for test and noaction for shop. The x values in shop's row
        // must be ignored, which the last assert shows by shop keeping its default user database.
        post("/editacl", "INSTANCE_NAME", I, "option", "edit", "id", "test", "dbid", "ldap1", "basedn", "o=shop",
             "database", "ldap", "option", "noaction", "id", "shop", "dbid", "x", "basedn", "", "database", "x");
        XmlNode userdb = vs("test").findConfig("USERDB");
        assertEquals("ldap1", userdb.getString("id", null));
        assertEquals("o=shop", userdb.getString("basedn", null));
        assertEquals("default", vs("shop").findConfig("USERDB").getString("id", null));
    }

    @Test
    public void createaclAddsTheEntryAndItsFilesAndRefusesASecond() throws Exception
    {
        // The posted name is a full path, while the ACLFILE entry is found by the base name
        // extra.acl and holds that full path in its file attribute.
        String acl = file("httpacl/extra.acl").getPath();
        String page = post("/createacl", "INSTANCE_NAME", I, "Option", "add", "name", acl);
        assertTrue(page, page.contains("ACL file created: " + acl));
        assertEquals(acl, child(serverXml(), "ACLFILE", "extra.acl").getString("file", null));
        // The new ACL file starts as a copy of the admin server's template.acl, and a .genwork
        // file is made beside it.
        assertEquals(read("https-admserv/conf_bk/template.acl"), read("httpacl/extra.acl"));
        assertTrue(file("httpacl/extra.acl.genwork").isFile());

        // Adding the same full path a second time is refused with the duplicate message instead of
        // overwriting the file.
        page = post("/createacl", "INSTANCE_NAME", I, "Option", "add", "name", acl);
        assertTrue(page, page.contains("An ACL file of this name already exists."));

        page = post("/createacl", "INSTANCE_NAME", I, "Option", "delete", "name", acl);
        assertTrue(page, page.contains("ACL file deleted: "));
        assertNull(child(serverXml(), "ACLFILE", "extra.acl"));
    }

    @Test
    public void createaclRefusesToDeleteAnAclFileInUse() throws Exception
    {
        // The starting configuration has a virtual server that uses this ACL file, so a delete is
        // refused and its ACLFILE entry stays in server.xml.
        String acl = file("httpacl/generated.https-test.acl").getPath();
        String page = post("/createacl", "INSTANCE_NAME", I, "Option", "delete", "name", acl);
        assertTrue(page, page.contains("This ACL file is used by a virtual server and cannot be deleted."));
        assertFalse(page, page.contains("ACL file deleted"));
        assertNotNull(child(serverXml(), "ACLFILE", "generated.https-test.acl"));
    }

    @Test
    public void createmimeAndEditmimetypesGiveAVsANewMimeFile() throws Exception
    {
        // The new types file is copied from the install's mime.types into conf_bk, and a copy also
        // appears in config.
        String page = post("/createmime", "INSTANCE_NAME", I, "Option", "add", "name", "shop.types");
        assertTrue(page, page.contains("MIME types file created: shop.types"));
        assertEquals(read("bin/https/install/misc/mime.types"), read("https-test/conf_bk/shop.types"));
        assertTrue(file("https-test/config/shop.types").isFile());
        page = post("/createmime", "INSTANCE_NAME", I, "Option", "add", "name", "shop.types");
        assertTrue(page, page.contains("A MIME types file of this name already exists."));

        // covs names the class and only shop's row is posted, so test keeps mime1.
        post("/editmimetypes", "INSTANCE_NAME", I, "covs", "defaultclass", "id", "shop", "mime", "shop.types");
        assertEquals("shop.types", vs("shop").getString("mime", null));
        assertEquals("mime1", vs("test").getString("mime", null));

        // The delete is posted by file name, mime.types, while the entry checked afterwards is
        // looked up by its id, mime1.
        post("/createmime", "INSTANCE_NAME", I, "Option", "delete", "name", "mime.types");
        assertNull(child(serverXml(), "MIME", "mime1"));
    }

    @Test
    public void createcovsMakesAClassItsObjectFilesAndItsDocroot() throws Exception
    {
        // The docs/blogs directory does not exist before the post; the later isDirectory assert
        // shows that creating the class made it.
        String docroot = file("docs/blogs").getPath();
        String page = post("/createcovs", "INSTANCE_NAME", I, "id", "blogs", "docroot", docroot);
        assertTrue(page, page.contains("The class of virtual servers has been created."));
        XmlNode vsclass = child(serverXml(), "VSCLASS", "blogs");
        // The object file is named after the class id plus .obj.conf. Its copy in conf_bk ends
        // with the admin server's obj.conf.template, so other text may come before the template.
        assertEquals("blogs.obj.conf", vsclass.getString("objectfile", null));
        assertEquals(docroot, var(vsclass, "docroot"));
        assertTrue(read("https-test/conf_bk/blogs.obj.conf").endsWith(read("https-admserv/conf_bk/obj.conf.template")));
        assertTrue(file("https-test/config/blogs.obj.conf").isFile());
        assertTrue(file("docs/blogs").isDirectory());

        // Each of the three refusals leaves one field bad: a taken id, an id of one space (which
        // counts as empty, so ids are trimmed), and an empty docroot.
        assertTrue(post("/createcovs", "INSTANCE_NAME", I, "id", "blogs", "docroot", docroot)
                   .contains("A class of this name already exists."));
        assertTrue(post("/createcovs", "INSTANCE_NAME", I, "id", " ", "docroot", docroot)
                   .contains("The class name is empty."));
        assertTrue(post("/createcovs", "INSTANCE_NAME", I, "id", "other", "docroot", "")
                   .contains("The document root is empty."));
    }

    @Test
    public void editcovsShowsTheClassesAndChangesOrDeletesThem() throws Exception
    {
        // A second class is added so that the table has a class that can be deleted next to the
        // default VS's class.
        post("/createcovs", "INSTANCE_NAME", I, "id", "blogs", "docroot", file("docs/blogs").getPath());
        String table = get("/editcovs?INSTANCE_NAME=" + I);
        // The table shows the class's docroot already evaluated to the docs path, not the variable
        // reference.
        assertTrue(table, table.contains("VALUE=\"" + file("docs").getPath() + "\""));
        assertTrue(table, table.contains("NAME=\"INSTANCE_NAME\" VALUE=\"https-test\""));
        // the class of the default VS offers no Delete, the other does
        assertEquals(1, table.split("value=\"delete\"").length - 1);

        // the table posted back unchanged keeps the class's docroot a variable
        post("/editcovs", "INSTANCE_NAME", I, "Option", "edit", "id", "defaultclass", "docroot", file("docs").getPath());
        // Posting back the evaluated path unchanged must keep the $docroot reference instead of
        // replacing it with the literal path.
        assertEquals("$docroot", var(child(serverXml(), "VSCLASS", "defaultclass"), "docroot"));
        // One post with two rows: the first sets a literal docroot on defaultclass and the second
        // deletes blogs, whose empty docroot is ignored.
        post("/editcovs", "INSTANCE_NAME", I, "Option", "edit", "id", "defaultclass", "docroot", "/srv/www",
             "Option", "delete", "id", "blogs", "docroot", "");
        assertEquals("/srv/www", var(child(serverXml(), "VSCLASS", "defaultclass"), "docroot"));
        assertNull(child(serverXml(), "VSCLASS", "blogs"));
    }

    @Test
    public void classeditcgiShowsAndSetsTheCgiVariablesOfAClass() throws Exception
    {
        String form = get("/classeditcgi?id=defaultclass&INSTANCE_NAME=" + I);
        // The GET form lists the class's CGI fields, such as user.
        assertTrue(form, form.contains("NAME=\"user\""));
        // An empty field removes that variable, as shown by chroot becoming null, and nice is
        // stored as the string posted.
        post("/classeditcgi", "INSTANCE_NAME", I, "id", "defaultclass", "user", "web", "group", "webgrp",
             "chroot", "", "nice", "5", "dir", "/tmp");
        XmlNode vsclass = child(serverXml(), "VSCLASS", "defaultclass");
        assertEquals("web", var(vsclass, "user"));
        assertEquals("5", var(vsclass, "nice"));
        assertNull(var(vsclass, "chroot"));
        // Reloading the form shows the saved group value, so the form reads back what the post
        // wrote.
        assertTrue(get("/classeditcgi?id=defaultclass&INSTANCE_NAME=" + I).contains("VALUE=\"webgrp\""));
    }

    @Test
    public void classqosSetsTheClassAndGlobalQosThenRemovesTheClassQos() throws Exception
    {
        // Class fields and global fields, prefixed s_, go in one post. With bw on, bps 1000
        // becomes the class maxbps, while cnx on with an empty maxconn leaves maxconn unset. s_cnx
        // off drops the global maxconn even though 20 was posted. enable 1 turns qosactive on,
        // rinterval sets the recompute interval, and an empty interval leaves the metrics interval
        // at 30.
        post("/classqos", "INSTANCE_NAME", I, "Option", "edit", "id", "defaultclass", "bps", "1000", "bw", "on",
             "maxconn", "", "cnx", "on", "enable", "1", "s_Option", "edit", "s_bps", "5000", "s_bw", "on",
             "s_maxconn", "20", "s_cnx", "off", "rinterval", "200", "interval", "");
        XmlNode server = serverXml();
        XmlNode classQos = child(server, "VSCLASS", "defaultclass").findConfig("QOSPARAMS");
        assertEquals("1000", classQos.getString("maxbps", null));
        assertNull(classQos.getString("maxconn", null));
        assertEquals("5000", server.findConfig("QOSPARAMS").getString("maxbps", null));
        assertNull(server.findConfig("QOSPARAMS").getString("maxconn", null));
        assertEquals("on", server.getString("qosactive", null));
        assertEquals("200", server.getString("qosrecomputeinterval", null));
        assertEquals("30", server.getString("qosmetricsinterval", null));

        // Delete removes the class's QOSPARAMS, and leaving out enable turns qosactive off.
        post("/classqos", "INSTANCE_NAME", I, "Option", "delete", "id", "defaultclass", "bps", "", "bw", "",
             "maxconn", "", "cnx", "", "rinterval", "", "interval", "");
        server = serverXml();
        assertNull(child(server, "VSCLASS", "defaultclass").findConfig("QOSPARAMS"));
        assertEquals("off", server.getString("qosactive", null));

        // the global QOS alone, with no class row to edit
        String page = post("/classqos", "INSTANCE_NAME", I, "Option", "noaction", "id", "defaultclass", "bps", "",
                           "bw", "", "maxconn", "", "cnx", "", "enable", "1", "s_Option", "edit", "s_bps", "",
                           "s_bw", "", "s_maxconn", "30", "s_cnx", "on", "rinterval", "", "interval", "");
        // The class row is noaction, so only the s_ fields are saved: s_maxconn 30 with s_cnx on
        // sets the global maxconn, and enable turns qosactive back on.
        assertTrue(page, page.contains("The QOS settings have been saved."));
        assertEquals("30", serverXml().findConfig("QOSPARAMS").getString("maxconn", null));
        assertEquals("on", serverXml().getString("qosactive", null));
    }

    @Test
    public void createvsAddsAVsWithItsDocrootAndRefusesATakenId() throws Exception
    {
        // The docroot directory does not exist yet; the post must create it.
        String docroot = file("docs/blog").getPath();
        String page = post("/createvs", "INSTANCE_NAME", I, "CLASS_NAME", "defaultclass", "id", "blog",
                           "urlhosts", "blog.localhost", "connections", "ls1", "docroot", docroot);
        // The VS takes the posted listener ls1. It also gets mime1 and a USERDB whose database is
        // default, though neither was posted.
        assertTrue(page, page.contains("The virtual server has been created. Its document root is: " + docroot));
        XmlNode blog = vs("blog");
        assertEquals("ls1", blog.getString("connections", null));
        assertEquals("mime1", blog.getString("mime", null));
        assertEquals("default", blog.findConfig("USERDB").getString("database", null));
        assertTrue(file("docs/blog").isDirectory());

        // shop is already a VS id, so the create is refused.
        page = post("/createvs", "INSTANCE_NAME", I, "CLASS_NAME", "defaultclass", "id", "shop", "urlhosts", "x");
        assertTrue(page, page.contains("A virtual server with this id already exists."));

        // An unknown class is refused before anything is written: the saved server.xml never
        // mentions news.
        page = post("/createvs", "INSTANCE_NAME", I, "CLASS_NAME", "nosuch", "id", "news", "urlhosts", "news.localhost");
        assertTrue(page, page.contains("There is no class of virtual servers of this name."));
        assertFalse(read("https-test/conf_bk/server.xml").contains("news"));
    }

    @Test
    public void editvsChangesStateAndHostsKeepingTheRestAndDeletes() throws Exception
    {
        // Adds servername and ip attributes, which the edit form does not post, to shop's element
        // so that the asserts below can show that an edit keeps them.
        Files.write(file("https-test/conf_bk/server.xml").toPath(), read("https-test/conf_bk/server.xml")
                    .replace("<VS id=\"shop\"", "<VS id=\"shop\" servername=\"shop.example\" ip=\"127.0.0.5\"").getBytes());
        String table = get("/editvs?CLASS_NAME=defaultclass&INSTANCE_NAME=" + I);
        assertTrue(table, table.contains("name=INSTANCE_NAME value=\"https-test\""));
        // test is the default VS of ls1: no Delete for it
        assertEquals(1, table.split("value=\"delete\"").length - 1);

        // Only state and urlhosts are posted. The docroot variable, the USERDB and the attributes
        // added above must survive the edit.
        post("/editvs", "INSTANCE_NAME", I, "covs", "defaultclass", "Option", "edit", "id", "shop",
             "state", "off", "urlhosts", "store.localhost");
        XmlNode shop = vs("shop");
        assertEquals("off", shop.getString("state", null));
        assertEquals("store.localhost", shop.getString("urlhosts", null));
        assertEquals(file("docs/shop").getPath(), var(shop, "docroot"));
        assertNotNull(shop.findConfig("USERDB"));
        assertEquals("shop.example", shop.getString("servername", null));
        assertEquals("127.0.0.5", shop.getString("ip", null));

        // A delete row removes the whole VS element, whatever its other fields hold.
        post("/editvs", "INSTANCE_NAME", I, "covs", "defaultclass", "Option", "delete", "id", "shop",
             "state", "off", "urlhosts", "x");
        assertNull(vs("shop"));
    }

    @Test
    public void editvsAnswersEachOfConcurrentPostsItself() throws Exception
    {
        // 24 posts run at once, alternating state on and off. Each page must hold exactly one
        // "Virtual Servers Modified", so no answer is missing or mixed with another's.
        for (String page : concurrently(24, i -> () -> post("/editvs", "INSTANCE_NAME", I, "covs", "defaultclass",
                "Option", "edit", "id", "shop", "state", i % 2 == 0 ? "on" : "off", "urlhosts", "shop.localhost")))
            assertEquals(page, 1, page.split("Virtual Servers Modified").length - 1);
    }

    @Test
    public void editcgiSetsEachVsAndAValueEqualToTheClassesIsRemoved() throws Exception
    {
        // The class's CGI user is set to web first, so the per-VS table has a class value to
        // compare against.
        post("/classeditcgi", "INSTANCE_NAME", I, "id", "defaultclass", "user", "web", "group", "",
             "chroot", "", "nice", "", "dir", "");
        String table = get("/editcgi?CLASS_NAME=defaultclass&INSTANCE_NAME=" + I);
        assertTrue(table, table.contains("name=INSTANCE_NAME value=\"https-test\""));
        // The class_ fields carry the class values. test's user web equals the class's, so it is
        // removed (null below), while its group staff differs and is stored. shop's user and
        // chroot differ from the class, so they are stored too.
        post("/editcgi", "INSTANCE_NAME", I, "class_user", "web", "class_group", "", "class_chroot", "",
             "class_nice", "", "class_dir", "",
             "id", "test", "user", "web", "group", "staff", "chroot", "", "nice", "", "dir", "",
             "id", "shop", "user", "shopper", "group", "", "chroot", "/jail", "nice", "", "dir", "");
        assertNull(var(vs("test"), "user"));
        assertEquals("staff", var(vs("test"), "group"));
        assertEquals("shopper", var(vs("shop"), "user"));
        assertEquals("/jail", var(vs("shop"), "chroot"));
    }

    @Test
    public void editqosSetsAndClearsTheQosOfAVs() throws Exception
    {
        // bw on with an empty bps stores no maxbps, while maxconn 50 with cnx on is stored.
        post("/editqos", "INSTANCE_NAME", I, "Option", "edit", "id", "shop", "bps", "", "bw", "on",
             "maxconn", "50", "cnx", "on");
        XmlNode qos = vs("shop").findConfig("QOSPARAMS");
        assertEquals("50", qos.getString("maxconn", null));
        assertNull(qos.getString("maxbps", null));
        post("/editqos", "INSTANCE_NAME", I, "Option", "delete", "id", "shop", "bps", "", "bw", "",
             "maxconn", "", "cnx", "");
        assertNull(vs("shop").findConfig("QOSPARAMS"));
    }

    @Test
    public void docrootSetsAVsOwnDocrootAndTheClassesOneRemovesIt() throws Exception
    {
        // test gets its own docroot. shop's posted docroot equals the class's evaluated docs path,
        // so shop's own docroot variable is removed instead of stored.
        post("/docroot", "INSTANCE_NAME", I, "CLASS_NAME", "defaultclass",
             "id", "test", "docroot", "/srv/test", "id", "shop", "docroot", file("docs").getPath());
        assertEquals("/srv/test", var(vs("test"), "docroot"));
        assertNull(var(vs("shop"), "docroot"));
    }

    @Test
    public void logsSetsAndUnsetsTheLogsOfAVs() throws Exception
    {
        // accesslog is kept as a VARS variable while errorlog is an attribute of the VS element.
        // The delete row for shop clears both.
        post("/logs", "INSTANCE_NAME", I, "Option", "edit", "id", "test", "accesslog", "/logs/a",
             "errorlog", "/logs/e", "Option", "delete", "id", "shop", "accesslog", "", "errorlog", "");
        assertEquals("/logs/a", var(vs("test"), "accesslog"));
        assertEquals("/logs/e", vs("test").getString("errorlog", null));
        assertNull(vs("shop").getString("errorlog", null));
        // the VARS left empty goes too
        assertNull(vs("shop").findConfig("VARS").getString("accesslog", null));
        // Clearing shop's docroot leaves its VARS element with no variables, and the empty element
        // is then removed.
        post("/docroot", "INSTANCE_NAME", I, "CLASS_NAME", "defaultclass", "id", "shop", "docroot", "");
        assertNull(vs("shop").findConfig("VARS"));
    }

    @Test
    public void webappsSetsTheWebAppsFileAndRefusesOneThatDoesNotExist() throws Exception
    {
        // The file name is relative and names a file that exists, so it is saved along with the
        // enabling flag.
        String page = post("/webapps", "INSTANCE_NAME", I, "id", "test", "webAppFileName", "web-apps.xml",
                           "webAppsEnabling", "on");
        assertTrue(page, page.contains("The web applications have been saved."));
        assertEquals("web-apps.xml", var(vs("test"), "webapps_file"));
        assertEquals("on", var(vs("test"), "webapps_enable"));

        page = post("/webapps", "INSTANCE_NAME", I, "id", "shop", "webAppFileName", "nosuch.xml",
                    "webAppsEnabling", "on");
        // The message has two spaces between the file name and "does not exist", and nothing is
        // saved for shop.
        assertTrue(page, page.contains("nosuch.xml  does not exist."));
        assertNull(var(vs("shop"), "webapps_file"));

        // An empty file name with enabling off removes the webapps_file variable.
        post("/webapps", "INSTANCE_NAME", I, "id", "test", "webAppFileName", "", "webAppsEnabling", "off");
        assertNull(var(vs("test"), "webapps_file"));
    }

    @Test
    public void vsadminSavesOneVs() throws Exception
    {
        // The docroot is posted with a trailing slash and saved without it. An empty errorlog
        // removes that attribute, and nice 10 is stored as a variable.
        String page = post("/vsadmin", "INSTANCE_NAME", I, "vsid", "test", "CLASS_NAME", "defaultclass",
                           "docroot", file("docs/shop").getPath() + "/", "accesslog", "/logs/test-access",
                           "errorlog", "", "mime", "mime2", "state", "off", "user", "web", "group", "",
                           "dir", "", "chroot", "", "nice", "10");
        assertTrue(page, page.contains("The virtual server has been saved."));
        XmlNode test = vs("test");
        assertEquals(file("docs/shop").getPath(), var(test, "docroot"));
        assertEquals("/logs/test-access", var(test, "accesslog"));
        assertEquals("off", test.getString("state", null));
        assertEquals("mime2", test.getString("mime", null));
        assertEquals("10", var(test, "nice"));
        assertNull(test.getString("errorlog", null));
    }

    @Test
    public void aPostFromAStalePageIsRefused() throws Exception
    {
        // LAST_MODIFIED_TIME 1 does not match the configuration's time, so the post is refused and
        // shop is not deleted.
        String page = post("/editvs", "INSTANCE_NAME", I, "LAST_MODIFIED_TIME", "1", "covs", "defaultclass",
                           "Option", "delete", "id", "shop", "state", "on", "urlhosts", "x");
        assertTrue(page, page.contains("The configuration has changed since this page was loaded."));
        assertNotNull(vs("shop"));
    }
}
