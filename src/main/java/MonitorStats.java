/*
 * Serves a monitoring page by asking the admin configuration for the host and port of the server
 * instance named in the request, then downloading that server's stats XML and its DTD into two
 * temp files. The XML copy is rewritten so that its DTD reference points at the local DTD copy
 * before it is parsed. postExecute drives every step in order, and each step leaves its result in
 * an instance field that the next step reads: the port lookup sets the host, the download sets the
 * file names, and parsing sets the "stats" node that every table builder reads. Each table builder
 * fills two parallel vectors of ColumnInfo, one with attribute names and values and one with
 * display labels, and passes both to displayTable. displayTable writes the HTML rows plus a row of
 * bar-chart links.
 */
import com.iplanet.iws.admin.beans.AdminConfig;
import com.iplanet.iws.admin.beans.AdminConstants;
import com.iplanet.server.http.util.XmlConfig;
import com.iplanet.server.http.util.XmlNode;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Servlet that fetches the stats XML and its DTD from a server instance, saves both as temp files,
 * parses them and renders the statistics table chosen by statisticsType. Per-request values are
 * kept in instance fields that the helper methods read in a fixed order; AdminServlet serves one
 * request at a time.
 */
public class MonitorStats extends AdminServlet implements AdminConstants 
{		
    /**
     * Built by postExecute from the protocol, host and port, and opened by getStatsFiles. The XML
     * URL must be read before the DTD URL.
     */
    private URL xmlURL = null;
    private URL dtdURL = null;
    /**
     * Set only after both temp files exist. postExecute tests this field for null to decide
     * whether cleanUp has files to delete.
     */
    private String statsXmlFileName=null;
    private String statsDtdFileName=null;
    /**
     * Written as a side effect of getServerPortNumber, so that method must run before the stats
     * URLs are built.
     */
    private String serverHostName = null;
    private String serverInstanceName = null;
    /**
     * Either "http" or "https". It is used for both stats URLs and for the page's refresh URL.
     */
    private String protocolName = null;
    /**
     * Raw request value, copied unchanged into the refresh URL and the Refresh meta tag. It is
     * null when the parameter is absent.
     */
    private String pollInterval = null;
    /**
     * Chooses the table in sendHtmlContent. A null value there throws, and postExecute turns that
     * into an error page.
     */
    private String statisticsType = null;
    /**
     * Parser bound to the temp XML file path. It is replaced on every parse.
     */
    private XmlConfig xConfig=null; 
    private XmlNode rootNode=null; 
    /**
     * The "stats" element of the parsed XML. Every table builder starts from it to find the server
     * node.
     */
    private XmlNode parentNode = null;
    /**
     * Rebuilt on each request by sendHtmlHeader from the request's own server name and port.
     */
    private String refreshRequest = null;
    
    
    /**
     * Deletes both temp files by path. The result of delete is not checked, so a file that cannot
     * be removed stays until deleteOnExit removes it when the JVM exits.
     */
    private void cleanUp() 
    {
        File refFile;
        
        refFile = new File(statsXmlFileName);
        refFile.delete();
        refFile = new File(statsDtdFileName);
        refFile.delete();
    
    }

    /**
     * Writes one HTML table where each ColumnInfo in dataForDisplay is a column and row j of every
     * column comes from getData(j). headerInfoForDisplay must hold at least as many entries as
     * dataForDisplay, in the same order, because element i of each vector is read together. The
     * final row holds one bar-chart link per column. The link passes the first column's values as
     * x values and that column's values as y values, both without the totals row that every
     * builder appends last.
     */
    private void displayTable(Vector dataForDisplay, Vector headerInfoForDisplay)
    {
        // The column count comes from the data vector, not the header vector. Every builder adds
        // both vectors in pairs, so the two sizes match.
        int length = dataForDisplay.size();
        String xData = null;
        String xLabel=null;   
        // One query-string label and one "+"-joined value list per column, filled while the header
        // and rows are written and used in the chart-link row.
        String [] symLabel = new String[length];
        String [] yCumulativeData = new String[length];
           
    
        out.println("<table width=50% border=1>");
        out.println("<tr>");
        for(int i=0; i < length; i++) {
        
            ColumnInfo columnInfo = (ColumnInfo)headerInfoForDisplay.elementAt(i);
            out.println("<TH BGCOLOR=\"#9999cc\" NOWRAP> <FONT FACE=\"PrimaSans BT, Verdana, sans-serif\" COLOR=\"white\" SIZE=\"3\">");
            out.println("<B><center>");
            // The first column names the x axis of every chart, so its label is kept apart from
            // the per-column labels.
            if (i == 0) { xLabel = encodeQueryValue(columnInfo.getName()); }
            symLabel[i] = encodeQueryValue(columnInfo.getName());
            
            // The same name is written escaped for HTML here, while the chart link uses the
            // URL-encoded copy.
            out.println(escapeHtml(columnInfo.getName()));
            out.println("</B></center></FONT></tH>");          
        
        
        }
        out.println("</tr>");
         
        // The row count is taken from the first column only. Every builder calls setNextData on
        // all columns for each bucket and for the totals row, so all columns have the same length.
        int cLimit = ((ColumnInfo)dataForDisplay.elementAt(0)).getNumberOfRows();
        ColumnInfo columnInfo = (ColumnInfo) dataForDisplay.elementAt(0);
  
        for (int j=0; j < cLimit; j++) {
            out.println("<tr>");    
            for(int i=0; i < length; i++) {
                columnInfo = (ColumnInfo)dataForDisplay.elementAt(i);
                out.println("<TD NOWRAP> <FONT FACE=\"PrimaSans BT, Verdana, sans-serif\" SIZE=\"3\">");
                // The last row holds the totals and is left out of the chart values
                if (i==0) {
                 // Example with two buckets for pids 101 and 102 plus totals: cLimit is 3, row 0
                 // gives "101", row 1 gives "101+102", and row 2 (the totals) is skipped. With no
                 // buckets cLimit is 1, so row 0 is the totals row and it is still taken.
                 if (j==0) {
                    xData = encodeQueryValue(columnInfo.getData(j));
                 } else if (j < cLimit-1) {
                         xData = xData + "+" + encodeQueryValue(columnInfo.getData(j));
                 }
                }
                // Same joining rule as xData, applied to every column, including column 0 itself.
                if (j==0) {    yCumulativeData[i] = encodeQueryValue(columnInfo.getData(j)); }
                else if (j < cLimit-1) {
                            yCumulativeData[i] = yCumulativeData[i] + "+";
                            yCumulativeData[i] = yCumulativeData[i] + encodeQueryValue(columnInfo.getData(j)); }
                // Cell text is HTML-escaped. A null value prints as the text "null".
                out.println(escapeHtml(columnInfo.getData(j)));
                out.println("</font> </td>");
            }
            out.println("</tr>");
        }
        out.println("<tr>");    
        for(int i=0; i < length; i++) {
          out.println("<TD NOWRAP> <FONT FACE=\"PrimaSans BT, Verdana, sans-serif\" SIZE=\"3\">");               
          // Each value is URL-encoded before joining, so an "&" or "=" inside a value cannot end
          // the query parameter early. The joining "+" and the parameter separators are written
          // unencoded.
          String nextLine = "<A HREF=javascript:pop_up('barChart.jsp?xlabel=" + xLabel + "&ylabel=" + symLabel[i] + "&xvalues=" + xData + "&yvalues=" + yCumulativeData[i] + "')> See BarChart </A>";
          out.println(nextLine);
          out.println("</font> </td>");
        
        }
        out.println("</tr>");
            
         
        out.println("</table>");
    }

