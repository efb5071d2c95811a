/*
 * Serves a per-virtual-server CGI settings page and saves its edits. getExecute loads the
 * configuration root and finds the VSCLASS whose id equals CLASS_NAME. It takes that class's VARS
 * as defaults and fills six ColumnInfo columns with one entry per VS child. It then writes an HTML
 * form with client-side validation, hidden class defaults and one row of inputs per server.
 * postExecute reads the inputs back by field name, blanks values equal to their class default,
 * hands each row to VSInfoBean.setCgiVars and passes the SERVER node to writeToXmlFile.
 */
import com.iplanet.iws.admin.beans.AdminConfig;
import com.iplanet.iws.admin.beans.AdminConstants;
import com.iplanet.iws.admin.beans.VSInfoBean;
import com.iplanet.server.http.util.XmlNode;

import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class EditCGI extends AdminServlet implements AdminConstants
{
	String id =null;
	XmlNode rootNode;

	/**
	 *Shows the CGI settings table for the virtual servers of the selected class.
	 */
	protected void getExecute(HttpSession session, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{

		// tabledata holds form field names and per-row values; colname holds only header labels,
		// kept in the same order so header i sits over column i.
		Vector tabledata =  new Vector(20);
		Vector colname = new Vector(20);
		try {
			rootNode = AdminConfig.getInstance(sRoot, request);
		}
		catch (Throwable t) {
			throw new ServletException(t.toString());
		}
		String className = request.getParameter("CLASS_NAME");

		response.setContentType("text/html");

		out = response.getWriter();
		// The tabledata names become the input NAME attributes and must match the parameters
		// postExecute reads: id, user, group, chroot, dir and nice.
		tabledata.addElement(new ColumnInfo("id", 10));
		colname.addElement( new ColumnInfo("ID", 16));

		tabledata.addElement(new ColumnInfo("user", 8));
		colname.addElement( new ColumnInfo("User", 8));

		tabledata.addElement(new ColumnInfo("group", 8));
		colname.addElement( new ColumnInfo("Group", 8));

		tabledata.addElement(new ColumnInfo("chroot", 16));
		colname.addElement( new ColumnInfo("Chroot", 16));

		tabledata.addElement(new ColumnInfo("dir", 16));
		colname.addElement( new ColumnInfo("Directory", 16));

		tabledata.addElement(new ColumnInfo("nice", 4));
		colname.addElement( new ColumnInfo("Nice", 4));
		try
		{
			// This local sRoot shadows the inherited field for the rest of the try block, so here
			// it is the SERVER node. cgiRoot starts as that node, so if no VSCLASS matches, the
			// next loop scans VS children directly under SERVER and every default stays empty.
			XmlNode sRoot = rootNode.findConfig("SERVER");
			XmlNode cgiRoot = sRoot;
			String class_user = "";
			String class_group = "";
			String class_chroot =  "";
			String class_dir = "";
			String class_nice = "";

			for (Iterator i = sRoot.iterate(); i.hasNext(); )
			{
				XmlNode node = (XmlNode) i.next();
				// A VSCLASS without an id is compared as the string null; when CLASS_NAME is
				// absent, className is null and never matches. The break keeps only the first
				// matching class.
				if (node.getName().equals("VSCLASS") &&
					((node.getString("id", "null")).equals(className)))
				{
					cgiRoot = node;
					XmlNode vars = node.findConfig("VARS");
					if (vars != null)
					{
						class_user = vars.getString("user", "");
						class_group = vars.getString("group", "");
						class_chroot =  vars.getString("chroot", "");
						class_dir = vars.getString("dir", "");
						class_nice = vars.getString("nice", "");
					}
					break;
				}
			}


			// Each VS child adds one entry to all six columns, with or without VARS, so the
			// columns stay the same length and row i of every column describes the same server.
			for (Iterator i = cgiRoot.iterate(); i.hasNext();)
			{
				XmlNode node = (XmlNode) i.next();
				XmlNode vars = null;
				if (node.getName().equals("VS"))
				{
					((ColumnInfo)tabledata.elementAt(0)).setNextData(node.getString("id", null));
					vars = node.findConfig("VARS");
					// When the server has VARS, each attribute is read with the class value as its
					// fallback; a server with no VARS shows every class value as is.
					if (vars != null)
					{
						((ColumnInfo)tabledata.elementAt(1)).setNextData(vars.getString("user", class_user));
						((ColumnInfo)tabledata.elementAt(2)).setNextData(vars.getString("group", class_group));
						((ColumnInfo)tabledata.elementAt(3)).setNextData(vars.getString("chroot", class_chroot));
						((ColumnInfo)tabledata.elementAt(4)).setNextData(vars.getString("dir", class_dir));
						((ColumnInfo)tabledata.elementAt(5)).setNextData(vars.getString("nice", class_nice));
					}
					else
					{
						((ColumnInfo)tabledata.elementAt(1)).setNextData(class_user);
						((ColumnInfo)tabledata.elementAt(2)).setNextData(class_group);
						((ColumnInfo)tabledata.elementAt(3)).setNextData(class_chroot);
						((ColumnInfo)tabledata.elementAt(4)).setNextData(class_dir);
						((ColumnInfo)tabledata.elementAt(5)).setNextData(class_nice);
					}
				}
		    }



			out.println("<html>");
			out.println("<head><title>Virtual Servers Table</title></head>");

			//defining the JavaScript Validation function
			out.println("<SCRIPT language = \"Javascript\">");
			out.println("function validate()");
			out.println("{");
			// regExp accepts a letter followed by letters, digits or underscores, with optional
			// surrounding whitespace; regExps accepts an empty or all-whitespace value. A field
			// passes if either matches, so web_1 and blank pass while 1web fails.
			out.println("   var regExp = /^\\s*[A-Za-z]+[A-Za-z0-9_]*\\s*$/;");
			out.println("   var regExps = /^[\\s\\t\\n\\r]*$/;");
			out.println("   var theOpt = document.editcgi.Option;");
			out.println("   var theUser = document.editcgi.user;");
			out.println("   var theGrp = document.editcgi.group;");
			// a single row gives a field, not a list
			out.println("   if (theGrp && theGrp.length == null) { theUser = [theUser]; theGrp = [theGrp]; }");

			out.println("   for(var i = 0;i <theGrp.length; i++)");
			out.println("   {");
			out.println("           if( !((theUser[i].value).match(regExp)) && !((theUser[i].value).match(regExps)))");
			out.println("           {");
			out.println("                   alert(\"User name should be an identifier\");");
			out.println("                   return false;");
			out.println("           }");
			out.println("           if(!((theGrp[i].value).match(regExp)) && !((theGrp[i].value).match(regExps)))");
			out.println("           {");
			out.println("                   alert(\"Group name should be an identifier\");");
			out.println("                   return false;");
			out.println("           }");
			out.println("   }");
			// Choosing delete in any Option select asks for confirmation and the answer decides
			// the submit; theOpt is checked first so the loop is skipped when the form has no
			// Option field.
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
			out.println("<form method=POST ACTION=\"editcgi\" name=\"editcgi\" onSubmit=\" return validate()\">");
			out.println("<input type=hidden name=INSTANCE_NAME value=\""+escapeHtml(AdminConfig.getInstanceName(request))+"\">");
			// covs echoes the class name; the five class_ fields carry the defaults so postExecute
			// can compare posted values with them without reading the class again.
			out.println("<input type=hidden name=covs value=\""+escapeHtml(className)+"\">");

			// insert the hidden values for class comparison
			out.println("<input type=hidden name=class_user value=\""+escapeHtml(class_user)+"\">");
			out.println("<input type=hidden name=class_group value=\""+escapeHtml(class_group)+"\">");
			out.println("<input type=hidden name=class_chroot value=\""+escapeHtml(class_chroot)+"\">");
			out.println("<input type=hidden name=class_dir value=\""+escapeHtml(class_dir)+"\">");
			out.println("<input type=hidden name=class_nice value=\""+escapeHtml(class_nice)+"\">");

			out.println("<table width=50% border=1>");
			out.println("<tr>");

			for(int i=0;i<colname.size();i++)
			{
				ColumnInfo ci = (ColumnInfo) colname.elementAt(i);
				out.println("<TH BGCOLOR=\"#9999cc\" NOWRAP> <FONT FACE=\"PrimaSans BT, Verdana, sans-serif\" COLOR=\"white\" SIZE=\"3\">");
				out.println("<B><CENTER>");
				out.println(ci.getName());

				out.println("</B></CENTER></font></tH>");
			}
			out.println("</tr>");
			// Every column holds the same number of entries, so the id column's count serves for
			// all.
			int rows = ((ColumnInfo)tabledata.elementAt(0)).getNumberOfRows();

			for(int i=0; i<rows; i++){
				out.println("<tr>");
				for(int j=0;j<tabledata.size();j++){
					ColumnInfo ci = (ColumnInfo)tabledata.elementAt(j);
					// The id column is shown as text and also sent as a hidden input, so each
					// posted row carries its server id beside its editable fields; the other
					// columns become text inputs one wider than the column width.
					if( j==0 ) {
						out.println("<TD NOWRAP> <FONT FACE=\"PrimaSans BT, Verdana, sans-serif\" SIZE=\"3\">"+escapeHtml(String.valueOf(ci.getData(i))));
						out.println("<input TYPE=\"hidden\" NAME=\""+ci.getName()+
							"\"" + " SIZE=\""+(ci.getColumnWidth()+1)+
							"\"" + " VALUE=\""+escapeHtml(String.valueOf(ci.getData(i)))+"\">");
					}
					else if (j>0) {
							out.println("<TD NOWRAP> <FONT FACE=\"PrimaSans BT, Verdana, sans-serif\" SIZE=\"3\">");
							out.println("<input TYPE=\"text\" NAME=\""+ci.getName()+
							"\"" + " SIZE=\""+(ci.getColumnWidth()+1)+
							"\"" + " VALUE=\""+escapeHtml(String.valueOf(ci.getData(i)))+"\">");
					}
					out.println("</FONT></td>");
				}
				out.println("</tr>");

			}
			out.println("</table>");
			sendFooter("editcgi");
			out.println("</form>");
			out.println("</body>");
			out.println("</html>");

		}catch (Throwable t)
		{throw new ServletException(t.toString());}

	}

	/**
	 *Escapes HTML special characters; null is written as "null".
	 */
	private static String escapeHtml(String s)
	{
		// A null input yields the literal text null, the same as String.valueOf gives for null.
		// Example: a<b"c becomes a&lt;b&quot;c.
		if (s == null)
			return "null";
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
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

	public void init(ServletConfig config) throws ServletException
	{
		super.init(config);
	}

	/**
	 *Saves the CGI settings posted from the table; values equal to the class defaults are cleared.
	 */

	protected void postExecute (HttpSession session, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		response.setContentType("text/html");
		out = response.getWriter();
		try {
			// The root is loaded first so rootNode is set before its SERVER node goes to
			// writeToXmlFile after the loop.
			rootNode = AdminConfig.getInstance(sRoot, request);
		}
		catch (Throwable t) {
			throw new ServletException(t.toString());
		}
		response.setContentType("text/html");
		response.getWriter();

		// Same-named fields arrive in form order, so index i in each array refers to the same
		// table row as id[i].
		String [] id_rt = request.getParameterValues("id");

		String [] user = request.getParameterValues("user");

		String [] group = request.getParameterValues("group");

		String [] chroot = request.getParameterValues("chroot");

		String [] nice = request.getParameterValues("nice");

		String [] dir = request.getParameterValues("dir");

		// The class defaults come from the hidden fields getExecute wrote, not from the
		// configuration.
		String class_user = request.getParameter("class_user");
		String class_group = request.getParameter("class_group");
		String class_chroot = request.getParameter("class_chroot");
		String class_dir = request.getParameter("class_dir");
		String class_nice = request.getParameter("class_nice");

		for (int i=0 ;i<id_rt.length ;i++)
		{
			// Each value is compared after trimming but, if kept, is passed untrimmed; one equal
			// to the class default becomes an empty string. Example: class_user nobody and posted
			// " nobody " gives "", while " www " stays " www ".
			if (class_user.equals(user[i].trim()))
			user[i] = "";

			if (class_group.equals(group[i].trim()))
			group[i] = "";

			if (class_chroot.equals(chroot[i].trim()))
			chroot[i] = "";

			if (class_nice.equals(nice[i].trim()))
			nice[i] = "";

			if (class_dir.equals(dir[i].trim()))
			dir[i] = "";

			VSInfoBean.setCgiVars(sRoot,id_rt[i],user[i],group[i],chroot[i],nice[i],dir[i],request);
		}//endfor

		writeToXmlFile(rootNode.findConfig("SERVER"), request);
		// Success links back to editcgi, while returnErrorString points to editcgi.jsp.
		returnSuccess(AdminConfig.getMessage(sRoot, "SuccessEditCGI1"),"editcgi");
	}

	public String returnErrorString() {
	  return "editcgi.jsp";
	}

}
