/*
 * Handles a form that sets the ACL ids for a server configuration. postExecute reads the id and
 * repeated acl parameters and puts them with the server root into a table. VSInfoBean then builds
 * an XmlNode from the request and that table, and writeToXmlFile stores it in the instance's
 * server.xml. The reply is a success script that redirects the browser, and GET requests run the
 * same code.
 */
import com.iplanet.iws.admin.beans.AdminConfig;
import com.iplanet.iws.admin.beans.AdminConstants;
import com.iplanet.iws.admin.beans.VSInfoBean;
import com.iplanet.server.http.util.XmlNode;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ACLModify extends AdminServlet
    implements AdminConstants
{

    public ACLModify()
    {
    }

    /**
     * Because AdminServlet.doGet calls this directly, a GET runs without the modification-time
     * check and without the IOException-to-error-page handling that doPost puts around
     * postExecute.
     */
    protected void getExecute(HttpSession session, HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        postExecute(session, request, response);
    }

    // Maps a missing value to "off" and "1" to "on"
    private String hashValue(String value)
    {
        if(value == null)
            value = "off";
        if(value.trim().equals("1"))
            value = "on";
        return value;
    }

    public void init(ServletConfig config)
        throws ServletException
    {
        super.init(config);
    }

    protected void postExecute(HttpSession session, HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        String aclIds = "";
        response.setContentType("text/html");
        // Assigned here as well as in doPost, so returnSuccess has a writer when this is reached
        // through doGet.
        out = response.getWriter();
        Hashtable hashtable = new Hashtable();
        hashtable.put("SROOT", sRoot);
        String id = request.getParameter("id");
        hashtable.put("id", hashValue(id));
        // Repeated acl values are joined with single spaces, so a, b, c becomes "a b c". With no
        // acl values aclIds stays "", and hashValue keeps it "" because only null becomes "off".
        String acls[] = request.getParameterValues("acl");
        if(acls != null)
        {
            String joined = acls[0];
            for(int i = 1; i < acls.length; i++)
                joined = (new StringBuffer(String.valueOf(joined))).append(" ").append(acls[i]).toString();

            aclIds = joined;
        }
        hashtable.put("aclids", hashValue(aclIds));
        XmlNode node = VSInfoBean.formNode(request, hashtable);
        writeToXmlFile(node, request);
        String prefix = "aclfile.jsp?id=";
        // The redirect uses the raw id parameter, not the value mapped by hashValue that went into
        // the table.
        String location = (new StringBuffer(String.valueOf(prefix))).append(id).toString();
        String message = AdminConfig.getMessage(sRoot, "SuccessACLModify1");
        returnSuccess(message, location);
    }

    public String returnErrorString()
    {
        return "aclfile.jsp";
    }
}
