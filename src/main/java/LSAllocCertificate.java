/*
 * Assigns certificates to the entries of one listen socket from a POSTed form and saves the server
 * configuration. The parallel id and certInfo arrays are walked together: each certInfo is
 * URL-decoded and passed, with its id and the lsid socket, to ConnectionGroupBean.formCertificate.
 * After every entry is handled, the SERVER node is written and the response points to
 * lsSecurity.jsp with the socket and the encoded cert_send_list. GET requests produce no output.
 */
import com.iplanet.iws.admin.beans.AdminConfig;
import com.iplanet.iws.admin.beans.AdminConstants;
import com.iplanet.iws.admin.beans.ConnectionGroupBean;
import com.iplanet.server.http.util.XmlNode;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class LSAllocCertificate extends AdminServlet implements AdminConstants
{
	XmlNode rootNode;
	protected void getExecute (HttpSession session, HttpServletRequest req,HttpServletResponse res) 
	{
	}
	public void init (ServletConfig config) throws ServletException 
	{
		super.init (config);
	}
	protected void postExecute (HttpSession session, HttpServletRequest req, HttpServletResponse res) 
	throws ServletException, IOException
	{
		res.setContentType("text/html");
		out = res.getWriter();
		try
		{
			rootNode = AdminConfig.getInstance(sRoot, req);
		}
		catch (Throwable t) 
		{
			throw new ServletException (t.toString()); 
		}

		req.getInputStream(); 
		int len = req.getContentLength(); 

		// An empty request body is rejected with the ErrorAllocCertificate1 message before any
		// parameter is read.
		if (len == 0)
		{
			returnError(AdminConfig.getMessage(sRoot,"ErrorAllocCertificate1"), returnErrorString());
			return;
		}	
		String listensock = req.getParameter("lsid");
		String id[] = req.getParameterValues("id");
		String certsLocation[] = req.getParameterValues("certInfo");
		String certFilesList = req.getParameter("cert_send_list");
		// certInfo must have at least as many values as id, because entry i of both arrays is used
		// together.
		for (int i = 0; i < id.length; i++)
		{
			String certInfo = ""; 
			try
			{
				certInfo = URLDecoder.decode(certsLocation[i]);
			}
			catch (Throwable t) 
			{
				throw new ServletException (t.toString()); 
			}
			ConnectionGroupBean.formCertificate(req, sRoot, listensock, id[i], certInfo);
		}

		writeToXmlFile(rootNode.findConfig("SERVER"), req);
		String str = "lsSecurity.jsp?ls="+listensock+"&certs="+URLEncoder.encode(certFilesList);
		returnSuccess(AdminConfig.getMessage(sRoot,"SuccessAllocCertificate1"), str);
	}

	public String returnErrorString() {
		return "editls";
	}
}
