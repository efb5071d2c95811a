/*
 * Handles the form that creates a virtual server inside an existing class. postExecute reads the
 * id, connections, urlhosts, class name and optional docroot, loads the configuration and fetches
 * the default MIME and ACL values from SERVER. It refuses an id already known, whether VSInfoBean
 * finds it or it appears within the chosen class, and requires the class to exist. It then appends
 * a VS node with VARS and USERDB children to that class and saves. Finally it works out the
 * docroot, creates its directory when needed and shows it on the success page.
 */
import com.iplanet.iws.admin.beans.AdminConfig;
import com.iplanet.iws.admin.beans.AdminConstants;
import com.iplanet.iws.admin.beans.DocRootBean;
import com.iplanet.iws.admin.beans.VSInfoBean;
import com.iplanet.server.http.util.XmlNode;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class CreateVS extends AdminServlet implements AdminConstants {
	String id = null;
	String[] lsid = null;
	String classname = null;
	String mime = "";
	String urlhosts = null;
	String docroot = null;

	protected void postExecute(HttpSession session, HttpServletRequest req,
				   HttpServletResponse resp)
		throws ServletException, IOException {

		XmlNode root = null;
		// Starts as a bare node and is replaced only when a VSCLASS with the requested name is
		// found; the later check on its name tells the two cases apart.
		XmlNode vsclass = new XmlNode();
		XmlNode newnode = null;
		XmlNode varsnode = null;



		resp.setContentType("text/html");
		out = resp.getWriter();

		id = req.getParameter("id").trim();

		if ( id == null ) {
			returnError(AdminConfig.getMessage(
					 sRoot, "ErrorCreateVS1"), returnErrorString());
			return;
		}

		urlhosts = req.getParameter("urlhosts").trim();
		// Several selected listen sockets are joined with spaces, e.g. ls1 and ls2 give "ls1 ls2";
		// with none selected, connectionstr stays null and the element is omitted.
		String[] connections = req.getParameterValues("connections");
		if ( urlhosts != null ) {
			urlhosts = urlhosts.trim();
		}

		String connectionstr =  null;

		if ( connections != null ) {
			connectionstr = connections[0];
			for ( int j = 1; j < connections.length; j++) {
				connectionstr += " " + connections[j];
			}
		}

		classname = req.getParameter("CLASS_NAME");
		docroot = req.getParameter("docroot");
		if ( classname != null )
			classname = classname.trim();
		if ( docroot != null )
			docroot = docroot.trim();

		try {
			root = AdminConfig.getInstance(sRoot, req);
		} catch (Throwable t) {
			throw new ServletException(t.toString());
		}

		XmlNode server = root.findConfig("SERVER");

		// get default mime file
		String mime = getDefaultMime(server);
		// get default acls
		String aclids = getDefaultAcl(server);

		// check for the id's uniqueness
		if (VSInfoBean.checkExists(server, id)) {
			returnError(AdminConfig.getMessage(
					 sRoot, "ErrorCreateVS2"), returnErrorString());
			return;
		} else {
			for (Iterator it = server.iterate(); it.hasNext(); ) {
				//checking within vs class for uniqueness
				XmlNode node = (XmlNode) it.next();
				if (node.getName().equals("VSCLASS") && 
					node.getString("id", "null").equals( classname) ) {
					vsclass = node;
					// Every child of the class is compared by id, so any child with the same id
					// blocks the new server.
					for (Iterator it2 = node.iterate(); it2.hasNext(); ) {
						XmlNode vs = (XmlNode) it2.next();
						if( vs.getString("id", "null").equals(id) ) {
							returnError(AdminConfig.getMessage(
							 sRoot, "ErrorCreateVS2"), returnErrorString());
							return;
						}
					}
				}	
			}
			// a class of that name must be there to take the new server
			if (!vsclass.getName().equals("VSCLASS")) {
				returnError(AdminConfig.getMessage(
						 sRoot, "ErrorCreateVS3"), returnErrorString());
				return;
			}
		}

		//add vs node to server node
		newnode = new XmlNode( root, "VS", "", "", 0 );
		newnode.addChild( "id", id, "", 0 );
		// New servers start with state on; mime and aclids take the SERVER defaults read earlier.
		newnode.addChild( "state", "on", "", 0);
		if ( connectionstr != null )
			newnode.addChild( "connections", connectionstr, "", 0 );
		if ( !urlhosts.equals("") )
			newnode.addChild( "urlhosts", urlhosts, "", 0 );
		newnode.addChild( "mime", mime, "", 0 );
		newnode.addChild("aclids", aclids, "", 0);

		// A VARS docroot is stored only when the form supplied one; otherwise the server is left
		// to the class docroot.
		if (docroot != null) {
			varsnode = new XmlNode( root, "VARS","", "", 0 );
			varsnode.addChild( "docroot", docroot, "", 0 );
			newnode.addChild( varsnode );
		}
		
		// Each new server gets a USERDB entry whose id and database are both "default".
		XmlNode userdb = new XmlNode(root, "USERDB", "", "", 0);
		userdb.addChild("id", "default", "", 0);
		userdb.addChild("database", "default", "", 0);
		newnode.addChild(userdb);

		vsclass.addChild(newnode);
		writeToXmlFile(server, req);

		/*
		 * Evaluate docroot for new virtual server
		 */
		if(docroot == null) {
			/*
			 * User did not provide a docroot; get the default
			 * docroot value of the class
			 */
			String default_docroot = AdminConfig.getDocroot(
				super.sRoot,
				classname,
				req);
			/*
			 * Evaluate it, a second time if it still holds a variable
			 */
			docroot = DocRootBean.evaluateDocroot(id, classname, default_docroot, server);
			// A default that refers to another variable may need a second pass; anything still
			// holding "$" after it is left unexpanded, and no directory is made for it.
			if(docroot.indexOf("$") != -1) {
				docroot = DocRootBean.evaluateDocroot(id, classname, docroot, server);
			}
		}
		/*
		 * Create specified docroot directory if it is not variable string &
		 * if this directory does not exist.
		 */
		if(docroot.indexOf("$") == -1 && !new File(docroot).isDirectory()) {
			// mkdirs also creates any missing parent directories. The path reported afterwards
			// shows backslashes as forward slashes, e.g. C:\web\docs as C:/web/docs.
			new File(docroot).mkdirs();
		}

		/*
		 * Display information that VS was created successfully
		 */
		returnSuccess(new StringBuffer(String.valueOf(
			AdminConfig.getMessage(sRoot, "SuccessCreateVS1"))).append(docroot.replace('\\', '/')).toString(), 
			returnErrorString());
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
		return "createVS.jsp";
	}
}
