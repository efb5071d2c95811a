/*
 * Applies changes from the connection-group form of one listen socket, named by the lsid
 * parameter, to the loaded configuration tree. A POST first creates a new group when new_ip,
 * new_sname and new_defvs are all non-empty. It then edits or deletes existing groups row by row
 * through ConnectionGroupBean. Finally it writes the SERVER node and returns to editcnx.jsp for
 * the same socket. GET requests produce no output.
 */
import com.iplanet.iws.admin.beans.AdminConfig;
import com.iplanet.iws.admin.beans.AdminConstants;
import com.iplanet.iws.admin.beans.ConnectionGroupBean;
import com.iplanet.server.http.util.XmlNode;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

///////////////////////////////////////////////////////////////////////////////
//
//  Edit Listen socket 
//
///////////////////////////////////////////////////////////////////////////////

public class EditLSGroups extends AdminServlet implements AdminConstants {

	String id = null;
	String ip = null;
	String port = null;
    XmlNode rootNode;

	private static final int PIXELS_PER_CHAR = 4;

	protected void getExecute(HttpSession session, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
    }

	public void init(ServletConfig config) throws ServletException 
	{
		super.init(config);
	}

	protected void postExecute(HttpSession session, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		response.setContentType("text/html");
		out = response.getWriter();

		//get the configuration file
		try {
			rootNode = AdminConfig.getInstance(sRoot, request);
		}
		catch (Throwable e) {
			throw new ServletException(e.toString());
		}
		rootNode.findConfig("SERVER");
        
		String lsid = request.getParameter("lsid");

		String[] option = request.getParameterValues("Option");
		String[] id = request.getParameterValues("id");
		String[] defaultvs = request.getParameterValues("defaultvs");
		String[] servername = request.getParameterValues("servername");
		

        //parameters needed to add a new group in the one listen socket.
		String new_ip = request.getParameter("new_ip");		
		String new_servername = request.getParameter("new_sname");		
		String new_defaultvs = request.getParameter("new_defvs");
		
		

		// All three new-group fields must be filled; for example, an IP with an empty server name
		// creates nothing, and the edits below still run.
		if((!(new_ip.equals(""))) && (!(new_servername.equals(""))) && (!(new_defaultvs.equals(""))))
		{
			int retval = ConnectionGroupBean.CreateLS(lsid,new_ip,new_servername,new_defaultvs, rootNode);
			// A non-zero result from CreateLS ends the request with an error before any edit or
			// file write.
			if(retval != 0)
             {
	             returnError(AdminConfig.getMessage(sRoot, "ErrorEditLSGroup1"), "editcnx.jsp?lsid="+lsid);
		        return;
             }
		}               

		// Option, id, servername and defaultvs are matched by index, and rows whose option is
		// neither edit nor delete are left unchanged.
		for (int j = 0; j < option.length; j++) 
		{
			if (option[j].equals("edit")) 
			{
				ConnectionGroupBean.EditGroup(lsid,id[j],servername[j],defaultvs[j],rootNode);
			}
			if (option[j].equals("delete")) 
			{
				ConnectionGroupBean.DeleteGroup(lsid,id[j], rootNode);
			}
		}
	
		//write out the file
		XmlNode sNode = rootNode.findConfig("SERVER");
        // A write failure is reported with its message and the editls target instead of the
        // success page.
        try {
        	writeToXmlFile(sNode,request);
			
		}
		catch (Exception e) {
			returnError(e.getMessage(), "editls");
			return;
		}
		returnSuccess(AdminConfig.getMessage(sRoot, "SuccessEditLSGroup1"), "editcnx.jsp?lsid="+lsid);
	}

	public String returnErrorString() {
		return "editls";
	}
}
