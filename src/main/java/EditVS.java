/*
 * Lists the virtual servers of one virtual server class from the server configuration as an
 * editable HTML table, and applies the submitted edits back to that configuration. A GET reads the
 * class id from CLASS_NAME, builds one ColumnInfo per column, fills the columns row by row from
 * the VS nodes and renders a form with a client-side urlhost check. The form posts the class id
 * back as covs, along with positional Option, id, state and urlhosts values. The POST matches each
 * row to a VS node by id, rebuilds edited ones, removes deleted ones and then writes the SERVER
 * node out. rootNode is an instance field that is reloaded at the start of each request.
 */
import com.iplanet.iws.admin.beans.AdminConfig;
import com.iplanet.iws.admin.beans.AdminConstants;
import com.iplanet.iws.admin.beans.VSBean;
import com.iplanet.iws.admin.beans.VSInfoBean;
import com.iplanet.server.http.util.XmlNode;

import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class EditVS extends AdminServlet implements AdminConstants {


	String id=null, listensockets=null, urlhosts=null;
	/**
	 * Root of the loaded configuration, reassigned from AdminConfig.getInstance at the start of
	 * both getExecute and postExecute; every lookup below goes through it.
	 */
	XmlNode rootNode;
	int flag=0;
	/**
	 * Initialised with bean.init on each GET before getAllDefaultVS is read from it.
	 */
	VSBean bean = new VSBean();

	protected void getExecute (HttpSession session, HttpServletRequest request,HttpServletResponse response) 
	                                                     throws ServletException, IOException

	{
		// theColumns holds the row data used to render cells and name form fields, while
		// theHeadColumns only supplies header labels; both are built in the same order, so indexes
		// 0 to 4 mean Option, id, state, connections and urlhosts throughout the rendering loop.
		Vector theColumns = new Vector(20);
		Vector theHeadColumns = new Vector(20);

		try {
			// Any failure loading the configuration is rethrown as a ServletException that carries
			// only its text.
			rootNode = AdminConfig.getInstance(sRoot, request);
		} catch (Throwable t) {
			throw new ServletException (t.toString());
		} 

		String st = request.getParameter("CLASS_NAME");
		bean.init(sRoot, request);
		// Ids of the default virtual servers; rows whose id is in this list get a fixed On state
		// and no Delete option.
		String[] defval = bean.getAllDefaultVS();

		response.setContentType("text/html");
		out = response.getWriter();

		theColumns.addElement(new ColumnInfo("Option", 16));
		theHeadColumns.addElement(new ColumnInfo("Option", 16));
		theColumns.addElement(new ColumnInfo ("id", 16));
		theHeadColumns.addElement(new ColumnInfo("ID",16));
		theColumns.addElement(new ColumnInfo("state", 8));
		theHeadColumns.addElement(new ColumnInfo("State",8));
        theColumns.addElement(new ColumnInfo("connections", 8));
        theHeadColumns.addElement(new ColumnInfo("Connections",8));
		theColumns.addElement(new ColumnInfo("urlhosts", 8));
		theHeadColumns.addElement(new ColumnInfo("Urlhosts",8));

 		try {
			XmlNode theNode = rootNode.findConfig("SERVER");
			// listen sockets of the selected class, used as default for each VS's connections
			String lis=null;
			// Searches the children of SERVER for the VSCLASS whose id equals CLASS_NAME, and on a
			// match narrows the scope to that class; if none matches, theNode stays the SERVER
			// node and lis stays null.
			for (Iterator y=theNode.iterate();y.hasNext(); ) {
				XmlNode oneNode = (XmlNode) y.next();
				if((oneNode.getName()).equals("VSCLASS")) {
					if((oneNode.getString("id", null)).equals(st)) {
						theNode=oneNode;
						lis=oneNode.getString("listensockets", "");
						break;}
					} 
			}

			// Each VS adds exactly one value to every column, so all five columns end up with the
			// same number of rows; a VS without its own connections attribute shows the class
			// listensockets instead.
			for (Iterator x=theNode.iterate("VS");x.hasNext(); ) {
				XmlNode oneNode = (XmlNode) x.next();

				((ColumnInfo)theColumns.elementAt(0)).setNextData("noaction");
				((ColumnInfo)theColumns.elementAt(1)).setNextData(oneNode.getString("id", ""));
				((ColumnInfo)theColumns.elementAt(2)).setNextData(oneNode.getString("state", ""));
				((ColumnInfo)theColumns.elementAt(3)).setNextData(oneNode.getString("connections", lis));
				((ColumnInfo)theColumns.elementAt(4)).setNextData(oneNode.getString("urlhosts", ""));
			}

            
			out.println ("<html>");
			out.println ("<head><title>Virtual Servers Table</title></head>");
			// Client-side check run on submit: every urlhost must be non-blank and match regExp1,
			// whose first non-space character must be a letter, so web-1.example passes and 1web
			// fails. With several rows, theOpt and theUrl are per-row arrays, and choosing delete
			// in a row asks for confirmation and returns that answer.
			out.println("<SCRIPT language = \"Javascript\">");
			out.println("function isEmpty(s)");
			out.println("{");
			out.println("    var nonSpaceRegExp = /\\S+/;");
			out.println("    if (s.match(nonSpaceRegExp)) return false;");
			out.println("    else return true;");
			out.println("}");
			out.println("");
			out.println("function validate()");
			out.println("{");
			out.println("   var regExp1 = /^\\s*[\\sA-Za-z]+[A-Za-z0-9_\\.\\s\\-]*\\s*$/;");
			out.println("   var theOpt = document.editvs.Option;");
			out.println("   var theLsock = document.editvs.listensockets;");
			out.println("   var theUrl = document.editvs.urlhosts;");
			out.println("   var theSname = document.editvs.servername;");
			out.println("if ( theOpt.length == 1 )");
			out.println("{");
			out.println("    if ( isEmpty(theUrl.value) )");
			out.println("       {");
			out.println("               alert(\"Missing Urlhost\");");
			out.println("               return false;");
			out.println("       }");
			out.println("           if( !((theUrl.value).match(regExp1)))");
			out.println("           {");
			out.println("                   alert(\"Invalid urlhost name\");");
			out.println("                   return false;");
			out.println("           }");

			out.println("}");
			out.println("else");
			out.println("{");
			out.println("   for(var i = 0;i <theOpt.length; i++)");
			out.println("   {");
			out.println("    if ( isEmpty(theUrl[i].value) )");
			out.println("       {");
			out.println("               alert(\"Missing Urlhost\");");
			out.println("               return false;");
			out.println("       }");
			out.println("           if( !((theUrl[i].value).match(regExp1)))");
			out.println("           {");
			out.println("                   alert(\"Invalid urlhost name\");");
			out.println("                   return false;");
			out.println("           }");
			out.println("           if(theOpt[i][theOpt[i].selectedIndex].value ==\"delete\")");
			out.println("           {");
			out.println("                   if (confirm(\"Are you sure you want to delete?\"))");
			out.println("                           return true;");
			out.println("                   else return false;");
			out.println("           }");
			out.println("   }");

			out.println("   return true;");
			out.println("}");
			out.println("}");
			out.println("function pop_up(url) {");
			out.println("popup = window.open(url, 'ssl2edit', 'scrollbars=1,resizable=1,width=700,height=425')");
			out.println("}");
			out.println("</SCRIPT>");
            out.println("</SCRIPT>");
			out.println("<BODY BGCOLOR=\"#ffffff\" LINK=\"#666699\" VLINK=\"#666699\" ALINK=\"#333366\" >");
			out.println("<FONT SIZE=\"3\" FACE=\"PrimaSans BT, Verdana, sans-serif\">");
			out.println("<TABLE BORDER=\"0\" BGCOLOR=\"#9999cc\" CELLPADDING=\"5\" CELLSPACING=\"0\" WIDTH=\"100%\">");
			out.println("<TR>");
			out.println("<TD NOWRAP><BR><FONT FACE=\"PrimaSans BT, Verdana, sans-serif\" SIZE=\"3\" COLOR=\"white\"><B>Virtual Servers</B></FONT></TD>");
		    out.println("</TR>");
		    out.println("</TABLE>");
		    out.println("<P>");
			// The hidden covs field carries the class id back, so postExecute searches the same
			// VSCLASS that this page listed.
			out.println("<form method=POST ACTION=\"editvs\" name=\"editvs\" onSubmit=\"return validate()\">");
			out.println("<input type=hidden name=INSTANCE_NAME value=\""+escapeHtml(String.valueOf(AdminConfig.getInstanceName(request)))+"\">");
			out.println("<input type=hidden name=covs value=\""+escapeHtml(String.valueOf(st))+"\">");

			out.println("<table width=50% border=1>");
			out.println("<tr>");

			// Header text comes from theHeadColumns, so the visible label can differ from the
			// field name, e.g. ID over the id column.
			for(int x=0; x<theHeadColumns.size(); x++)
			{
				ColumnInfo a = (ColumnInfo) theHeadColumns.elementAt(x);
				out.println("<TH BGCOLOR=\"#9999cc\" NOWRAP> <FONT FACE=\"PrimaSans BT, Verdana, sans-serif\" COLOR=\"white\" SIZE=\"3\">");
				out.println("<B><CENTER>");
				out.println(a.getName());
				out.println("</B></CENTER></font></tH>");
			}
			out.println("</tr>");
			
			// The row count is taken from the Option column, which is valid because the fill loop
			// gives every column one entry per VS.
			int rows = ((ColumnInfo)theColumns.elementAt(0)).getNumberOfRows();
			for(int y=0;y<rows; y++)
			{
				out.println("<tr>");

				for(int x=0; x<theColumns.size(); x++)
				{
					ColumnInfo a = (ColumnInfo) theColumns.elementAt(x);
					// Every cell needs the row's VS id, both to decide default status and to build
					// the listen-socket link.
					String vsser = ((ColumnInfo)theColumns.elementAt(1)).getData(y);
					// default virtual servers are always on and cannot be deleted
					boolean ed=false;
                    for(int z=0; z<defval.length; z++) {
						if(vsser.equals(defval[z])) {
 							ed=true;
    						break;
						}
					}
					// Column 2 is state: a default VS gets a single selected On option; otherwise
					// On, Off and Disable are listed with the stored state selected, e.g. state
					// off gives On, Off SELECTED, Disable. Any other stored value leaves nothing
					// selected, so the browser shows the first option.
					if(x==2) {
						out.println("<TD NOWRAP> <FONT FACE=\"PrimaSans BT, Verdana, sans-serif\" SIZE=\"3\">");
						out.println("<select NAME=\""+a.getName()+"\">");
						String sss = a.getData(y);
						if(ed)
						{
							out.println("<option value=\"on\" "+"SELECTED"+"> On");
						}
						else
						{

						if(sss.equals("on"))
						{
							out.println("<option value=\"on\" "+"SELECTED"+"> On");
						}
						else{
							out.println("<option value=\"on\" "+">"+" On");
						}
						if(sss.equals("off"))
						{
							out.println("<option value=\"off\" "+"SELECTED"+"> Off");
						}
						else{
							out.println("<option value=\"off\" "+">"+" Off" );
						}
						if(sss.equals("disable"))
						{
							out.println("<option value=\"disable\" "+"SELECTED"+"> Disable");
						}
						else{
							out.println("<option value=\"disable\" "+">"+" Disable" );
						}
						}
						out.println("</select>");
					}					
					else if(x==1)
					{
						// Column 1 shows the id as text and also sends it in a hidden id field,
						// which postExecute uses as the key to find the VS node.
						out.println("<TD NOWRAP> <FONT FACE=\"PrimaSans BT, Verdana, sans-serif\" SIZE=\"3\">");
						String ggg=a.getData(y);
						out.println(escapeHtml(ggg));
                        out.println("<input TYPE=\"hidden\" "+"NAME=\""+a.getName()+"\" SIZE=\""+(a.getColumnWidth()+1)+"\" VALUE=\""+escapeHtml(a.getData(y))+"\">");
					}
					
					else if(x==3)
					{
						// Column 3 posts no value; connections are edited in a popup of
						// listensocketvs.jsp, with the id URL-encoded as UTF-8 for the query
						// string.
						out.println("<TD NOWRAP> <FONT FACE=\"PrimaSans BT, Verdana, sans-serif\" SIZE=\"3\">");
						out.println("<a href=\"javascript:pop_up('listensocketvs.jsp?id="+java.net.URLEncoder.encode(vsser, "UTF-8")+"')\" > Edit</a>  ");
					}
					else if(x==4)
					{
						out.println("<TD NOWRAP> <FONT FACE=\"PrimaSans BT, Verdana, sans-serif\" SIZE=\"3\">");
						// Column 4 is the editable urlhosts box; its field name matches the column
						// read in postExecute and the field checked by validate.
						out.println("<input TYPE=\"text\" "+"NAME=\""+a.getName()+"\" SIZE=\""+(a.getColumnWidth()+1)+"\" VALUE=\""+escapeHtml(a.getData(y))+"\">");
					}

					else
					{
						// Column 0 offers Edit, plus Delete only for non-default servers, so a
						// default VS cannot be chosen for deletion in this form.
						out.println("<TD NOWRAP> <FONT FACE=\"PrimaSans BT, Verdana, sans-serif\" SIZE=\"3\">");
						out.println("<select NAME=\""+a.getName()+"\">");
						out.println("<option value=\"edit\"> Edit");
						if(!ed)
						out.println("<option value=\"delete\"> Delete");
						out.println("</select>");
					}

					out.println("</FONT></td>");

				}

				out.println("</tr>");
			}

			out.println("</table>");

			out.println("<input TYPE=\"hidden\" NAME=\"LAST_MODIFIED_TIME\" VALUE="+AdminConfig.getXmlLastModified(sRoot,"server.xml",request)+">");
			sendFooter("editvs");
			out.println("</form>");
			out.println("</body>");
			out.println ("</html>");
		}
		catch (Throwable t) 
		{
			throw new ServletException (t.toString());
		}
	}

	public void init (ServletConfig config) throws ServletException 
	{
		super.init (config);
	}

	protected void postExecute (HttpSession session, HttpServletRequest request,HttpServletResponse response) 
	                                                       throws ServletException, IOException{

		Vector theColumns = new Vector(20);
		Vector theHeadColumns = new Vector(20);
        Vector udbs=null;

		try { 
			rootNode = AdminConfig.getInstance(sRoot, request);
		} catch (Throwable t) {
			throw new ServletException (t.toString());
		} 
		response.setContentType("text/html");
		out = response.getWriter();

		request.getInputStream();
		request.getContentLength();
		// covs is the class id echoed back by the GET form; both edit and delete only search the
		// VSCLASS with this id.
		String st = request.getParameter("covs");

		// Column names double as request parameter names, and their order matters: index 0 is
		// Option, 1 the id key, 2 state and 3 urlhosts.
		theColumns.addElement (new ColumnInfo("Option",16));
		theHeadColumns.addElement (new ColumnInfo("Option",16));
		theColumns.addElement (new ColumnInfo ("id",10));
		theColumns.addElement (new ColumnInfo("state", 8));
		theColumns.addElement(new ColumnInfo("urlhosts", 16));


		// Value f of each repeated parameter belongs to table row f; values are trimmed, and a
		// missing parameter leaves its column empty.
		for(int i=0; i<theColumns.size(); i++)
		{
			ColumnInfo a= (ColumnInfo)theColumns.elementAt(i);
			String[] data = request.getParameterValues(a.getName());
			for(int f =0; data != null && f<data.length; f++)
			{
				a.setNextData(data[f].trim());
			}
		}

		// Rows are counted from Option; e.g. Option=[edit, delete] with id=[vs1, vs2] rebuilds vs1
		// and removes vs2, while rows with any other option are left alone.
		int rows= ((ColumnInfo)theColumns.elementAt(0)).getNumberOfRows();

		ColumnInfo optionColumn = (ColumnInfo) theColumns.elementAt(0);
		
		for(int i=0;i<rows; i++)
		{
			String s = optionColumn.getData(i);
 			if(s.equals("edit"))
			{
						int flag2=0;
						String key="";
				ColumnInfo k1 = (ColumnInfo) theColumns.elementAt(1);
				key = k1.getName();
				String keydata = k1.getData(i);
				XmlNode theNode = rootNode.findConfig("SERVER");
				XmlNode c3 =null;
				XmlNode c4 = null;
                // Every VSCLASS whose id equals covs is searched, and within it the first VS with
                // the matching id is rebuilt.
                for (Iterator y=theNode.iterate("VSCLASS");y.hasNext(); ) {
					XmlNode oneNode = (XmlNode) y.next();
					String classn= oneNode.getString("id", "null");
					if(classn.equals(st)) {
						for (Iterator x=oneNode.iterate("VS");x.hasNext(); ) {
							XmlNode child = (XmlNode) x.next();

							// variables, QoS parameters and user databases of this VS are carried over
							c3 = child.findConfig("VARS");
							c4 = child.findConfig("QOSPARAMS");
							// These are refreshed for every child visited, not just the match, so
							// udbs must be reset to null each time or the user databases of
							// earlier siblings would be carried into the rebuilt VS.
							udbs=null;
							for (Iterator u=child.iterate("USERDB");u.hasNext(); ) {
									XmlNode oneUser = (XmlNode) u.next();
									if(udbs==null) {udbs= new Vector();}
									udbs.add(oneUser);
							}

							String str = child.getString(key,"null");
							if(str.equals(keydata))
							{

								// The form does not post these attributes, so they are copied from
								// the old node instead of being read from the columns.
								String mime_types="";
								String connections="";
								String acls="";
								String elog = "";
								mime_types = child.getString("mime", "");
								connections = child.getString("connections", "");
								acls = child.getString("aclids", "");
								String servername = child.getString("servername", "");
								String vsip = child.getString("ip", "");
								elog = child.getString("errorlog", "");

								// The old VS is removed and a new one is assembled; only id,
								// state, urlhosts, the attributes saved above and the VARS, USERDB
								// and QOSPARAMS children reach the new node, and nothing else on
								// the old VS is copied.
								oneNode.removeChild(child);
								XmlNode c2 = new XmlNode(oneNode,"VS","","",flag2);
								c2.addChild(key,keydata,"",flag2);										
								// state, at column 2, is always written, even when empty.
								for(int l=2; l<=2;l++)
								{
									ColumnInfo addSet = (ColumnInfo) theColumns.elementAt(l);
									c2.addChild(addSet.getName(),addSet.getData(i),"",flag2);
								}
								// Only urlhosts remains at index 3, and it is left out when the
								// user cleared it.
								for(int l=3; l<theColumns.size();l++)
								{
									ColumnInfo addSet = (ColumnInfo) theColumns.elementAt(l);
									if(!(addSet.getData(i).equals("")))
									c2.addChild(addSet.getName(),addSet.getData(i),"",flag2);
								}
								if(!mime_types.equals("")) {
								c2.addChild("mime",mime_types,"",flag2);
								}
								if(!servername.equals("")) {
								c2.addChild("servername", servername, "", flag2);
								}
								if(!vsip.equals("")) {
								c2.addChild("ip", vsip, "", flag2);
								}
								if(!acls.equals("")) {
								c2.addChild("aclids", acls, "",flag2);
								}
								if(!connections.equals("")) {
								c2.addChild("connections",connections,"",flag2);
								}
								if(!elog.equals("")) {
								c2.addChild("errorlog", elog, "", flag2);
								}

								// Child nodes follow the attributes in the order VARS, every
								// USERDB, then QOSPARAMS.
								if(c3 != null) {
								 c2.addChild(c3);
								}
                                if(udbs!=null) {
								XmlNode ude[] = VSInfoBean.getNodeArrayFromVector(udbs);
								for(int yy=0; yy<ude.length; yy++) {
									c2.addChild(ude[yy]);
								}
								}
								if(c4!=null) {
								c2.addChild(c4);
								}

 								oneNode.addChild(c2);

								// Leaves the VS iterator right after the list it walks was changed
								// by removeChild and addChild.
								break;
							}
						}
					}
				}
			}
            else if(s.equals("delete"))
			{
				// Removes each VS in the covs class whose id matches the row's id; the break ends
				// the class search after the first class with that id.
				String key="";
				ColumnInfo k1 = (ColumnInfo) theColumns.elementAt(1);
				key = k1.getName();
				String keydata = k1.getData(i);
				XmlNode theNode = rootNode.findConfig("SERVER");
				for (Iterator y=theNode.iterate("VSCLASS");y.hasNext(); ) {

					XmlNode oneNode = (XmlNode) y.next();
					String classn= oneNode.getString("id", "null");
					if(classn.equals(st)) {

						for (Iterator x=oneNode.iterate("VS");x.hasNext(); ) {
					
							XmlNode child = (XmlNode) x.next();

							String str = child.getString(key,"null");
							if(str.equals(keydata))
							{
								oneNode.removeChild(child);
							}
						}
						break;
					}
				}
			}
		}
		// All rows are applied to the in-memory tree first, and then the whole SERVER node is
		// written back once.
		writeToXmlFile (rootNode.findConfig("SERVER"), request);
        returnSuccess (" Virtual Servers Modified", "editvs");
	}


    /**
     * Target name passed with error responses, matching the editvs used for the footer and the
     * success response.
     */
    public String returnErrorString() {
        return "editvs" ;
    }

	/**
	 * Replaces &, <, >, double quotes and single quotes with entities so values can sit in text
	 * and attribute values, e.g. a"b<c becomes a&quot;b&lt;c. A null argument throws
	 * NullPointerException, so the possibly-null hidden values are first passed through
	 * String.valueOf, which turns null into the text null.
	 */
	private static String escapeHtml(String s) {
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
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
}
