/*
 * Serves the per-virtual-server administration pages and takes their settings form. Each request's
 * URI is split into a directory segment (vsid) and a final page segment (vsidurl). If
 * INSTANCE_NAME or CLASS_NAME is missing from the request, it is forwarded to the same path with
 * those parameters appended. Otherwise it is checked against the docRoot directory and the class
 * name that VSInfoBean reports. GET requests are then dispatched by the cmd parameter to HTML
 * writers for the frameset, tab bar, status/settings, log and cookie pages. POST requests with
 * cmd=postvsadmin update the server state in the XML configuration and redirect back through a
 * referer field or the adminReferer cookie.
 */
import com.iplanet.iws.admin.beans.AclBean;
import com.iplanet.iws.admin.beans.AdminConfig;
import com.iplanet.iws.admin.beans.AdminConstants;
import com.iplanet.iws.admin.beans.LogsBean;
import com.iplanet.iws.admin.beans.MimeBean;
import com.iplanet.iws.admin.beans.VSBean;
import com.iplanet.iws.admin.beans.VSInfoBean;
import com.iplanet.iws.admin.beans.ViewLogBean;
import com.iplanet.server.http.util.XmlNode;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Admin servlet for one virtual server's pages: getExecute renders pages by cmd, postExecute
 * applies the settings form, and both first run parseURI, parameter forwarding and validateURI in
 * that order.
 */
