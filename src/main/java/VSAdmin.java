/*
 * Saves one virtual server's settings page: document root, log files, CGI process options, state
 * and MIME type. It then writes the SERVER configuration and redirects to the status view of
 * vsadmin.jsp. The docroot is stored only when it differs from the one its class resolves to. The
 * success message depends on whether the submitted path is an existing directory, and GET requests
 * get no response here.
 */
import com.iplanet.iws.admin.beans.AdminConfig;
import com.iplanet.iws.admin.beans.AdminConstants;
import com.iplanet.iws.admin.beans.DocRootBean;
import com.iplanet.iws.admin.beans.VSInfoBean;
import com.iplanet.server.http.util.XmlNode;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class VSAdmin extends AdminServlet implements AdminConstants
{
    XmlNode rootNode = null;

    protected void getExecute(HttpSession session,
			      HttpServletRequest req, 
			      HttpServletResponse res)
    {
    }


    public void init(ServletConfig c)
	throws ServletException
    {
	super.init(c);
    }

    private static String urlEncode(String s) throws IOException
    {
	return URLEncoder.encode(String.valueOf(s), "UTF-8");
    }

    protected void postExecute(HttpSession session,
			       HttpServletRequest req,
			       HttpServletResponse res)
	throws ServletException, IOException
    {
	res.setContentType("text/html");
	out = res.getWriter();

	try
	{
	    rootNode = AdminConfig.getInstance(sRoot, req);
	}
	catch (Throwable e)
	{
	    throw new ServletException(e.toString());
	}

	XmlNode serverNode = rootNode.findConfig("SERVER");

	res.setContentType("text/html");  
	res.getWriter();

	// Each parameter is trimmed directly, so every one of them must be present in the request.
	String vsid      = req.getParameter("vsid").trim();
	String classname = req.getParameter("CLASS_NAME").trim();
	String docroot   = req.getParameter("docroot").trim();

	// Strips one trailing separator so the comparison below can match; with "/" as separator,
	// "/web/docs/" becomes "/web/docs". A second trailing separator would remain.
	if (docroot.endsWith(File.separator))
	    docroot = docroot.substring(0, docroot.length() - 1);

	String acesslog  = req.getParameter("accesslog").trim();
	String errorlog  = req.getParameter("errorlog").trim();

	String mime      = req.getParameter("mime").trim();
	String state     = req.getParameter("state").trim();

	String user      = req.getParameter("user").trim();
	String group     = req.getParameter("group").trim();
	String dir       = req.getParameter("dir").trim();
	String chroot    = req.getParameter("chroot").trim();
	String nice      = req.getParameter("nice").trim();

	// Keeps both the class's raw docroot and its value evaluated against the server node, since
	// the branch below tests each for the $docroot text.
	String doc = AdminConfig.getDocroot(sRoot, classname, req);
	String evDoc = DocRootBean.evaluateDocroot
				   ("", "", doc, serverNode);

        // A path equal to the class's evaluated docroot, or an empty one, clears the per-server
        // setting. Otherwise a setting is written only when either class value contains $docroot,
        // and in every other case the docroot is left as it was.
        if (evDoc.equals(docroot) || docroot.equals(""))
             VSInfoBean.removeDocroot(sRoot, vsid, req);
        else if ((evDoc.indexOf("$docroot") != -1) 
                  || (doc.indexOf("$docroot") != -1))
             VSInfoBean.setDocroot(sRoot, vsid, docroot, req);

        VSInfoBean.setLogs(sRoot, vsid, acesslog, errorlog, req);
        VSInfoBean.setCgiVars(sRoot, vsid, user, group, chroot, nice, dir, req);
        VSInfoBean.setState(sRoot, vsid, state, mime, req);
        // Written once, after all four VSInfoBean updates.
        writeToXmlFile(rootNode.findConfig("SERVER"), req);

	String str = (new StringBuffer("vsadmin.jsp?vsid=")
			      .append(urlEncode(vsid))
			      .append("&type=")
		              .append("status")
			      .append("&classname=")
			      .append(urlEncode(classname))).toString();

	// The settings are saved either way. Only the message differs: SuccessVSAdmin1 for an existing
	// directory, SuccessVSAdmin2 otherwise.
	if ((new File(docroot.trim())).isDirectory())
	    returnSuccess(AdminConfig.getMessage(sRoot, "SuccessVSAdmin1"), str);
	else
	  {
	      returnSuccess (AdminConfig.getMessage(sRoot, "SuccessVSAdmin2"), str);
	  }     
    }
}
