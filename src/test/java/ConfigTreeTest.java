import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import com.iplanet.iws.admin.beans.AdminConfig;
import com.iplanet.iws.admin.beans.DocRootBean;
import com.iplanet.server.http.util.XmlNode;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

/** The config tree, the shared AdminConfig tree, and the evaluation of document roots. */
public class ConfigTreeTest extends WebAppHarness
{
    private static String saved(XmlNode node)
    {
        StringWriter text = new StringWriter();
        PrintWriter writer = new PrintWriter(text);
        node.save(writer);
        writer.flush();
        return text.toString();
    }

    private static HttpServletRequest instance(String name)
    {
        return (HttpServletRequest) Proxy.newProxyInstance(ConfigTreeTest.class.getClassLoader(),
            new Class[] {HttpServletRequest.class},
            (proxy, method, args) -> "getParameter".equals(method.getName()) && "INSTANCE_NAME".equals(args[0]) ? name : null);
    }

    @Test
    public void writingTheTreeBackKeepsEveryElementAndAttribute() throws Exception
    {
        String before = saved(serverXml());
        assertEquals(2, before.split("<VS ").length - 1);
        // a job that changes nothing writes the tree it parsed
        post("/editmimetypes", "INSTANCE_NAME", "https-test", "covs", "none", "id", "test", "mime", "mime.types");
        assertEquals(before, saved(serverXml()));
    }

    @Test
    public void everyCallerGetsTheSameTreeUntilTheFileChanges() throws Exception
    {
        HttpServletRequest request = instance("https-test");
        XmlNode first = AdminConfig.getInstance(root.getPath(), request);
        first.findConfig("VARS").findChildNode("docroot").setValue("/edited");
        XmlNode second = AdminConfig.getInstance(root.getPath(), request);
        assertSame(first, second);
        assertEquals("/edited", AdminConfig.getDocroot(root.getPath(), "nosuchclass", request));

        String xml = read("https-test/conf_bk/server.xml");
        Files.write(file("https-test/conf_bk/server.xml").toPath(), xml.replace("docs\"", "www\"").getBytes());
        XmlNode third = AdminConfig.getInstance(root.getPath(), request);
        assertNotSame(first, third);
        assertEquals(file("www").getPath(), AdminConfig.getDocroot(root.getPath(), "nosuchclass", request));
    }

    @Test
    public void evaluateDocrootReplacesTheVariablesItKnows() throws Exception
    {
        XmlNode server = serverXml();
        XmlNode vsclass = child(server, "VSCLASS", "defaultclass");
        vsclass.findConfig("VARS").addChild("home", "/class-home", "", 0);
        server.findConfig("VARS").addChild("home", "/server-home", "", 0);
        server.findConfig("VARS").addChild("base", "/server-base", "", 0);
        String docs = file("docs").getPath();

        assertEquals(docs + "/blog", DocRootBean.evaluateDocroot("blog", "defaultclass", "$docroot/$id", server));
        assertEquals("/class-home/$id", DocRootBean.evaluateDocroot("", "defaultclass", "$home/$id", server));
        assertEquals("/server-home/x", DocRootBean.evaluateDocroot("", "other", "$home/x", server));
        assertEquals("/server-base/$nothing", DocRootBean.evaluateDocroot("v", "defaultclass", "$base/$nothing", server));
        // the class's $docroot stands for the server's, not for itself
        assertEquals(docs, DocRootBean.evaluateDocroot("", "defaultclass", "$docroot", server));
    }
}