public class UserServlet extends AdminServlet 
                    implements AdminConstants {
   
    /**
     * Written for cmd=cookie, which is the link returnErrorString builds when no adminReferer
     * cookie came with the request, so there was no page to return to.
     */
    private void doGetCookiePage(HttpServletResponse response) 
    throws IOException {
        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
	out.write("<html>");
        out.println("Cookies may not be enabled on your browser.");
        out.println("So Cannot bring the previous page.");
        out.println("</html>");
    }

    /**
     * Redirects to pageNotFound.html at the server root, using https when the request came in over
     * a secure channel and http otherwise.
     */
    private void doGetErrorPage(HttpServletRequest request, 
                                HttpServletResponse response) 
    throws IOException {
        boolean issecure=request.isSecure();
        String scheme=issecure ? "https" : "http";
        // The host is this machine's own name from InetAddress.getLocalHost, not the Host header
        // the client sent; the port is the one the request arrived on.
        String location=scheme+"://"+( java.net.InetAddress.getLocalHost()).getHostName()+":"+request.getServerPort()+"/pageNotFound.html";
        response.sendRedirect(location);
    }
       
	
    /**
     * Writes a two-row frameset: a 100-pixel "tabs" frame loading cmd=top and an "options" frame
     * loading the status view, both addressed relative to the current page name passed in as vsid.
     */
    private void doGetIndexPage(String vsid, HttpServletRequest request, 
                                HttpServletResponse response) 
    throws IOException  {
        response.setContentType("text/html");
        PrintWriter out;
	// Any failure while getting the writer, even an Error, is rethrown as an IOException that
	// keeps only the message text.
	try {
            out = response.getWriter();
        }
        catch(Throwable e) {
            throw new IOException(e.toString());
        }
        // Both values are URL-encoded because they go into the frame query strings; a missing
        // parameter is written as the literal text null.
        String INSTANCE_NAME = encodeParam(request.getParameter("INSTANCE_NAME"));
        String CLASS_NAME = encodeParam(request.getParameter("CLASS_NAME"));
		out.write("<HTML>\r\n<HEAD>\r\n<TITLE>Virtual Server Administration</TITLE>\r\n<SCRIPT LANGUAGE=\"JavaScript\">\r\nvar curTab = 0;\r\nvar tabSet = 1;\r\nvar typGroup = 0;\r\n// user agent information\r\nvar agent = navigator.userAgent.toLowerCase();\r\nvar isWindows = 0;\r\nif ((agent.indexOf('win')!=-1) || (agent.indexOf('16bit')!=-1))\r\n  isWindows = 1;\r\nvar isIE = (agent.indexOf('msie') != -1);\r\n</SCRIPT>\r\n</HEAD>\r\n");
		out.write("\r\n");
		out.write("\r\n");
		out.write("\r\n");
		out.write("\r\n");
		out.write("\r\n");
		out.write("\r\n");
		out.write("\r\n");
		// With page name "page" and CLASS_NAME "c1", the top frame source becomes
		// "page?cmd=top&CLASS_NAME=c1&INSTANCE_NAME=..." and resolves against the current
		// directory segment.
		out.write("\r\n<FRAMESET ROWS=\"100,*\" FRAMEBORDER=\"no\" BORDER=\"0\">\r\n  <FRAME SRC=\"");
        out.print(vsid);
        out.write("?cmd=top&CLASS_NAME=");
        out.print(CLASS_NAME);
        out.write("&INSTANCE_NAME=");
        out.print(INSTANCE_NAME);
        out.write("\" NAME=\"tabs\" FRAMEBORDER=\"no\" SCROLLING=\"no\" NORESIZE MARGINWIDTH=\"0\" MARGINHEIGHT=\"0\">\r\n  <FRAME SRC=\"");
        out.print(vsid);
        out.write("?cmd=vsadmin&type=status&classname=");
        out.print(CLASS_NAME);
        out.write("&CLASS_NAME=");
        out.print(CLASS_NAME);
        out.write("&INSTANCE_NAME=");
        out.print(INSTANCE_NAME);
        out.write("\" NAME=\"options\" FRAMEBORDER=\"no\" NORESIZE MARGINWIDTH=\"16\" MARGINHEIGHT=\"16\">\r\n</FRAMESET>\r\n</HTML>\r\n\r\n");

    }
    
    /**
     * Collects the log file name for the requested log type and hands writing of the page to
     * ViewLogBean.sendLogs, together with the flag checkpage.
     */
    private void doGetLogsPage(String dir,HttpServletRequest request,
                               HttpServletResponse response,String vsid) 
    throws ServletException,IOException {
        ViewLogBean vw=new ViewLogBean();
        vw.setHelpLocation(getHelpLocation(request));
        // VSInfoBean supplies this virtual server's log paths and the server-wide ones; LogsBean
        // tells whether access logging is enabled for virtual servers.
        VSInfoBean vs=new VSInfoBean();
        vs.init(dir,request,vsid);
        LogsBean lb=new LogsBean();
        lb.init(dir,request);
        boolean ischecked=lb.isVSLogged();
        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        // num is passed on unchanged and may be null here; only the status page supplies a default
        // of 25 in the links it builds.
        String numreq=request.getParameter("num");
        String logtyp=request.getParameter("logtype");
        String INSTANCE_NAME = request.getParameter("INSTANCE_NAME");
        String CLASS_NAME = request.getParameter("CLASS_NAME");
        String fileName="";
        boolean checkpage=true;
        // logtype must be present, because it is dereferenced directly. A value other than access
        // or error leaves fileName empty and checkpage true.
        if (logtyp.equals("access")) {
            fileName=vs.getAccesslog();
            // checkpage ends up true only when the virtual server writes to the same file as the
            // server. For access logs, virtual-server logging must also be enabled. Example:
            // access log path equal to the server's, but isVSLogged false gives checkpage false.
            if (!fileName.equals(vs.getServerAccessLog())) {
               checkpage=false;
            }
            if (ischecked==false) {
               checkpage=false;
            }
        }
        if (logtyp.equals("error")) {
            fileName=vs.getErrorlog();
            if (!fileName.equals(vs.getServerErrorLog())) {
               checkpage=false;
            }
        }
         
        vw.sendLogs(out,INSTANCE_NAME,CLASS_NAME,fileName,logtyp,numreq,vsid,checkpage);
    }
    
    /**
     * Writes the tab frame. It holds a changeServer script that reloads the parent with
     * index.jsp?vsid=<choice>, and an openTab script that points the sibling options frame at a
     * link and records the tab id in the parent's curTab.
     */
    private void doGetTopPage(String dir, HttpServletRequest request,
                              HttpServletResponse response, String vsid) 
    throws ServletException, IOException {
        response.setContentType("text/html");
        PrintWriter out = response.getWriter();    
	out.write("<HTML>\r\n<HEAD>\r\n<TITLE>Tab Frame</TITLE>\r\n<SCRIPT LANGUAGE=\"JavaScript\">\r\n\r\nfunction changeServer(select) {\r\n  var server = select.options[select.selectedIndex].value;\r\n  var loc = \"index.jsp?vsid=\" +  server;\r\n  parent.location = loc;\r\n}\r\n\r\nfunction openTab(id, link) {\r\n  var loc = link;\r\n  parent.options.location = loc;\r\n  parent.curTab = id;\r\n}\r\n\r\n</SCRIPT>\r\n</HEAD>\r\n");
		out.write("\r\n");
		out.write("\r\n");
        request.getParameter("INSTANCE_NAME");
		out.write("\r\n");
        // Encoded for use inside the query strings of the tab links below.
        String CLASS_NAME = encodeParam(request.getParameter("CLASS_NAME"));
		out.write("\r\n");
        String INSTANCE_NAME = encodeParam(request.getParameter("INSTANCE_NAME"));
		out.write("\r\n\r\n\r\n");
		out.write("\r\n");
		out.write("\r\n");
        VSBean vsBean=new VSBean();
		out.write("\r\n\r\n");
        vsBean.init(dir,request);
		out.write("\r\n\r\n");
        VSBean.getAllVS();
		out.write("\r\n");
		out.write("\r\n\r\n<BODY BGCOLOR=\"#CCCCCC\" TEXT=\"white\" LINK=\"white\" ALINK=\"#333366\" VLINK=\"white\" ONRESIZE=\"parent.tabSet=1; location.reload()\">\r\n<TABLE BORDER=\"0\" CELLSPACING=\"0\" CELLPADDING=\"0\" BGCOLOR=\"#666699\" WIDTH=\"100%\">\r\n  <TR>\r\n   <TD>\r\n   <TABLE BORDER=\"0\" CELLSPACING=\"0\" CELLPADDING=\"0\">\r\n     <TR>\r\n      <TD><IMG SRC=\"/icons/spacer.gif\" WIDTH=\"5\" HEIGHT=\"1\"></TD>\r\n      <TD NOWRAP><FONT SIZE=\"-1\" FACE=\"PrimaSans BT, Verdana, sans-serif\">iPlanet<FONT SIZE=\"-2\" COLOR=\"#999999\">&reg;</FONT><B><BR>\r\n      Web Server 6.0</B></FONT></TD>\r\n      <TD><IMG SRC=\"/icons/spacer.gif\" WIDTH=\"10\" HEIGHT=\"1\"></TD>\r\n      <TD NOWRAP ALIGN=\"left\" VALIGN=\"center\"><FONT SIZE=\"3\" FACE=\"PrimaSans BT, Verdana, sans-serif\">      <IMG SRC=\"/icons/spacer.gif\" WIDTH=\"5\" HEIGHT=\"1\"><BR CLEAR=\"all\">\r\n      ");
        out.print("<FORM>\r\n");
        // The page name appears as the label of a button-type input, so the form has no submit
        // action.
        out.print("<input type=button name=vsid value="+vsid+">\r\n");
        out.print("<B>Virtual Server Manager</B>\r\n");
        out.print("</FORM>\r\n");
		out.print("</TD></FONT>");
		// Each tab anchor reloads this frame itself, and its onclick first calls openTab to load
		// the status or settings view into the options frame.
		out.write("<TD WIDTH=\"80%\" ALIGN=\"right\">\r\n      <TABLE>\r\n        <TR>\r\n   <TD VALIGN=\"top\">\r\n   <CENTER>\r\n   <TABLE BORDER=\"0\" CELLSPACING=\"0\" CELLPADDING=\"0\">\r\n     <TR>\r\n     </TR>\r\n   </TABLE>\r\n   </CENTER>\r\n   </TD>\r\n        </TR>\r\n      </TABLE>\r\n      </TD>\r\n      <TD><IMG SRC=\"/icons/spacer.gif\" WIDTH=\"10\" HEIGHT=\"1\"></TD>\r\n     </TR>\r\n   </TABLE>\r\n   <TABLE BORDER=\"0\" CELLSPACING=\"0\" CELLPADDING=\"0\">\r\n     <TR>\r\n      <TD ROWSPAN=\"2\"><A HREF=\"javascript:location.reload()\" TARGET=\"_self\" ONCLICK=\"openTab(0, '");
		out.write(vsid);
		out.write("?type=status&CLASS_NAME=");
		out.print(CLASS_NAME);
		out.write("&INSTANCE_NAME=");
		out.print(INSTANCE_NAME);
		out.write("&vsid=");
		out.print(vsid);
		out.write("&cmd=vsadmin");
		out.write("')\"><IMG SRC=\"/icons/dgLeftTab.gif\" ALT=\" Status\" WIDTH=\"13\" HEIGHT=\"22\" BORDER=\"0\"></A></TD>\r\n<TD BGCOLOR=\"white\" NOWRAP><IMG SRC=\"/icons/spacer.gif\" WIDTH=\"1\" HEIGHT=\"1\"></TD>\r\n<TD ROWSPAN=\"2\"><A HREF=\"javascript:location.reload()\" TARGET=\"_self\" ONCLICK=\"openTab(0, '");
		out.write(vsid);
		out.write("?type=status&CLASS_NAME=");
		out.print(CLASS_NAME);
		out.write("&INSTANCE_NAME=");
		out.print(INSTANCE_NAME);
		out.write("&vsid=");
		out.print(vsid);
		out.write("&cmd=vsadmin");
		// The settings tab passes id 2 to openTab and requests type=set; the status tab passes 0
		// with type=status.
		out.write("')\"><IMG SRC=\"/icons/dgRightTab.gif\" ALT=\" Status\" WIDTH=\"13\" HEIGHT=\"22\" BORDER=\"0\"></A></TD>\r\n<TD ROWSPAN=\"2\"><A HREF=\"javascript:location.reload()\" TARGET=\"_self\" ONCLICK=\"openTab(2, '");
		out.write(vsid);
		out.write("?type=set&CLASS_NAME=");
		out.print(CLASS_NAME);
		out.write("&INSTANCE_NAME=");
		out.print(INSTANCE_NAME);
		out.write("&vsid=");
		out.print(vsid);
		out.write("&cmd=vsadmin");
        out.write("')\" ><FONT SIZE=\"2\" FACE=\"PrimaSans BT, Verdana, sans-serif\" COLOR=\"white\"><B> Settings</B></FONT></A></TD>");
		out.println("</TR>\r\n");
		// The second row repeats the status link as the visible "Status" label under the tab
		// images.
		out.write("<TR>\r\n<TD BGCOLOR=\"#999999\" NOWRAP><A HREF=\"javascript:location.reload()\" TARGET=\"_self\" ONCLICK=\"openTab(0, '");
		out.write(vsid);
		out.write("?type=status&CLASS_NAME=");
		out.print(CLASS_NAME);
		out.write("&INSTANCE_NAME=");
		out.print(INSTANCE_NAME);
		out.write("&vsid=");
		out.print(vsid);
		out.write("&cmd=vsadmin");
		out.write("')\" >");
		out.write("<FONT SIZE=\"2\" FACE=\"PrimaSans BT, Verdana, sans-serif\" COLOR=\"white\"><B> Status</B></FONT></A></TD>\r\n");
        out.write("</TR>\r\n   </TABLE>\r\n  </TD>\r\n </TR>\r\n</TABLE>\r\n</BODY>\r\n</HTML>\r\n\r\n");
    } 

    /**
     * Writes the options-frame page: a form that posts back to the same page name, followed by
     * either the status table (type=status) or the editable settings (type=set).
     */
    private void doGetVSAdminPage(String dir, HttpServletRequest request,
                                  HttpServletResponse response, String vsid) 
    throws ServletException, IOException {
        // A missing num defaults to 25; the value is forwarded in the log links so the log page
        // receives it.
        String numreq=request.getParameter("num");
        if (numreq==null) {
           numreq="25";
        }
        response.setContentType("text/html");
        PrintWriter out = response.getWriter();

	out.write("<html>\r\n<head><title>Virtual Server Settings</title></head>\r\n<BODY BGCOLOR=\"#ffffff\" LINK=\"#666699\" VLINK=\"#666699\" ALINK=\"#333366\" >\r\n<FONT SIZE=\"3\" FACE=\"PrimaSans BT, Verdana, sans-serif\">\r\n\r\n<SCRIPT LANGUAGE=\"JavaScript\">\r\n\r\nfunction pop_up(url) {\r\npopup = window.open(url, 'ssl2edit', 'scrollbars=1,resizable=1,width=500,height=425')\r\n}\r\n</SCRIPT>\r\n\r\n");
		out.write("\r\n\r\n");
		out.write("\r\n");
		out.write("\r\n");
        // type must be present, since it is compared directly below; a value other than status or
        // set gets only the form shell and closing tags.
        String type = request.getParameter("type");
		out.write("\r\n");
        request.getParameter("INSTANCE_NAME");
		out.write("\r\n");
		out.write("\r\n\r\n");
 
		out.write("\r\n");
        VSInfoBean vs = new VSInfoBean();
		out.write("\r\n");
        MimeBean mime = new MimeBean();
		out.write("\r\n");
        AclBean acl = new AclBean();
		out.write("\r\n\r\n");
        // The three beans read their data from the configuration under dir for this request; they
        // must be initialised before any getter below is called.
        vs.init(dir, request, vsid);				
		out.write("\r\n");
        mime.init(dir, request);
		out.write("\r\n");
        acl.init(dir, request);
		out.write("\r\n");
		out.write("\r\n");
        mime.getAllMimeIds();
		out.write("\r\n");
		out.write("\r\n\r\n");
        String[] aids= vs.getAclids();
		out.write("\r\n");
        String aclfile="";
		out.write("\r\n");
        // Each ACL id's file is prepended with a trailing ", ", so ids [a, b] with files fa and fb
        // give "fb, fa, "; no ACL ids leave the string empty.
        for (int i=0;i<aids.length;i++) {
             aclfile=(acl.getFile(aids[i]))+", "+aclfile;
        }
		// The action is the bare page name, so the POST goes to the same path, and the hidden
		// cmd=postvsadmin is the only command postExecute accepts.
		out.write("\r\n\r\n<P>\r\n<form method=POST ACTION=\"");
		out.print(vsid );
		out.write("\">\r\n<input type=\"hidden\" name=\"vsid\" value=");
		out.print(vsid );
		out.write(">\r\n<input type=\"hidden\" name=\"type\" value=\"");
		out.print(escapeHtml(type));
		out.write("\">\r\n<input type=\"hidden\" name=\"classname\" value=");
		out.print(vs.getClassname());
		out.write(">\r\n<input type=\"hidden\" name=\"INSTANCE_NAME\" value=\"");
		out.print(escapeHtml(request.getParameter("INSTANCE_NAME")));
		out.write("\">\r\n<input type=\"hidden\" name=\"cmd\" value=");
		out.print("postvsadmin");
		// The referer field holds the status view's URL; postExecute passes it to returnSuccess as
		// the page to return to after saving.
		out.write(">\r\n<input TYPE=\"hidden\" NAME=\"referer\" VALUE=\"");
		out.print(vsid);
		out.write("?vsid=");
		out.print(vsid);
		out.write("&type=status&classname=");
		out.print(vs.getClassname());
		out.write("&INSTANCE_NAME=");
		out.print(encodeParam(request.getParameter("INSTANCE_NAME")));
		out.write("&cmd=vsadmin");
		out.write("\">\r\n\r\n");
        // Status view: a read-only table of id, class, URL hosts, state, MIME file, document root
        // and ACL files, plus links to both logs and a help button.
        if (type.equals("status")) {
		out.write("\r\n<table BORDER=\"0\" BGCOLOR=\"#9999cc\" CELLPADDING=\"5\" CELLSPACING=\"0\" WIDTH=\"100%\">\r\n  <TR>\r\n   <TD NOWRAP><FONT SIZE=\"3\" FACE=\"PrimaSans BT, Verdana, sans-serif\" COLOR=\"white\">Status</FONT></TD>\r\n  </TR>\r\n</table>\r\n<P>\r\n<table CELLPADDING=\"0\" CELLSPACING=\"0\">\r\n<TR><TD NOWRAP><FONT FACE=\"PrimaSans BT, Verdana, sans-serif\" SIZE=\"3\">\r\n<B>Server Name:</B></FONT></TD><TD>\r\n<FONT FACE=\"PrimaSans BT, Verdana, sans-serif\" SIZE=\"3\">");
		out.print(vs.getId() );
		out.write("</FONT></TD></TR>\r\n<TR><TD NOWRAP><FONT FACE=\"PrimaSans BT, Verdana, sans-serif\" SIZE=\"3\">\r\n<B>Belongs To:</B></FONT></TD><TD>\r\n<FONT FACE=\"PrimaSans BT, Verdana, sans-serif\" SIZE=\"3\">");
		out.print(vs.getClassname() );
		out.write("</FONT></TD></TR>\r\n<TR><TD NOWRAP><FONT FACE=\"PrimaSans BT, Verdana, sans-serif\" SIZE=\"3\">\r\n<B>Urlhosts:</B></FONT></TD><TD>\r\n<FONT FACE=\"PrimaSans BT, Verdana, sans-serif\" SIZE=\"3\">");
		out.print(vs.getHosts() );
		out.write("</FONT></TD></TR>\r\n<TR><TD NOWRAP><FONT FACE=\"PrimaSans BT, Verdana, sans-serif\" SIZE=\"3\">\r\n<B>State:</B></FONT></TD><TD>\r\n<FONT FACE=\"PrimaSans BT, Verdana, sans-serif\" SIZE=\"3\">");
		out.print(vs.getState());
		out.write("</FONT></TD></TR>\r\n<TR><TD NOWRAP><FONT FACE=\"PrimaSans BT, Verdana, sans-serif\" SIZE=\"3\">\r\n<B>MIME File:</B></FONT></TD><TD>\r\n<FONT FACE=\"PrimaSans BT, Verdana, sans-serif\" SIZE=\"3\">");
		out.print(mime.getFile((vs.getMime())));
		out.write("</FONT></TD></TR>\r\n<TR><TD NOWRAP><FONT FACE=\"PrimaSans BT, Verdana, sans-serif\" SIZE=\"3\">\r\n<B>DocRoot:</B></FONT></TD><TD>\r\n<FONT FACE=\"PrimaSans BT, Verdana, sans-serif\" SIZE=\"3\">");
		out.print(vs.getDocroot() );
		out.write("</FONT></TD></TR>\r\n<TR><TD NOWRAP><FONT FACE=\"PrimaSans BT, Verdana, sans-serif\" SIZE=\"3\">\r\n<B>ACL File:</B></FONT></TD><TD>\r\n<FONT FACE=\"PrimaSans BT, Verdana, sans-serif\" SIZE=\"3\">");
		out.print(aclfile );
		out.write("</FONT></TD></TR>\r\n<TR><TD NOWRAP><FONT FACE=\"PrimaSans BT, Verdana, sans-serif\" SIZE=\"3\">\r\n<B>Access Log:</B></FONT></TD>\r\n");

		// The log links use cmd=viewlog, so getExecute sends them to doGetLogsPage with the chosen
		// logtype and the current num.
		out.write("\r\n<TD NOWRAP><FONT FACE=\"PrimaSans BT, Verdana, sans-serif\" SIZE=\"3\">\r\n<a href=\"");
		out.print(vsid);
		out.write("?cmd=viewlog&logtype=access");
		out.write("&INSTANCE_NAME=");
		out.print(encodeParam(request.getParameter("INSTANCE_NAME")));
		out.write("&CLASS_NAME=");
		out.print(encodeParam(request.getParameter("CLASS_NAME")));
		out.write("&num=");
		out.print(encodeParam(numreq));
		out.write("\" >");
out.print("View Access Log");
		out.write("</a>\r\n</FONT></TD>\r\n");

		out.write("\r\n<TR><TD NOWRAP><FONT FACE=\"PrimaSans BT, Verdana, sans-serif\" SIZE=\"3\">\r\n<B>Error Log:</B></FONT></TD>\r\n");

		out.write("\r\n<TD NOWRAP><FONT FACE=\"PrimaSans BT, Verdana, sans-serif\" SIZE=\"3\">\r\n<a href=\"");
		out.print(vsid);
		out.write("?cmd=viewlog&logtype=error");
		out.write("&INSTANCE_NAME=");
		out.print(encodeParam(request.getParameter("INSTANCE_NAME")));
		out.write("&CLASS_NAME=");
		out.print(encodeParam(request.getParameter("CLASS_NAME")));
		out.write("&num=");
		out.print(encodeParam(numreq));
		out.write("\">");
out.print("View Error Log");
		out.write("</a>\r\n</FONT></TD>\r\n");

		out.write("\r\n</table>\r\n");
        out.println("<form>");
        out.println("<p>");
        out.println("<div align=right>");
        out.println("<table width=33% border=2>");
        out.println("<tr>");
		out.println("<td align=center>");
		// The help URL is built by getHelpLocation, so it points at this host and port with the
		// request's scheme.
		out.write("<input type=button value=\"  Help  \" onClick=");
        out.write("\"window.open('");
        out.write(getHelpLocation(request) + "/useradminHelp.html#status");
        out.println("', 'infowin_https', 'scrollbars=1,resizable=1,width=500,height=500');\">");
        out.println("</td>");
        out.println("</tr>");
        out.println("</table>");
        out.println("</div>");
        out.println("</form>");
        }
		out.write("\r\n");
        // Settings view: only the state can be changed, via a select; the document root is shown
        // and sent back in a hidden field.
        if (type.equals("set")) {
		out.write("<pre>");
		out.write("\r\n");

		out.write("\r\n");
		out.write("</pre>");
		out.write("\r\n<table BORDER=\"0\" BGCOLOR=\"#9999cc\" CELLPADDING=\"5\" CELLSPACING=\"0\" WIDTH=\"100%\">\r\n  <TR>\r\n   <TD NOWRAP><FONT SIZE=\"3\" FACE=\"PrimaSans BT, Verdana, sans-serif\" COLOR=\"white\">Settings</FONT></TD>\r\n  </TR>\r\n</table>\r\n<P>\r\n<table border=1>\r\n<tr>\r\n<TH BGCOLOR=\"#9999cc\" NOWRAP> <FONT FACE=\"PrimaSans BT, Verdana, sans-serif\" COLOR=\"white\" SIZE=\"3\">\r\n<B><CENTER>\r\nSetting\r\n</B></CENTER></font></tH>\r\n<TH BGCOLOR=\"#9999cc\" NOWRAP> <FONT FACE=\"PrimaSans BT, Verdana, sans-serif\" COLOR=\"white\" SIZE=\"3\">\r\n<B><CENTER>\r\nSet to\r\n</B></CENTER></font></tH>\r\n</tr>\r\n<TD NOWRAP> <FONT FACE=\"PrimaSans BT, Verdana, sans-serif\" SIZE=\"3\">\r\nState\r\n</FONT></td>\r\n<TD NOWRAP> <FONT FACE=\"PrimaSans BT, Verdana, sans-serif\" SIZE=\"3\">\r\n<select NAME=\"state\">\r\n");

        // The state "off" preselects Off; any other value, including "on", preselects On.
        if (vs.getState().equals("off")) {
		out.write("\r\n<option value=\"off\" selected> Off\r\n<option value=\"on\"> On\r\n");

        }
        else {
		out.write("\r\n<option value=\"on\" selected> On\r\n<option value=\"off\" > Off\r\n");

        }
		out.write("\r\n</select>\r\n</FONT></td>\r\n</tr>\r\n<tr>\r\n<TD NOWRAP> <FONT FACE=\"PrimaSans BT, Verdana, sans-serif\" SIZE=\"3\">\r\nDocroot:\r\n</FONT></td>\r\n<TD NOWRAP> <FONT FACE=\"PrimaSans BT, Verdana, sans-serif\" SIZE=\"3\">");
		out.print( vs.getDocroot());
		out.write("\r\n<input TYPE=\"hidden\" NAME=\"docroot\" VALUE=");
		out.print(vs.getDocroot() );
		out.write(">\r\n</FONT></td>\r\n</tr>\r\n</table>\r\n");

        // Embeds the current modification time of server.xml as LAST_MODIFIED_TIME in the posted
        // form.
        out.println("<input TYPE=\"hidden\" NAME=\"LAST_MODIFIED_TIME\" VALUE=" + AdminConfig.getXmlLastModified(dir, "server.xml",request)+">");
		out.write("<pre>");
		out.write("\r\n");

		out.write("\r\n");
		out.write("</pre>");
		out.write("<center><table border=2 width=100%><tr><td width=33% align=center><input type=submit value=\"   OK   \"></td>\r\n<td width=34% align=center><input type=reset value=\" Reset \"></td>\r\n<td width=33% align=center><input type=button value=\"  Help  \" ></td>\r\n</tr>\r\n</table>\r\n\r\n");

       
        }
		out.write("\r\n</form>\r\n</BODY>\r\n</html>\r\n\r\n");

        // Stores this page's full URL in the adminReferer cookie; getReferer reads it back so
        // returnErrorString can return the user here.
        out.println("<SCRIPT language=JavaScript>");
        out.println("document.cookie='adminReferer=' + window.location.href;");
        out.println("</SCRIPT>");
    }
    
    /**
     * Forwards within the servlet context to
     * "/vsid/page?query&INSTANCE_NAME=https-vsid&CLASS_NAME=class". With no query string the URL
     * contains "?&INSTANCE_NAME=..." instead.
     */
    void doRequestDispatch(String dir,String vsid,String class_name, String vsidurl, 
                          String paramname,HttpServletRequest request,
		          HttpServletResponse response) 
    throws IOException,ServletException {
         ServletContext context=getServletContext();
         String fileurl=vsidurl;
         if (paramname!=null) {
             fileurl=  "/" + vsid+"/"+ fileurl+"?"+paramname+"&INSTANCE_NAME=https-"+vsid+"&CLASS_NAME="+class_name;
         }
         else {
             fileurl=  "/" + vsid+"/"+ fileurl+"?"+"&INSTANCE_NAME=https-"+vsid+"&CLASS_NAME="+class_name;
         }
         
         context.getRequestDispatcher(fileurl).forward(request,response);
    }
    
    /**
     * Handles page requests in this order: parse the URI, add INSTANCE_NAME if missing, validate
     * against docRoot, add CLASS_NAME if missing, then dispatch by cmd. Every step that forwards
     * or writes an error page returns at once.
     */
    protected void getExecute(HttpSession hs, HttpServletRequest request, 
		     HttpServletResponse response) 
    throws ServletException, IOException {
        try {
            ServletContext sc = getServletContext();
	    // docRoot is the base directory for the https-<vsid> check in validateURI and for every
	    // bean's configuration lookup.
	    String dir = sc.getInitParameter("docRoot");
            String uri = request.getRequestURI();
            StringBuffer vsid = new StringBuffer();
            StringBuffer vsidurl = new StringBuffer();
            StringBuffer class_name = new StringBuffer();
            // Fewer than two path segments makes parseURI return -1, for example "/page", and the
            // request gets the not-found redirect.
            int errorReq=parseURI(uri, vsid, vsidurl);
            if (errorReq < 0) {
                doGetErrorPage(request, response);
                return;
            }
            String vsidString = vsid.toString();
            String vsidurlString = vsidurl.toString();
            String INSTANCE_NAME=request.getParameter("INSTANCE_NAME");
            String paramname = request.getQueryString();
            ServletContext context;
            String vsidpage;
            
            // The forward appends INSTANCE_NAME=https-<vsid>, so for URI ".../vs1/page" the
            // request is re-dispatched to "/vs1/page?...&INSTANCE_NAME=https-vs1". Parameters from
            // the forward URL are visible to the target, so this check passes when the request
            // comes back through here.
            if (INSTANCE_NAME==null) {//check for INSTANCE_NAME in the input
              context=getServletContext();
              if (paramname!= null) {//create the URL for servlet forwarding
                 vsidpage="/" + vsidString+"/"+ vsidurlString+"?"+paramname+"&INSTANCE_NAME=https-"+vsidString;
              }
              else {//create the URL to send to the Servlet
                 vsidpage="/" + vsidString+"/"+ vsidurlString+"?"+"INSTANCE_NAME=https-"+vsidString;
              }
              context.getRequestDispatcher(vsidpage).forward(request,response);//forward the request with the added parameter
              return;
            }
            
            // Done only once INSTANCE_NAME is present; on success class_name holds the class that
            // VSInfoBean reports for the page segment.
            int errorValidate=validateURI(dir,vsidString,vsidurlString,class_name,request);
            if (errorValidate < 0) {
                doGetErrorPage(request, response);
                return;
            }
	    String CLASS_NAME = class_name.toString();
            String cmd = request.getParameter("cmd");
            String classNameParam = request.getParameter("CLASS_NAME");

            // INSTANCE_NAME is already known to be non-null here, so this forward is driven by a
            // missing CLASS_NAME; the class found by validateURI is appended.
            if (INSTANCE_NAME==null || classNameParam==null) {//check for INSTANCE_NAME and CLASS_NAME in the input
              context=getServletContext();
              if (paramname!= null) {//create the URL to send to the Servlet
                 vsidpage="/" + vsidString+"/"+ vsidurlString+"?"+paramname+"&CLASS_NAME="+CLASS_NAME;
              }
              else {//create the URL to send to the Servlet
                 vsidpage="/" + vsidString+"/"+ vsidurlString+"?"+"INSTANCE_NAME=https-"+vsidString+"&CLASS_NAME="+CLASS_NAME;
              }
              context.getRequestDispatcher(vsidpage).forward(request,response);//forward the request with the added parameters
              return;
            }
         
	    // A missing cmd or cmd=index shows the frameset; an unknown cmd redirects to the not-found
	    // page.
	    if ((cmd != null) && !cmd.equals("index")) {
                if (cmd.equals("vsadmin")) {
                    // The page segment, not the directory segment, is passed as vsid, because the
                    // pages use it as a relative link target.
                    doGetVSAdminPage(dir, request, response, vsidurlString);
                }
                else if (cmd.equals("top")) {
                    doGetTopPage(dir, request, response, vsidurlString);
                }
                else if (cmd.equals("viewlog")) {
                     doGetLogsPage(dir,request,response, vsidurlString);
                }
                else if (cmd.equals("cookie")) {
		     doGetCookiePage(response);
                }
                else {
                     doGetErrorPage(request, response);
                }
            }
            else {
                    doGetIndexPage(vsidurlString, request, response);
            }
        }
        catch(Throwable e) {
            throw new ServletException(e.toString());
        }
    }
    
    private String getHelpLocation(HttpServletRequest request) 
    throws IOException {
       boolean issecure=request.isSecure();
       String scheme=issecure ? "https" : "http";
       return scheme+"://"+( java.net.InetAddress.getLocalHost()).getHostName()+":"+request.getServerPort();

    }
    
    /**
     * Returns the value of the first cookie named adminReferer, or null when there are no cookies
     * or none has that name.
     */
    private String getReferer(HttpServletRequest request) {
        javax.servlet.http.Cookie[] cookies = request.getCookies(); 
        if (cookies == null) {
            return null;
        }
        for (int i=0; i < cookies.length; i++) {
             Cookie c = cookies[i];
             if (c.getName().equals("adminReferer")) {
                 return c.getValue();
             }
        }

        return null;
    }

    /**
     * Only delegates to AdminServlet, which keeps the ServletConfig that getServletContext depends
     * on.
     */
    public void init(ServletConfig config) 
    throws ServletException {
        super.init(config);
    }
        
    /**
     * Extracts the last two path segments by reversing the URI and tokenising on '/'. The first
     * token is the page and the second is the directory. "/ctx/vs1/page" reversed is
     * "egap/1sv/xtc/", giving "egap" and "1sv", which are turned back into "page" and "vs1".
     */
    private int parseURI(String uri,StringBuffer vsid,StringBuffer vsidurl) {
        int length = uri.length();
        char[] tmp = new char[length];

        for (int i=0; i<length; i++) {
            tmp[i] = uri.charAt(length-i-1);
        }
           
        String urlreverse = new String(tmp);

        // StringTokenizer skips empty tokens, so a trailing or doubled slash yields no empty
        // segment: "/vs1/page/" parses the same as "/vs1/page".
        StringTokenizer st = new StringTokenizer(urlreverse, "/");

        if (st.hasMoreTokens()) {
            vsidurl.append(st.nextToken());

	    if (st.hasMoreTokens()) {
                vsid.append(st.nextToken());
            }
            else {
                return -1;
            }

        }
        else {
            return -1;
        }

        // reverse the strings
        vsidurl.reverse();
        vsid.reverse();
         
        return 0;
    }
        
    /**
     * Applies the settings form after the same parse, forward and validate sequence as getExecute.
     * It accepts only cmd=postvsadmin, sets the virtual server's state, writes the SERVER
     * configuration node and answers with an alert-and-redirect script.
     */
    protected void postExecute(HttpSession hs,HttpServletRequest request, HttpServletResponse response) 
    throws ServletException, IOException {
        PrintWriter out;
        StringBuffer class_name = new StringBuffer();
        String paramname = request.getQueryString();
        String vsidpage;
        ServletContext context;
        try {
            ServletContext sc = getServletContext();
            String dir = sc.getInitParameter("docRoot");
            String uri = request.getRequestURI();
            StringBuffer vsid = new StringBuffer();
            StringBuffer vsidurl = new StringBuffer();
         
            int errorReq=parseURI(uri, vsid, vsidurl);
            if (errorReq < 0) {
                doGetErrorPage(request, response);
                return;
            }


            String vsidString = vsid.toString();
            String vsidurlString = vsidurl.toString();
            String INSTANCE_NAME=request.getParameter("INSTANCE_NAME");
            if (INSTANCE_NAME==null) {//check for INSTANCE_NAME in the request
                 context=getServletContext();
                 if (paramname!= null) {//create the URL for servlet forwarding
                    vsidpage="/" + vsidString+"/"+ vsidurlString+"?"+paramname+"&INSTANCE_NAME=https-"+vsidString;
                 }
                 else {//create the URL for servlet forwarding
                    vsidpage="/" + vsidString+"/"+ vsidurlString+"?"+"INSTANCE_NAME=https-"+vsidString;
                 }
                 context.getRequestDispatcher(vsidpage).forward(request,response);//forward the request with the added parameter
                 return;
            }


            int errorValidate=validateURI(dir,vsidString,vsidurlString,class_name,request);
            if (errorValidate < 0) {
                doGetErrorPage(request, response);
                return;
            }

            String CLASS_NAME = class_name.toString();
            String cmd = request.getParameter("cmd");
            String classNameParam = request.getParameter("CLASS_NAME");

            if (INSTANCE_NAME==null || classNameParam==null) {//check for INSTANCE_NAME & CLASS_NAME in the request
                context=getServletContext();
                if (paramname!= null) {//create the URL for servlet forwarding
                   vsidpage="/" + vsidString+"/"+ vsidurlString+"?"+paramname+"&CLASS_NAME="+CLASS_NAME;
                }
                else {//create the URL for servlet forwarding
                   vsidpage="/" + vsidString+"/"+ vsidurlString+"?"+"INSTANCE_NAME=https-"+vsidString+"&CLASS_NAME="+CLASS_NAME;
                }
                context.getRequestDispatcher(vsidpage).forward(request,response);//forward the request with the added parameters
                return;
            }
         
            // cmd must be present; a null value throws inside the try and surfaces as a
            // ServletException rather than the not-found redirect.
            if (!cmd.equals("postvsadmin")) {
                 doGetErrorPage(request, response);
                 return;
            }
            XmlNode xmlnode;
            try {
                 // Loads the parsed configuration for this docRoot and request; a failure here is
                 // reported as a ServletException with the message text.
                 xmlnode = AdminConfig.getInstance(dir,request);
            }
            catch(Throwable e){
		 throw new ServletException(e.toString());
            }
            xmlnode.findConfig("SERVER");
            response.setContentType("text/html");
            out = response.getWriter();
            request.getParameter("docroot");
            // Only the posted state is applied to this virtual server; the page segment identifies
            // which one.
            VSInfoBean.setOnlyState(dir,vsidurlString,request.getParameter("state"),request);
            // The SERVER node is looked up after the state change and written back together with
            // the request.
            writeToXmlFile(xmlnode.findConfig("SERVER"),request);
            // The alert text is fixed, and the redirect target is the referer field that the
            // status and settings form carries.
            returnSuccess(out,"Virtual Server Configured",request.getParameter("referer"));
         
       }
       catch(Throwable e) {
           throw new ServletException(e.toString());
       }
    }
        
    /**
     * Gives the page to return to: the adminReferer cookie when present. Otherwise it gives the
     * URI without the context path and its slash plus "?cmd=cookie", so context "/admin" and URI
     * "/admin/vs1/page" yield "vs1/page?cmd=cookie".
     */
    public String returnErrorString(HttpServletRequest request) {
        String referer = getReferer(request);
        if (referer != null) {
	    return referer;
        }
        else {
            String uri = request.getRequestURI();
            uri = uri.substring((request.getContextPath().length()+1));
            return uri+"?cmd=cookie";
        }
    }
    
    /**
     * Emits a script that shows msg in an alert and then sets window.location to url, after
     * passing the URL through escapeScript.
     */
    private final void returnSuccess(PrintWriter out, String msg, 
                                     String url) {
	out.println("<script language=\"JavaScript\">");
	out.println("alert('" + msg + "');");
	// redirect to the given page, a relative or an http(s) one; any other goes to the status page
	if (url != null && url.replaceAll("[\\t\\n\\r]", "").trim().matches("(?is)(?!https?:)[a-z][a-z0-9+.-]*:.*")) {
	    url = "?cmd=vsadmin&type=status";
	}
	out.println(" window.location='" + escapeScript(url) + "'");
	out.println("</script>");
    }

    /**
     * Null becomes the text "null"; any other value is form-URL-encoded as UTF-8, so "a b&c"
     * becomes "a+b%26c".
     */
    private static String encodeParam(String value) throws IOException {
        if (value == null) {
            return String.valueOf(value);
        }
        return java.net.URLEncoder.encode(value, "UTF-8");
    }

    /**
     * Replaces the five HTML-significant characters with entities and leaves all others unchanged,
     * so x"<y becomes x&quot;&lt;y; null becomes the text "null".
     */
    private static String escapeHtml(String value) {
        if (value == null) {
            return String.valueOf(value);
        }
        StringBuffer sb = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * The values are stored as ServletContext attributes, which all requests and sessions of the
     * web application share, not the individual request.
     */
    private void setAttributesInRequestContext(String INSTANCE_NAME,String CLASS_NAME,String vsid,	HttpServletRequest request) {
         ServletContext context=getServletContext();
         context.setAttribute("INSTANCE_NAME",INSTANCE_NAME);
         context.setAttribute("CLASS_NAME",INSTANCE_NAME);
         context.setAttribute("vsid",INSTANCE_NAME);
    }
    
    /**
     * Returns 0 and appends the class name only when the https-<vsid> directory exists under dir
     * and VSInfoBean reports a non-empty class for the page segment. Otherwise it returns -1 and
     * class_name is left unchanged.
     */
    private int validateURI(String dir,String vsid,String vsidurl,StringBuffer class_name,HttpServletRequest request) 
    throws ServletException, IOException {
        // With dir "/srv/docs" and vsid "vs1", the checked path is "/srv/docs//https-vs1".
        String validatedir=dir+"//https-"+vsid;
        File file=new File(validatedir);
        if (!file.exists()) {//check if vsid is valid
            return -1;
        }
        
        // A null or empty class name from belongsTo means the page segment is not a known virtual
        // server of this instance, so the request is refused.
        String classname=VSInfoBean.belongsTo(dir,vsidurl,request);
        if ((classname!=null)&&(!classname.equals(""))) {//check if the vsidurl is valid
            class_name.append(classname);
            return 0;
        }
        else {
            return -1;
        }
    }
}
