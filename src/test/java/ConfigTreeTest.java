/*
 * Checks that saving the server tree gives the same text after a job that changes nothing, and how
 * DocRootBean.evaluateDocroot resolves $ variables from a class's VARS before the server's.
 */
import static org.junit.Assert.assertEquals;

import com.iplanet.iws.admin.beans.DocRootBean;
import com.iplanet.server.http.util.XmlNode;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Test;

/** The config tree and the evaluation of document roots. */
public class ConfigTreeTest extends WebAppHarness
{
    /**
     * Renders node through save into a string, so whole trees can be compared as text.
     */
    private static String saved(XmlNode node)
    {
        StringWriter text = new StringWriter();
        PrintWriter writer = new PrintWriter(text);
        node.save(writer);
        writer.flush();
        return text.toString();
    }

    @Test
    public void writingTheTreeBackKeepsEveryElementAndAttribute() throws Exception
    {
        String before = saved(serverXml());
        // Splitting on "<VS " gives one more piece than there are occurrences, so this expects
        // exactly two VS elements.
        assertEquals(2, before.split("<VS ").length - 1);
        // a job that changes nothing writes the tree it parsed
        post("/editmimetypes", "INSTANCE_NAME", "https-test", "covs", "none", "id", "test", "mime", "mime.types");
        assertEquals(before, saved(serverXml()));
    }

    @Test
    public void evaluateDocrootReplacesTheVariablesItKnows() throws Exception
    {
        XmlNode server = serverXml();
        XmlNode vsclass = child(server, "VSCLASS", "defaultclass");
        // The four-string addChild appends an attribute, which is how getString and the variable
        // lookup find a variable.
        vsclass.findConfig("VARS").addChild("home", "/class-home", "", 0);
        server.findConfig("VARS").addChild("home", "/server-home", "", 0);
        server.findConfig("VARS").addChild("base", "/server-base", "", 0);
        String docs = file("docs").getPath();

        // $id takes the vs id when it is not empty; with an empty id, as on the next line, it
        // stays as written.
        assertEquals(docs + "/blog", DocRootBean.evaluateDocroot("blog", "defaultclass", "$docroot/$id", server));
        assertEquals("/class-home/$id", DocRootBean.evaluateDocroot("", "defaultclass", "$home/$id", server));
        // A class other than defaultclass falls back to the server's home.
        assertEquals("/server-home/x", DocRootBean.evaluateDocroot("", "other", "$home/x", server));
        // base exists only on the server, and an unknown name such as $nothing is left unchanged.
        assertEquals("/server-base/$nothing", DocRootBean.evaluateDocroot("v", "defaultclass", "$base/$nothing", server));
        // the class's $docroot stands for the server's, not for itself
        assertEquals(docs, DocRootBean.evaluateDocroot("", "defaultclass", "$docroot", server));
    }
}
