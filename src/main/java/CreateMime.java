/*
 * Serves the MIME form, where parallel Option and name parameters ask to add, edit or delete MIME
 * type files for an instance. Adding registers a MIME node under SERVER and saves the
 * configuration. It then creates the file in conf_bk and config from the installed mime.types when
 * that file is missing. Deleting removes the matching node and saves, while editing changes
 * nothing here and only sends the user to the perl mime page.
 */
import com.iplanet.iws.admin.beans.AdminConfig;
import com.iplanet.iws.admin.beans.AdminConstants;
import com.iplanet.server.http.util.XmlNode;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class CreateMime extends AdminServlet implements AdminConstants {
	String id = null;

	/**
	 * Canonical-path prefix test: true only for paths strictly below base, so "../" segments and
	 * sibling directories with a shared prefix are rejected.
	 */
	private static boolean isInside(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		return targetPath.startsWith(basePath.endsWith(File.separator)
					     ? basePath : basePath + File.separator);
	}

	/**
	 * Removes at most one MIME node, the first whose file value equals file, and saves the SERVER
	 * node whether or not one matched.
	 */
	private void DeleteMimeFile(HttpServletRequest req, String file) 
		throws ServletException, IOException {

		XmlNode root = null;
		try {
			root = AdminConfig.getInstance(sRoot, req);
        	} catch(Throwable t) {
                	throw new ServletException(t.toString());
		}
		XmlNode server = root.findConfig("SERVER");
		Iterator it = server.iterate("MIME");

		while (it.hasNext()) {
			XmlNode node = (XmlNode) it.next();
			if(node.getString("file", "null").equals(file)) {
					server.removeChild(node);
					break;
			}
		}
		writeToXmlFile(server,req);	
	}

	/**
	 * Returns -1 for an empty name and -2 after already sending an error page for a duplicate id.
	 * Returns 0 once the node is saved and both file paths have been handled.
	 */
	private int AddNewMime(HttpServletRequest req, String file) 
		throws ServletException, IOException {
		if(file.equals("")) {
			return -1;
		}
		XmlNode root = null;
		try {
			root = AdminConfig.getInstance(sRoot, req);
		} catch( Throwable t ) {
			throw new ServletException(t.toString());
		}
		XmlNode server = root.findConfig("SERVER");
		
		// check for MIME type uniqueness
		String id = file.substring(file.lastIndexOf("/")+1, file.length());
		// The id is the part after the last slash, e.g. "sub/mime2.types" gives "mime2.types"; a
		// name without a slash is its own id.
		for (Iterator it = server.iterate(); it.hasNext(); ) {
                        XmlNode node = (XmlNode) it.next();
                        if(node.getName().equals("MIME") && 
				node.getString("id", "null").equals(id)) {
				returnError(AdminConfig.getMessage(
					 sRoot, "ErrorCreateMime1"), "createMime.jsp");
				return -2;
			}
		}

		String node = req.getParameter("INSTANCE_NAME");
		String source = super.sRoot + "/bin/https/install/misc/mime.types";
		String bkTarget = super.sRoot + "//" + node + "//conf_bk/" + file;
		String cfgTarget = super.sRoot + "//" + node + "//config/" + file;
		// The path checks run before the configuration changes, so a name such as "../x" throws
		// without leaving a MIME node behind.
		if (!isInside(new File(super.sRoot), new File(super.sRoot + "//" + node))
		    || !isInside(new File(super.sRoot + "//" + node + "//conf_bk/"), new File(bkTarget))
		    || !isInside(new File(super.sRoot + "//" + node + "//config/"), new File(cfgTarget))) {
			throw new ServletException("Invalid MIME file name: " + file);
		}

		XmlNode newnode = new XmlNode( root,"MIME","","",0 );
		if( !file.equals( "" ) ) {
			newnode.addChild( "id", id, "", 0 );
			newnode.addChild( "file", file, "", 0 );
		} 


		server.addChild( newnode );
		writeToXmlFile( server, req );

		// create empty mime file into conf_bk and config dir
		String target = bkTarget;
		// A file that is already there is not recreated, so adding a name whose file exists leaves
		// its contents as they were.
		if( !new File(target).exists()) {
			createObjectFile( source, target );
		}

		target = cfgTarget;
		if( !new File(target).exists()) {
			createObjectFile( source, target );
		}
		return 0;
	}

	protected void postExecute(HttpSession session, HttpServletRequest req,
				  HttpServletResponse resp)
		throws ServletException, IOException {

		resp.setContentType("text/html");
		out = resp.getWriter();
		int success = -1;

		req.getInputStream();
		req.getContentLength();
		// option[j] is read for each name[j], so both arrays are expected in matching order, with
		// Option at least as long as name.
		String[] option = req.getParameterValues("Option");
		String [] options = req.getParameterValues("name");
		for( int j = 0; j < options.length; j++ ) {
			if( option [ j ].equals("add") ) {
				success = AddNewMime( req, options [ j ] );
				// A successful add ends the loop. A result of -2 returns because the error page is
				// already written, and -1 for an empty name falls through to the remaining checks.
				if(  success == 0) {
				    returnSuccess(AdminConfig.getMessage( sRoot, "SuccessCreateMime0") 
					+ options[j], "createMime.jsp");
					break;
				} else
					if( success == -2 ) {
						return;
					}
				}
			if( option [ j ].equals("edit") ) {
				// Edit only builds a link that carries the name to the perl mime page.
				String url = "../perl/mime?mime="+ options [ j ];
				returnSuccess(AdminConfig.getMessage( sRoot, "SuccessCreateMime1") 
					+ options[j], url);
			}
			if( option [ j ].equals("delete") ) {
				DeleteMimeFile( req, options [ j ] );
				returnSuccess(AdminConfig.getMessage( sRoot, "SuccessCreateMime2") 
					+ options[j], "createMime.jsp");
			}
		}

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
		return "createMime.jsp";
	}
}
