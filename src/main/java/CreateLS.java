/*
 * Handles the admin form that adds a listen socket. postExecute reads and checks the request
 * parameters, reloads the configuration and refuses a duplicate. It then appends an LS node under
 * SERVER and saves it through writeToXmlFile. Each validation failure sends an error page pointing
 * back to createLS.html and stops.
 */
import com.iplanet.iws.admin.beans.AdminConfig;
import com.iplanet.iws.admin.beans.AdminConstants;
import com.iplanet.server.http.util.XmlNode;

import java.io.IOException;
import java.util.Iterator;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class CreateLS extends AdminServlet implements AdminConstants {	
	String id = null;
	String ip = null;
	String port = null;
	String security = "off";
	String acceptThreads = null;
	String servername = null;

	protected void postExecute(HttpSession session, HttpServletRequest req,
				  HttpServletResponse resp)
		throws ServletException, IOException {

		XmlNode root = null;

		resp.setContentType("text/html");
		out = resp.getWriter();

		// Unlike the other values, the id is not trimmed before the empty check.
		id = req.getParameter("id");

		if (id.length() == 0) {
			returnError(AdminConfig.getMessage(
					 sRoot, "ErrorCreateLS1"), returnErrorString());
			return;
		}
		ip = req.getParameter("ip").trim();

		if (ip.length() == 0) {
			returnError(AdminConfig.getMessage(
					 sRoot, "ErrorCreateLS1"), returnErrorString());
			return;
		}
		port = req.getParameter("port").trim();

		if (port.length() == 0) {
			returnError(AdminConfig.getMessage(
					 sRoot, "ErrorCreateLS2"), returnErrorString());
			return;
		}
		servername = req.getParameter("servername").trim();

		if (servername == null) {
			returnError(AdminConfig.getMessage(
					 sRoot, "ErrorCreateLS3"), returnErrorString());
			return;
		}
		// The presence of the parameter, whatever its value, turns security on; an absent field,
		// as an unchecked checkbox sends, leaves it off.
		security = req.getParameter("security");

		if (security == null) {
			security = "off";
		} else {
			security = "on";
		}
		// Falls back to one acceptor thread when the parameter is absent.
		acceptThreads = req.getParameter("acceptorthreads");

		if (acceptThreads == null) {
			acceptThreads = "1";
		} else {
			acceptThreads = acceptThreads.trim();
		}
		try {
			root = AdminConfig.getInstance(sRoot, req);
		} catch (Throwable t) {
			throw new ServletException(t.toString());
		}
		XmlNode server = root.findConfig("SERVER");
		// check for id's and ip uniqueness
		for (Iterator it = server.iterate(); it.hasNext(); ) {
			XmlNode node = (XmlNode) it.next();
			if(
			  (
			   node.getName().equals("LS") &&
			   node.getString("id", "null").equals(id)
			  ) ||
			  (
			   node.getString("ip", "null").equals(ip) && 
			   node.getString("port", "null").equals(port)
			  )
			) {
				returnError(AdminConfig.getMessage(
				 sRoot, "ErrorCreateLS3"), returnErrorString());
				return;
			}
		}

		// Each value is stored as a child element, with security always "on" or "off".
		XmlNode newnode = new XmlNode(root, "LS", "", "", 0);
		newnode.addChild( "id", id, "", 0);
		newnode.addChild( "ip", ip, "", 0);
		newnode.addChild( "port", port, "", 0);
		newnode.addChild( "security", security, "", 0);
		newnode.addChild( "servername", servername, "", 0);
		newnode.addChild( "acceptorthreads", acceptThreads, "", 0);
		server.addChild(newnode);
		writeToXmlFile(server, req);
		returnSuccess(AdminConfig.getMessage(
					 sRoot, "SuccessCreateLS1"), returnErrorString());
	}

	public void init(ServletConfig config)
		throws ServletException {
		super.init(config);
	}

	protected void getExecute(HttpSession session, HttpServletRequest req,
				 HttpServletResponse resp)
		throws ServletException, IOException {
	}

	public String returnErrorString() {
		return "createLS.html";
	}
}
