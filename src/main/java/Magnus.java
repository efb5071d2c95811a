/*
 * Updates server variables through MagObj from a posted editor form, checking numeric ones first.
 * Each name parameter gives the name of another parameter that holds the new value, and a matching
 * type entry of "1" marks it numeric. MagObj.dump runs only when every entry passed, and GET
 * requests do nothing.
 */
import com.iplanet.iws.admin.beans.AdminConstants;
import com.iplanet.iws.admin.beans.MagObj;
import com.iplanet.server.http.util.XmlNode;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class Magnus extends AdminServlet implements AdminConstants
{
    String className;
    XmlNode rootNode;

    protected void getExecute(HttpSession session,
			      HttpServletRequest req, 
			      HttpServletResponse res)
    {
    }
    
    public void init(ServletConfig c)
	throws ServletException
    {
	super.init(c);
    }

    protected void postExecute(HttpSession session,
			       HttpServletRequest req,
			       HttpServletResponse res)
	throws ServletException, IOException
    {
	res.setContentType("text/html");  
	out = res.getWriter();
	
	MagObj mb = new MagObj();
	mb.init(sRoot, req);
	
	String[] names     = req.getParameterValues("name");
	String[] types    = req.getParameterValues("type");

	boolean check = true;
	// names and types are parallel lists, and types[i] is read only for a non-empty value. A
	// missing name list fails at names.length.
	for (int i = 0; i < names.length; i++)
	{
	    String val = req.getParameter(names[i]);
	    try
	    {
		// type "1" marks a numeric variable; parsing only validates it
		if (val!=null && !val.equals("") && (types[i].trim()).equals("1"))
		    Integer.parseInt(val);
		// Reached only when validation passed, so name x with type "1" and value "12a" throws
		// before reaching MagObj.
		mb.set_mag_var(names[i], val);
	    } catch (NumberFormatException  nfe) { 
		String errorStr = (new StringBuffer("The  ").append(escapeHtml(val)).append("is not valid entry")).toString();
		// The loop carries on after a rejection, so each bad entry sends its own error. Clearing
		// check skips the dump below.
		check = false;
		returnError(errorStr,"../mageditor.html"); 
	    }

	}
	if (check)
	{
	    mb.dump();
	    returnSuccess("Magnus.conf Updated  ", "../mageditor.html");
	}
    }
    
    /**
     * Escapes the five HTML-special characters, e.g. "<a href='x'>" becomes "&lt;a
     * href=&#39;x&#39;&gt;".
     */
    private static String escapeHtml(String s)
    {
	StringBuffer sb = new StringBuffer();
	for (int i = 0; i < s.length(); i++)
	{
	    char ch = s.charAt(i);
	    switch (ch)
	    {
		case '&': sb.append("&amp;"); break;
		case '<': sb.append("&lt;"); break;
		case '>': sb.append("&gt;"); break;
		case '"': sb.append("&quot;"); break;
		case '\'': sb.append("&#39;"); break;
		default: sb.append(ch);
	    }
	}
	return sb.toString();
    }

    public String returnErrorString() 
    {
	return "../mageditor.html";
    }
}
