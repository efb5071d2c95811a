/*
 * Applies ACL choices posted from an admin form to virtual servers. postExecute loads the
 * configuration root and walks the posted rows. It calls VSInfoBean.enableAcl for each row marked
 * edit, then passes the SERVER node to writeToXmlFile and reports success with a link to
 * pickAclfile.jsp.
 */
import com.iplanet.iws.admin.beans.AdminConfig;
import com.iplanet.iws.admin.beans.AdminConstants;
import com.iplanet.iws.admin.beans.VSInfoBean;
import com.iplanet.server.http.util.XmlNode;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class EditAcl extends AdminServlet implements AdminConstants
{
	String className=null;
	XmlNode rootNode;


	protected void getExecute(HttpSession session, HttpServletRequest request, HttpServletResponse response)
	{

	}

	public void init(ServletConfig config) throws ServletException
	{
		super.init(config);
	}

	/**
	 *This method is used to change the status of the acls.
	 */

	protected void postExecute (HttpSession session, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{

		response.setContentType("text/html");
		out = response.getWriter();
		try {
			// Any failure while loading the configuration root is rethrown as a ServletException
			// carrying only the throwable's text, so no row is handled.
			rootNode = AdminConfig.getInstance(sRoot, request);
		}
		catch (Throwable t) {
			throw new ServletException(t.toString());
		}

		response.setContentType("text/html");
		response.getWriter();

		String [] opt = request.getParameterValues("option");

		String [] id_rt = request.getParameterValues("id");

		String [] dbid = request.getParameterValues("dbid");

		String [] basedn = request.getParameterValues("basedn");

		String [] database = request.getParameterValues("database");


		// The five parameter arrays are read as parallel columns indexed by row: option[i] picks
		// the action and id[i], dbid[i], basedn[i] and database[i] are its arguments; a row whose
		// option is not edit is skipped.
		for (int i=0 ;i<id_rt.length ;i++)
		{
			if(opt[i].equals("edit"))
			{
				VSInfoBean.enableAcl(sRoot,id_rt[i],dbid[i],basedn[i],database[i],request);
			}
		}//endfor
			writeToXmlFile(rootNode.findConfig("SERVER"), request);
			returnSuccess(AdminConfig.getMessage(sRoot, "SuccessEditAcl1"), "pickAclfile.jsp");
	}
	public String returnErrorString() {
	  return "pickAclfile.jsp";
	}

}
