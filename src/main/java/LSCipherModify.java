/*
 * Applies a submitted SSL/TLS cipher and protocol form to a listen socket's configuration, then
 * redirects to a page chosen by the kind of setting edited. GET requests go down the POST path.
 * That path loads the admin configuration and folds each checkbox parameter into an on/off table,
 * keyed by the setting names the bean uses. It passes the table to ConnectionGroupBean for five
 * recognised service types, writes the SERVER node and reports success with a redirect URL.
 */
import com.iplanet.iws.admin.beans.AdminConfig;
import com.iplanet.iws.admin.beans.AdminConstants;
import com.iplanet.iws.admin.beans.ConnectionGroupBean;
import com.iplanet.server.http.util.XmlNode;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class LSCipherModify extends AdminServlet implements AdminConstants
{
    protected void getExecute(HttpSession session,
			      HttpServletRequest req, 
			      HttpServletResponse res)
	throws ServletException, IOException
    {
	postExecute(session, req, res);
    }


    /**
     * Turns a checkbox parameter into a setting value. A missing parameter becomes "off" and one
     * that trims to "1" becomes "on". Anything else is returned as sent and untrimmed, so "0"
     * stays "0" and " on" keeps its space.
     */
    private String hashValue(String val)
    {
      if (val == null) {
        val = "off";
      }

      if ((val.trim()).equals("1")) {
        val = "on";
      }
      return val;
    }

    /**
     * String.valueOf makes a null argument encode as the text "null" instead of failing. The UTF-8
     * lookup can only fail with UnsupportedEncodingException, which is an IOException.
     */
    private static String urlEncode(String s) throws IOException
    {
      return URLEncoder.encode(String.valueOf(s), "UTF-8");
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
	XmlNode rootNode = null;
	res.setContentType("text/html");
	out = res.getWriter();
	String typeOfService = "";
	String lsid = "";
	String id = "";

	try
	{
	    // Any failure while loading, Errors included, becomes a ServletException carrying only the
	    // cause's toString text, and the request stops before anything is written.
	    rootNode = AdminConfig.getInstance(sRoot, req);
	}
	catch (Throwable e)
	{
	    throw new ServletException(e.toString());
	}
	Hashtable h=new Hashtable();

	typeOfService = req.getParameter("typeOfService");
	lsid = req.getParameter("lsid");
	id = req.getParameter("id");
	// Keys on the left are setting names and names on the right are form fields, and several
	// differ. For example, field clauth fills key clientauth and tlsCipher0 fills rsa_des_56_sha,
	// so renaming either side must keep the pair in step.
	h.put("ssl2", hashValue(req.getParameter("ssl2")));
	      h.put("ssl3", hashValue(req.getParameter("ssl3")));

	      h.put("clientauth", hashValue(req.getParameter("clauth")));
	      h.put("rc4", hashValue(req.getParameter("rc4")));
	      h.put("rc4export", hashValue(req.getParameter("rc4export")));
	      h.put("rc2", hashValue(req.getParameter("rc2")));
	      h.put("rc2export", hashValue(req.getParameter("rc2export")));
	      h.put("des", hashValue(req.getParameter("des")));
	      h.put("desede3", hashValue(req.getParameter("desede3")));
	      h.put("fortezza", hashValue(req.getParameter("fortezza")));
	      h.put("fortezza_rc4_128_sha", hashValue(req.getParameter("fortezza_rc4")));
	      h.put("rsa_rc4_128_md5", hashValue(req.getParameter("rc4128md5")));
	      h.put("rsa_rc4_40_md5", hashValue(req.getParameter("rc440md5")));
	      h.put("rsa_3des_sha", hashValue(req.getParameter("desede3cbcsha")));
	      h.put("rsa_des_sha", hashValue(req.getParameter("descbcsha")));
	      h.put("rsa_rc2_40_md5", hashValue(req.getParameter("rc240md5")));
	      h.put("fortezza_null", hashValue(req.getParameter("fortezza_null")));
	      h.put("fips_des_sha", hashValue(req.getParameter("fipsdes")));
	      h.put("fips_3des_sha", hashValue(req.getParameter("fips3des")));
	      h.put("rsa_null_md5", hashValue(req.getParameter("rsanullmd5")));
	      h.put("tls", hashValue(req.getParameter("tls")));
	      h.put("tlsrollback", hashValue(req.getParameter("rollback")));

	      h.put("rsa_des_56_sha", hashValue(req.getParameter("tlsCipher0")));
	      h.put("rsa_rc4_56_sha", hashValue(req.getParameter("tlsCipher1")));

	      // typeOfService must be present, since equals is called on it directly. Any value
	      // outside these five skips formNode, but the SERVER node is still written and the
	      // fallback redirect below is still taken.
	      if (   ((req.getParameter("typeOfService")).equals("ssl2Type"))
							       || ((req.getParameter("typeOfService")).equals("ssl3Type"))
							       || ((req.getParameter("typeOfService")).equals("tlsType"))
							       || ((req.getParameter("typeOfService")).equals("clientauth"))
							       || ((req.getParameter("typeOfService")).equals("defaultSetting")))
	      {
										     ConnectionGroupBean.formNode(h,
																	     req, sRoot, lsid, id, typeOfService);
	      }
	      // Commit the changes and write the server configuration back
	      writeToXmlFile(rootNode.findConfig("SERVER"), req);
	      String str = null;
	      // ssl2Type returns to the SSL2 cipher page, and clientauth and defaultSetting go to the
	      // security list for the socket. Every other value, ssl3Type and tlsType included, goes
	      // to the SSL3 cipher page. For example, lsid "ls 1" and id "2" give
	      // ls_ssl3Cipher.jsp?lsid=ls+1&id=2.
	      if (typeOfService.equals("ssl2Type"))
	      {
		  str = new StringBuffer("ls_ssl2Cipher.jsp?lsid=")
		      .append(urlEncode(lsid))
			  .append("&id=")
			      .append(urlEncode(id))
				  .toString();
	      } else if (typeOfService.equals("clientauth") || typeOfService.equals("defaultSetting")) {
									     str = new StringBuffer("../security?cmd=sec-list&ls=")
									     .append(urlEncode(lsid))
									     .toString();
	      } else
	      {
		  str = new StringBuffer("ls_ssl3Cipher.jsp?lsid=")
		      .append(urlEncode(lsid))
			  .append("&id=")
			      .append(urlEncode(id))
				  .toString();
	      }
							   returnSuccess(AdminConfig.getMessage(sRoot, "SuccessCipherModify1"), str);
    }

    public String returnErrorString() 
    {
	return "editls";
    }
}
