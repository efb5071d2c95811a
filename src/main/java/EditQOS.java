/*
 * Applies the quality-of-service settings posted from the vsqos.jsp table to virtual servers. For
 * each row, edit passes the bps, bw, maxconn and cnx values to VSInfoBean.setQosParams, and delete
 * calls unsetQosParams. After the loop, the SERVER node of the reloaded config tree is written and
 * a success page pointing back to vsqos.jsp is returned. GET requests produce no output.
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

///////////////////////////////////////////////////////////////////////////////
//
//  Edit QOS parameters
//
///////////////////////////////////////////////////////////////////////////////

public class EditQOS extends AdminServlet implements AdminConstants 
{

	String id = null;
    XmlNode rootNode;

	private static final int PIXELS_PER_CHAR = 5;
                                                                                                                             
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


		try {
			rootNode = AdminConfig.getInstance(sRoot, request);
		}
		catch (Throwable e) {
			throw new ServletException(e.toString());
		}
		

		response.setContentType("text/html");
		response.getWriter();
                         
		String[] option = request.getParameterValues("Option");
		String[] id = request.getParameterValues("id");
		String[] bps = request.getParameterValues("bps");
		String[] bw = request.getParameterValues("bw");
		String[] maxconns = request.getParameterValues("maxconn");
		String[] cnxs = request.getParameterValues("cnx");
		
		request.getParameter("CLASS_NAME");

		// The null check lets a post with no id rows skip the loop while still writing the file;
		// option and the value arrays are read at the same index j as id.
		for (int j = 0; id != null && j < id.length; j++) 
			{
			if (option[j].equals("edit")) 
			{
				// Values pass through as received, and any other option value leaves the row
				// unchanged.
				VSInfoBean.setQosParams(sRoot, id[j], bps[j], bw[j], maxconns[j], cnxs[j],request);	
			}
			if (option[j].equals("delete")) 
			{
				VSInfoBean.unsetQosParams(sRoot, id[j], request);
			}
		}
                         
	//write out the file
	writeToXmlFile(rootNode.findConfig("SERVER"),request);
	returnSuccess(" QOS Params Edited","vsqos.jsp");
	}

	public String returnErrorString() {
		return "vsqos.jsp";
	}
}
