/*
 * Saves which listen sockets a virtual server is bound to and redirects back to that server's
 * listen socket page. GET and POST run the same path. The configuration is loaded and the selected
 * socket ids are joined into one space-separated string. VSInfoBean.formNodeLS then builds a node
 * from the table, and that node is written.
 */
import com.iplanet.iws.admin.beans.AdminConfig;
import com.iplanet.iws.admin.beans.AdminConstants;
import com.iplanet.iws.admin.beans.LSInfoBean;
import com.iplanet.iws.admin.beans.VSInfoBean;
import com.iplanet.server.http.util.XmlNode;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class LSModifyVS extends AdminServlet implements AdminConstants
{
    protected void getExecute(HttpSession session,
			      HttpServletRequest req, 
			      HttpServletResponse res)
	throws ServletException, IOException
    {
	postExecute(session, req, res);
    }



    private String hashValue(String val)
    {
      if (val == null) {
        val = "off";
      }

      if ((val.trim()).equals("1")) {
	val = "on";
      }
      return val;
    }

    private static String urlEncode(String s) throws IOException
    {
      return URLEncoder.encode(String.valueOf(s), "UTF-8");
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
	// Table handed to formNodeLS, carrying SROOT, id and connections.
	Hashtable h=new Hashtable();
	String connections;
	connections = "";
	String securityStatus = "off";

	res.setContentType("text/html");
	out = res.getWriter();

	try
	{
	    // The returned configuration is not kept here, but any load failure still aborts with
	    // ServletException before anything is written.
	    AdminConfig.getInstance(sRoot, req);
	}
	catch (Throwable e)
	{
	    throw new ServletException(e.toString());
	}


	h.put("SROOT", sRoot);
	String vsid = req.getParameter("vsid");
	// A missing vsid is stored as "off" through hashValue, while the redirect URL below encodes it
	// as "null".
	h.put("id", hashValue(vsid));

	// Selected socket ids are appended in request order with one space between them, so
	// ["ls1","ls2","ls3"] becomes "ls1 ls2 ls3". With none selected, connections stays empty and
	// hashValue returns it as the empty string.
	String[] connectionVals = req.getParameterValues("connections");
	if (connectionVals != null)
	{
	    connections= connectionVals[0] ;
	    if (securityStatus.equals("off"))
	    {
		LSInfoBean ll = new LSInfoBean();
		ll.init(sRoot,req, connectionVals[0]);
		securityStatus = ll.getSecurityStatus();
	    }
	    // Starts at index 1 because the first id already seeded the string above.
	    for (int i=1; i<connectionVals.length; i++)
	    {
	      if (securityStatus.equals("off"))
	      {
		LSInfoBean l = new LSInfoBean();
		l.init(sRoot,req, connectionVals[i]);
		securityStatus = l.getSecurityStatus();
              }
	      connections =  new StringBuffer(connections)
							.append(" ")
							.append(connectionVals[i])
							.toString();
	    }
	}

	h.put("connections", hashValue(connections));

	XmlNode vs = VSInfoBean.formNodeLS(h,  req);
	writeToXmlFile(vs, req);
	// The id parameter of the return page is the encoded vsid.
	String str = new StringBuffer("listensocketvs.jsp?id=").append(urlEncode(vsid)).toString();
	returnSuccess ("Your settings have been saved", str);
    }

    public String returnErrorString() 
    {
	return "listensocketvs.jsp";
    }
}
