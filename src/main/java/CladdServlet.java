/*
 * Adds, modifies and removes slave entries in a cluster.xml file kept under an instance's config
 * directory below sRoot. GET and POST requests both go through postExecute. There, populate copies
 * the request parameters into the instance fields, and for ADD it calls connect to fetch the
 * remote server's instance list. process then builds a fresh CLUSTER tree, or edits the parsed one
 * through addProcessing, modifyProcessing or removeProcessing. writeToXmlFile saves the tree and a
 * success or error page follows. The fields carry per-request state between these methods, so
 * populate must run before process.
 */
import com.iplanet.iws.admin.beans.AdminConfig;
import com.iplanet.iws.admin.beans.AdminConstants;
import com.iplanet.server.http.util.XmlConfig;
import com.iplanet.server.http.util.XmlNode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class CladdServlet extends AdminServlet implements AdminConstants {

    /**
     * Path built by populate from sRoot and INSTANCE_NAME; process reads it and writeToXmlFile
     * overwrites it.
     */
    private String clusterXmlFile;

    /**
     * Slave host from the rhost parameter; when it is null or empty in MODIFY, the slave keeps its
     * stored hostname.
     */
    private String rHost;

    /**
     * Slave admin port from the port parameter; 0 in MODIFY means it was not given, and the stored
     * adminport is kept.
     */
    private int port;
    /**
     * slaveInstance has a list of instance names pointed out as components of
     * this cluster in this slave.
     *  
     */
    private String[] slaveInstance;
    /**
     * Host name and port under which this server received the request; process uses them to pick
     * the matching MASTER node.
     */
    private String masterHost;
    // masterInstance contains the list of all the instances on this
    // server including admin server.
    private String masterInstance = "";
    private int masterPort;
    private String protocol;
    private String userName;
    private String passwd;
    /**
     * Marker line after which connect collects instance names, one per line, until the
     * configBoundary line.
     */
    private static String instanceList = "--NewConfigFile:servers-instance.lst";
    private static String configBoundary = "--Config_File_Boundary--";
    String serverRoot;

    // checks if an existing slave has the same host as the new slave
    // then throws an exception.

    private void addProcessing(XmlNode slaveNode) throws ServletException {

        // if rhost is the same as this slave's host then throw an exception;

        String slaveHost = slaveNode.getString("hostname", "null").trim();

        // Called once for each existing slave of the matched master, so one slave with the same
        // host stops the whole ADD before anything is written.
        if (slaveHost.equals(this.rHost))
            throw new ServletException(AdminConfig.getMessage(sRoot,
                    "ErrorCladdServlet1"));

    }

    private void checkForNull(String parameter, String message)
            throws ServletException {

        // Null, empty and whitespace-only values all throw; populate uses this for rHost.
        if (parameter == null || parameter.trim().equals("")) {
            throw new ServletException(message);
        }

    }

    // In this method an url is formed from the given host and port,
    // then an URLConnection is opened to clxfer of that web app server
    // and the list of instance names following the servers-instance.lst
    // marker is read up to the config boundary and returned.

    private String[] connect(String rHost, int port) throws ServletException {

        // retVal stays null unless the marker line is found, which triggers the error below.
        String[] retVal = null;
        try {
            URL clxfer = new URL("http://" + rHost + ":" + port
                    + "//https-admserv//bin//clxfer?servers.lst");
            // The default Authenticator is set from the userName and passwd read by populate
            // before the connection opens, so those credentials answer the server's challenge.
            Authenticator.setDefault(new Auth(userName, passwd));

            URLConnection conn = clxfer.openConnection();
            conn.setRequestProperty("Proxy-Connection", "keep-alive");

            HttpURLConnection httpConn = (HttpURLConnection) conn;
            httpConn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setAllowUserInteraction(false);
            // A connection failure or an HTTP error status surfaces here as an IOException and
            // ends in the ServletException thrown by the catch block.
            InputStream intStrm = conn.getInputStream();
            BufferedReader buff = new BufferedReader(new InputStreamReader(
                    intStrm));
            String line = "";

            while ((line = buff.readLine()) != null) {

                // Example: the lines "x", "--NewConfigFile:servers-instance.lst", "https-a",
                // "https-b", "--Config_File_Boundary--" yield {"https-a", "https-b"}; "x" is
                // skipped.
                if (line.equals(instanceList) == false) {

                    continue;
                }

                else {
                    Vector ins = new Vector();
                    line = buff.readLine();

                    // Reading stops at the boundary or at end of stream, so a reply cut off after
                    // the marker still returns the names read so far.
                    while (line != null && line.equals(configBoundary) == false) {

                        ins.add(line);

                        line = buff.readLine();
                    }

                    // A marker followed directly by the boundary gives an empty array, not null,
                    // so it counts as a valid reply.
                    retVal = getStringArrayFromVector(ins);

                    ins = null;

                    break;

                }

            }
            buff.close();
            // a reply without the list is no admin server's
            if (retVal == null)
                throw new IOException(instanceList);

        } catch (Exception e) {
            e.printStackTrace();
            // Every failure, including the missing-marker case, becomes one ServletException whose
            // message ends with host:port, for example "...node1:8888".
            throw new ServletException(AdminConfig.getMessage(sRoot,
                    "ErrorCladdServlet4")
                    + rHost + ":" + port);
        }
        return retVal;
    }

    /**
     * Builds the tree used when no cluster.xml exists yet. It has CLUSTER with id CLUSTER0, one
     * MASTER master0 for this server, and under it one SLAVE slave0 for the remote host. It
     * depends on masterHost, masterPort, masterInstance, rHost, port, protocol and slaveInstance
     * already being set by populate and process.
     */
    private XmlNode formFreshNode() {

        // a new cluster node is to be formed

        XmlNode node = new XmlNode(null, "CLUSTER", null, this.clusterXmlFile,
                0);
        // id of every cluster is stored as CLUSTER0 by default
        node.addChild("id", "CLUSTER0", "", 0);

        XmlNode masterNode = new XmlNode(node, "MASTER", "", "",
                0);

        masterNode.addChild("id", "master0", "", 0);

        masterNode.addChild("hostname", this.masterHost, "",
                0);
        masterNode.addChild("adminport", String.valueOf(this.masterPort),
                "", 0);

        // The instance child is left out when this server reported no instances.
        if (!this.masterInstance.trim().equals("")) {

            masterNode.addChild("instance", this.masterInstance, "",
                    0);
        }

        XmlNode slaveNode = new XmlNode(masterNode, "SLAVE", "", "",
                0);

        slaveNode.addChild("id", "slave0", "", 0);

        slaveNode.addChild("hostname", this.rHost, "", 0);

        slaveNode.addChild("adminport", String.valueOf(this.port), "",
                0);

        slaveNode.addChild("protocol", this.protocol, "", 0);

        String groupOfSIn = "";
        // Names are joined with two spaces and a trailing separator, for example {"https-a",
        // "https-b"} gives "https-a  https-b  "; tokenizeArr splits it back.
        for (int i = 0; i < this.slaveInstance.length; i++)
            groupOfSIn = groupOfSIn + this.slaveInstance[i] + "  ";
        if (!groupOfSIn.trim().equals(""))
            slaveNode
                    .addChild("instance", groupOfSIn, "", 0);

        masterNode.addChild(slaveNode);

        node.addChild(masterNode);

        return node;
    }

    /**
     * GET requests take exactly the same path as POST.
     */
    protected void getExecute(HttpSession session, HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        postExecute(session, request, response);
    }

    private String[] getStringArrayFromVector(Vector arr) {

        // Copies the elements in order into a String array; an empty Vector gives an empty array,
        // and a non-String element would throw ClassCastException.
        Object[] objArr = arr.toArray();

        String[] retArr = new String[objArr.length];
        for (int i = 0; i < objArr.length; i++) {
            retArr[i] = (String) objArr[i];

        }

        return retArr;

    }

    public void init(ServletConfig sc) throws ServletException {

        super.init(sc);

    }

    // compares the slaveId parameter of the request with the id of the
    // given slave node; if it matches, the slave node is replaced by a
    // new node built from the request values and the old node's fields.

    private void modifyProcessing(XmlNode slaveNode, XmlNode node,
            HttpServletRequest request) {

        // process passes each slave of the matched master here in turn; only the one whose id
        // equals slaveId is rebuilt.
        String thisId = request.getParameter("slaveId");

        // if this is not the slave named by slaveId then just return..

        if (!thisId.equals(slaveNode.getString("id", "null").trim())) {
            return;
        }

        // pick up list of instances already assigned.
        this.slaveInstance = tokenizeArr(
                slaveNode.getString("instance", "null").trim());

        int n = Integer.parseInt(request.getParameter("CL_NSERVER").trim());

        // populateNewNode combines the request's rHost, port and protocol with the stored instance
        // list just read, because populate does not call connect for MODIFY.
        XmlNode nodeSlave = populateNewNode(node);
        // Fills the hostname from the old node only when populateNewNode skipped it for lack of an
        // rHost.
        if ((this.rHost == null) || (this.rHost.trim().equals("")))
            nodeSlave.addChild("hostname", slaveNode.getString("hostname", "null")
                    .trim(), "", 0);

        // The same rule applies to the port: 0 means none was given, so the stored adminport is
        // copied.
        if (this.port == 0)
            nodeSlave.addChild("adminport", slaveNode.getString("adminport", "null")
                    .trim(), "", 0);

        // transfer and substitute are copied from the old node; when one is missing, the default
        // text "null" is written in its place.
        nodeSlave.addChild("transfer", slaveNode.getString("transfer", "null").trim(),
                "", 0);

        nodeSlave.addChild("substitute", slaveNode.getString("substitute", "null")
                .trim(), "", 0);

        // Keeping the old id lets later MODIFY and REMOVE requests find this slave again.
        nodeSlave.addChild("id", slaveNode.getString("id", "null").trim(), "",
                0);

        // The old node is removed and the rebuilt one appended, so the slave moves to the end of
        // the master's children.
        node.removeChild(slaveNode);

        node.addChild(nodeSlave);
    }

    private void populate(HttpServletRequest slrequest) throws ServletException {

        String instanceName = slrequest.getParameter("INSTANCE_NAME");
        // These become masterPort and masterHost, which process matches against each MASTER's
        // hostname and adminport.
        this.masterPort = slrequest.getServerPort();
        this.masterHost = slrequest.getServerName();
        try {
            // A missing userName or passwd makes toString throw, and the exception is caught
            // below. If userName is the one missing, passwd is never read. Only ADD treats this as
            // an error.
            this.userName = slrequest.getParameter("userName").toString().trim();
            this.passwd = slrequest.getParameter("passwd").toString().trim();
        } catch (Exception e) {

            // need username and password to connect to the remote server
            // only in add mode.
            if (slrequest.getParameter("requestType").trim().equals("ADD"))
                throw new ServletException(AdminConfig.getMessage(sRoot,
                        "ErrorCladdServlet2"));

        }

        // Example: sRoot "/opt/srv" and INSTANCE_NAME "https-a" give
        // "/opt/srv//https-a//config//cluster.xml".
        this.clusterXmlFile = sRoot + "//" + instanceName + "//config//"
                + "cluster.xml";

        // Rejects any INSTANCE_NAME whose resolved file lies outside sRoot, before the file is
        // read or written.
        if (!isUnderServerRoot(this.clusterXmlFile)) {
            throw new ServletException("INSTANCE_NAME is not valid");
        }

        // REMOVE needs only the file path and the master identity, so rhost, protocol and port are
        // not read.
        if (slrequest.getParameter("requestType").trim().equals("REMOVE")) {
            return;
        }
        
        this.rHost = slrequest.getParameter("rhost");
        this.protocol = slrequest.getParameter("protocol");

        try {
            this.port = Integer.parseInt(slrequest.getParameter("port").trim());
        } catch (Exception e2) {

            // For MODIFY, a missing or non-numeric port becomes 0, which modifyProcessing treats
            // as "keep the stored port".
            if (slrequest.getParameter("requestType").equals("ADD")) {
                throw new ServletException(AdminConfig.getMessage(sRoot,
                        "ErrorCladdServlet3"));
            } else
                this.port = 0;
        }
        // ADD requires both rhost and port, and it fetches the slave's instance list from that
        // remote server.
        if (slrequest.getParameter("requestType").equals("ADD")) {

            checkForNull(rHost, "rHost is not given");

            try {
                this.port = Integer.parseInt(slrequest.getParameter("port").trim());
            } catch (Exception e2) {
                throw new ServletException(AdminConfig.getMessage(sRoot,
                        "ErrorCladdServlet3"));
            }
            this.slaveInstance = connect(rHost, port);
        }

    }

    // checks that the given file path resolves to a location inside the
    // server root directory.
    private boolean isUnderServerRoot(String path) {
        // Both paths are made canonical so that ".." and doubled separators are resolved, and then
        // the file's ancestors are walked upward. Example: sRoot /opt/srv with INSTANCE_NAME
        // "../etc" resolves to /opt/etc/config/cluster.xml. None of its ancestors
        // (/opt/etc/config, /opt/etc, /opt, /) equals /opt/srv, so the result is false.
        try {
            File base = new File(String.valueOf(sRoot)).getCanonicalFile();
            File current = new File(path).getCanonicalFile().getParentFile();
            while (current != null) {
                if (current.equals(base))
                    return true;
                current = current.getParentFile();
            }
        } catch (IOException e) {
            // A path that cannot be made canonical counts as outside the root.
            return false;
        }
        return false;
    }

    /**
     * Builds a SLAVE under the given master for ADD and MODIFY. hostname and adminport are added
     * only when given, so modifyProcessing can copy them from the old node. No id is set here:
     * process adds one for ADD, and modifyProcessing copies the old one.
     */
    private XmlNode populateNewNode(XmlNode masterNode) {

        XmlNode newSlaveNode = new XmlNode(masterNode, "SLAVE", "", "",
                0);
        if (!((this.rHost == null) || (this.rHost.trim().equals(""))))
            newSlaveNode.addChild("hostname", rHost, "", 0);
        if (this.port != 0)
            newSlaveNode.addChild("adminport", String.valueOf(this.port), "",
                    0);
        newSlaveNode.addChild("protocol", this.protocol, "", 0);

        String groupOfSIn = "";
        // Joined with three spaces here; tokenizeArr splits on any whitespace, so either separator
        // reads back the same.
        for (int i = 0; i < this.slaveInstance.length; i++)
            groupOfSIn = groupOfSIn + this.slaveInstance[i] + "   ";
        if (!groupOfSIn.trim().equals(""))
            newSlaveNode.addChild("instance", groupOfSIn, "", 0);

        return newSlaveNode;
    }

    // this method processes the request as add, modify or remove.
    // it calls other local methods for each kind of processing,
    // then writes the resulting cluster node to the cluster xml file.
    // It catches any exception if it happens and returns an
    // appropriate message.

    protected void postExecute(HttpSession session, HttpServletRequest slrequest,
            HttpServletResponse response) throws ServletException, IOException {

        response.setContentType("text/html");
        out = response.getWriter();

        try {
            // populate must come first because process relies on clusterXmlFile, masterHost,
            // masterPort and the slave fields it sets.
            populate(slrequest);

            XmlNode node = process(slrequest.getParameter("requestType"),
                    slrequest);

            // The file is written only when populate and process both finished without throwing.
            writeToXmlFile(node, this.clusterXmlFile);

            
        } catch (Exception e) {
            e.printStackTrace();
            // Every exception, including input errors from populate, is reported on the page for
            // its request type.
            if (slrequest.getParameter("requestType").equals("ADD"))
                returnError(e.getMessage(), "../cladd.html");
            else if (slrequest.getParameter("requestType").equals("MODIFY"))
                returnError(e.getMessage(), "clmod.jsp");
            else if (slrequest.getParameter("requestType").equals("REMOVE"))
                returnError(e.getMessage(), "clrem.jsp");

            return;
        }
        // A requestType other than ADD, MODIFY or REMOVE matches no branch here or in the catch
        // block, so no page is written.
        if (slrequest.getParameter("requestType").equals("ADD"))
            returnSuccess(
                    AdminConfig.getMessage(sRoot, "SuccessCladdServlet1"),
                    "../cladd.html");
        else if (slrequest.getParameter("requestType").equals("MODIFY"))
            returnSuccess(
                    AdminConfig.getMessage(sRoot, "SuccessCladdServlet2"),
                    "clmod.jsp");
        else if (slrequest.getParameter("requestType").equals("REMOVE"))
            returnSuccess(
                    AdminConfig.getMessage(sRoot, "SuccessCladdServlet3"),
                    "clrem.jsp");

    }

    private XmlNode process(String requestType, HttpServletRequest request)
            throws Exception {

        XmlNode retXmlNode = null;

        // The first ADD for an instance has no file yet, so the master's own instance list is
        // fetched from this server through connect.
        if (!(new File(clusterXmlFile).isFile()) && requestType.equals("ADD")) {
            String[] ins = connect(this.masterHost, this.masterPort);

            String instances = "";
            for (int i = 0; i < ins.length; i++) {
                instances = instances + ins[i] + "  ";
            }
            // Example: {"https-a", "admserv"} gives "https-a  admserv  ", which trims to "https-a
            // admserv".
            this.masterInstance = instances.trim();

            retXmlNode = formFreshNode();

        }

        else {

            XmlConfig xmlconfig = new XmlConfig(clusterXmlFile);

            // Later changes apply to the CLUSTER node inside the parsed tree, and that node is
            // what gets written back.
            XmlNode node = (xmlconfig.parseConfig()).findConfig("CLUSTER");

            retXmlNode = node;
            Iterator itMaster = node.iterate("MASTER");

            XmlNode mNode = new XmlNode();
            boolean masterFound = false;
            while (itMaster.hasNext()) {

                mNode = (XmlNode) itMaster.next();

                // A MASTER matches only when both hostname and adminport match. A MASTER without
                // an adminport gives "null", and parseInt throws on it.
                if (mNode.getString("hostname", "null").trim().equals(
                        this.masterHost.trim())
                        && Integer.parseInt(mNode.getString("adminport", "null")
                                .trim()) == this.masterPort) {

                    masterFound = true;
                    this.masterInstance = mNode.getString("instance", "null")
                            .trim();

                    Iterator it = mNode.iterate("SLAVE");

                    XmlNode slave = null;
                    // The new slave is built before the existing slaves are checked; addProcessing
                    // may still throw and discard it.
                    if (requestType.equals("ADD"))
                        slave = populateNewNode(mNode);

                    if (!requestType.trim().equals("REMOVE")) {
                        while (it.hasNext()) { // iterate thru each slave
                                               // node whose parent is mNode
                            XmlNode ns = (XmlNode) it.next();

                            if (requestType.equals("ADD")) {

                                addProcessing(ns);

                            } else if (requestType.equals("MODIFY")) {

                                modifyProcessing(ns, mNode, request);

                            }

                        } // end of while

                    } // end of if
                    else {

                        // when requestType.equals("REMOVE");
                        removeProcessing(mNode, request, it);
                    }

                    if (requestType.trim().equals("ADD")) {
                        // Any ADD after the first gets an id of "slave" followed by the current
                        // time in milliseconds, unlike the fixed slave0 of a fresh file.
                        slave.addChild("id", "slave"
                                + String.valueOf((new Date()).getTime()), "",
                                0);
                        mNode.addChild(slave);
                    }

                }

            } // end of while
            // no master for this server: nothing is changed, so nothing is saved
            if (!masterFound)
                throw new ServletException(AdminConfig.getMessage(sRoot, "ErrorCladdServlet5"));
        } // end of else

        return retXmlNode;
    }

    private void removeProcessing(XmlNode node, HttpServletRequest request,
            Iterator it) {

        Vector nodeList = new Vector();

        while (it.hasNext()) {
            XmlNode aNode = (XmlNode) it.next();
            int n = Integer.parseInt(request.getParameter("CL_NSERVER").trim());

            // A slave is selected when the request has a parameter named after its id, such as
            // "slave0", whatever its value.
            if (request.getParameter(aNode.getString("id", "null").trim()) != null) {
                nodeList.add(aNode);
            }
        }

        // Removal waits until the iteration over the master's slaves has finished, so the children
        // being iterated are not changed during the loop.
        Enumeration enumeration = nodeList.elements();
        while (enumeration.hasMoreElements()) {
            node.removeChild((XmlNode) enumeration.nextElement());

        }

    }

    private String[] tokenizeArr(String list) {
        // Splits on whitespace, for example "https-a  https-b  " gives {"https-a", "https-b"} and
        // an all-blank string gives an empty array.
        StringTokenizer st = new StringTokenizer(list);
        int index = 0;
        String[] retArr = new String[st.countTokens()];
        while (st.hasMoreTokens()) {
            retArr[index++] = st.nextToken();
        }

        return retArr;
    }

    public final void writeToXmlFile(XmlNode node, String conFile)
            throws IOException {

        FileOutputStream out = null;
        try {

            // Opening the stream truncates any existing cluster.xml, so a failure later in this
            // method leaves the file incomplete.
            out = new FileOutputStream(conFile);
            PrintWriter writer = new PrintWriter(out);

            writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            writer.println();
            writer.print("<" + node.getName() + " ");
            XmlNode firstChild = node.getFirstChild();
            // The first child is written as an attribute of the root element, for example <CLUSTER
            // id="CLUSTER0" >, and the method assumes such a child exists.
            writer.print(firstChild.getName() + "=\""
                    + firstChild.getValue() + "\" >");
            writer.println();
            Iterator firstIterator = node.iterate();

            // Only the root's direct MASTER children and then its direct SLAVE children are saved;
            // the id child appears only as the attribute above.
            while (firstIterator.hasNext()) {
                XmlNode tempNode = (XmlNode) firstIterator.next();
                if ((tempNode.getName()).equals("MASTER"))
                    tempNode.save(writer);
            }
            Iterator secondIterator = node.iterate();
            while (secondIterator.hasNext()) {
                XmlNode tempNode1 = (XmlNode) secondIterator.next();
                if ((tempNode1.getName()).equals("SLAVE"))
                    tempNode1.save(writer);
            }

            writer.println("</" + node.getName() + ">");
            writer.close();
            out.close();
        } catch (Throwable t) {
            // Any Throwable, including runtime errors from XmlNode, is rethrown as an IOException
            // carrying its text.
            throw new IOException(t.toString());
        } finally {
            if (out != null)
                out.close();
        }
    }

}
