/*
 * Manages ACL file entries in the server config from a posted list of names, each with an Option
 * of add, edit or delete. Add rejects a name whose full path or last path segment is already used
 * by an ACLFILE entry. Otherwise it appends an ACLFILE node with id and file children, writes the
 * config, and copies template.acl to the path and to path plus ".genwork" when those files are
 * absent. Delete removes the matching entry unless AclBean reports virtual servers using its id.
 * Edit only reports success with a link to aclinput. The helpers return 0 on success, -1 for an
 * empty name, and -2 after sending an error page.
 */
import com.iplanet.iws.admin.beans.AclBean;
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

public class CreateAcl extends AdminServlet implements AdminConstants {

	String id = null;

	private int AddNewAcl(HttpServletRequest request, String acl) throws ServletException, IOException
	{
		XmlNode rootNode = null;
		XmlNode aclFileNode = null;

		try {
			rootNode = AdminConfig.getInstance(sRoot, request);
		} catch (Throwable e) {
			throw new ServletException(e.toString());
		}

		XmlNode configNode = rootNode.findConfig("SERVER");
		Iterator aclNode = configNode.iterate();
		// The id is the text after the last "/", so "/conf/web.acl" gives "web.acl"; a name
		// without "/" is used whole.
		String acl2 = acl.substring(acl.lastIndexOf("/") + 1, acl.length());

		while(aclNode.hasNext())
		{
			XmlNode confNode = (XmlNode)aclNode.next();
			if(confNode.getName().equals("ACLFILE"))
			{
				if(confNode.getString("file", "null").equals(acl))
				{
				    returnError(AdminConfig.getMessage(sRoot, "ErrorCreateAcl1"), "createAcl.jsp");
    				return -2;
				}
				if(confNode.getString("id", "null").equals(acl2))
                {
                    returnError(AdminConfig.getMessage(sRoot, "ErrorCreateAcl1"), "createAcl.jsp");
                    return -2;
                }

			}
		}

		aclFileNode = new XmlNode(rootNode, "ACLFILE", "", "", 0);

		// An empty name returns -1 before anything is attached or written; postExecute never calls
		// this with an empty name.
		if(!(acl.equals(""))) {

			aclFileNode.addChild("id", acl2, "", 0);
			aclFileNode.addChild("file", acl, "", 0);
		}
		else {
			return -1;
		}

		/* Now add this node to the config node
		 * and write it to a file */
		configNode.addChild(aclFileNode);
		writeToXmlFile(configNode, request);


		// The template is read from the conf_bk directory of the https-admserv instance under
		// sRoot.
		String sconfPath = sRoot + "//https-admserv" + "//conf_bk//";

		String sourcePath = sconfPath + "template.acl";

		String acl1 = acl + ".genwork";

		// Creates if the file does not exists
		if(!new File(acl).exists()){
            // Existing ACL files are never overwritten; only missing ones are created from the
            // template.
            createObjectFile(sourcePath, acl);
        }

        // Creates if the file does not exists
        if(!new File(acl1).exists()){
            createObjectFile(sourcePath, acl1);
        }
		return 0;
	}

	private int  DeleteAclFile(HttpServletRequest request, String acl) throws ServletException, IOException
    {

        XmlNode rootNode = null;

        try {
            rootNode = AdminConfig.getInstance(sRoot, request);
        } catch (Throwable e) {
            throw new ServletException(e.toString());
        }

        XmlNode configNode = rootNode.findConfig("SERVER");
        Iterator aclNode = configNode.iterate("ACLFILE");

        while(aclNode.hasNext())
        {
            XmlNode confNode = (XmlNode)aclNode.next();

            if(confNode.getString("file", "null").equals(acl))
            {
                // If any virtual server uses this ACL id, an error page is sent and -2 returned
                // with the entry kept.
                String files[] = AclBean.getAllVSUsingAcl(confNode.getString("id", "null"));

                for(int j = 0; j < files.length; j++)
                {
                    if(files.length != 0)
                    {
                    	returnError(AdminConfig.getMessage(sRoot, "ErrorCreateAcl2"), "createAcl.jsp");
                        return -2;
                    }
                }
                // Only the first entry whose file equals the name is removed; the config is
                // written even when nothing matched.
                configNode.removeChild(confNode);
                break;
            }
        }
        writeToXmlFile(configNode, request);
        return 0;
    }


	protected void getExecute(HttpSession session,
	            HttpServletRequest request,
	      	    HttpServletResponse response)
	throws ServletException, IOException{


	}


    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }


	protected void postExecute(HttpSession session,
	            HttpServletRequest request,
	      	    HttpServletResponse response)
	throws ServletException, IOException{

	    // get the writer to write to the client
		response.setContentType("text/html");
		out = response.getWriter();


	    String[] option = request.getParameterValues("Option");
	    String[] acl = request.getParameterValues("name");


	    // option and name are read by the same index; a successful add or any -2 result ends the
	    // request after its single response.
	    for(int i = 0;i < acl.length; i++)
	    {
	        if(option[i].equals("add") && !acl[i].equals(""))
	        {
	            int b = AddNewAcl(request, acl[i]);
				if(b == 0)
				{
        	     	returnSuccess(AdminConfig.getMessage(sRoot, "SuccessCreateAcl0") + acl[i],
        	     					"createAcl.jsp");
        	        return;
				}
				if( b == -2)
				{
            		return;
				}
	        }

	        if(option[i].equals("edit"))
	        {
				String url = "../aclinput?acl=" + acl[i];
				returnSuccess(AdminConfig.getMessage(sRoot, "SuccessCreateAcl1") + acl[i], url);
	      	}

	        if(option[i].equals("delete"))
	        {
	        	if(DeleteAclFile(request, acl[i]) == -2)
	        		return;
	        	returnSuccess(AdminConfig.getMessage(sRoot, "SuccessCreateAcl2") + acl[i],
	        					"createAcl.jsp");
	        }
	    }

   }


	public String returnErrorString()
	{
		return "createAcl.jsp";
	}


} // End of CreateAcl
