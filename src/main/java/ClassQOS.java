/*
 * Applies quality-of-service limits posted for virtual-server classes, and optionally the
 * server-wide limits. postExecute walks the posted id and Option arrays by index. An "edit" row
 * stores bandwidth and connection limits through ClassInfoBean.setQosParams, a "delete" row clears
 * them through unsetQosParams, and each change is written at once. When the enable parameter is
 * present, the global QOSPARAMS node is rebuilt from the s_-prefixed fields. Blank interval values
 * then get defaults, and everything is written with the enable flag. GET requests produce no
 * output.
 */
import com.iplanet.iws.admin.beans.AdminConfig;
import com.iplanet.iws.admin.beans.AdminConstants;
import com.iplanet.iws.admin.beans.ClassInfoBean;
import com.iplanet.server.http.util.XmlNode;

import java.io.IOException;
import java.util.Iterator;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ClassQOS extends AdminServlet implements AdminConstants {

	String id = null;
	XmlNode rootNode;


	// this function will unset or set the global QOS settings
	private XmlNode SetGlobalQos(XmlNode rootNode, String origOption, String _maxbps, String _bw,
								 String _maxconn, String _cnx)
	{
		// Counts the limits actually added; the new QOSPARAMS node is attached only when at least
		// one limit was set.
		int qos = 0;

		// Remove all existing QOSPARAMS nodes
		for(Iterator qosParams = rootNode.iterate("QOSPARAMS"); qosParams.hasNext();)
		{
			// Every existing QOSPARAMS child is removed first, so at most one remains, and for any
			// option other than "edit" none remains.
			XmlNode qpNode = (XmlNode)qosParams.next();
			rootNode.removeChild(qpNode);
		}

		if(origOption.equals("edit"))
		{
			XmlNode gQosNode = new XmlNode(rootNode, "QOSPARAMS", "", "", 0);

			// A limit is kept only if its value is non-empty and its enforce flag is not "off";
			// for example, maxbps "" or bw "off" drops both the bandwidth entries.
			if(!(_maxbps.equals("")) && (!_bw.equals("off")))
			{
				gQosNode.addChild("maxbps", _maxbps, "", 0);
				gQosNode.addChild("enforcebandwidth", _bw, "", 0);
				qos++;
			}

			if(!(_maxconn.equals("")) && (!_cnx.equals("off")))
			{
				gQosNode.addChild("maxconn", _maxconn, "", 0);
				gQosNode.addChild("enforceconnections", _cnx, "", 0);
				qos++;
			}
			if(qos > 0)
			{
				rootNode.addChild(gQosNode);
			}
		}
		return rootNode;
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

	    // get the doc tree object from the copy of the conf file
		try {
			rootNode = AdminConfig.getInstance(sRoot, request);
		} catch (Throwable e) {
			throw new ServletException(e.toString());
		}

	    response.setContentType("text/html");
	    response.getWriter();

		String[] option = request.getParameterValues("Option");
		String[] id = request.getParameterValues("id");

		String[] _maxbps = request.getParameterValues("bps");
		String[] _bw = request.getParameterValues("bw");
		String[] _maxconn = request.getParameterValues("maxconn");
		String[] _cnx = request.getParameterValues("cnx");

		String[] soption = request.getParameterValues("s_Option");

		String[] s_maxbps = request.getParameterValues("s_bps");
		String[] s_bw = request.getParameterValues("s_bw");
		String[] s_maxconn = request.getParameterValues("s_maxconn");
		String[] s_cnx = request.getParameterValues("s_cnx");

		String eflag = request.getParameter("enable");
		String interval = request.getParameter("rinterval");
		String sinterval = request.getParameter("interval");

	    // The local rootNode hides the field; it starts as the SERVER node and is replaced by the
	    // tree each set or unset call returns, which is what the final write uses.
	    XmlNode rootNode = this.rootNode.findConfig("SERVER");

        // id, option and the limit arrays are read by the same index, one entry per posted class
        // row.
        for(int i = 0;i < id.length; i++)
        {
			if(option[i].equals("edit"))
			{
				rootNode = ClassInfoBean.setQosParams(sRoot, id[i], _maxbps[i], _bw[i], _maxconn[i], _cnx[i], request);
	    		writeToXmlFile(rootNode, request);
			}
			if(option[i].equals("delete"))
			{
				rootNode = ClassInfoBean.unsetQosParams(sRoot, id[i], request);
	    		writeToXmlFile(rootNode, request);
			}
        }
        if(eflag != null)
        {
        	// eflag is non-null only when the enable parameter was posted; it then becomes "on",
        	// otherwise "off", for the final write.
        	eflag = "on";
        	// sets the global qos settings
           	SetGlobalQos(rootNode, soption[0], s_maxbps[0], s_bw[0], s_maxconn[0], s_cnx[0]);
        }
        else
        {
        	eflag = "off";
        }

        // Blank or whitespace-only intervals fall back to defaults, so a rinterval of "  " becomes
        // "100" and a blank interval becomes "30".
        if(interval.trim().equals(""))
        {
        	interval = "100";
        }

        if(sinterval.trim().equals(""))
        {
        	sinterval = "30";
        }
        // This write overload also records the enable flag and both interval values.
        writeToXmlFile(rootNode, request, eflag, interval, sinterval);
        returnSuccess(AdminConfig.getMessage(sRoot, "SuccessClassQOS1"), "qos.jsp");

	}


	public String returnErrorString()
	{
		return "qos.jsp";
	}





} // End of ClassQOS
