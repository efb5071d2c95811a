/*
 * Assigns MIME type files to the virtual servers of one class, named by the covs parameter. The
 * POST pairs id[k], a virtual server id, with mime[k], a MIME file path. The first pass maps each
 * path to the id of the MIME element whose file attribute matches, and the second pass finds that
 * server under the matching VSCLASS and sets its mime child to the mapped id. The SERVER node is
 * then written, and a success page pointing to pickMimetype.jsp is returned.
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

///////////////////////////////////////////////////////////////////////////////
//
//  Edit mime types
//
///////////////////////////////////////////////////////////////////////////////

public class EditMimeTypes extends AdminServlet implements AdminConstants {

	String id = null;
	String file = null;
	XmlNode rootNode;

	private static final int PIXELS_PER_CHAR = 4;

	protected void getExecute(HttpSession session, HttpServletRequest request, HttpServletResponse response) 
	{
	}

	public void init(ServletConfig config) throws ServletException 
	{
		super.init(config);
	}

	protected void postExecute(HttpSession session, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		try {
			rootNode = AdminConfig.getInstance(sRoot, request);
		}
		catch (Throwable e) {
			throw new ServletException(e.toString());
		}

		response.setContentType("text/html");
		out = response.getWriter();
		request.getInputStream();
		request.getContentLength();

		String covs = request.getParameter("covs");
		String[] id = request.getParameterValues("id");
		String[] mime = request.getParameterValues("mime");

		Iterator iter;


		// The row count comes from mime, and id is indexed with the same k, so both arrays must
		// have the same length.
		int num = mime.length;
		String[] mimeid = new String[num];

		XmlNode childNode, dchildNode;

		XmlNode serverNode = rootNode.findConfig("SERVER");

			// look up the MIME id for each selected MIME file
			for(int k=0;k<mime.length;k++)
			{
				iter = serverNode.iterate("MIME");
				childNode = null;
				// The scan does not stop at a match, so when several MIME elements share a file
				// the last one's id wins; with no match, mimeid[k] stays null.
				while (iter.hasNext()) 
				{
					childNode = (XmlNode) iter.next();
			
					if (childNode.getString("file", "null").equals(mime[k])) 
					{
						dchildNode = childNode;
						mimeid[k] = dchildNode.getString("id", "null");
						
					}
				}
			}


		for(int k = 0;k<num;k++)
		{
			iter = serverNode.iterate("VSCLASS");
			childNode = null;
			while (iter.hasNext()) 
			{
				childNode = (XmlNode) iter.next();

				// Every VSCLASS whose id equals covs is searched, not only the first.
				if (childNode.getString("id", "null").equals(covs)) 
				{
					Iterator it = childNode.iterate("VS");
					dchildNode = null;
					while(it.hasNext())
					{
						dchildNode = (XmlNode) it.next();
						if ( dchildNode.getString("id", "null").equals(id[k])) 
						{
							// only the first mime child of the virtual server is updated
							Iterator it1 = dchildNode.iterate();
							XmlNode mnode = null;
							// A virtual server without a mime child is left unchanged.
							while(it1.hasNext())
							{
								mnode = (XmlNode) it1.next();
								if( mnode.getName().equals("mime") )
								{
									mnode.setValue(mimeid[k]);
									break;
								}	
							}
						}
					}
				} 
			}

		}



		writeToXmlFile(rootNode.findConfig("SERVER"),request);
		returnSuccess(" MIME Types Selected","pickMimetype.jsp");
	}

	public String returnErrorString() {
		return "pickMimetype.jsp";
	}
}