    /**
     * GET and POST requests take the same path.
     */
    protected void getExecute(HttpSession session, HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException
    {
        postExecute(session, request, response);
    }

    /**
     * Both values stay null when the parameter is missing. pollInterval then prints as "null" in
     * the refresh tag, and a null statisticsType fails in sendHtmlContent.
     */
    private void getInputParameters(HttpServletRequest request)
    {
        pollInterval = request.getParameter("pollInterval");
        statisticsType = request.getParameter("statisticsType");
    }

    /**
     * Returns "https" only when the request came over a secure connection; any other request gives
     * "http". The result is used both for the stats URLs and for the page's refresh URL.
     */
    private String getProtocolName(HttpServletRequest request)
    {
        if (!request.isSecure()) {
            return "http";
        }
        else    return "https";
    }

    /**
     * Returns the part of INSTANCE_NAME after the "https-" prefix. A missing parameter gives a
     * null and a NullPointerException, which postExecute reports as an error page.
     */
    private String getServerInstanceName(HttpServletRequest request)
    {
        String protocolInstanceName = request.getParameter("INSTANCE_NAME");
        int length = protocolInstanceName.length();
        // Example: "https-web1" has the prefix at index 0, so the substring starts at 6 and gives
        // "web1". If the prefix is not found, indexOf gives -1 and the substring starts at index
        // 5.
        return protocolInstanceName.substring(protocolInstanceName.indexOf("https-") + 6, length);
    }

    /**
     * Finds the port of the listen socket whose defaultvs attribute equals the instance name. As a
     * side effect it stores that socket's servername in serverHostName.
     */
    private String getServerPortNumber(String serverInstanceName, HttpServletRequest request) 
        throws Exception
    {
        XmlNode instance = null;
        try
        {
            // Any failure to load the admin configuration is rethrown as a ServletException
            // carrying only the original's text.
            instance = AdminConfig.getInstance(sRoot, request);
        } catch(Throwable t)
        {
            throw new ServletException(t.toString());
        }
    	
        // Scans the LS children of the SERVER config in document order, and the first match wins.
        XmlNode serverNode = instance.findConfig("SERVER");
        for(Iterator j = serverNode.iterate("LS"); j.hasNext();) {
            XmlNode lsNode = (XmlNode)j.next();
            // A missing defaultvs attribute reads as the text "null", so it matches only an
            // instance literally named "null".
            if (lsNode.getString("defaultvs", "null").equals(serverInstanceName)) {    
                serverHostName = lsNode.getString("servername", "null");
                return lsNode.getString("port", "null");
            }
        }
    	// No match returns "-1" and leaves serverHostName as it was, so the URLs are still built
    	// and the download then fails.
    	return "-1";
    }

    /**
     * Downloads the stats XML line by line into one temp file and the DTD byte by byte into
     * another. Every line that contains "iwsstats.dtd" has that text replaced by the local DTD
     * file's name, so the parser resolves the DTD from disk rather than from the server. Failures
     * inside are not rethrown; they are reported through returnError with the ErrorMonitorStats2
     * message.
     */
    private void getStatsFiles(HttpServletRequest request) 
        throws Exception 
    {   
        FileOutputStream outXmlFile = null;
    
        try {
            // Only the XML connection is opened here. The DTD connection is opened after the XML
            // copy is closed.
            URLConnection xmlStatConnection = xmlURL.openConnection();
            URLConnection dtdStatConnection = null; 

            // Both temp files come from the same default temp directory, so the bare DTD file name
            // written into the XML refers to its sibling file. deleteOnExit removes them only when
            // the JVM exits; cleanUp deletes them at the end of each request.
            File dtdFile = File.createTempFile("stats", ".dtd");
            File xmlFile = File.createTempFile("stats", ".xml");
            // The DTD output stream is opened now but stays empty until the XML copy is finished.
            FileOutputStream outDtdFile = new FileOutputStream(dtdFile);
            outXmlFile = new FileOutputStream(xmlFile);
            dtdFile.deleteOnExit();
            xmlFile.deleteOnExit();
            // The names are recorded only after both files were created. If either creation
            // throws, the fields keep their earlier values.
            statsXmlFileName = xmlFile.getPath();
            statsDtdFileName = dtdFile.getPath();
        
            String s;
            DataInputStream xmlIn = new DataInputStream(xmlStatConnection.getInputStream());
            // readLine drops each line terminator, so a single newline byte is written after every
            // line and CRLF line ends become LF.
            byte temp[] = {'\n'};
        
            while ((s = xmlIn.readLine()) != null) {
                int len =s.length();
                // indexOf is called once, so only the first occurrence on a line is replaced.
                int pos = s.indexOf("iwsstats.dtd");
                if (pos == -1)  //String not found
                {
                    // readLine reads each byte as one ISO-8859-1 char, so this writes the same bytes.
                    outXmlFile.write(s.getBytes("ISO-8859-1"));
                }  else
                  {    //String found
                    String Temp1 = s.substring(0, pos);
                    final String dtdFileName = dtdFile.getName();
                    // The offset 12 is the length of "iwsstats.dtd", so Temp3 is the rest of the
                    // line after the reference.
                    String Temp3 = s.substring(pos+12, len);
    
                    byte[] arrayn = Temp1.getBytes("ISO-8859-1");
                    // The temp file name is built from the "stats" prefix, generated characters
                    // and ".dtd", and is encoded with the platform default charset.
                    final byte[] arrayc = dtdFileName.getBytes();
                    final byte[] arrayde = Temp3.getBytes("ISO-8859-1");
    
                    outXmlFile.write(arrayn);
                    outXmlFile.write(arrayc);
                    outXmlFile.write(arrayde);
               } 
               // Ends the line in both branches, whether it was copied as-is or rewritten.
               outXmlFile.write(temp);
            }
            xmlIn.close();
            outXmlFile.close();
        
            // The DTD is fetched only after the XML copy succeeded, because any earlier exception
            // jumps to the catch.
            dtdStatConnection = dtdURL.openConnection();
            FilterInputStream inDTDFile = new DataInputStream(dtdStatConnection.getInputStream());
            int ch;
        
    
            // Copies single bytes until read returns -1 at end of stream, so the DTD is saved
            // unchanged.
            while ( (ch = inDTDFile.read()) != -1) {
                outDtdFile.write(ch);
            }
            inDTDFile.close();
            outDtdFile.close();
        
        } catch(Throwable t) {
            // Any Throwable, including a failed connection or a failed write, ends up here.
            returnError(AdminConfig.getMessage(sRoot,"ErrorMonitorStats2"), "../profile" );}
    }

    public void init(ServletConfig servletconfig)
            throws ServletException
    {
            super.init(servletconfig);
    }

    /**
     * Parses the temp XML copy and keeps its "stats" element in parentNode. It must run after
     * getStatsFiles has written both files, because the DTD reference now names the local file.
     */
    private void parseStatsXml() 
    throws Exception
    {
    /* Parse the generated xml file */
        xConfig = new XmlConfig(statsXmlFileName);
        rootNode = null;
        try
        {
            // Parse errors of any kind are rethrown as a ServletException with the original's
            // text.
            rootNode = xConfig.parseConfig();
        }catch(Throwable t)
        {
            throw new ServletException(t.toString());
        }
        // If no "stats" element exists, the table builders later fail on parentNode, and
        // postExecute reports that failure.
        parentNode = xConfig.findConfig("stats");
    }

    /**
     * Runs the full request: read parameters, resolve the instance, host and port, build the URLs,
     * download, parse, then write the header, one table and the footer. The order is required
     * because each step reads fields set by the step before it.
     */
    protected void postExecute(HttpSession session, HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException
    {
        
        // The content type is set before getWriter, as the servlet API requires for it to affect
        // the writer's encoding.
        response.setContentType("text/html");
        getInputParameters(request);
        out = response.getWriter();

        try
        {
            String serverPortNumber = null;

            serverInstanceName = getServerInstanceName(request);
            // Must precede the URL construction because it fills serverHostName.
            serverPortNumber = getServerPortNumber(serverInstanceName, request);
            protocolName = getProtocolName(request);
                    
            xmlURL = new URL( protocolName + "://" +
            serverHostName + ":" + serverPortNumber + "/stats-xml");
            dtdURL = new URL( protocolName + "://" +
                serverHostName + ":" + serverPortNumber + "/stats-xml/iwsstats.dtd");
    
            // Steps from here on run only if the URLs could be built.
            getStatsFiles(request); //Read the xml from url and dtd from url & write to temp
            parseStatsXml();
            sendHtmlHeader(request);
            sendHtmlContent();
            sendHtmlFooter();
        } catch(Throwable t)
        {
            // Every failure in the steps above, including NumberFormatException from a non-numeric
            // stat value while totals are added up, gives the ErrorMonitorStats1 message with a
            // link back to "../profile".
            returnError(AdminConfig.getMessage(sRoot,"ErrorMonitorStats1"), "../profile");
        } finally
        {
            // cleanUp runs whether or not the steps completed, once temp files were made.
            if (statsXmlFileName != null)
                cleanUp();
        }
    }

    /**
     * The same "../profile" path that this class passes to returnError.
     */
    public String returnErrorString()
    {
        return "../profile";
    }

    /**
     * Renders one row per cache-bucket of each process under the first server node, then a totals
     * row with "AllProcesses" as pid and "-" for the enabled flag. Each numeric column, including
     * the maximum age, is summed across all buckets.
     */
    private void sendCacheStatistics()
    {
        
        String secondsMaxAge = null,
              countEntries = null,
              countOpenEntries = null,
              maxOpenEntries = null,
              sizeHeapCache = null,
              maxHeapCacheSize = null,
              sizeMmapCache = null,
              maxMmapCacheSize = null,
              countHits = null,
              countMisses = null,
              countInfoHits = null,
              countInfoMisses = null,
              countContentHits = null,
              countContentMisses = null;
        String pidString, flagEnabled;
        Iterator k;
        // displayData holds attribute names and row values, and headerInfoData holds display
        // labels. Index i in one must describe the same column as index i in the other and as the
        // index passed to setNextData below.
        Vector displayData = new Vector(20);
        Vector headerInfoData = new Vector(20);    
        int maxAgeTotal, entriesTotal, 
        openEntriesTotal, maxOpenEntriesTotal,
         heapCacheTotal, maxHeapCacheTotal, 
         mmapCacheTotal, maxMmapCacheTotal,
         hitsTotal, missesTotal, infoHitsTotal,
         infoMissesTotal, contentHitsTotal,
         contentMissesTotal;
    
        // The totals start at zero, so with no buckets the totals row shows 0 for every summed
        // column.
        maxAgeTotal = 0;
        entriesTotal = 0;
        openEntriesTotal = 0;
        maxOpenEntriesTotal = 0;
        heapCacheTotal = 0;
        maxHeapCacheTotal = 0;
        mmapCacheTotal = 0;
        maxMmapCacheTotal = 0;
        hitsTotal = 0;
        missesTotal = 0;
        infoHitsTotal = 0;
        infoMissesTotal = 0;
        contentHitsTotal = 0;
        contentMissesTotal = 0;
  	
        // Only the first server node is reported
        Iterator j = parentNode.iterate("server");
        // Without a server node nothing is written, not even the heading.
        if (j.hasNext()) {
            XmlNode serverNode = (XmlNode)j.next();
                
            // Column order here fixes the index of each column: 0 pid, 1 enabled flag, 2 max age,
            // and so on up to 15 content misses.
            displayData.addElement(new ColumnInfo("pid",8));
            headerInfoData.addElement(new ColumnInfo("Pid",8));
    
            displayData.addElement(new ColumnInfo("flagEnabled",8));
            headerInfoData.addElement(new ColumnInfo("Enable",8));    
             
            displayData.addElement(new ColumnInfo("secondsMaxAge",8));
            headerInfoData.addElement(new ColumnInfo("Max Age (secs)",8));    
             
            displayData.addElement(new ColumnInfo("countEntries",16));
            headerInfoData.addElement(new ColumnInfo("Entries",16));
        
            displayData.addElement(new ColumnInfo("countOpenEntries",16));
            headerInfoData.addElement(new ColumnInfo("Open Entries",16));    
         
            displayData.addElement(new ColumnInfo("maxOpenEntries",16));
            headerInfoData.addElement(new ColumnInfo("Max Open Entries",16));
    
            displayData.addElement(new ColumnInfo("sizeHeapCache",16));
            headerInfoData.addElement(new ColumnInfo("Heap Cache",16));
    
            displayData.addElement(new ColumnInfo("maxHeapCacheSize",16));
            headerInfoData.addElement(new ColumnInfo("Max Heap Size",16));
             
            displayData.addElement(new ColumnInfo("sizeMmapCache",16));
            headerInfoData.addElement(new ColumnInfo("Mmap Cache",16));
    
            displayData.addElement(new ColumnInfo("maxMmapCacheSize",16));
            headerInfoData.addElement(new ColumnInfo("Max Mmap Size",16));
    
            displayData.addElement(new ColumnInfo("countHits",16));
            headerInfoData.addElement(new ColumnInfo("Hits",16));    
        
            displayData.addElement(new ColumnInfo("countMisses",16));
            headerInfoData.addElement(new ColumnInfo("Miss",16));
    
            displayData.addElement(new ColumnInfo("countInfoHits",16));
            headerInfoData.addElement(new ColumnInfo("Info Hits",16));    
            
    
            displayData.addElement(new ColumnInfo("countInfoMisses",16));
            headerInfoData.addElement(new ColumnInfo("Info Miss",16));    
            
    
            displayData.addElement(new ColumnInfo("countContentHits",16));
            headerInfoData.addElement(new ColumnInfo("Content Hits",16));    
            
    
            displayData.addElement(new ColumnInfo("countContentMisses",16));
            headerInfoData.addElement(new ColumnInfo("Content Miss",16));    
            
            String label="Cache Statistics : ";

    
            // The heading is written only after a server node has been found.
            out.println("<b>    " + label + "</b>");
            out.println("<P>");
                            
            // Processes are visited in document order, and each process's pid is repeated on every
            // one of its bucket rows.
            for(k = serverNode.iterate("process"); k.hasNext();) {
                XmlNode processNode = (XmlNode)k.next();
                pidString = processNode.getString("pid", "null");
    
                // Each cache-bucket adds exactly one value to every column, which keeps all column
                // lengths equal.
                for(Iterator l = processNode.iterate("cache-bucket"); l.hasNext();) {
                    XmlNode cacheNode = (XmlNode)l.next();
                    ((ColumnInfo)(displayData.elementAt(0))).setNextData(pidString);
    
                    // A missing attribute is shown as the text "null".
                    flagEnabled = cacheNode.getString("flagEnabled", "null");
                    ((ColumnInfo)(displayData.elementAt(1))).setNextData(flagEnabled);
    
                    secondsMaxAge = cacheNode.getString("secondsMaxAge", "null");
                    ((ColumnInfo)(displayData.elementAt(2))).setNextData(secondsMaxAge);
                    
                    countEntries = cacheNode.getString("countEntries", "null");
                    ((ColumnInfo)(displayData.elementAt(3))).setNextData(countEntries);
                    
                    countOpenEntries = cacheNode.getString("countOpenEntries", "null");
                        ((ColumnInfo)(displayData.elementAt(4))).setNextData(countOpenEntries);
        
                    maxOpenEntries = cacheNode.getString("maxOpenEntries", "null");
                    ((ColumnInfo)(displayData.elementAt(5))).setNextData(maxOpenEntries);
    
                    sizeHeapCache = cacheNode.getString("sizeHeapCache", "null");
                    ((ColumnInfo)(displayData.elementAt(6))).setNextData(sizeHeapCache);
    
                    maxHeapCacheSize = cacheNode.getString("maxHeapCacheSize", "null");
                    ((ColumnInfo)(displayData.elementAt(7))).setNextData(maxHeapCacheSize);
                    
                    sizeMmapCache = cacheNode.getString("sizeMmapCache", "null");
                    ((ColumnInfo)(displayData.elementAt(8))).setNextData(sizeMmapCache);
    
    
                    maxMmapCacheSize = cacheNode.getString("maxMmapCacheSize", "null");
                    ((ColumnInfo)(displayData.elementAt(9))).setNextData(maxMmapCacheSize);
    
                    countHits = cacheNode.getString("countHits", "null");
                    ((ColumnInfo)(displayData.elementAt(10))).setNextData(countHits);
    
                    countMisses = cacheNode.getString("countMisses", "null");
                    ((ColumnInfo)(displayData.elementAt(11))).setNextData(countMisses);
    
                    countInfoHits = cacheNode.getString("countInfoHits", "null");
                    ((ColumnInfo)(displayData.elementAt(12))).setNextData(countInfoHits);
    
                    countInfoMisses = cacheNode.getString("countInfoMisses", "null");
                    ((ColumnInfo)(displayData.elementAt(13))).setNextData(countInfoMisses);
    
                    countContentHits = cacheNode.getString("countContentHits", "null");
                    ((ColumnInfo)(displayData.elementAt(14))).setNextData(countContentHits);
    
                    countContentMisses = cacheNode.getString("countContentMisses", "null");
                    ((ColumnInfo)(displayData.elementAt(15))).setNextData(countContentMisses);
                    
                    // Totals reread each attribute rather than reusing the strings above. A
                    // missing attribute ("null") or a non-integer value throws
                    // NumberFormatException, which postExecute turns into an error page.
                    // Surrounding whitespace is trimmed first.
                    maxAgeTotal = maxAgeTotal + Integer.parseInt(cacheNode.getString("secondsMaxAge", "null").trim());
                    entriesTotal = entriesTotal + Integer.parseInt(cacheNode.getString("countEntries", "null").trim());
                    openEntriesTotal = openEntriesTotal + Integer.parseInt(cacheNode.getString("countOpenEntries", "null").trim());
                    maxOpenEntriesTotal = maxOpenEntriesTotal + Integer.parseInt(cacheNode.getString("maxOpenEntries", "null").trim());
                    heapCacheTotal = heapCacheTotal + Integer.parseInt(cacheNode.getString("sizeHeapCache", "null").trim());
                    maxHeapCacheTotal = maxHeapCacheTotal + Integer.parseInt(cacheNode.getString("maxHeapCacheSize", "null").trim());
                    mmapCacheTotal = mmapCacheTotal + Integer.parseInt(cacheNode.getString("sizeMmapCache", "null").trim());
                    maxMmapCacheTotal = maxMmapCacheTotal + Integer.parseInt(cacheNode.getString("maxMmapCacheSize", "null").trim());
                    hitsTotal = hitsTotal + Integer.parseInt(cacheNode.getString("countHits", "null").trim());
                    missesTotal = missesTotal + Integer.parseInt(cacheNode.getString("countMisses", "null").trim());
                    infoHitsTotal = infoHitsTotal + Integer.parseInt(cacheNode.getString("countInfoHits", "null").trim());
                    infoMissesTotal = infoMissesTotal + Integer.parseInt(cacheNode.getString("countInfoMisses", "null").trim());
                    contentHitsTotal = contentHitsTotal + Integer.parseInt(cacheNode.getString("countContentHits", "null").trim());
                    contentMissesTotal = contentMissesTotal + Integer.parseInt(cacheNode.getString("countContentMisses", "null").trim());
                 
                }
    
            }
        
            ((ColumnInfo)(displayData.elementAt(0))).setNextData("AllProcesses");
            ((ColumnInfo)(displayData.elementAt(1))).setNextData( "-" );
            ((ColumnInfo)(displayData.elementAt(2))).setNextData(Integer.toString(maxAgeTotal));
            ((ColumnInfo)(displayData.elementAt(3))).setNextData(Integer.toString(entriesTotal));
            ((ColumnInfo)(displayData.elementAt(4))).setNextData(Integer.toString(openEntriesTotal));
            ((ColumnInfo)(displayData.elementAt(5))).setNextData(Integer.toString(maxOpenEntriesTotal));
            ((ColumnInfo)(displayData.elementAt(6))).setNextData(Integer.toString(heapCacheTotal));
            ((ColumnInfo)(displayData.elementAt(7))).setNextData(Integer.toString(maxHeapCacheTotal));
            ((ColumnInfo)(displayData.elementAt(8))).setNextData(Integer.toString(mmapCacheTotal));
            ((ColumnInfo)(displayData.elementAt(9))).setNextData(Integer.toString(maxMmapCacheTotal));
            ((ColumnInfo)(displayData.elementAt(10))).setNextData(Integer.toString(hitsTotal));
            ((ColumnInfo)(displayData.elementAt(11))).setNextData(Integer.toString(missesTotal));
            ((ColumnInfo)(displayData.elementAt(12))).setNextData(Integer.toString(infoHitsTotal));
            ((ColumnInfo)(displayData.elementAt(13))).setNextData(Integer.toString(infoMissesTotal));
            ((ColumnInfo)(displayData.elementAt(14))).setNextData(Integer.toString(contentHitsTotal));
            ((ColumnInfo)(displayData.elementAt(15))).setNextData(Integer.toString(contentMissesTotal));
        
            // By this point the totals row has been appended to all sixteen columns, so
            // displayTable treats it as the last row and leaves it out of the chart values.
            displayTable(displayData, headerInfoData);   
        }
    }    
    
    /**
     * Renders one row per connection-queue-bucket of each process under the first server node,
     * followed by a totals row labelled "AllProcesses" with "-" as queue id. The seven counter
     * columns are summed.
     */
    private void sendConnectionStatistics()
    {
        
        String countTotalConnections = null, 
              peakQueued = null, 
              countQueued = null, 
              maxQueued = null, 
              countOverflows = null, 
              countTotalQueued = null, 
              ticksTotalQueued = null; 
        String pid;

        Iterator k;
        Iterator l;
        Vector displayData = new Vector(20);
        Vector headerInfoData = new Vector(20);    
        int connectionTotal, queuedTotal, 
        peakQueuedTotal, maxQueuedTotal,
         overflowsTotal, totalQueuedTotal, 
        ticksTotal;
    
        connectionTotal = 0;
        queuedTotal = 0;
        peakQueuedTotal = 0;
        maxQueuedTotal = 0;
        overflowsTotal = 0;
        totalQueuedTotal = 0;
        ticksTotal = 0;
    
        // Only the first server node is reported
        Iterator j = parentNode.iterate("server");
        if (j.hasNext()) {
            XmlNode serverNode = (XmlNode)j.next();
       
            
            // Column 0 is the process id and column 1 is the bucket's connection-queue attribute,
            // which is shown as text and never summed.
            displayData.addElement(new ColumnInfo("pid",25));
            headerInfoData.addElement(new ColumnInfo("Pid",8));
            displayData.addElement(new ColumnInfo("connection-queue",8));
            headerInfoData.addElement(new ColumnInfo("Q Id",8));
        
            displayData.addElement(new ColumnInfo("countTotalConnections",8));
            headerInfoData.addElement(new ColumnInfo("Total Conn.",8));
        
            displayData.addElement(new ColumnInfo("countQueued",8));
            headerInfoData.addElement(new ColumnInfo("Queued",8));    
        
        
             
            displayData.addElement(new ColumnInfo("peakQueued",8));
            headerInfoData.addElement(new ColumnInfo("Peak Queued",8));
    
            displayData.addElement(new ColumnInfo("maxQueued",20));
            headerInfoData.addElement(new ColumnInfo("Max Queued",8));
    
            displayData.addElement(new ColumnInfo("countOverflows",8));
            headerInfoData.addElement(new ColumnInfo("Overflow",8));
            
    
            displayData.addElement(new ColumnInfo("countTotalQueued",8));
            headerInfoData.addElement(new ColumnInfo("Total Queued",8));    
    
            displayData.addElement(new ColumnInfo("ticksTotalQueued",8));
            headerInfoData.addElement(new ColumnInfo("Ticks Queued",8));
            
            String label="Connection Queue Statistics : ";
            out.println("<b>    " + label + "</b>");
            out.println("<P>");
    
            // Each bucket row carries the pid of the process that contains it.
            for(k = serverNode.iterate("process"); k.hasNext();) {
                XmlNode processNode = (XmlNode)k.next();
                pid = processNode.getString("pid", "null");
        
                // Both loop iterators are declared outside the loops and reused for every process.
                for(l = processNode.iterate("connection-queue-bucket"); l.hasNext();) {
                    XmlNode connectionNode = (XmlNode)l.next();
                    
                    ((ColumnInfo)(displayData.elementAt(0))).setNextData(pid);
                    
                    ((ColumnInfo)(displayData.elementAt(1))).setNextData(connectionNode.getString("connection-queue", "null"));
        
                    countTotalConnections = connectionNode.getString("countTotalConnections", "null");
                    ((ColumnInfo)(displayData.elementAt(2))).setNextData(countTotalConnections);
                    
        
                    countQueued = connectionNode.getString("countQueued", "null");
                    ((ColumnInfo)(displayData.elementAt(3))).setNextData(countQueued);
                    
                    peakQueued = connectionNode.getString("peakQueued", "null");
                    ((ColumnInfo)(displayData.elementAt(4))).setNextData(peakQueued);
        
                    maxQueued = connectionNode.getString("maxQueued", "null");
                        ((ColumnInfo)(displayData.elementAt(5))).setNextData(maxQueued);
    
                    countOverflows = connectionNode.getString("countOverflows", "null");
                    ((ColumnInfo)(displayData.elementAt(6))).setNextData(countOverflows);
    
                    countTotalQueued = connectionNode.getString("countTotalQueued", "null");
                    ((ColumnInfo)(displayData.elementAt(7))).setNextData(countTotalQueued);
    
                    ticksTotalQueued = connectionNode.getString("ticksTotalQueued", "null");
                    ((ColumnInfo)(displayData.elementAt(8))).setNextData(ticksTotalQueued);
    
                     
                            
                    // Only the numeric attributes from countTotalConnections onward are summed. A
                    // missing or non-integer value aborts the page through postExecute's catch.
                    connectionTotal = connectionTotal + Integer.parseInt(connectionNode.getString("countTotalConnections", "null").trim());
                    queuedTotal = queuedTotal + Integer.parseInt(connectionNode.getString("countQueued", "null").trim());
                    peakQueuedTotal = peakQueuedTotal + Integer.parseInt(connectionNode.getString("peakQueued", "null").trim());
                    maxQueuedTotal = maxQueuedTotal + Integer.parseInt(connectionNode.getString("maxQueued", "null").trim());
                    overflowsTotal = overflowsTotal + Integer.parseInt(connectionNode.getString("countOverflows", "null").trim());
                    totalQueuedTotal = totalQueuedTotal + Integer.parseInt(connectionNode.getString("countTotalQueued", "null").trim());
                    ticksTotal = ticksTotal + Integer.parseInt(connectionNode.getString("ticksTotalQueued", "null").trim());
    
                }
            }
        
            ((ColumnInfo)(displayData.elementAt(0))).setNextData("AllProcesses");
            ((ColumnInfo)(displayData.elementAt(1))).setNextData( "-" );
            ((ColumnInfo)(displayData.elementAt(2))).setNextData(Integer.toString(connectionTotal));    
            ((ColumnInfo)(displayData.elementAt(3))).setNextData(Integer.toString(queuedTotal));    
            ((ColumnInfo)(displayData.elementAt(4))).setNextData(Integer.toString(peakQueuedTotal));    
            ((ColumnInfo)(displayData.elementAt(5))).setNextData(Integer.toString(maxQueuedTotal));    
            ((ColumnInfo)(displayData.elementAt(6))).setNextData(Integer.toString(overflowsTotal));    
            ((ColumnInfo)(displayData.elementAt(7))).setNextData(Integer.toString(totalQueuedTotal));    
            ((ColumnInfo)(displayData.elementAt(8))).setNextData(Integer.toString(ticksTotal));    
             
            // The totals row appended just before makes nine columns with one more row each, and
            // displayTable leaves it out of the chart values.
            displayTable(displayData, headerInfoData);   
        }
    }    
    
    /**
     * Renders one row per dns-bucket of each process under the first server node, then a totals
     * row. Both flag columns, index 1 for the cache and index 6 for async, get "-" in the totals,
     * while the seven count columns are summed.
     */
    private void sendDNSStatistics()
    {
        String pid;
        Iterator k;
        String countCacheEntries = null,
              countCacheHits = null,
              countCacheMisses = null,
              countAsyncNameLookups = null,
              countAsyncAddrLookups = null,
              countAsyncLookupsInProgress = null,
              flagAsyncEnabled = null,
              maxCacheEntries = null,
              flagCacheEnabled = null;
        Vector displayData = new Vector(20);
        Vector headerInfoData = new Vector(20);    
        int cacheEntriesTotal, maxCacheEntriesTotal, cacheHitsTotal, 
        cacheMissesTotal, asyncNameTotal, 
        asyncAddrTotal, asyncInProgressTotal;
         
        cacheEntriesTotal = 0;
        maxCacheEntriesTotal = 0;
        cacheHitsTotal = 0;
        cacheMissesTotal = 0;
        asyncNameTotal = 0;
        asyncAddrTotal = 0;
        asyncInProgressTotal = 0;
    
       
        // Only the first server node is reported
        Iterator j = parentNode.iterate("server");
        if (j.hasNext()) {
            XmlNode serverNode = (XmlNode)j.next();
                
            
            // Index order is pid, cache flag, current entries, max entries, hits, misses, async
            // flag, name lookups, address lookups, lookups in progress.
            displayData.addElement(new ColumnInfo("pid",8));
            headerInfoData.addElement(new ColumnInfo("Pid",8));
    
            displayData.addElement(new ColumnInfo("flagCacheEnabled",8));
            headerInfoData.addElement(new ColumnInfo("Enabled",8));    
    
            displayData.addElement(new ColumnInfo("countCacheEntries",16));
            headerInfoData.addElement(new ColumnInfo("Current Entries",16));    
            
             
            displayData.addElement(new ColumnInfo("maxCacheEntries",16));
            headerInfoData.addElement(new ColumnInfo("Max. Entries",16));
        
            displayData.addElement(new ColumnInfo("countCacheHits",16));
            headerInfoData.addElement(new ColumnInfo("Hits",16));    
         
            displayData.addElement(new ColumnInfo("countCacheMisses",16));
            headerInfoData.addElement(new ColumnInfo("Misses",16));
    
            displayData.addElement(new ColumnInfo("flagAsyncEnabled",16));
            headerInfoData.addElement(new ColumnInfo("Async Enable",16));
    
            displayData.addElement(new ColumnInfo("countAsyncNameLookups",16));
            headerInfoData.addElement(new ColumnInfo("Async Name Lookup",16));    
    
    
            displayData.addElement(new ColumnInfo("countAsyncAddrLookups",16));
            headerInfoData.addElement(new ColumnInfo("Async Addr. Lookup",16));    
            
              
            displayData.addElement(new ColumnInfo("countAsyncLookupsInProgress",16));
            headerInfoData.addElement(new ColumnInfo("Async Lookups",16));    
            
                    
            String label="DNS Statistics : ";
            out.println("<b>    " + label + "</b>");
            out.println("<P>");
                    
            for(k = serverNode.iterate("process"); k.hasNext();) {
                XmlNode processNode = (XmlNode)k.next();
                pid = processNode.getString("pid", "null");
        
                // One row per dns-bucket, in document order within each process.
                for(Iterator l = processNode.iterate("dns-bucket"); l.hasNext();) {
                    XmlNode dnsNode = (XmlNode)l.next();
    
                    ((ColumnInfo)(displayData.elementAt(0))).setNextData(pid);
    
                    flagCacheEnabled = dnsNode.getString("flagCacheEnabled", "null");
                    ((ColumnInfo)(displayData.elementAt(1))).setNextData(flagCacheEnabled);
                    
                    countCacheEntries = dnsNode.getString("countCacheEntries", "null");
                    ((ColumnInfo)(displayData.elementAt(2))).setNextData(countCacheEntries);
                    
                    maxCacheEntries = dnsNode.getString("maxCacheEntries", "null");
                    ((ColumnInfo)(displayData.elementAt(3))).setNextData(maxCacheEntries);
                    
                    countCacheHits = dnsNode.getString("countCacheHits", "null");
                    ((ColumnInfo)(displayData.elementAt(4))).setNextData(countCacheHits);
                    
                    countCacheMisses = dnsNode.getString("countCacheMisses", "null");
                    ((ColumnInfo)(displayData.elementAt(5))).setNextData(countCacheMisses);
                    
                    flagAsyncEnabled = dnsNode.getString("flagAsyncEnabled", "null");
                    ((ColumnInfo)(displayData.elementAt(6))).setNextData(flagAsyncEnabled);
                    
                    countAsyncNameLookups = dnsNode.getString("countAsyncNameLookups", "null");
                    ((ColumnInfo)(displayData.elementAt(7))).setNextData(countAsyncNameLookups);
                     
                    countAsyncAddrLookups = dnsNode.getString("countAsyncAddrLookups", "null");
                    ((ColumnInfo)(displayData.elementAt(8))).setNextData(countAsyncAddrLookups);
                     
                    countAsyncLookupsInProgress = dnsNode.getString("countAsyncLookupsInProgress", "null");
                    ((ColumnInfo)(displayData.elementAt(9))).setNextData(countAsyncLookupsInProgress);
                     
                    // Flag attributes are left out of the sums. Every other column must hold an
                    // integer, or the whole page turns into the error page.
                    cacheEntriesTotal = cacheEntriesTotal + Integer.parseInt(dnsNode.getString("countCacheEntries", "null").trim());
                    maxCacheEntriesTotal = maxCacheEntriesTotal + Integer.parseInt(dnsNode.getString("maxCacheEntries", "null").trim());
                    cacheHitsTotal = cacheHitsTotal + Integer.parseInt(dnsNode.getString("countCacheHits", "null").trim());
                    cacheMissesTotal = cacheMissesTotal + Integer.parseInt(dnsNode.getString("countCacheMisses", "null").trim());
                    asyncNameTotal = asyncNameTotal + Integer.parseInt(dnsNode.getString("countAsyncNameLookups", "null").trim());
                    asyncAddrTotal = asyncAddrTotal + Integer.parseInt(dnsNode.getString("countAsyncAddrLookups", "null").trim());
                    asyncInProgressTotal = asyncInProgressTotal + Integer.parseInt(dnsNode.getString("countAsyncLookupsInProgress", "null").trim());
                }
            }
            ((ColumnInfo)(displayData.elementAt(0))).setNextData("AllProcesses");
            ((ColumnInfo)(displayData.elementAt(1))).setNextData( "-" );
            ((ColumnInfo)(displayData.elementAt(2))).setNextData(Integer.toString(cacheEntriesTotal));    
            ((ColumnInfo)(displayData.elementAt(3))).setNextData(Integer.toString(maxCacheEntriesTotal));    
            ((ColumnInfo)(displayData.elementAt(4))).setNextData(Integer.toString(cacheHitsTotal));    
            ((ColumnInfo)(displayData.elementAt(5))).setNextData(Integer.toString(cacheMissesTotal));    
            ((ColumnInfo)(displayData.elementAt(6))).setNextData( "-" );    
            ((ColumnInfo)(displayData.elementAt(7))).setNextData(Integer.toString(asyncNameTotal));    
            ((ColumnInfo)(displayData.elementAt(8))).setNextData(Integer.toString(asyncAddrTotal));    
            ((ColumnInfo)(displayData.elementAt(9))).setNextData(Integer.toString(asyncInProgressTotal));    
            
            // Ten columns, each with one row per bucket plus the totals row.
            displayTable(displayData, headerInfoData);   
        }    
    }
    
    /**
     * Maps the statisticsType value to one table builder. An unknown value renders no table, so
     * the page has only the header and footer. A null value throws a NullPointerException here.
     */
    private void sendHtmlContent()
    {
        if (statisticsType.equals("cnxs")) 
                sendConnectionStatistics();
         else if (statisticsType.equals("thread")) 
                sendThreadStatistics();
              else if (statisticsType.equals("dns")) 
                sendDNSStatistics();
              else if (statisticsType.equals("kalive")) 
                    sendKeepaliveStatistics();
              else if (statisticsType.equals("cache")) 
                      sendCacheStatistics();
              else if (statisticsType.equals("virtualServer")) 
                      sendVirtualServerStatistics();
                  
    }

    /**
     * Closes the body and html elements opened by sendHtmlHeader.
     */
    private void sendHtmlFooter()
    {
        
        out.println("</body>");
        out.println("</html>");
    
    }

    /**
     * URL-encodes one value as UTF-8 for the chart link. A null becomes the literal "null". UTF-8
     * is a charset every Java platform must support, so the fallback to an empty string is not
     * reached in practice.
     */
    private static String encodeQueryValue(String value)
    {
        if (value == null) {
            return "null";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * Escapes the four characters that matter in HTML text and double-quoted attributes. A null
     * input comes back as null.
     */
    private static String escapeHtml(String value)
    {
        if (value == null) {
            return null;
        }
        // "&" is replaced first, so the entities added by the later replacements are not escaped
        // again. Example: "a<b&c" becomes "a&lt;b&amp;c".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Writes the page start, a Refresh meta tag that reloads this servlet after pollInterval
     * seconds with the same parameters, the title banner, and the pop_up script that
     * displayTable's chart links call.
     */
    private void sendHtmlHeader(HttpServletRequest request)
    {
        // The refresh URL targets the admin server that received this request, using its server
        // name and port, not the monitored instance's host. Example: instance "web1", pollInterval
        // "10" and type "dns" give .../https-web1/bin/monitor?pollInterval=10&statisticsType=dns.
        refreshRequest = protocolName + "://" + request.getServerName() + ":" + request.getServerPort() + 
             "/https-" + serverInstanceName + "/bin/monitor" + "?pollInterval=" + pollInterval + "&statisticsType=" + statisticsType;
        out.println("<html>");
        // The Refresh content is the poll interval in seconds and the URL to load, so the page
        // reloads at that rate. It is HTML-escaped for the attribute context.
        out.println("<meta http-equiv=\"Refresh\" Content=\"" + escapeHtml(pollInterval + "; url=" + refreshRequest) + "\">");
        out.println("<head><title>WebServer Statistics</title></head>");
        out.println("<BODY BGCOLOR=\"#ffffff\" LINK=\"#666699\" VLINK=\"#666699\" ALINK=\"#333366\" >");
        out.println("<FONT SIZE=\"3\" FACE=\"PrimaSans BT, Verdana, sans-serif\">");
        out.println("<TABLE BORDER=\"0\" BGCOLOR=\"#9999cc\" CELLPADDING=\"5\" CELLSPACING=\"0\" WIDTH=\"100%\">");
        out.println("<TR>");
        out.println("<TD NOWRAP><BR><FONT FACE=\"PrimaSans BT, Verdana, sans-serif\" SIZE=\"3\" COLOR=\"white\"><B>WebServer Statistics</B></FONT></TD>");
        out.println("</TR>");
        out.println("</TABLE>");
        out.println("<P>");
        
        // pop_up opens every chart in the same window named "BarChart", so a later chart replaces
        // the earlier one.
        out.println("<SCRIPT LANGUAGE=\"JavaScript\">");
        out.println("function pop_up(url) {");
        out.println("window.open(url, \"BarChart\", \"toolbar=0,location=0,status=0,menubar=0,scrollbars=1,resizable=1\");");
        out.println("}");
        out.println("</SCRIPT>");
    
    }

    /**
     * Renders one row per keepalive-bucket of each process under the first server node, then an
     * "AllProcesses" totals row. Every column except the pid is summed, including the timeout in
     * seconds.
     */
    private void sendKeepaliveStatistics()
    {
    
        String countConnections = null, 
              maxConnections = null, 
              countHits = null, 
              countFlushes = null, 
              secondsTimeout = null; 
        String pid;

        Iterator k;
        Iterator l;
        Vector displayData = new Vector(20);
        Vector headerInfoData = new Vector(20);        
        
        int connectionTotal, maxConnectionTotal, hitsTotal, flushesTotal, timeoutTotal;
    
        connectionTotal = 0;
        maxConnectionTotal = 0;
        hitsTotal = 0;
        flushesTotal = 0;
        timeoutTotal = 0;
    
        // Only the first server node is reported
        Iterator j = parentNode.iterate("server");
        if (j.hasNext()) {
            XmlNode serverNode = (XmlNode)j.next();
                
            // Index order is pid, connections, max connections, hits, flushes, timeout.
            displayData.addElement(new ColumnInfo("pid",8));
            headerInfoData.addElement(new ColumnInfo("Pid",8));
    
            displayData.addElement(new ColumnInfo("countConnections",16));
            headerInfoData.addElement(new ColumnInfo("KA Sockets",16));
    
            displayData.addElement(new ColumnInfo("maxConnections",16));
            headerInfoData.addElement(new ColumnInfo("Max KA Sockets",16));
    
            displayData.addElement(new ColumnInfo("countHits",16));
            headerInfoData.addElement(new ColumnInfo("KA Hits",16));
    
            displayData.addElement(new ColumnInfo("countFlushes",16));
            headerInfoData.addElement(new ColumnInfo("KA Flush",16));
            
    
            displayData.addElement(new ColumnInfo("secondsTimeout",8));
            headerInfoData.addElement(new ColumnInfo("Timeout",8));
    
            String label="Keep-Alive Statistics : ";
            out.println("<b>    " + label + "</b>");
            out.println("<P>");
    
            for(k = serverNode.iterate("process"); k.hasNext();) {
                XmlNode processNode = (XmlNode)k.next();
                pid = processNode.getString("pid", "null");
    
                // Each bucket adds one value to all six columns.
                for(l = processNode.iterate("keepalive-bucket"); l.hasNext();) {
                    XmlNode keepAliveNode = (XmlNode)l.next();
                    
                    ((ColumnInfo)(displayData.elementAt(0))).setNextData(pid);    
        
                    countConnections = keepAliveNode.getString("countConnections", "null");
                    ((ColumnInfo)(displayData.elementAt(1))).setNextData(countConnections);    
                    
                    maxConnections = keepAliveNode.getString("maxConnections", "null");
                    ((ColumnInfo)(displayData.elementAt(2))).setNextData(maxConnections);    
                    
                    countHits = keepAliveNode.getString("countHits", "null");
                    ((ColumnInfo)(displayData.elementAt(3))).setNextData(countHits);    
                    
                    countFlushes = keepAliveNode.getString("countFlushes", "null");
                    ((ColumnInfo)(displayData.elementAt(4))).setNextData(countFlushes);    
                    
                    secondsTimeout = keepAliveNode.getString("secondsTimeout", "null");
                    ((ColumnInfo)(displayData.elementAt(5))).setNextData(secondsTimeout);    
                            
                    // A missing or non-integer value throws, and postExecute reports it as an
                    // error page.
                    connectionTotal = connectionTotal + Integer.parseInt(keepAliveNode.getString("countConnections", "null").trim());
                    maxConnectionTotal = maxConnectionTotal + Integer.parseInt(keepAliveNode.getString("maxConnections", "null").trim());
                    hitsTotal = hitsTotal + Integer.parseInt(keepAliveNode.getString("countHits", "null").trim());
                    flushesTotal = flushesTotal + Integer.parseInt(keepAliveNode.getString("countFlushes", "null").trim());
                    timeoutTotal = timeoutTotal + Integer.parseInt(keepAliveNode.getString("secondsTimeout", "null").trim());
                                        
                }
            }
    
            ((ColumnInfo)(displayData.elementAt(0))).setNextData("AllProcesses");
            ((ColumnInfo)(displayData.elementAt(1))).setNextData(Integer.toString(connectionTotal));    
            ((ColumnInfo)(displayData.elementAt(2))).setNextData(Integer.toString(maxConnectionTotal));    
            ((ColumnInfo)(displayData.elementAt(3))).setNextData(Integer.toString(hitsTotal));    
            ((ColumnInfo)(displayData.elementAt(4))).setNextData(Integer.toString(flushesTotal));    
            ((ColumnInfo)(displayData.elementAt(5))).setNextData(Integer.toString(timeoutTotal));    
            // Six columns are passed, each ending with the totals row, which displayTable leaves
            // out of the charts.
            displayTable(displayData, headerInfoData);   
            
    
        }
    }

    private void sendThreadStatistics()
    {
        out.println("TBD");
    
    }

    /**
     * Renders one row per request-bucket of each virtual-server under the first server node,
     * labelled with the virtual server's id, then an "AllVS" totals row. Request and status counts
     * are summed as int, and byte counts as long.
     */
    private void sendVirtualServerStatistics()
    {
    
        String countRequests = null,
              countBytesReceived = null,
              countBytesTransmitted = null;
        String count200 = null,
              count302 = null,
              count304 = null,
              count400 = null,
              count401 = null,
              count403 = null,
              count404 = null,
              count2xx = null,
              count3xx = null,
              count4xx = null,
              count5xx = null,
              countOther = null;
    
        Iterator k;
        Iterator l;
        Vector vServerDisplayData = new Vector(20);
        Vector vServerHeaderData = new Vector(20);        
        
        int requestsTotal;
        long bytesRecvTotal, bytesSentTotal;
        int count2xxTotal, count3xxTotal, count4xxTotal, 
        count5xxTotal, countOtherTotal, count200Total,
         count302Total, count304Total, count400Total,
         count401Total, count403Total, count404Total;
    
        requestsTotal = 0;
        bytesRecvTotal = 0;
        bytesSentTotal = 0;
        count2xxTotal = 0;
        count3xxTotal = 0;
        count4xxTotal = 0;
        count5xxTotal = 0;
        countOtherTotal = 0;
        count200Total = 0;
        count302Total = 0;
        count304Total = 0;
        count400Total = 0;
        count401Total = 0;
        count403Total = 0;
        count404Total = 0;
        
        // Only the first server node is reported
        Iterator j = parentNode.iterate("server");
        if (j.hasNext()) {
            
            XmlNode serverNode = (XmlNode)j.next();
                
            // Column 0 is the virtual-server id rather than a process id, so the chart x values
            // are the ids.
            vServerDisplayData.addElement(new ColumnInfo("id",12));
            vServerHeaderData.addElement(new ColumnInfo("id",12));
    
            vServerDisplayData.addElement(new ColumnInfo("countRequests",16));
            vServerHeaderData.addElement(new ColumnInfo("Total Reqs.",16));
    
            vServerDisplayData.addElement(new ColumnInfo("countBytesReceived",16));
            vServerHeaderData.addElement(new ColumnInfo("Bytes Recv.",16));
    
            vServerDisplayData.addElement(new ColumnInfo("countBytesTransmitted",20));
            vServerHeaderData.addElement(new ColumnInfo("Bytes Sent.",16));
    
            vServerDisplayData.addElement(new ColumnInfo("count2xx",8));
            vServerHeaderData.addElement(new ColumnInfo("2xx",8));
    
    
            vServerDisplayData.addElement(new ColumnInfo("count3xx",8));
            vServerHeaderData.addElement(new ColumnInfo("3xx",8));
            
    
            vServerDisplayData.addElement(new ColumnInfo("count4xx",8));
            vServerHeaderData.addElement(new ColumnInfo("4xx",8));
            
    
            vServerDisplayData.addElement(new ColumnInfo("count5xx",8));
            vServerHeaderData.addElement(new ColumnInfo("5xx",8));
            
    
            vServerDisplayData.addElement(new ColumnInfo("countOther",8));
            vServerHeaderData.addElement(new ColumnInfo("Other",8));
    
            vServerDisplayData.addElement(new ColumnInfo("count200",8));
            vServerHeaderData.addElement(new ColumnInfo("200",8));
    
            vServerDisplayData.addElement(new ColumnInfo("count302",8));
            vServerHeaderData.addElement(new ColumnInfo("302",8));
    
            vServerDisplayData.addElement(new ColumnInfo("count304",8));
            vServerHeaderData.addElement(new ColumnInfo("304",8));
    
            vServerDisplayData.addElement(new ColumnInfo("count400",8));
            vServerHeaderData.addElement(new ColumnInfo("400",8));
    
            vServerDisplayData.addElement(new ColumnInfo("count401",8));
            vServerHeaderData.addElement(new ColumnInfo("401",8));
    
            vServerDisplayData.addElement(new ColumnInfo("count403",8));
            vServerHeaderData.addElement(new ColumnInfo("403",8));
    
            vServerDisplayData.addElement(new ColumnInfo("count404",8));
            vServerHeaderData.addElement(new ColumnInfo("404",8));
    
            String label="Virtual Server Statistics : ";
            out.println("<b>    " + label + "</b>");
            out.println("<P>");
    
            // Unlike the other tables, this loop visits virtual-server elements and not processes.
            for(k = serverNode.iterate("virtual-server"); k.hasNext();) {
                XmlNode vsNode = (XmlNode)k.next();
                String id = vsNode.getString("id", "null");
    
                // Each request-bucket adds one value to all sixteen columns.
                for(l = vsNode.iterate("request-bucket"); l.hasNext();) {
                    XmlNode requestNode = (XmlNode)l.next();
                    ((ColumnInfo)(vServerDisplayData.elementAt(0))).setNextData(id);
                    
                    countRequests = requestNode.getString("countRequests", "null");
                    ((ColumnInfo)(vServerDisplayData.elementAt(1))).setNextData(countRequests);
                    
                    countBytesReceived = requestNode.getString("countBytesReceived", "null");
                    ((ColumnInfo)(vServerDisplayData.elementAt(2))).setNextData(countBytesReceived);
                    
                    countBytesTransmitted = requestNode.getString("countBytesTransmitted", "null");
                    ((ColumnInfo)(vServerDisplayData.elementAt(3))).setNextData(countBytesTransmitted);
                    
        
                    count2xx = requestNode.getString("count2xx", "null");
                    ((ColumnInfo)(vServerDisplayData.elementAt(4))).setNextData(count2xx);
                    
        
                    count3xx = requestNode.getString("count3xx", "null");
                    ((ColumnInfo)(vServerDisplayData.elementAt(5))).setNextData(count3xx);
                    
                            
                        
                    count4xx = requestNode.getString("count4xx", "null");
                    ((ColumnInfo)(vServerDisplayData.elementAt(6))).setNextData(count4xx);
                    
        
                    count5xx = requestNode.getString("count5xx", "null");
                    ((ColumnInfo)(vServerDisplayData.elementAt(7))).setNextData(count5xx);
                    
                    countOther = requestNode.getString("countOther", "null");
                    ((ColumnInfo)(vServerDisplayData.elementAt(8))).setNextData(countOther);
                    
                        
                    count200 = requestNode.getString("count200", "null");
                    ((ColumnInfo)(vServerDisplayData.elementAt(9))).setNextData(count200);
                    
                    count302 = requestNode.getString("count302", "null");
                    ((ColumnInfo)(vServerDisplayData.elementAt(10))).setNextData(count302);
                    
                        
                    count304 = requestNode.getString("count304", "null");
                    ((ColumnInfo)(vServerDisplayData.elementAt(11))).setNextData(count304);
                    
                        
                    count400 = requestNode.getString("count400", "null");
                    ((ColumnInfo)(vServerDisplayData.elementAt(12))).setNextData(count400);
                    
                        
                    count401 = requestNode.getString("count401", "null");
                    ((ColumnInfo)(vServerDisplayData.elementAt(13))).setNextData(count401);
                    
                    
                    count403 = requestNode.getString("count403", "null");
                    ((ColumnInfo)(vServerDisplayData.elementAt(14))).setNextData(count403);
                    
                    count404 = requestNode.getString("count404", "null");
                    ((ColumnInfo)(vServerDisplayData.elementAt(15))).setNextData(count404);
                    
                            
                    // Every summed attribute must parse as a number. A missing one reads as "null"
                    // and aborts the page through postExecute's catch.
                    requestsTotal = requestsTotal + Integer.parseInt(requestNode.getString("countRequests", "null").trim());
                    // Byte counts are parsed and summed as long: a busy server passes 2147483647 bytes.
                    bytesRecvTotal = bytesRecvTotal + Long.parseLong(requestNode.getString("countBytesReceived", "null").trim());
                    bytesSentTotal = bytesSentTotal + Long.parseLong(requestNode.getString("countBytesTransmitted", "null").trim());
                    count2xxTotal = count2xxTotal + Integer.parseInt(requestNode.getString("count2xx", "null").trim());
                    count3xxTotal = count3xxTotal + Integer.parseInt(requestNode.getString("count3xx", "null").trim());
                    count4xxTotal = count4xxTotal + Integer.parseInt(requestNode.getString("count4xx", "null").trim());
                    count5xxTotal = count5xxTotal + Integer.parseInt(requestNode.getString("count5xx", "null").trim());
                    countOtherTotal = countOtherTotal + Integer.parseInt(requestNode.getString("countOther", "null").trim());
                    count200Total = count200Total + Integer.parseInt(requestNode.getString("count200", "null").trim());
                    count302Total = count302Total + Integer.parseInt(requestNode.getString("count302", "null").trim());
                    count304Total = count304Total + Integer.parseInt(requestNode.getString("count304", "null").trim());
                    count400Total = count400Total + Integer.parseInt(requestNode.getString("count400", "null").trim());
                    count401Total = count401Total + Integer.parseInt(requestNode.getString("count401", "null").trim());
                    count403Total = count403Total + Integer.parseInt(requestNode.getString("count403", "null").trim());
                    count404Total = count404Total + Integer.parseInt(requestNode.getString("count404", "null").trim());
                    
                }
            }
            ((ColumnInfo)(vServerDisplayData.elementAt(0))).setNextData("AllVS");
            ((ColumnInfo)(vServerDisplayData.elementAt(1))).setNextData(Integer.toString(requestsTotal));    
            ((ColumnInfo)(vServerDisplayData.elementAt(2))).setNextData(Long.toString(bytesRecvTotal));    
            ((ColumnInfo)(vServerDisplayData.elementAt(3))).setNextData(Long.toString(bytesSentTotal));    
            ((ColumnInfo)(vServerDisplayData.elementAt(4))).setNextData(Integer.toString(count2xxTotal));    
            ((ColumnInfo)(vServerDisplayData.elementAt(5))).setNextData(Integer.toString(count3xxTotal));    
            ((ColumnInfo)(vServerDisplayData.elementAt(6))).setNextData(Integer.toString(count4xxTotal));    
            ((ColumnInfo)(vServerDisplayData.elementAt(7))).setNextData(Integer.toString(count5xxTotal));    
            ((ColumnInfo)(vServerDisplayData.elementAt(8))).setNextData(Integer.toString(countOtherTotal));    
            ((ColumnInfo)(vServerDisplayData.elementAt(9))).setNextData(Integer.toString(count200Total));    
            ((ColumnInfo)(vServerDisplayData.elementAt(10))).setNextData(Integer.toString(count302Total));    
            ((ColumnInfo)(vServerDisplayData.elementAt(11))).setNextData(Integer.toString(count304Total));    
            ((ColumnInfo)(vServerDisplayData.elementAt(12))).setNextData(Integer.toString(count400Total));    
            ((ColumnInfo)(vServerDisplayData.elementAt(13))).setNextData(Integer.toString(count401Total));    
            ((ColumnInfo)(vServerDisplayData.elementAt(14))).setNextData(Integer.toString(count403Total));    
            ((ColumnInfo)(vServerDisplayData.elementAt(15))).setNextData(Integer.toString(count404Total));    
                    
            // The totals row appended just before is the last row in every column, so displayTable
            // leaves it out of the chart values.
            displayTable(vServerDisplayData, vServerHeaderData);   
           
        }
    }

}
