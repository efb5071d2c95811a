/*
 * Serves a page for viewing and changing the listen sockets under the SERVER node of the server
 * configuration. On GET it copies each LS node's attributes into per-column ColumnInfo lists, then
 * writes an HTML form with one row per socket and a JavaScript validator that runs on submit. On
 * POST it reads the same field names back as parallel arrays and applies each row's edit, add or
 * delete through LSInfoBean. It then sets the Security variable through MagObj and writes the
 * SERVER node back with writeToXmlFile. The servlet fields rootNode and out are reassigned at the
 * start of each request and used for the rest of it.
 */
import com.iplanet.iws.admin.beans.AdminConfig;
import com.iplanet.iws.admin.beans.AdminConstants;
import com.iplanet.iws.admin.beans.LSInfoBean;
import com.iplanet.iws.admin.beans.MagObj;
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

public class EditLS extends AdminServlet implements AdminConstants
{

	String id = null;
	String ip = null;
	String port = null;

	// Root node of the server configuration
	XmlNode rootNode;

	// The pixel size for each character in the HTML document
	private final static int PIXELS_PER_CHAR = 4;

	// Encode a value for HTML text and attribute content
	private static String escapeHtml(String s)
	{
		// A null input returns null rather than an empty string, and the HTML is then printed as
		// the text "null".
		if (s == null)
			return null;
		// Each of the five special characters becomes an entity and every other character is
		// copied unchanged. For example, a<b&"c" becomes a&lt;b&amp;&quot;c&quot;.
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}


