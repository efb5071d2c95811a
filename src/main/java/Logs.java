/*
 * Applies per-virtual-server log settings posted as parallel lists, then writes the SERVER
 * configuration. Entries at the same index of the id, Option, accesslog and errorlog parameters
 * describe one virtual server. "edit" sets its access and error log paths through VSInfoBean and
 * "delete" removes them. GET is handled like POST.
 */
import com.iplanet.iws.admin.beans.AdminConfig;
import com.iplanet.iws.admin.beans.AdminConstants;
import com.iplanet.iws.admin.beans.VSInfoBean;
import com.iplanet.server.http.util.XmlNode;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class Logs extends AdminServlet implements AdminConstants
{
    String className;
    XmlNode rootNode;

    protected void getExecute(HttpSession session,
			      HttpServletRequest req, 
			      HttpServletResponse res)
	throws ServletException, IOException
    {
	postExecute(session, req, res);
    }

    public void init(ServletConfig c)
	throws ServletException
    {
	super.init(c);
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
	rootNode.findConfig("SERVER");

	res.setContentType("text/html");  

	res.getWriter();

	String[] op      = req.getParameterValues("Option");
	String[] vsids     = req.getParameterValues("id");
	String[] acesslog    = req.getParameterValues("accesslog");
	String[] errorlog    = req.getParameterValues("errorlog");
	req.getParameter("CLASS_NAME");

	// The id list drives the loop, so it must be present and Option needs at least as many
	// entries. The log lists are read only for "edit" rows; a row 2 marked "edit" needs
	// accesslog[2] and errorlog[2].
	for (int i = 0; i < vsids.length; i++)
	{
	    // Option values other than "edit" and "delete" leave that row unchanged.
	    if (op[i].equals("edit"))
	    {
		VSInfoBean.setLogs(sRoot, vsids[i], acesslog[i], errorlog[i], req);
	    }
	    if (op[i].equals("delete"))
	    {
		VSInfoBean.unsetLogs(sRoot, vsids[i], req);
	    } 
	}

	// Written once, after every row is applied.
	writeToXmlFile(rootNode.findConfig("SERVER"), req); 

	returnSuccess ("Logs Configured", "logs.jsp");
    }

    public String returnErrorString() 
    {
	return "logs.jsp";
    }
}
