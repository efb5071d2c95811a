/*
 * Base class for the admin servlets. doGet and doPost record the query string in the session, then
 * run the subclass's getExecute or postExecute while holding a lock on the servlet instance.
 * Before postExecute, doPost validates INSTANCE_NAME and compares the LAST_MODIFIED_TIME form
 * value with that instance's server.xml. Any IOException becomes a JavaScript alert-and-redirect
 * page whose target comes from returnErrorString. Subclasses pass an XmlNode to writeToXmlFile,
 * which rewrites that same server.xml. They report through returnSuccess or returnError, which
 * both write to the shared out field, so out must be set first.
 */
import com.iplanet.iws.admin.beans.AdminConfig;
import com.iplanet.iws.admin.beans.AdminConstants;
import com.iplanet.server.http.util.XmlNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public abstract class AdminServlet extends HttpServlet
    implements AdminConstants
{

    /**
     * Writer for the current response, used by returnError, returnSuccess and sendFooter. doPost
     * assigns it before postExecute, and only the instance lock keeps concurrent requests from
     * replacing it mid-response.
     */
    PrintWriter out;
    /**
     * Server root, read from the docRoot context parameter in init. It prefixes every config path
     * and is passed to AdminConfig for message lookup, so it stays null until init has run.
     */
    public String sRoot;

    public AdminServlet()
    {
        sRoot = null;
    }

    // Rejects the request if the config file changed since the form was loaded
    public static void checkModifiedTime(String fileName, String root, HttpServletRequest request)
        throws IOException
    {
        try
        {
            String lastModifiedParam = request.getParameter("LAST_MODIFIED_TIME");
            // When the form sends no LAST_MODIFIED_TIME, the check is skipped entirely.
            if(lastModifiedParam == null)
                return;
            // A non-numeric value such as "abc" throws NumberFormatException, which the catch
            // turns into the ErrorAdminServlet2 message.
            long expected = Long.parseLong(lastModifiedParam);
            File file = new File(fileName);
            // File.lastModified returns 0 for a missing file. A form value of 12345 therefore
            // fails the exact comparison below, with the ErrorAdminServlet1 message, whether the
            // file is missing or stamped 12000.
            long actual = file.lastModified();
            if(actual != expected)
                throw new IOException(AdminConfig.getMessage(root, "ErrorAdminServlet1"));
            else
                return;
        }
        catch(NumberFormatException e)
        {
            throw new IOException(AdminConfig.getMessage(root, "ErrorAdminServlet2"));
        }
    }

    /**
     * Copies source to target, reading as many bytes as available() reports on each pass and
     * stopping when it reports 0. Any error, including a missing source, is rethrown as an
     * IOException carrying the cause's toString text.
     */
    public void createObjectFile(String source, String target)
        throws IOException
    {
        try
        {
            FileInputStream input = new FileInputStream(source);
            FileOutputStream output = new FileOutputStream(target);
            int count;
            while((count = input.available()) > 0) 
            {
                byte buffer[] = new byte[count];
                count = input.read(buffer, 0, count);
                output.write(buffer, 0, count);
            }
            input.close();
            output.close();
            return;
        }
        catch(Throwable throwable)
        {
            throw new IOException(throwable.toString());
        }
    }

    /**
     * Unlike doPost, reads no INSTANCE_NAME and checks no modification time. An IOException from
     * getExecute reaches the container instead of becoming an error script.
     */
    public final void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        response.setContentType("text/html");
        HttpSession session = request.getSession(false);
        // A brand-new session gets no "query" value. An existing one has it replaced by this
        // request's query string, or "" when there is none.
        if(session == null)
        {
            session = request.getSession(true);
        } else
        {
            String queryString = request.getQueryString();
            if(queryString != null)
                session.putValue("query", queryString);
            else
                session.putValue("query", "");
        }
        // the servlets keep a request's values in their fields: one request at a time
        synchronized(this)
        {
            getExecute(session, request, response);
        }
    }

    /**
     * The order of steps matters. out is set first so returnError can write, the instance name is
     * validated before it goes into a path, and the stale-form check runs before postExecute can
     * overwrite server.xml.
     */
    public final void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        String instanceName = "";
        String configPath = "";
        response.setContentType("text/html");
        HttpSession session = request.getSession(false);
        if(session == null)
        {
            session = request.getSession(true);
        } else
        {
            String queryString = request.getQueryString();
            if(queryString != null)
                session.putValue("query", queryString);
            else
                session.putValue("query", "");
        }
        synchronized(this)
        {
            out = response.getWriter();
            try
            {
                instanceName = request.getParameter("INSTANCE_NAME");
                checkInstanceName(instanceName);
                // With sRoot "/srv" and instance "https-a", the path is
                // "/srv//https-a//conf_bk//server.xml". Only https-admserv reads from its config
                // directory instead of conf_bk.
                if(instanceName.equals("https-admserv"))
                    configPath = (new StringBuffer(String.valueOf(sRoot))).append("//").append(instanceName).append("//").append("config").append("//").append("server.xml").toString();
                else
                    configPath = (new StringBuffer(String.valueOf(sRoot))).append("//").append(instanceName).append("//").append("conf_bk").append("//").append("server.xml").toString();
                checkModifiedTime(configPath, sRoot, request);
                postExecute(session, request, response);
            }
            catch(IOException ioexception)
            {
                // Only IOException is turned into a page here; ServletException and runtime
                // exceptions from postExecute reach the container. The message is escaped inside
                // returnError.
                returnError(ioexception.getMessage(), returnErrorString(request));
            }
        }
    }

    /**
     * Returns the value of the first cookie named adminReferer. Returns null when the request has
     * no cookies or none has that name.
     */
    public String getAdminReferer(HttpServletRequest request)
    {
        Cookie cookies[] = request.getCookies();
        if(cookies == null)
            return null;
        for(int i = 0; i < cookies.length; i++)
        {
            Cookie cookie = cookies[i];
            String name = cookie.getName();
            if(name.equals("adminReferer"))
            {
                String value = cookie.getValue();
                return value;
            }
        }

        return null;
    }

    /**
     * Returns the id of the first child named ACLFILE, stopping at the first match, or "" when no
     * child has that name.
     */
    public String getDefaultAcl(XmlNode node)
    {
        String id = "";
        Iterator iterator = node.iterate();
        do
        {
            if(!iterator.hasNext())
                break;
            XmlNode child = (XmlNode)iterator.next();
            if(child.getName().equals("ACLFILE"))
            {
                id = child.getString("id", "");
                break;
            }
        } while(true);
        return id;
    }

    /**
     * Same search as getDefaultAcl, but for the first child named MIME.
     */
    public String getDefaultMime(XmlNode node)
    {
        String id = "";
        Iterator iterator = node.iterate();
        do
        {
            if(!iterator.hasNext())
                break;
            XmlNode child = (XmlNode)iterator.next();
            if(child.getName().equals("MIME"))
            {
                id = child.getString("id", "");
                break;
            }
        } while(true);
        return id;
    }

    /**
     * Run by doGet while the instance is locked, with no error-page handling around it.
     */
    protected abstract void getExecute(HttpSession session, HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException;

    public void init(ServletConfig config)
        throws ServletException
    {
        // docRoot is read before super.init, so sRoot is ready as soon as initialisation
        // completes.
        sRoot = config.getServletContext().getInitParameter("docRoot");
        super.init(config);
    }

    /**
     * Run by doPost after the instance-name and modification-time checks, inside the try that
     * turns IOException into an error page.
     */
    protected abstract void postExecute(HttpSession session, HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException;

    /**
     * Writes a script that alerts message and then sends the browser to location. For message
     * Saved and location a.jsp, it prints alert('Saved'); then window.location='a.jsp'. Both
     * values pass through escapeScript, so quotes, backslashes and angle brackets appear as
     * backslash-u escapes inside the quoted strings.
     */
    public final void returnError(String message, String location)
    {
        out.println("<script language=\"JavaScript\">");
        String line = (new StringBuffer("alert('")).append(escapeScript(message)).append("');").toString();
        out.println(line);
        line = (new StringBuffer(" window.location='")).append(escapeScript(location)).append("'").toString();
        out.println(line);
        out.println("</script>");
    }

    /**
     * The default has no fixed error page. Subclasses that return their own page bypass the cookie
     * lookup in returnErrorString(request).
     */
    public String returnErrorString()
    {
        return null;
    }

    // The instance name must be a single folder name directly below the server root
    private static void checkInstanceName(String instanceName)
        throws IOException
    {
        if(instanceName == null || instanceName.indexOf('/') >= 0 || instanceName.indexOf('\\') >= 0 || instanceName.equals(".") || instanceName.equals(".."))
            throw new IOException("Invalid instance name");
    }

    /**
     * Precedence: the subclass's fixed page first, then the adminReferer cookie, then
     * "enableCookies.jsp".
     */
    public String returnErrorString(HttpServletRequest request)
    {
        String errorString = returnErrorString();
        if(returnErrorString() == null)
        {
            String referer = getAdminReferer(request);
            if(referer != null)
                errorString = referer;
            else
                errorString = "enableCookies.jsp";
        }
        return errorString;
    }

    /**
     * Produces the same output as returnError, with the same escaping and the same need for out to
     * be set.
     */
    public final void returnSuccess(String message, String location)
    {
        out.println("<script language=\"JavaScript\">");
        String line = (new StringBuffer("alert('")).append(escapeScript(message)).append("');").toString();
        out.println(line);
        line = (new StringBuffer(" window.location='")).append(escapeScript(location)).append("'").toString();
        out.println(line);
        out.println("</script>");
    }

    // a text inside a quoted JavaScript string
    static String escapeScript(String value) {
        // A null value is written as the text "null" rather than rejected.
        if (value == null) {
            return String.valueOf(value);
        }
        StringBuffer sb = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Each listed character, including controls below 0x20 and the two Unicode line and
            // paragraph separators, becomes a backslash-u escape padded to four hex digits. The
            // apostrophe, 0x27, gives hex "27" and is written as backslash-u 0027. A char never
            // needs more than four hex digits, so the padding always yields exactly four.
            if (c < 0x20 || c == '\\' || c == '\'' || c == '"' || c == '<'
                || c == '>' || c == '&' || c == '\u2028' || c == '\u2029') {
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                for (int j = hex.length(); j < 4; j++) {
                    sb.append('0');
                }
                sb.append(hex);
            }
            else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Writes a row of OK, Reset and Help buttons. Help focuses an existing top.helpwin and points
     * its infotopic frame at tutor?! followed by tag. If there is no such window, it opens a
     * resizable 500 by 500 window at tutor? followed by tag.
     */
    public void sendFooter(String tag)
    {
        out.println("<center><table border=2 width=100%>");
        out.println("<tr><td width=33% align=center>");
        out.println("<input type=submit value=\"   OK   \"></td>");
        out.println("<td width=34% align=center>");
        out.println("<input type=reset value=\" Reset \"></td>");
        out.print("<td width=33% align=center><input type=button value=\"  Help  \"");
        out.print(" onClick=\"if ( top.helpwin ) {  top.helpwin.focus();  top.helpwin.infotopic.location=");
        out.print((new StringBuffer("'../../admin/tutor?!")).append(tag).toString());
        out.print((new StringBuffer("';} else {  window.open('../../admin/tutor?")).append(tag).toString());
        out.println("', 'infowin_https', 'resizable=1,width=500,height=500');}\"></td>");
        out.println("</tr> </table>");
    }

    /**
     * Overwrites the instance's server.xml with a fixed header, then a root tag built from node's
     * name and first child. Next come node's children grouped by name in the order VARS, LS, MIME,
     * ACLFILE, VSCLASS, QOSPARAMS; children with other names are not written. An invalid instance
     * name throws before the file is opened, and errors inside the try are rethrown as IOException
     * with the cause's toString text.
     */
    public final void writeToXmlFile(XmlNode node, HttpServletRequest request)
        throws IOException
    {
        String configPath = "";
        String instanceName = request.getParameter("INSTANCE_NAME");
        checkInstanceName(instanceName);
        if(instanceName.equals("https-admserv"))
            configPath = (new StringBuffer(String.valueOf(sRoot))).append("//").append(instanceName).append("//").append("config").append("//").append("server.xml").toString();
        else
            configPath = (new StringBuffer(String.valueOf(sRoot))).append("//").append(instanceName).append("//").append("conf_bk").append("//").append("server.xml").toString();
        try
        {
            FileOutputStream stream = new FileOutputStream(configPath);
            PrintWriter writer = new PrintWriter(stream);
            writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            writer.println("<!-- declare any variables to be used in the server.conf file in the ATTLIST below -->");
            writer.println("<!DOCTYPE SERVER SYSTEM \"server.dtd\" [");
            writer.println(" <!ATTLIST VARS");
            writer.println("   docroot CDATA #IMPLIED");
            writer.println("   adminusers CDATA #IMPLIED");
            writer.println("   webapps_file CDATA #IMPLIED");
            writer.println("   webapps_enable CDATA #IMPLIED");
            writer.println("   user CDATA #IMPLIED");
            writer.println("   group CDATA #IMPLIED");
            writer.println("   chroot CDATA #IMPLIED");
            writer.println("   nice CDATA #IMPLIED");
            writer.println("   dir CDATA #IMPLIED");
            writer.println("   accesslog CDATA #IMPLIED");
            writer.println(" >");
            writer.println("]>");
            writer.println();
            writer.print((new StringBuffer("<")).append(node.getName()).append(" ").toString());
            // The first child supplies the root tag's first attribute, written as name="value".
            XmlNode firstChild = node.getFirstChild();
            String qosActive = node.getString("qosactive", "");
            String metricsInterval = node.getString("qosmetricsinterval", "30");
            String recomputeInterval = node.getString("qosrecomputeinterval", "100");
            // When qosactive is empty, only that first attribute is written. Otherwise the three
            // QoS attributes follow, with 30 and 100 passed as the getString defaults for the two
            // intervals.
            if(qosActive.equals(""))
                writer.print((new StringBuffer(String.valueOf(firstChild.getName()))).append("=\"").append(firstChild.getValue()).append("\" >").toString());
            else
                writer.print((new StringBuffer(String.valueOf(firstChild.getName()))).append("=\"").append(firstChild.getValue()).append("\" ").append("qosactive").append("=\"").append(qosActive).append("\" ").append("qosmetricsinterval").append("=\"").append(metricsInterval).append("\" ").append("qosrecomputeinterval").append("=\"").append(recomputeInterval).append("\" >").toString());
            writer.println();
            // Each name gets its own pass over the children, so the output stays grouped in this
            // order whatever order the node holds its children in.
            for(Iterator iterator = node.iterate(); iterator.hasNext();)
            {
                XmlNode child = (XmlNode)iterator.next();
                if(child.getName().equals("VARS"))
                    child.save(writer);
            }

            Iterator iterator1 = node.iterate();
            do
            {
                if(!iterator1.hasNext())
                    break;
                XmlNode child = (XmlNode)iterator1.next();
                if(child.getName().equals("LS"))
                    child.save(writer);
            } while(true);
            Iterator iterator2 = node.iterate();
            do
            {
                if(!iterator2.hasNext())
                    break;
                XmlNode child = (XmlNode)iterator2.next();
                if(child.getName().equals("MIME"))
                    child.save(writer);
            } while(true);
            Iterator iterator3 = node.iterate();
            do
            {
                if(!iterator3.hasNext())
                    break;
                XmlNode child = (XmlNode)iterator3.next();
                if(child.getName().equals("ACLFILE"))
                    child.save(writer);
            } while(true);
            Iterator iterator4 = node.iterate();
            do
            {
                if(!iterator4.hasNext())
                    break;
                XmlNode child = (XmlNode)iterator4.next();
                if(child.getName().equals("VSCLASS"))
                    child.save(writer);
            } while(true);
            Iterator iterator5 = node.iterate();
            do
            {
                if(!iterator5.hasNext())
                    break;
                XmlNode child = (XmlNode)iterator5.next();
                if(child.getName().equals("QOSPARAMS"))
                    child.save(writer);
            } while(true);
            // Closing the PrintWriter flushes its buffer, so the file is complete only after this
            // call.
            writer.println((new StringBuffer("</")).append(node.getName()).append(">").toString());
            writer.close();
            return;
        }
        catch(Throwable throwable)
        {
            throw new IOException(throwable.toString());
        }
    }

    /**
     * Writes the same document as the two-argument form, except that the QoS attributes come from
     * the arguments and are written even when qosActive is empty. The path uses a single slash
     * before server.xml.
     */
    public final void writeToXmlFile(XmlNode node, HttpServletRequest request, String qosActive, String recomputeInterval, String metricsInterval)
        throws IOException
    {
        String configPath = "";
        String instanceName = request.getParameter("INSTANCE_NAME");
        checkInstanceName(instanceName);
        if(instanceName.equals("https-admserv"))
            configPath = (new StringBuffer(String.valueOf(sRoot))).append("//").append(instanceName).append("//").append("config").append("/").append("server.xml").toString();
        else
            configPath = (new StringBuffer(String.valueOf(sRoot))).append("//").append(instanceName).append("//").append("conf_bk").append("/").append("server.xml").toString();
        try
        {
            FileOutputStream stream = new FileOutputStream(configPath);
            PrintWriter writer = new PrintWriter(stream);
            writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            writer.println("<!-- declare any variables to be used in the server.conf file in the ATTLIST below -->");
            writer.println("<!DOCTYPE SERVER SYSTEM \"server.dtd\" [");
            writer.println(" <!ATTLIST VARS");
            writer.println("   docroot CDATA #IMPLIED");
            writer.println("   adminusers CDATA #IMPLIED");
            writer.println("   webapps_file CDATA #IMPLIED");
            writer.println("   webapps_enable CDATA #IMPLIED");
            writer.println("   user CDATA #IMPLIED");
            writer.println("   group CDATA #IMPLIED");
            writer.println("   chroot CDATA #IMPLIED");
            writer.println("   nice CDATA #IMPLIED");
            writer.println("   dir CDATA #IMPLIED");
            writer.println("   accesslog CDATA #IMPLIED");
            writer.println(" >");
            writer.println("]>");
            writer.println();
            writer.print((new StringBuffer("<")).append(node.getName()).append(" ").toString());
            XmlNode firstChild = node.getFirstChild();
            String recompute = recomputeInterval;
            String metrics = metricsInterval;
            // An empty recompute interval becomes 100 and an empty metrics interval becomes 30,
            // matching the defaults of the other overload.
            if(recompute.equals(""))
                recompute = "100";
            if(metrics.equals(""))
                metrics = "30";
            writer.print((new StringBuffer(String.valueOf(firstChild.getName()))).append("=\"").append(firstChild.getValue()).append("\" ").append("qosactive").append("=\"").append(qosActive).append("\" ").append("qosmetricsinterval").append("=\"").append(metrics).append("\" ").append("qosrecomputeinterval").append("=\"").append(recompute).append("\" >").toString());
            writer.println();
            for(Iterator iterator = node.iterate(); iterator.hasNext();)
            {
                XmlNode child = (XmlNode)iterator.next();
                if(child.getName().equals("VARS"))
                    child.save(writer);
            }

            Iterator iterator1 = node.iterate();
            do
            {
                if(!iterator1.hasNext())
                    break;
                XmlNode child = (XmlNode)iterator1.next();
                if(child.getName().equals("LS"))
                    child.save(writer);
            } while(true);
            Iterator iterator2 = node.iterate();
            do
            {
                if(!iterator2.hasNext())
                    break;
                XmlNode child = (XmlNode)iterator2.next();
                if(child.getName().equals("MIME"))
                    child.save(writer);
            } while(true);
            Iterator iterator3 = node.iterate();
            do
            {
                if(!iterator3.hasNext())
                    break;
                XmlNode child = (XmlNode)iterator3.next();
                if(child.getName().equals("ACLFILE"))
                    child.save(writer);
            } while(true);
            Iterator iterator4 = node.iterate();
            do
            {
                if(!iterator4.hasNext())
                    break;
                XmlNode child = (XmlNode)iterator4.next();
                if(child.getName().equals("VSCLASS"))
                    child.save(writer);
            } while(true);
            Iterator iterator5 = node.iterate();
            do
            {
                if(!iterator5.hasNext())
                    break;
                XmlNode child = (XmlNode)iterator5.next();
                if(child.getName().equals("QOSPARAMS"))
                    child.save(writer);
            } while(true);
            writer.println((new StringBuffer("</")).append(node.getName()).append(">").toString());
            writer.close();
            return;
        }
        catch(Throwable throwable)
        {
            throw new IOException(throwable.toString());
        }
    }
}