	// On an HTTP get request, retrieve the list of LS's from the XML document
	// and create the displayable HTML form from it.
	protected void getExecute(HttpSession session, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		// Holds one ColumnInfo per table column. Each one's name is both the LS attribute it shows
		// and the form field name that postExecute reads back with getParameterValues.
		Vector data = new Vector(20);

		// The column headers displayed in the HTML
		Vector column = new Vector(20);

		try {
			// rootNode is an instance field, so it is loaded again here on every request before
			// anything reads it. Any failure while loading is rethrown as a ServletException that
			// carries only the exception's text.
			rootNode = AdminConfig.getInstance(sRoot, request);
		} catch (Throwable e) {
			throw new ServletException(e.toString());
		}

		response.setContentType("text/html");
		out = response.getWriter();

		// The data and column entries are added in matching pairs, and the row loop below chooses
		// each cell's widget by position (0 Action, 1 id, 2 ip, 3 port, 4 security, 5 acceptor
		// threads, 6 Groups button). Reordering these lines changes which widget each column gets.
		data.addElement(new ColumnInfo("Action", 8));
		column.addElement(new ColumnInfo("Action", 8));
		data.addElement(new ColumnInfo("id", 4));
		column.addElement(new ColumnInfo("ID", 4));
		data.addElement(new ColumnInfo("ip", 8));
		column.addElement(new ColumnInfo("IP", 8));
		data.addElement(new ColumnInfo("port", 3));
		column.addElement(new ColumnInfo("Port", 3));
		data.addElement(new ColumnInfo("security", 2));
		column.addElement(new ColumnInfo("Security", 2));
		data.addElement(new ColumnInfo("acceptorthreads", 4));
		column.addElement(new ColumnInfo("Acceptors ", 4));
		// The seventh data column is named id but is never filled. Its cell is drawn from the id
		// column at index 1.
		data.addElement(new ColumnInfo("id", 8));
		column.addElement(new ColumnInfo("Advanced", 8));

        try {
	
	    XmlNode serverNode = rootNode.findConfig("SERVER");
	    // This is the id of the legacy listen socket, or null when the attribute is absent. Its
	    // row is offered no Delete option in the form.
	    String legacyls = serverNode.getString("legacyls", null);
	    // legacy_name stays empty when no LS id matches legacyls, and then every row with a
	    // non-empty id is offered Delete.
	    String legacy_name = "";

     	// Each LS node adds exactly one value to each of columns 0 to 5, so those columns stay the
     	// same length. Row d of every column therefore refers to the same socket.
     	Iterator it = serverNode.iterate("LS");
	    while (it.hasNext()) {

	        // The Action column always gets the placeholder noaction, because the select drawn for
	        // that column ignores the stored value.
	        XmlNode ls_node = (XmlNode)it.next();
	    
	    	((ColumnInfo)data.elementAt(0)).setNextData("noaction");
            ((ColumnInfo)data.elementAt(1)).setNextData(ls_node.getString("id", null));
	    	((ColumnInfo)data.elementAt(2)).setNextData(ls_node.getString("ip", null));
	    	((ColumnInfo)data.elementAt(3)).setNextData(ls_node.getString("port",null));
	    	((ColumnInfo)data.elementAt(4)).setNextData(ls_node.getString("security",null));
	    	((ColumnInfo)data.elementAt(5)).setNextData(ls_node.getString("acceptorthreads",null));

	    	/* find out the id of legacy listen socket */
	    	if ((ls_node.getString("id",null)).equals(legacyls)) {
		    	// An LS node without an id makes the equals call above throw, and the outer catch
		    	// turns that into a ServletException.
		    	legacy_name = ls_node.getString("id","");
			}
        }

		// HTML part
		out.println("<html>");
        out.println("<head><title>Network Settings</title></head>");
        out.println("</head>");
		out.println("<SCRIPT language = \"Javascript\">");
		out.println("function pop_up(url) {");
		out.println("popup = window.open(url,'ssl2edit','scrollbars=1,resizable=1,width=500,height=425')");
		out.println("}");

		/* Client side validation of the listen socket rows before submitting */
		out.println("function validate()");
		out.println("{");
		out.println("    var actionValue = document.editls.Action;");
		out.println("    var idValue = document.editls.id;");
		out.println("    var ipValue = document.editls.ip;");
		out.println("    var portValue = document.editls.port;");
		out.println("    var secValue = null;");
		out.println("    var secDefaultValue = null;");
		out.println("    var acptValue = document.editls.acceptorthreads;");
		out.println("    var confirmDelete = false;");
		out.println("");
		// The first branch handles the form fields as single elements, and the else branch indexes
		// them as collections of same-named fields, one per row.
		out.println("if ( actionValue.length == 1 )");
		out.println("{");
		out.println("       for (var i = 0; i < document.editls.security.length; i++) {");
		out.println("           if (document.editls.security.options[i].selected == true) {");
		out.println("               secValue = document.editls.security.options[i].text;");
		out.println("           }");
		out.println("           if (document.editls.security.options[i].defaultSelected == true) {");
		out.println("               secDefaultValue = document.editls.security.options[i].text;");
		out.println("           }");
		out.println("       }");
		// Row values are checked only when some field is non-blank or the security choice differs
		// from its default. Right after this block the same four checks run again without that
		// condition.
		out.println("\tif (!( isEmpty(idValue.value) && isEmpty(ipValue.value) && isEmpty(portValue.value) &&");
		out.println("\t\t isEmpty(acptValue.value) && ");
		out.println("\t\t ( secValue == secDefaultValue) ))");
		out.println("\t{");
		out.println("\t\tif ( !isValidId(idValue.value) )");
		out.println("\t\t{");
		out.println("\t\t\talert(\"\\\"\" + idValue.value + \"\\\"\" + \" is not a valid listen socket id\");");
		out.println("\t\t\treturn false;");
		out.println("\t\t}");
		out.println("\t\telse if ( !isValidIpAddress(ipValue.value) )");
		out.println("\t\t{");
		out.println("\t\t\talert( \"\\\"\"  + ipValue.value   + \"\\\"\"+ \" is not a valid IP address\");");
		out.println("\t\t\treturn false;");
		out.println("\t\t}");
		out.println("\t\telse if ( !isValidPort(portValue.value) )");
		out.println("\t\t{");
		out.println("\t\t\talert(\"\\\"\" + portValue.value +\"\\\"\" +  \" is not a valid port\");");
		out.println("\t\t\treturn false;");
		out.println("\t\t}");
		out.println("\t\telse if ( !isValidAcptThrd(acptValue.value) )");
		out.println("\t\t{");
		out.println("\t\t\talert(\"\\\"\" + acptValue.value +\"\\\"\" +  \" is not a valid accept thread value\");");
		out.println("\t\t\treturn false;");
		out.println("\t\t}");
		out.println("\t}");
		out.println("\t\tif ( !isValidId(idValue.value) )");
		out.println("\t\t{");
		out.println("\t\t\talert(\"\\\"\" + idValue.value + \"\\\"\" + \" is not a valid listen socket id\");");
		out.println("\t\t\treturn false;");
		out.println("\t\t}");
		out.println("\t\telse if ( !isValidIpAddress(ipValue.value) )");
		out.println("\t\t{");
		out.println("\t\t\talert(\"\\\"\" + ipValue.value + \"\\\"\" + \" is not a valid IP address\");");
		out.println("\t\t\treturn false;");
		out.println("\t\t}");
		out.println("\t\telse if ( !isValidPort(portValue.value) )");
		out.println("\t\t{");
		out.println("\t\t\talert(\"\\\"\" + portValue.value + \"\\\"\" + \" is not a valid port\");");
		out.println("\t\t\treturn false;");
		out.println("\t\t}");
		out.println("\t\telse if ( !isValidAcptThrd(acptValue.value) )");
		out.println("\t\t{");
		out.println("\t\t\talert(\"\\\"\" + acptValue.value + \"\\\"\" + \" is not a valid accept thread value\");");
		out.println("\t\t\treturn false;");
		out.println("\t\t}");
		out.println("\t\telse if (actionValue[actionValue.selectedIndex].value == \"delete\")");
		out.println("\t\t{");
		out.println("\t\t\t    if ( !confirmDelete ) confirmDelete = true;");
		out.println("\t\t}");
		out.println("\tif (confirmDelete)");
		out.println("\t{");
		out.println("\t    if (confirm(\"Are you sure you want to delete?\"))");
		out.println("\t        return true;");
		out.println("\t    else return false;");
		out.println("\t}");
		out.println("\treturn true;");
		out.println("}");
		out.println("else");
		out.println("{");
		// In the collection branch only row 0 may be left entirely blank with the default
		// security. Rows 1 and up are always validated by the loop further down.
		out.println("    for (var i = 0; i < (document.editls.security)[0].length; i++) {");
		out.println("        if ((document.editls.security)[0].options[i].selected == true) {");
		out.println("            secValue = (document.editls.security)[0].options[i].text;");
		out.println("        }");
		out.println("        if ((document.editls.security)[0].options[i].defaultSelected == true) {");
		out.println("            secDefaultValue = (document.editls.security)[0].options[i].text;");
		out.println("        }");
		out.println("    }");
		out.println("\tif (!( isEmpty(idValue[0].value) && isEmpty(ipValue[0].value) && isEmpty(portValue[0].value) &&");
		out.println("\t\t isEmpty(acptValue[0].value) && ");
		out.println("\t\t ( secValue == secDefaultValue) ))");
		out.println("\t{");
		out.println("\t\tif ( !isValidId(idValue[0].value) )");
		out.println("\t\t{");
		out.println("\t\t\talert(\"\\\"\" + idValue[0].value + \"\\\"\" + \" is not a valid listen socket id\");");
		out.println("\t\t\treturn false;");
		out.println("\t\t}");
		out.println("\t\telse if ( !isValidIpAddress(ipValue[0].value) )");
		out.println("\t\t{");
		out.println("\t\t\talert( \"\\\"\"  + ipValue[0].value   + \"\\\"\"+ \" is not a valid IP address\");");
		out.println("\t\t\treturn false;");
		out.println("\t\t}");
		out.println("\t\telse if ( !isValidPort(portValue[0].value) )");
		out.println("\t\t{");
		out.println("\t\t\talert(\"\\\"\" + portValue[0].value +\"\\\"\" +  \" is not a valid port\");");
		out.println("\t\t\treturn false;");
		out.println("\t\t}");
		out.println("\t\telse if ( !isValidAcptThrd(acptValue[0].value) )");
		out.println("\t\t{");
		out.println("\t\t\talert(\"\\\"\" + acptValue[0].value +\"\\\"\" +  \" is not a valid accept thread value\");");
		out.println("\t\t\treturn false;");
		out.println("\t\t}");
		out.println("\t}");
		// The loop is bounded by the number of port fields, so it relies on every row having one
		// field of each name.
		out.println("\tfor ( var i=1; i<portValue.length; i++ )");
		out.println("\t{");
		out.println("\t\tif ( !isValidId(idValue[i].value) )");
		out.println("\t\t{");
		out.println("\t\t\talert(\"\\\"\" + idValue[i].value + \"\\\"\" + \" is not a valid listen socket id\");");
		out.println("\t\t\treturn false;");
		out.println("\t\t}");
		out.println("\t\telse if ( !isValidIpAddress(ipValue[i].value) )");
		out.println("\t\t{");
		out.println("\t\t\talert(\"\\\"\" + ipValue[i].value + \"\\\"\" + \" is not a valid IP address\");");
		out.println("\t\t\treturn false;");
		out.println("\t\t}");
		out.println("\t\telse if ( !isValidPort(portValue[i].value) )");
		out.println("\t\t{");
		out.println("\t\t\talert(\"\\\"\" + portValue[i].value + \"\\\"\" + \" is not a valid port\");");
		out.println("\t\t\treturn false;");
		out.println("\t\t}");
		out.println("\t\telse if ( !isValidAcptThrd(acptValue[i].value) )");
		out.println("\t\t{");
		out.println("\t\t\talert(\"\\\"\" + acptValue[i].value + \"\\\"\" + \" is not a valid accept thread value\");");
		out.println("\t\t\treturn false;");
		out.println("\t\t}");
		out.println("\t\telse if (actionValue[i][actionValue[i].selectedIndex].value == \"delete\")");
		out.println("\t\t{");
		out.println("\t\t\t    if ( !confirmDelete ) confirmDelete = true;");
		out.println("\t\t}");
		out.println("\t}");
		out.println("\tif (confirmDelete)");
		out.println("\t{");
		out.println("\t    if (confirm(\"Are you sure you want to delete?\"))");
		out.println("\t        return true;");
		out.println("\t    else return false;");
		out.println("\t}");
		out.println("\treturn true;");
		out.println("}");
		out.println("}");
		out.println("");
		// A leading + or - is allowed, but a lone sign is rejected. For example, "+80" passes and
		// "-" fails. An empty string returns true because the loop never runs.
		out.println("function isNumber(s)");
		out.println("{");
		out.println("    var number=\"0123456789\";");
		out.println("    var flag = true ;");
		out.println("    for (i = 0; i < s.length; i++)");
		out.println("    {");
		out.println("        c = s.charAt(i);");
		out.println("        if (i==0 && ( (c == '-')  ||  (c == '+' )) )");
		out.println("        {");
		out.println("            if (s.length == 1)");
		out.println("            flag = false;");
		out.println("        }");
		out.println("        else");
		out.println("        {");
		out.println("            if (number.indexOf(c) == -1)");
		out.println("            flag = false;");
		out.println("        }");
		out.println("    }");
		out.println("    return flag;");
		out.println("}");
		out.println("");
		// Returns true when the string has no non-whitespace character, so "   " counts as empty.
		out.println("function isEmpty(s)");
		out.println("{");
		out.println("    var nonSpaceRegExp = /\\S+/;");
		out.println("    if (s.match(nonSpaceRegExp)) return false;");
		out.println("    else return true;");
		out.println("}");
		out.println("");
		// Removes only space characters from both ends, not tabs. The ip, port and acceptor thread
		// inputs call it from onChange.
		out.println("function stripSpaces(textElement) {");
		out.println("    x = textElement.value;");
		out.println("    while (x.substring(0,1) == ' ') x = x.substring(1);");
		out.println("    while (x.substring(x.length-1,x.length) == ' ') x = x.substring(0,x.length-1);");
		out.println("    textElement.value = x;");
		out.println("}");
		out.println("function isDigit (c)");
		out.println("{");
		out.println("\treturn ((c >= \"0\") && (c <= \"9\"))");
		out.println("}");
		out.println("");
		// Counting starts at index 1, so a match in the first character is not counted. For
		// example, "::1" gives 1, not 2.
		out.println("function noofOccurences(c, s)");
		out.println("{");
		out.println("\tcount = 0;");
		out.println("    for (i = 1; i < s.length; i++)");
		out.println("    {");
		out.println("        if (s.charAt(i) == c)");
		out.println("        count++;");
		out.println("    }");
		out.println("    return(count);");
		out.println("}");
		out.println("");
		out.println("function isInteger (s)");
		out.println("{");
		out.println("\tvar i;");
		out.println("    if (isEmpty(s))");
		out.println("        if (isInteger.arguments.length == 1) return defaultEmptyOK;");
		out.println("    else return (isInteger.arguments[1] == true);");
		out.println("    for (i = 1; i < s.length; i++)");
		out.println("    {");
		out.println("        var c = s.charAt(i);");
		out.println("        if (!isDigit(c)) return false;");
		out.println("    }");
		out.println("    return true;");
		out.println("}");
		out.println("");
		out.println("function isValidId(s)");
		out.println("{");
		out.println("    if ( isEmpty(s) )");
		out.println("\t{");
		out.println("\t\talert(\"Listen Socket Id is empty\");");
		out.println("\t\treturn false;");
		out.println("\t}");
		out.println("\treturn true;");
		out.println("}");
		out.println("");
		// Finds the first "::" and looks for another in the rest of the string. A remainder
		// shorter than two characters stops the search. For example, "1::2::3" leaves "2::3" and
		// returns true, while "1::" returns false.
		out.println("function hasMoreThanOneDoubleColon(s)");
		out.println("{");
		out.println("\tif ( s == \":::\" )");
		out.println("\t\treturn true;");
		out.println("    index = s.indexOf(\"::\");");
		out.println("\tif ( index >= 0 )");
		out.println("\t{");
		out.println("\t\ts1 = s.substring(index + 2, s.length);");
		out.println("\t\tif ( s1.length < 2 )");
		out.println("\t\t\treturn false;");
		out.println("\t\tif ( s1.indexOf(\"::\") >= 0 )");
		out.println("\t\t\treturn true;");
		out.println("\t}");
		out.println("\treturn false;");
		out.println("}");
		// Splits on ':' and accepts each piece that is 1 to 4 hex digits or blank. The blank
		// pieces allow the empty groups that "::" produces. For example, "fe80::1" splits into
		// "fe80", "" and "1", all accepted.
		out.println("function isIpv6HexSequence(s)");
		out.println("{");
		out.println("\thex4Digit = /^[A-Fa-f0-9]{1,4}$/;");
		out.println("\tblank = /^\\s*$/;");
		out.println("    hex4List = s.split(\":\");");
		out.println("\tfor ( var i=0; i < hex4List.length; i++ )");
		out.println("\t{");
		out.println("\t\tif ( !hex4List[i].match(hex4Digit) && !hex4List[i].match(blank) )");
		out.println("\t\t\treturn false;");
		out.println("\t}");
		out.println("\treturn true;");
		out.println("}");
		out.println("function isValidIpv6AddressWithMixedIpv4(s)");
		out.println("{");
		out.println("    index = s.lastIndexOf(':');");
		out.println("\tipv6Part = s.substring(0, index);");
		out.println("\tipv4Part = s.substring(index+1, s.length);");
		out.println("    var ipv4 = /[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}/;");
		out.println("\tif ( !ipv4Part.match(ipv4) )");
		out.println("\t\treturn false;");
		out.println("\tif ( noofOccurences(':', ipv6Part) > 6 )");
		out.println("\t\treturn false;");
		out.println("\tif ( isIpv6HexSequence(ipv6Part) )");
		out.println("\t\treturn true;");
		out.println("    return false;");
		out.println("}");
		out.println("function isValidIpv6AddressNotMixedWithIpv4(s)");
		out.println("{");
		// When the hex check fails, the function falls through without returning a value. The
		// result is then falsy, so the address is rejected.
		out.println("\tif ( noofOccurences(':', s) > 7 )");
		out.println("\t\treturn false;");
		out.println("\tif ( isIpv6HexSequence(s) )");
		out.println("\t\treturn true;");
		out.println("}");
		// A lone "::" is accepted first. A value with both ':' and '.' is treated as IPv6 with an
		// embedded IPv4 tail, and a value with ':' only is treated as pure IPv6.
		out.println("function isValidIpv6Address(s)");
		out.println("{");
		out.println("\tif ( s == \"::\")");
		out.println("\t\treturn true;");
		out.println("\tif ( hasMoreThanOneDoubleColon(s) )");
		out.println("\t\treturn false;");
		out.println("    if ( ( s.indexOf(\":\") >= 0 ) && ( s.indexOf(\".\") >= 0 ) )");
		out.println("\t\treturn(isValidIpv6AddressWithMixedIpv4(s));");
		out.println("    if ( s.indexOf(\":\") >= 0 )");
		out.println("\t\treturn(isValidIpv6AddressNotMixedWithIpv4(s));");
		out.println("    return false;");
		out.println("}");
		out.println("function isValidIpAddress(s)");
		out.println("{");
		// Neither pattern is anchored, so a match anywhere in the value is enough. The IPv6 checks
		// run only when both of these fail.
		out.println("    var ipv4 = /[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}/;");
		out.println("\tvar any = /(INADDR_ANY)|(ANY)|(any)/;");
		out.println("\tif (s.match(any))");
		out.println("\t\treturn true;");
		out.println("\tif (s.match(ipv4))");
		out.println("\t\treturn true;");
		out.println("\treturn(isValidIpv6Address(s));");
		out.println("}");
		out.println("function isValidPort(s)");
		out.println("{");
		out.println("    if ( isEmpty(s) )");
		out.println("\t{");
		out.println("\t\talert(\"Port Number is empty\");");
		out.println("\t\treturn false;");
		out.println("\t}");
		out.println("\telse if (!isNumber(s))");
		out.println("\t{");
		out.println("\t\talert(\"Port Number should be number\");");
		out.println("\t\treturn false;");
		out.println("\t}");
		// s is still a string here, and JavaScript converts it to a number for these comparisons.
		// For example, "70000" fails the upper bound of 65535.
		out.println("\telse if (s < 0)");
		out.println("\t{");
		out.println("\t\talert(\"Port Number should be a positive number\");");
		out.println("\t\treturn false;");
		out.println("\t}");
		out.println("\telse if (s > 65535)");
		out.println("\t{");
		out.println("\t\talert(\"Invalid Port Number\");");
		out.println("\t\treturn false;");
		out.println("\t}");
		out.println("\treturn true;");
		out.println("}");
		out.println("");
		out.println("function isValidAcptThrd(s)");
		out.println("{");
		out.println("    if ( isEmpty(s) )");
		out.println("\t{");
		out.println("\t\talert(\"Accept Threads is empty\");");
		out.println("\t\treturn false;");
		out.println("\t}");
		out.println("    else if (!isNumber(s))");
		out.println("    {");
		out.println("        alert(\"Value of  number of Threads should be positive  number greater than 0 \");");
		out.println("        return false;");
		out.println("    }");
		// After the isNumber check, "0" and negative values like "-2" fail this bound, so the
		// count must be at least 1.
		out.println("    else if (s < 1)");
		out.println("    {");
		out.println("        alert(\"Value of  number of Threads should be positive  number greater than 0\");");
		out.println("        return false;");
		out.println("    }");
		out.println("\treturn true;");
		out.println("}");
		out.println("");
		out.println("function isValidServerName(s)");
		out.println("{");
		out.println("    var serverRegExp = /^\\s*[-A-Za-z]+[A-Za-z0-9_\\.]*\\s*$/;");
		out.println("    if ( isEmpty(s) )");
		out.println("\t{");
		out.println("\t\talert(\"Server Name is empty\");");
		out.println("\t\treturn false;");
		out.println("\t}");
		out.println("    else if (!s.match(serverRegExp))");
		out.println("\t{");
		out.println("\t\talert(\"Invalid Server Name \");");
		out.println("\t\treturn false;");
		out.println("\t}");
		out.println("\treturn true;");
		out.println("}");
		out.println("");
		out.println("</SCRIPT>");
		out.println("<BODY BGCOLOR=\"#ffffff\" LINK=\"#666699\" VLINK=\"#666699\" ALINK=\"#333366\" >");
        out.println("<FONT SIZE=\"3\" FACE=\"PrimaSans BT, Verdana, sans-serif\">");

		// Create a blue bar header
        out.println("<TABLE BORDER=\"0\" BGCOLOR=\"#9999cc\" CELLPADDING=\"5\" CELLSPACING=\"0\" WIDTH=\"100%\">");
        out.println("<TR>");
        out.println("<TD NOWRAP><BR><FONT FACE=\"PrimaSans BT, Verdana, sans-serif\" " + "SIZE=\"3\" COLOR=\"white\"><B>Listen Sockets Table</B></FONT></TD>");
        out.println("</TR>");
        out.println("</TABLE>");
        out.println("<P>");

		// Create HTML form
		out.println("<form method=POST ACTION=\"editls\" name=\"editls\" onSubmit=\"return validate()\" >");
		// The instance name is written inside a quoted attribute, so it is HTML-escaped first.
		out.println("<input TYPE=\"hidden\" NAME=\"INSTANCE_NAME\" VALUE=\"" + escapeHtml(AdminConfig.getInstanceName(request)) + "\">");
  		out.println("<table width=50% border=1>");
  		out.println("<tr>");

		// Generate column names
		for (int counter = 0; counter < column.size(); counter++)
		{
			ColumnInfo colInfo = (ColumnInfo)column.elementAt(counter);
			out.println("<TH BGCOLOR=\"#9999cc\" NOWRAP> <FONT FACE=\"PrimaSans BT, Verdana, sans-serif\" COLOR=\"white\" SIZE=\"3\">");
			out.println("<B><CENTER>");
			out.println(colInfo.getName());
			out.println("</B></CENTER></font></tH>");
		}

		out.println("</tr>");

		// Loop through data
		int max = ((ColumnInfo)data.elementAt(0)).getNumberOfRows();
		for (int d = 0; d < max; d++)
		{
			out.println("<tr>");
			for (int counter = 0; counter < data.size(); counter++)
			{
				ColumnInfo curColInfo = (ColumnInfo)data.elementAt(counter);
				ColumnInfo idColumn = (ColumnInfo)data.elementAt(1);
				ColumnInfo securityColumn = (ColumnInfo)data.elementAt(4);
				String id = idColumn.getData(d);  // The id attribute for this row
				// The trim() call throws if a socket has no security attribute. That aborts the
				// page through the outer catch.
				String security = securityColumn.getData(d).trim(); // The security attribute for this row

				// Fill the html table
				if (counter == 4)
				{
					out.println("<TD NOWRAP> <FONT FACE=\"PrimaSans BT, Verdana, sans-serif\" SIZE=\"3\">");
					out.println("<select NAME=\"" + curColInfo.getName() + "\">");
					String securityList = curColInfo.getData(d);
					// Exactly one option is pre-selected when the stored value is on or off. Any
					// other value leaves neither selected, so the browser shows the first option.
					if (securityList.equals("on"))
						out.println("<option value=\"on\" SELECTED> On");
					else
						out.println("<option value=\"on\" > On");
					if (securityList.equals("off"))
						out.println("<option value=\"off\" SELECTED> Off");
					else
						out.println("<option value=\"off\" > Off");
					out.println("</select>");

					if ( security.equals("on")) {
						// The id is URL-encoded for the query string and then HTML-escaped,
						// because the href attribute is unquoted.
						out.println("<a href=../security?cmd=sec-list&ls=" + escapeHtml(URLEncoder.encode(id, "UTF-8")) + "> Attributes</a>");
					}
				} else if (counter == 1) {
					out.println("<TD NOWRAP> <FONT FACE=\"PrimaSans BT, Verdana, sans-serif\" SIZE=\"3\">" + escapeHtml(curColInfo.getData(d)));
					// The id is shown as plain text and sent back in a hidden field. postExecute
					// receives the id in the same row order as the other fields.
					out.println("<input TYPE=\"hidden\" NAME=\"" + curColInfo.getName() +"\" SIZE=\"4\" VALUE=\"" + escapeHtml(curColInfo.getData(d)) + "\">");
				} else if (counter == 2) {
					out.println("<TD NOWRAP> <FONT FACE=\"PrimaSans BT, Verdana, sans-serif\" SIZE=\"3\">");
					// Each MAXLENGTH limits what the browser accepts: 32 characters for the IP, 5
					// for the port and 3 for the acceptor thread count, so the highest count that
					// fits is 999.
					out.println("<input TYPE=\"text\" NAME=\"" + curColInfo.getName() +"\" SIZE=\"8\" MAXLENGTH=\"32\" VALUE=\"" + escapeHtml(curColInfo.getData(d)) + "\" onChange=stripSpaces(this)>" );
				} else if (counter == 3) {
					out.println("<TD NOWRAP> <FONT FACE=\"PrimaSans BT, Verdana, sans-serif\" SIZE=\"3\">");
					out.println("<input TYPE=\"text\" NAME=\"" + curColInfo.getName() + "\" SIZE=\"5\" MAXLENGTH=\"5\" VALUE=\"" + escapeHtml(curColInfo.getData(d)) + "\" onChange=stripSpaces(this)>");
				} else if (counter == 5) {
					out.println("<TD NOWRAP> <FONT FACE=\"PrimaSans BT, Verdana, sans-serif\" SIZE=\"3\">");
					out.println("<input TYPE=\"text\" NAME=\"" + curColInfo.getName() + "\" SIZE=\"3\" MAXLENGTH=\"3\" VALUE=\"" + escapeHtml(curColInfo.getData(d)) + "\" onChange=stripSpaces(this)>");
				}  else if (counter == 6) {
	        	        out.println("<TD NOWRAP> <FONT FACE=\"PrimaSans BT, Verdana, sans-serif\" SIZE=\"3\">");
		                // The id is URL-encoded and HTML-escaped before it goes into the
		                // JavaScript string inside the ONCLICK attribute.
		                out.println("<INPUT TYPE=\"button\" NAME=\"advance\" VALUE=\"Groups\" ONCLICK=\"pop_up('editcnx.jsp?lsid=" + escapeHtml(URLEncoder.encode(id, "UTF-8")) + "')\">");
				} else {
					out.println("<TD NOWRAP> <FONT FACE=\"PrimaSans BT, Verdana, sans-serif\" SIZE=\"3\">");
					out.println("<select NAME=\"" + curColInfo.getName() + "\">");
					out.println("<option value=\"edit\"> Edit");
					// The legacy socket's row offers only Edit, so it cannot be deleted from this
					// page.
					if ( !legacy_name.equals(id) ) {
						out.println("<option value=\"delete\"> Delete");
					}
					out.println("</select>");
				}
				out.println("</FONT></td>");
			}
			out.println("</tr>");
		}


		// Output last row of table
		out.println("</table>");

		// This value is posted back with the form. It is printed without quotes, so it must not
		// contain spaces.
		out.println("<input TYPE=\"hidden\" NAME=\"LAST_MODIFIED_TIME\" VALUE=" + AdminConfig.getXmlLastModified(sRoot, "server.xml", request) + ">");
		// The footer is written before the form closes, so anything it outputs is part of the
		// posted form.
		sendFooter("editls");

		out.println("</form>");
      	out.println("</body>");
      	out.println("</html>");

        } catch (Throwable e) {
	    // Any failure during page output, including a null pointer from a malformed LS node,
	    // surfaces as a ServletException.
	    throw new ServletException(e.toString());
        }
	}

