/*
 * Handles the admin form that creates a virtual server class. postExecute checks the submitted id
 * and docroot and rejects an id already used by a VSCLASS node under SERVER. It then builds a
 * VSCLASS node with a VARS child. Before that node is saved, createObjectFile writes the class's
 * object file into both the instance's conf_bk and config directories, each built from a fixed
 * header followed by the bytes of the obj.conf template. isInside checks those paths, and the
 * fields carry the current request's values between steps.
 */
import com.iplanet.iws.admin.beans.AdminConfig;
import com.iplanet.iws.admin.beans.AdminConstants;
import com.iplanet.iws.admin.beans.DocRootBean;
import com.iplanet.server.http.util.XmlNode;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class CreateCOVS extends AdminServlet implements AdminConstants {	
	String classname = null;
	String docroot = null;
	String objconftemplate = null;

	/**
	 * Compares canonical paths, so "..", "." and repeated separators are resolved before the
	 * prefix test. The separator is appended to the base so that a sibling such as /srv2 does not
	 * count as inside /srv, and a target equal to the base itself returns false.
	 */
	private static boolean isInside(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		return targetPath.startsWith(basePath.endsWith(File.separator)
					     ? basePath : basePath + File.separator);
	}

	/**
	 * Truncates or creates target and writes the default Object header lines, then reopens target
	 * in append mode and copies source after them. Any failure, including a missing source, is
	 * printed and rethrown as an IOException carrying its toString text.
	 */
	public final void createObjectFile(String source, String target) 
		throws IOException {
		FileInputStream fis = null;
		PrintWriter out = null;
		try {
			FileOutputStream fos = null;
			out = new PrintWriter(new BufferedWriter(
					      new FileWriter(target)));
			StringBuffer sb = new StringBuffer();
			sb.append("<Object name=default>\n");
			sb.append("NameTrans fn=\"strip-params\"\n");
			sb.append("NameTrans fn=\"NSServletNameTrans\" name=\"servlet\"\n");
			sb.append("NameTrans fn=pfx2dir from=/mc-icons dir=\"");
			sb.append(super.sRoot);
			sb.append("//ns-icons\"");
			sb.append(" name=\"es-internal\"");
			sb.append("\n");
			out.write(sb.toString(), 0, sb.length());
			out.flush();
			out.close();

			// Appending only after the writer is closed keeps the header ahead of the copied
			// template bytes.
			fis = new FileInputStream(source);
			fos = new FileOutputStream(target, true);
			byte b[] = new byte[fis.available()];
			int len = 0; //each pass writes the bytes its read gave
			while ((len = fis.available()) > 0) {
				b = new byte[len];
				len = fis.read(b, 0, len);
				fos.write(b, 0, len);
			}
			fis.close();
			fos.close();

		} catch (Throwable e) {
			e.printStackTrace();
			throw new IOException(e.toString());
		}
	}

	protected void postExecute(HttpSession session, HttpServletRequest req,
				  HttpServletResponse resp)
		throws ServletException, IOException {
		XmlNode root = null;

		resp.setContentType("text/html");
		out = resp.getWriter();

		// The id is trimmed, so a value of only spaces counts as empty and is rejected.
		classname = req.getParameter("id").trim();

		if (classname.length() == 0) {
			returnError(AdminConfig.getMessage(
					 sRoot, "ErrorCreateCOVS1"), returnErrorString());
			return;
		}
		docroot = req.getParameter("docroot").trim();

		if (docroot.length() == 0) {
			returnError(AdminConfig.getMessage(
					 sRoot,"ErrorCreateCOVS2"), returnErrorString());
			return;
		} else {
			docroot.trim();
			new File(docroot);

		}
		// The object file name comes from the class id, e.g. id "web" gives "web.obj.conf", and is
		// used both in the VSCLASS node and for the files written to disk.
		objconftemplate = classname + "." + "obj.conf";

		try {
			root = AdminConfig.getInstance(sRoot, req);
		} catch (Throwable t) {
			throw new ServletException(t.toString());
		}
		XmlNode server = root.findConfig("SERVER");
		// check for the id's uniqueness
		for (Iterator it = server.iterate(); it.hasNext(); ) {
			XmlNode node = (XmlNode) it.next();
			// Only VSCLASS children are compared; a node without an id reads as the string "null".
			if (node.getName().equals("VSCLASS") &&
			    node.getString("id", "null").equals(classname) ){
				returnError(AdminConfig.getMessage(
					 sRoot, "ErrorCreateCOVS4"), returnErrorString());
				return;
			}	
		}

		// The class points at its object file and at rootobject "default", which is the Object
		// block named in the header that createObjectFile writes.
		XmlNode vsclass = new XmlNode(root, "VSCLASS", "", "", 0);
		vsclass.addChild( "id", classname, "", 0);
		vsclass.addChild( "objectfile", objconftemplate, "", 0);
		vsclass.addChild( "rootobject", "default", "", 0);

		// create the default VSVARS
		XmlNode vars = new XmlNode( root, "VARS", "", "", 0);
		vars.addChild( "user", "", "", 0);
		vars.addChild( "group", "", "", 0);
		vars.addChild( "dir", "", "", 0);
		vars.addChild( "chroot", "", "", 0);
		vars.addChild( "nice", "", "", 0);
		if(docroot.length() != 0) {
			vars.addChild("docroot", docroot, "", 0);
			vsclass.addChild( vars );
		}
		// With INSTANCE_NAME "https-a" and sRoot "/srv", bkTarget is
		// "/srv//https-a//conf_bk/web.obj.conf"; the doubled separators collapse when the paths
		// are canonicalized.
		String node = "//" + req.getParameter("INSTANCE_NAME") + "//";
		String source = super.sRoot + "/https-admserv" + "/conf_bk/" + "obj.conf.template";
		String bkTarget = super.sRoot + node + "conf_bk/" + classname + ".obj.conf";
		String cfgTarget = sRoot + node + "config/" + classname + ".obj.conf";
		// Rejects an instance name that leads out of sRoot, and a class id that leads out of
		// conf_bk or config, e.g. "../../x", before any file is written.
		if (!isInside(new File(super.sRoot), new File(super.sRoot + node))
		    || !isInside(new File(super.sRoot + node + "conf_bk/"), new File(bkTarget))
		    || !isInside(new File(sRoot + node + "config/"), new File(cfgTarget))) {
			throw new ServletException("Invalid class or instance name: " + classname);
		}
		// add ObjectFile to config and conf_bk dir, before the config names it
		createObjectFile(source, bkTarget);
		createObjectFile(source, cfgTarget);
		// The class node is attached and the SERVER node saved only after both object files exist.
		server.addChild(vsclass);
		writeToXmlFile(server, req);
		// A docroot that still contains a "$" variable after evaluation is left alone; otherwise
		// its directory is created when missing.
		String evaluated_docroot = DocRootBean.evaluateDocroot( "", classname, docroot, server);
		if(evaluated_docroot.indexOf("$") == -1 && !new File(evaluated_docroot).isDirectory()) {
			new File(evaluated_docroot).mkdirs();
		}
		returnSuccess(AdminConfig.getMessage(
					 sRoot, "SuccessCreateCOVS1"), returnErrorString());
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
		return "createCOVS.jsp";
	}
}
