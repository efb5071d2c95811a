/*
 * Serves an edit page for the CGI settings of one virtual-server class, and applies the edits that
 * page posts back. A GET finds the VSCLASS entry under SERVER whose id matches the id parameter.
 * It reads the user, group, chroot, dir and nice values from that entry's VARS child into parallel
 * ColumnInfo columns, then prints them as an HTML table of text inputs with a script that checks
 * the user and group fields. A POST reads the same field names back as parallel arrays and passes
 * each row to ClassInfoBean.setCgiVars. It then writes the SERVER subtree and links back to this
 * page for the first id.
 */
import com.iplanet.iws.admin.beans.AdminConfig;
import com.iplanet.iws.admin.beans.AdminConstants;
import com.iplanet.iws.admin.beans.ClassInfoBean;
import com.iplanet.server.http.util.XmlNode;

import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ClassEditCGI extends AdminServlet implements AdminConstants {

	String id = null;
	/**
	 * Config tree, loaded again from AdminConfig.getInstance at the start of both getExecute and
	 * postExecute rather than reused between requests.
	 */
	XmlNode rootNode;


	protected void getExecute(HttpSession session,
	            HttpServletRequest request,
	      	    HttpServletResponse response) throws ServletException, IOException{
		String vsClassId = null;

		// data and label are index-aligned: element k of data holds the form field name, width and
		// row values, and element k of label holds the heading for the same column.
		Vector data = new Vector(20);
		Vector label = new Vector(20);

		try {
			rootNode = AdminConfig.getInstance(sRoot, request);
		} catch (Throwable e) {
			throw new ServletException(e.toString());
		}

		response.setContentType("text/html");
		out = response.getWriter();

		vsClassId = request.getParameter("id");

		// Order matters: index 0 must be id, because the render loop shows it read-only, and
		// indices 1 to 5 are filled positionally below as user, group, chroot, dir and nice.
		data.addElement(new ColumnInfo("id",10));
		label.addElement(new ColumnInfo("Class Name", 16));
		data.addElement(new ColumnInfo("user", 8));
		label.addElement(new ColumnInfo("User", 8));
		data.addElement(new ColumnInfo("group", 8));
		label.addElement(new ColumnInfo("Group", 8));
		data.addElement(new ColumnInfo("chroot", 16));
		label.addElement(new ColumnInfo("Chroot", 16));
		data.addElement(new ColumnInfo("dir", 16));
		label.addElement(new ColumnInfo("Directory", 16));
		data.addElement(new ColumnInfo("nice",4));
		label.addElement(new ColumnInfo("Nice", 4));

		try {
			XmlNode configNode = rootNode.findConfig("SERVER");

			// Only VSCLASS children whose id equals the requested id add a row; if id is absent
			// the request value is null, nothing matches and the table has no rows.
			for(Iterator n = configNode.iterate(); n.hasNext();){
				XmlNode subNode = ((XmlNode)n.next());
				if(subNode.getName().equals("VSCLASS")){
					if(!subNode.getString("id","null").equals(vsClassId)) {
						continue;
					}
					XmlNode varNode = subNode.findConfig("VARS");
					((ColumnInfo)data.elementAt(0)).setNextData(subNode.getString("id","null"));
					// A class without VARS still gets empty strings in every column, so all six
					// columns keep the same row count as column 0.
					if(varNode != null)
					{
						((ColumnInfo)data.elementAt(1)).setNextData(varNode.getString("user",""));
						((ColumnInfo)data.elementAt(2)).setNextData(varNode.getString("group",""));
						((ColumnInfo)data.elementAt(3)).setNextData(varNode.getString("chroot",""));
						((ColumnInfo)data.elementAt(4)).setNextData(varNode.getString("dir",""));
						((ColumnInfo)data.elementAt(5)).setNextData(varNode.getString("nice",""));
					}
					else
					{
						((ColumnInfo)data.elementAt(1)).setNextData("");
						((ColumnInfo)data.elementAt(2)).setNextData("");
						((ColumnInfo)data.elementAt(3)).setNextData("");
						((ColumnInfo)data.elementAt(4)).setNextData("");
						((ColumnInfo)data.elementAt(5)).setNextData("");
					}
				}
			}
			out.println("<html>");
			out.println("<head><title>Virtual Servers Table</title></head>");

			out.println("<SCRIPT language = \"Javascript\">");
			out.println("function dismiss()");
			out.println("{");
			out.println("  top.close();");
			out.println("}");

			out.println("function validate()");
			out.println("{");

			out.println("   var regExps = /^[\\s\\t\\n\\r]*$/;");  // for Null Or Empty String
			out.println("   var regExp = /^\\s*[A-Za-z]+[A-Za-z0-9_]*\\s*$/;");  // for an identifier
			out.println("   var theOpt = document.classeditcgi.Option;");
			out.println("   var theUser = document.classeditcgi.user;");
			out.println("   var theGrp = document.classeditcgi.group;");
			// a single row gives a field, not a list
			out.println("   if (theGrp && theGrp.length == null) { theUser = [theUser]; theGrp = [theGrp]; }");
			// Each row's user and group must be either blank or an identifier starting with a
			// letter, so "web_1" passes while "1web" or "a-b" stops the submit with an alert.
			out.println("   for(var i = 0;i <theGrp.length; i++)");
			out.println("   {");

			// Checks supplied user name
			out.println("           if(!((theUser[i].value).match(regExp)) && !((theUser[i].value).match(regExps)))");
			out.println("           {");
			out.println("                   alert(\"User name should be an identifier\");");
			out.println("                   return false;");
			out.println("           }");

			// Checks supplied group name
			out.println("           if(!((theGrp[i].value).match(regExp)) && !((theGrp[i].value).match(regExps)))");
			out.println("           {");
			out.println("                   alert(\"Group name should be an identifier\");");
			out.println("                   return false;");
			out.println("           }");
			out.println("   }");

			// checks selected operation is "Delete"
			out.println("   for( var j = 0;theOpt && j <theOpt.length; j++)");
			out.println("   {");
			out.println("           if(theOpt[j].options[theOpt[j].selectedIndex].value ==\"delete\")");
			out.println("           {");
			out.println("                   if (confirm(\"Are you sure you want to delete?\"))");
			out.println("                           return true;");
			out.println("                   else return false;");
			out.println("           }");
			out.println("   }");

			out.println("   return true;");
			out.println("}");
			out.println("</SCRIPT>");

			out.println("<BODY BGCOLOR=\"#ffffff\" LINK=\"#666699\" VLINK=\"#666699\" ALINK=\"#333366\" >");
			out.println("<FONT SIZE=\"3\" FACE=\"PrimaSans BT, Verdana, sans-serif\">");

			out.println("<TABLE BORDER=\"0\" BGCOLOR=\"#9999cc\" CELLPADDING=\"5\" CELLSPACING=\"0\" WIDTH=\"100%\">");
			out.println("<TR>");
			out.println("<TD NOWRAP><BR><FONT FACE=\"PrimaSans BT, Verdana, sans-serif\" SIZE=\"3\" COLOR=\"white\"><B>Virtual Servers CGI Setting</B></FONT></TD>");
			out.println("</TR>");
			out.println("</TABLE>");
			out.println("<P>");
			// Posts back to this servlet, where postExecute handles it, and only when validate()
			// returns true.
			out.println("<form method=POST ACTION=\"classeditcgi\" name=\"classeditcgi\" onSubmit=\"return validate()\">");
			// String.valueOf turns a null instance name into the text "null", so escapeHtml never
			// receives null here.
			out.println("<input TYPE=\"hidden\" NAME=\"INSTANCE_NAME\" VALUE=\"" + escapeHtml(String.valueOf(AdminConfig.getInstanceName(request))) + "\">");

			out.println("<table width=50% border=1>");
			out.println("<tr>");

			// print column labels
			for(int i = 0; i < label.size(); i++ )
			{
				ColumnInfo col = (ColumnInfo)label.elementAt(i);
				out.println("<TH BGCOLOR=\"#9999cc\" NOWRAP> <FONT FACE=\"PrimaSans BT, Verdana, sans-serif\" COLOR=\"white\" SIZE=\"3\">");
				out.println("<B><CENTER>");
				out.println(col.getName());
				out.println("</B></CENTER></font></tH>");
			}


			out.println("</tr>");

			// print row data

			int numberOfRows = ((ColumnInfo)data.elementAt(0)).getNumberOfRows();
			for(int i = 0 ; i < numberOfRows; i++)
			{
				out.println("<tr>");
				for (int j = 0;  j < data.size(); j++)
				{
				  ColumnInfo col =(ColumnInfo)data.elementAt(j);

				  // Column 0 is shown as plain text plus a hidden input so the id is still posted;
				  // the other columns become editable text inputs.
				  if(j == 0)
				  {
				      out.println("<TD NOWRAP> <FONT FACE=\"PrimaSans BT, Verdana, sans-serif\" SIZE=\"3\">"
				      			    + escapeHtml(col.getData(i)));
				      // The input NAME is the data column name, the same key postExecute reads
				      // with getParameterValues, and SIZE is width plus one, so the 16-wide chroot
				      // column renders SIZE="17".
				      out.println("<input TYPE=\"hidden\" NAME=\"" + col.getName() +
				      			 "\" SIZE=\"" + (1 + col.getColumnWidth()) +
				      			 "\" VALUE=\"" + escapeHtml(col.getData(i)) + "\">");
				  }
				  else if(j > 0)
				  {
				      out.println("<TD NOWRAP> <FONT FACE=\"PrimaSans BT, Verdana, sans-serif\" SIZE=\"3\">");
				      out.println("<input TYPE=\"text\" NAME=\"" + col.getName() +
				      			 "\" SIZE=\"" + (1 + col.getColumnWidth()) +
				      			 "\" VALUE=\"" + escapeHtml(col.getData(i)) + "\">");
				  }
				  out.println("</FONT></td>");
				}
			out.println("</tr>");
			}
			out.println("</table>");
			out.println("<center><table border=2 width=100%>");
			out.println("<tr><td width=25% align=center>");
			out.println("<input type=submit value=\"   OK   \"></td>");
			out.println("<td width=25% align=center>");
			out.println("<input type=reset value=\" Reset \"></td>");

			// Help
			out.print("<td width=25% align=center><input type=button value=\"  Help  \"");
			out.print(" onClick=\"if ( top.helpwin ) {  top.helpwin.focus();  top.helpwin.infotopic.location=");
			out.print("'../../admin/tutor?!classeditcgi");
			out.print("';} else {  window.open('../../admin/tutor?classeditcgi");
			out.println("', 'infowin_https', 'resizable=1,width=500,height=500');}\"></td>");

			//Dismiss
			out.print("<td width=25% align=center><input type=button name=\"dismiss_but\" value=\"   Quit   \"");
	   		out.println(" onClick=dismiss()></td>");
			out.println("</tr> </table>");

			out.println("</form>");
			out.println("</body>");
			out.println("</html>");
		} catch (Throwable e) {
			 throw new ServletException(e.toString());
		}

	} // End of getExecute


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

	    request.getInputStream();

	    request.getContentLength();

	    // The arrays are read by the same index i, since the form posts one value per field for
	    // each row in table order; a missing field or a shorter array fails at that index.
	    String[] id = request.getParameterValues("id");
	    String[] userValue= request.getParameterValues("user");
	    String[] groupValue = request.getParameterValues("group");
	    String[] chrootValue = request.getParameterValues("chroot");
	    String[] niceValue = request.getParameterValues("nice");
	    String[] dirValue = request.getParameterValues("dir");


	    // A null id array, as when the page had no rows, skips the update loop; every value is
	    // trimmed before it is stored.
	    for(int i = 0; id != null && i < id.length; i++) {
	        ClassInfoBean.setCgiVars(sRoot, id[i], userValue[i].trim(),
	        	                     groupValue[i].trim(), chrootValue[i].trim(), niceValue[i].trim(), dirValue[i].trim(), request);
	    }
	    // Writes the SERVER subtree of the tree loaded at the top of this method.
	    writeToXmlFile(rootNode.findConfig("SERVER"), request);

        // Links back to the edit page for the first posted id, URL-encoded as UTF-8, or with an
        // empty id when none was posted.
        returnSuccess(AdminConfig.getMessage(sRoot, "SuccessClassEditCGI1"),
                      "classeditcgi?id=" + (id == null ? "" : java.net.URLEncoder.encode(id[0], "UTF-8")));
	}

	/**
	 * Replaces the five HTML-special characters with entities, so a"b becomes a&quot;b; s must not
	 * be null.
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


	public String returnErrorString()
	{
		return "classeditcgi";
	}


} // End of ClassEditCGI