	// Initialize the servlet
	public void init(ServletConfig config) throws ServletException
	{
        // init only passes the config to AdminServlet and sets up nothing of its own.
        super.init(config);
	}

	// Apply the posted listen socket changes and write them to the XML file
	protected void postExecute(HttpSession session, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		// 1: security on, 0: security off, -1: added socket without security (setting left unchanged)
		int secLevel = 0;

		response.setContentType("text/html");
		out = response.getWriter();
		// str is the page shown after an error or success. It switches to createLS.jsp once any
		// row is an add.
		String str="editls";

		try {
			rootNode = AdminConfig.getInstance(sRoot, request);
		} catch (Throwable e) {
			throw new ServletException(e.toString());
		}

		rootNode.findConfig("SERVER");

		// All the parameters that were posted sent
		String action[] = request.getParameterValues("Action");
		// These are parallel arrays indexed by row. The loop below is bounded by id.length, so
		// each other array a row uses must have at least as many entries.
		String id[] = request.getParameterValues("id");
		String ip[] = request.getParameterValues("ip");
		String port[] = request.getParameterValues("port");
		String security[] = request.getParameterValues("security");
		String acceptorthreads[] = request.getParameterValues("acceptorthreads");
		// Only the add action reads servername and defaultvs. The form built by getExecute sends
		// neither field.
		String servername[] = request.getParameterValues("servername");
		String defaultvs[] = request.getParameterValues("defaultvs");

		MagObj magobj=new MagObj();
		try {
			// When MagObj fails to initialise, the error page is returned before any listen socket
			// is changed.
			magobj.init(sRoot,request);
		} catch (IOException e) {
			returnError(e.getMessage(),"editls");
			return;

		}
		VSBean vsbean = new VSBean();
		vsbean.init(sRoot, request);


		// Edits and deletes change rootNode in memory as the loop runs. An error return part-way
		// through skips both the MagObj dump and the XML write below.
		for(int x = 0; x < id.length; x++) {

			// Edit the LS
			if (action[x].equals("edit"))
			{
				LSInfoBean.EditLS(id[x],ip[x],port[x],security[x],acceptorthreads[x],rootNode,sRoot,request);
				// Any edited row with security on sets secLevel to 1. A later add in the same
				// request can still overwrite it.
				if ( security[x].equals("on") ) {
					secLevel = 1;
				}
			}

			// Add the LS
			if (action[x].equals("add"))
			{
				// Return to createLS
				str = "createLS.jsp";

				// CreateLS runs only when all six fields are non-empty, and the error page is
				// returned only when it returns non-zero. When any field is empty, creation is
				// skipped silently and secLevel is still updated below.
				if ( !id[x].equals("") && !ip[x].equals("") && !port[x].equals("")
				&& !security[x].equals("") && !servername[x].equals("") && !defaultvs[x].equals("")
				&& LSInfoBean.CreateLS(id[x],ip[x],port[x],security[x],  "1", servername[x], defaultvs[x],rootNode) != 0 ) {
					returnError(AdminConfig.getMessage(sRoot,"ErrorEditLS1"),str);
					return;
				}
				// The last add decides secLevel. For example, an edit with security on followed by
				// an add with security off leaves secLevel at -1, so Security is not changed.
				if ( security[x].equals("on") ) {
					secLevel = 1;
				} else {
					secLevel = -1;
				}
			}

			// Delete the LS
			if (action[x].equals("delete"))
			{
				// A socket that any virtual server still uses is not deleted. The whole request
				// stops here with an error, including the rows after this one.
				String[] vars = VSBean.getAllVSUsingLS(id[x], sRoot, request);
				if (vars.length != 0)
				{
					returnError(AdminConfig.getMessage(sRoot,"ErrorEditLSSocketInUse"), "editls");
					return;
				}
				LSInfoBean.DeleteLS(id[x],rootNode);
			}
		}

		// A secLevel of -1 matches neither branch, so the Security variable keeps its current
		// value.
		if ( secLevel == 1 )
		{
			magobj.set_mag_var("Security", "on");
		} else if ( secLevel == 0 ) {
			magobj.set_mag_var("Security", "off");
		}

		// dump runs before the XML write, so it happens even when writeToXmlFile then fails.
		magobj.dump();

        // Get the server node
        XmlNode serverNode = rootNode.findConfig("SERVER");

        try {
        	// Only the SERVER node is passed for writing. Every earlier change was made on that
        	// tree through rootNode.
        	writeToXmlFile(serverNode, request);
        } catch ( Exception e ) {
            returnError(e.getMessage(), "editls");
            return;
        }

		// The success message points to createLS.jsp when the request included an add, and to
		// editls otherwise.
		returnSuccess(AdminConfig.getMessage(sRoot,"SuccessEditLS1"), str);
	}

	// Return the name of this servlet
	public String returnErrorString()
	{ return "editls"; }
}
