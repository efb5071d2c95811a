/*
 * STAND-IN, not the web server: answers the few HTTP endpoints of the web server's own programs
 * that the admin servlets read, for machines that have no web server installed. It joins the
 * webapp as a servlet filter (stubs/override-web.xml for `mvn jetty:run`; the tests add it
 * themselves) and passes every other request on.
 *
 *   .../clxfer?servers.lst     the admin server's transfer CGI (CladdServlet): the instance
 *                              folders (https-*) of the server root, behind a Basic challenge
 *   /stats-xml                 an instance's statistics (MonitorStats): the file stats/iwsstats.xml
 *   /stats-xml/iwsstats.dtd    of the server root, read at each request, and its DTD
 *   /https-<instance>/bin/monitor  the admin server's way to an instance's statistics page, which
 *                              that page reloads: the monitorstats servlet for that instance
 */
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.Arrays;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebServerStandIn implements Filter
{
    private String docRoot;

    public void init(FilterConfig config)
    {
        docRoot = config.getServletContext().getInitParameter("docRoot");
    }

    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
        throws IOException, ServletException
    {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;
        String path = request.getRequestURI();
        if (path.endsWith("/clxfer") && "servers.lst".equals(request.getQueryString()))
            sendServerList(request, response);
        else if (path.equals("/stats-xml"))
            sendFile(new File(docRoot, "stats/iwsstats.xml"), "text/xml", response);
        else if (path.equals("/stats-xml/iwsstats.dtd"))
            sendFile(new File(docRoot, "stats/iwsstats.dtd"), "application/xml-dtd", response);
        else if (path.matches("/https-[^/]+/bin/monitor"))
            request.getRequestDispatcher("/monitorstats?INSTANCE_NAME=" + path.substring(1, path.indexOf("/bin/")))
                .forward(req, res);
        else
            chain.doFilter(req, res);
    }

    private void sendServerList(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        String credentials = request.getHeader("Authorization");
        if (credentials == null || !credentials.startsWith("Basic ")) {
            response.setHeader("WWW-Authenticate", "Basic realm=\"Admin Server\"");
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        String[] names = new File(docRoot).list();
        Arrays.sort(names);
        response.setContentType("text/plain");
        PrintWriter out = response.getWriter();
        out.print("--NewConfigFile:servers-instance.lst\n");
        for (int i = 0; i < names.length; i++) {
            if (names[i].startsWith("https-") && new File(docRoot, names[i]).isDirectory())
                out.print(names[i] + "\n");
        }
        out.print("--Config_File_Boundary--\n");
    }

    private void sendFile(File file, String type, HttpServletResponse response) throws IOException
    {
        if (!file.isFile()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        response.setContentType(type);
        response.getOutputStream().write(Files.readAllBytes(file.toPath()));
    }

    public void destroy()
    {
    }
}
