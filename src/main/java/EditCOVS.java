/*
 * Lets an administrator view and change the classes of virtual servers kept under the SERVER node
 * of the server configuration. A GET lists each VSCLASS in an HTML form with an action menu, its
 * id, an editable document root (resolved when it holds variables) and an Advanced button that
 * opens classeditcgi. A POST of that form deletes the chosen classes or stores changed document
 * roots, then writes the SERVER node back once. Both methods load the config tree into the shared
 * rootNode field, and the POST relies on the GET's field names and row order to line up its
 * parameter arrays.
 */
import com.iplanet.iws.admin.beans.AdminConfig;
import com.iplanet.iws.admin.beans.AdminConstants;
import com.iplanet.iws.admin.beans.ClassInfoBean;
import com.iplanet.iws.admin.beans.DocRootBean;
import com.iplanet.iws.admin.beans.VSBean;
import com.iplanet.server.http.util.XmlNode;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class EditCOVS extends AdminServlet implements AdminConstants {

    String name = null;
    String objconftemplate = null;
    /**
     * Reassigned from AdminConfig.getInstance at the start of each GET and POST, and held on the
     * servlet instance rather than in a local variable.
     */
    XmlNode rootNode;
    int flag = 0, found = 0;
    private VSBean bean = null;

    /**
     * Builds the table in two passes: the first walks SERVER's children and appends one value per
     * VSCLASS to the column vectors, and the second reads those vectors row by row to emit HTML.
     * Any exception in either pass is rethrown as a ServletException carrying only its text.
     */
    protected void getExecute(HttpSession session, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        // columns holds the data columns, whose names become form field names; headers holds the
        // captions in the same order, so index n of each describes the same column.
        Vector columns = new Vector(20);
        Vector headers = new Vector(20);

        response.setContentType("text/html");
        out = response.getWriter();
        try {
            rootNode = AdminConfig.getInstance(sRoot, request);
        }
        catch (Throwable e) {
            throw new ServletException(e.toString());
        }

        bean = new VSBean();
        bean.init(sRoot, request);
        String[] defaultVss = bean.getAllDefaultVS();

        // Set up all the column headers

        // Call column  
        ColumnInfo colInfo = null;
        // Column names Option, id and docroot are the parameter names postExecute reads back, so
        // renaming one breaks the POST handler.
        colInfo = new ColumnInfo("Option", 16);
        columns.addElement(colInfo);
        headers.addElement(new ColumnInfo("Option",16));

        colInfo = new ColumnInfo("id", 16);
        columns.addElement(colInfo);
        headers.addElement(new ColumnInfo("Class Name", 16));

        colInfo = new ColumnInfo("docroot", 16);
        columns.addElement(colInfo);
        headers.addElement(new ColumnInfo("Document Root", 16));

        // The Advanced column is named id but never receives data; its cells are drawn from the
        // class id in column 1, and its button is named advance.
        colInfo = new ColumnInfo("id", 8);
        columns.addElement(colInfo);
        headers.addElement(new ColumnInfo("Advanced", 8));

        try {

			// Now step through all the servers
			XmlNode childNode;

			XmlNode serverNode = rootNode.findConfig("SERVER");
			Iterator siter = serverNode.iterate();
			while (siter.hasNext())
			{
                childNode = (XmlNode) siter.next();
                boolean insltype= false;
                // flag is reset for each child, and issame marks a class whose raw docroot is
                // exactly $docroot.
                flag = 0;
                int issame = 0;

				// Only VSCLASS children add a row, and each one appends exactly one value to
				// columns 0, 1 and 2, which keeps their row counts equal.
				if (childNode.getName().equals("VSCLASS"))
				{
					colInfo = (ColumnInfo) columns.elementAt(0);
					colInfo.setNextData("noaction");
					colInfo = (ColumnInfo) columns.elementAt(1);
					colInfo.setNextData(childNode.getString("id", ""));
					
                    // A missing id falls back to the string "null" here but to the empty string in
                    // column 1.
                    String docroot = AdminConfig.getDocroot(sRoot, childNode.getString("id", "null"), request);
                    int pos = docroot.indexOf("$");
                    
                    if(docroot.equals("$docroot"))
                        issame = 1;
					
                    Iterator ite = childNode.iterate("VARS");
					if(ite.hasNext())
					{
                        insltype = true;

                    }
                    // A docroot containing $ is resolved through DocRootBean only when the class
                    // has VARS children; otherwise the raw text, $ included, is shown. When
                    // resolving applies, the resolved text is what appears in the field.
                    if((pos != -1) && (insltype))
                    {
                        String resolved = DocRootBean.evaluateDocroot("",childNode.getString("id", "null"),docroot,serverNode);
                        if(issame == 1)
                        {
                            colInfo = (ColumnInfo) columns.elementAt(2);
                            colInfo.setNextData(resolved);
                            
                        }
                        else
                        {
                            String strToShow = resolved;
                            colInfo = (ColumnInfo) columns.elementAt(2);
                            colInfo.setNextData(strToShow);
                        }
                    }
                    else
                    {
                        colInfo = (ColumnInfo) columns.elementAt(2);
                        colInfo.setNextData(docroot);
                    }
				}
			}
			
        	// Page output starts only after all data is gathered, so a config error aborts this
        	// method before it prints any HTML.
        	out.println("<html>");
        	out.println("<head><title>Class of Virutal Servers Table</title></head>");
			out.println("<SCRIPT language = \"Javascript\">");
			// The generated validate() asks for confirmation when any Option menu has delete
			// selected, and it cancels the submit if the user declines.
			out.println("function validate()");
			out.println("{");
			out.println("\tvar regExp = /^\\s*[A-Za-z]+[A-Za-z0-9_]*\\s*$/;");
			out.println("   var regExps = /[\\s\\t\\n\\r]*$/;");
			out.println("\tvar theOpt = document.editcovs.Option;");
			out.println("\tfor( var j = 0;j < theOpt.length; j++)");
			out.println("\t{");
			out.println("\t\tif(theOpt[j][theOpt[j].selectedIndex].value ==\"delete\")");
			out.println("\t\t{");
			out.println("   \t\tif (confirm(\"Are you sure you want to delete?\"))");
			out.println("           \t\treturn true;");
			out.println("   \t\telse return false;");
			out.println("\t\t}");
			out.println("\t}");
			out.println("   return true;");
			out.println("}");
			out.println("</SCRIPT>");

			out.println("<BODY BGCOLOR=\"#ffffff\" LINK=\"#666699\" VLINK=\"#666699\" ALINK=\"#333366\" >");
		    out.println("<FONT SIZE=\"3\" FACE=\"PrimaSans BT, Verdana, sans-serif\">");
		    out.println("<TABLE BORDER=\"0\" BGCOLOR=\"#9999cc\" CELLPADDING=\"5\" CELLSPACING=\"0\" WIDTH=\"100%\">");
		    out.println("<TR>");
		    out.println("<TD NOWRAP><BR><FONT FACE=\"PrimaSans BT, Verdana, sans-serif\" SIZE=\"3\" COLOR=\"white\"><B>Class of Virtual Servers</B></FONT></TD>");
		    out.println("</TR>");
		    out.println("</TABLE>");
		    out.println("<P>");
		
    		out.println("<SCRIPT LANGUAGE=\"JavaScript\">");
			out.println("function pop_up(url) {");
			out.println("popup = window.open(url, 'ssl2edit', 'scrollbars=1,resizable=1,width=500,height=425')");
			out.println("}");
			out.println("</SCRIPT>");
			// Posts back to this servlet; the hidden INSTANCE_NAME field carries the instance name
			// from AdminConfig.
			out.println("<form method=POST ACTION=\"editcovs\" name=\"editcovs\" onSubmit=\"return validate()\">");
			out.println("<input TYPE=\"hidden\" NAME=\"INSTANCE_NAME\" VALUE=\"" + escapeHtml(getServerInstanceName(request)) + "\">");
			out.println("<table width=50% border=1>");

			// Generate the table headers
			out.println("<tr>");
			for (int j = 0; j < headers.size(); j++)
			{
				colInfo = (ColumnInfo) headers.elementAt(j);
				out.println("<TH BGCOLOR=\"#9999cc\" NOWRAP> <FONT FACE=\"PrimaSans BT, Verdana, sans-serif\" COLOR=\"white\" SIZE=\"3\">");
				out.println("<B><CENTER>");
				out.println(colInfo.getName());
				out.println("</B></CENTER></font></tH>");
			}
			out.println("</tr>");
			colInfo = (ColumnInfo) columns.elementAt(0);

			// The row count comes from column 0, which got one entry per VSCLASS.
			int rows = colInfo.getNumberOfRows();

			// Loop over all rows

			for (int l = 0; l < rows; l++)
			{
				out.println("<tr>");

				//Now do each column for this row
				for (int n = 0; n < columns.size(); n++)
				{
					colInfo = (ColumnInfo) columns.elementAt(n);
					// temRow is the class id of the current row, used for the in-use check and for
					// the Advanced link.
					ColumnInfo cinfo = (ColumnInfo) columns.elementAt(1);
					String temRow = cinfo.getData(l);
					boolean isused = false;
					// isused becomes true when any virtual server of this class is among the
					// default virtual servers gathered at the start, and such a class is not
					// offered for deletion. It is recomputed for every column of the row.
					String[] usedvss = VSBean.getAllVS(temRow);
					for(int oi=0;oi<usedvss.length;oi++)
					{
						for(int mi=0;mi<defaultVss.length;mi++)
						{
							if(usedvss[oi].equals(defaultVss[mi]))
							{
								isused = true;
								break;
							}
						}
						if(isused == true)
							break;
					}
					if (n == 1)
					{
						out.println("<TD NOWRAP> <FONT FACE=\"PrimaSans BT, Verdana, sans-serif\" SIZE=\"3\">");
						out.println(escapeHtml(colInfo.getData(l)));
						// The id is both shown and posted in a hidden field, so postExecute gets
						// one id per row in table order.
						out.println("<input TYPE=\"hidden\" NAME=\"" + colInfo.getName() + "\" SIZE=\"" + (1 + colInfo.getColumnWidth()) + "\" VALUE=\"" + escapeHtml(colInfo.getData(l)) + "\">");
					}
                    else if (n == 2)
					{
						out.println("<TD NOWRAP> <FONT FACE=\"PrimaSans BT, Verdana, sans-serif\" SIZE=\"3\">");
						out.println("<input TYPE=\"text\" NAME=\"" + colInfo.getName() + "\" SIZE=\"" + (1 + colInfo.getColumnWidth()) + "\" VALUE=\"" + escapeHtml(colInfo.getData(l)) + "\">");
					}
					else if( n == 3)
					{
						out.println("<TD NOWRAP> <FONT FACE=\"PrimaSans BT, Verdana, sans-serif\" SIZE=\"3\">");
						// The id is URL-encoded for the query string, then HTML-escaped because it
						// sits inside an attribute; for example, a b becomes a+b.
						out.println("<INPUT TYPE=\"button\" NAME=\"advance\" VALUE=\"Advanced\" ONCLICK=\"pop_up('classeditcgi?id=" + escapeHtml(URLEncoder.encode(String.valueOf(temRow), "UTF-8")) +"')\">");			
					}
					else
					{
						out.println("<TD NOWRAP> <FONT FACE=\"PrimaSans BT, Verdana, sans-serif\" SIZE=\"3\">");
						out.println("<select NAME=\"" + colInfo.getName() + "\">");
						out.println("<option value=\"edit\"> Edit");
						// Delete appears only when more than one class exists and the class is not
						// in use, so with a single class row the menu offers just Edit.
						if((rows > 1) && (isused == false))
							out.println("<option value=\"delete\"> Delete");
						out.println("</select>");
					}
					out.println("</FONT></td>");
				}
				out.println("</tr>");
			}

			out.println("</table>"); // End the table
			sendFooter("editcovs");
			out.println("</form>");
			out.println("</body>");
			out.println("</html>");
			return;

		}
		catch (Throwable e) {
			throw new ServletException(e.toString());
		}
	}

	/**
	 * Supplies the value written into the hidden INSTANCE_NAME field.
	 */
	private String getServerInstanceName(HttpServletRequest request) {
		String serverName = AdminConfig.getInstanceName(request);
		return serverName;
	}

	/**
	 * Returns null for null input. It escapes the five characters that could break element text or
	 * a quoted attribute, so a"b<c becomes a&quot;b&lt;c.
	 */
	private static String escapeHtml(String s) {
		if (s == null)
			return null;
		StringBuffer sb = new StringBuffer(s.length());
		for (int k = 0; k < s.length(); k++) {
			char c = s.charAt(k);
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
	
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}

	//post execute handles the incoming data from the form
	protected void postExecute(HttpSession session, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		//get the configuration
		try {
			// Reloads the configuration so that edits apply to the tree as stored now, not to the
			// one read when the form was built.
			rootNode = AdminConfig.getInstance(sRoot, request);
        }
        catch (Throwable e) {
            throw new ServletException(e.toString());
		}
		
		XmlNode serverNode = rootNode.findConfig("SERVER");

		response.setContentType("text/html");
		out = response.getWriter();
		request.getInputStream();
		request.getContentLength();

		//Hidden fields
		String[] option = request.getParameterValues("Option");
		// option, id and docroot arrive in table order, one element per row, so index j pairs
		// them; the loop length comes from id.
		String[] id = request.getParameterValues("id");
        String[] docroot = request.getParameterValues("docroot");

		for (int j = 0; j < id.length; j++) {

            // The stored docroot is read before any change and evaluated as the table shows it,
            // so an unchanged entry can be skipped below.
            String olddocroot = AdminConfig.getDocroot(sRoot, id[j], request);
            olddocroot = DocRootBean.evaluateDocroot("",id[j],olddocroot,serverNode);

            //now the rest
            if (!option[j].equals("edit"))
			{
                //perform deletion of the first matching class
                Iterator ite = serverNode.iterate( "VSCLASS" );
                XmlNode dchildNode;
                // Any option other than edit deletes: the first VSCLASS whose id matches is
                // removed, and the break stops iterating once the child list has changed.
                while (ite.hasNext())
                {
                    dchildNode = (XmlNode) ite.next();
                    
                    if (dchildNode.getString("id", null).equals(id[j]))
                    {
                        serverNode.removeChild(dchildNode);
                        break;
					}
				}
			}
			else
			{
                
				// A docroot is written only when the trimmed input is non-empty and differs from
				// the evaluated stored value. For example, a stored $docroot that evaluates to
				// /web/docs and is submitted unchanged as /web/docs causes no write, and a blank
				// field leaves the value as it is.
				if (!docroot[j].trim().equals("") && !docroot[j].trim().equals(olddocroot.trim()))
                {
                    ClassInfoBean.setDocroot(sRoot,id[j],docroot[j].trim(), request);
                }
			}
		}

		// All deletions and docroot changes are written in one step after the loop, and then the
		// success message links back to editcovs.
		writeToXmlFile(rootNode.findConfig("SERVER"),request);
        returnSuccess(AdminConfig.getMessage(sRoot, "SuccessEditCOVS1"), "editcovs");
        return;
    }
    /**
     * Names the same editcovs target used by the footer and the success page.
     */
    public String returnErrorString() {
        return "editcovs";
    }
}
