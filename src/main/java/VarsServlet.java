/*
 * Edits the list of per-slave variables kept in an instance's cluster.xml from a submitted form.
 * postExecute copies the request parameters into fields, pairs each variable name with its value
 * and its chosen option, and resolves and checks the cluster.xml path. process then parses the
 * file, finds the MASTER entry for this server's host and port and the requested SLAVE under it,
 * and rebuilds that slave's VARS node. writeToXmlFile then rewrites the whole file. The fields
 * carry request data between these calls, so postExecute must set them before process runs.
 */
import com.iplanet.iws.admin.beans.AdminConfig;
import com.iplanet.iws.admin.beans.AdminConstants;
import com.iplanet.server.http.util.XmlConfig;
import com.iplanet.server.http.util.XmlNode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Iterator;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class VarsServlet extends AdminServlet implements AdminConstants {


    private  String [] nameOfVars;
    private  String [] valueOfVars;
    private  String []options;
    /**
     * Maps each non-blank variable name to its submitted option (add, edit or delete), rebuilt by
     * getHashtable on every POST.
     */
    private  Hashtable optionHash=new Hashtable();
    private  Hashtable valueHash=new Hashtable();
    /**
     * Request port and server name that a MASTER entry must match.
     */
    private  int masterPort;
    private  String masterHost;
    private  String clusterXmlFile;
    private  String slaveId;
    private  static String ADD_OPTION="add";
    private  static String EDIT_OPTION="edit";
    private  static String DELETE_OPTION="delete";



    /**
     * Appends varName=varValue to varsNode. When checkNode is given, a blank name adds nothing,
     * and a name already present as a child of checkNode raises the uniqueness error. With
     * checkNode null, no checks run.
     */
    private void addProcessing(XmlNode checkNode,XmlNode varsNode,String varName,String varValue) throws ServletException{
	 if(checkNode!=null){
	     if (!(varName==null || varName.trim().equals(""))){
	     if(checkNode.findChildNode(varName)!=null){
		 //vars name should be unique
		 throw new ServletException(AdminConfig.getMessage(sRoot,"ErrorVarsServlet1"));
	     }
	     }else{
		 return;
	     }
	 }
	 varsNode.addChild(varName,varValue,"",0);
	 return;

    }

    private void checkForNull(String txt,String msg) throws ServletException{
	if((txt==null) || (txt.trim().equals(""))){
	     throw new ServletException(msg);
	}
    }

    /**
     * A GET runs the same update as a POST.
     */
    protected void getExecute(HttpSession httpSession, HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws ServletException,IOException{

	postExecute(httpSession,servletRequest,servletResponse);
    }

    /**
     * Builds a name-to-value map from parallel arrays. Null or blank names are skipped and null
     * values are stored as empty strings, e.g. names [A, B, " "] with values [1, null, x] give
     * {A=1, B=""}. A later duplicate name overwrites the earlier entry.
     */
    private Hashtable  getHashtable(String [] strkey,String []strvalue ){
	Hashtable hashTable=new Hashtable();

	for(int index=0;index<strkey.length;index++){
	    if((!(strkey[index]==null))&&(!(strkey[index].trim().equals("")))){
		if(!(strvalue[index]==null)){
		    hashTable.put(strkey[index],strvalue[index]);
		}else{
		    hashTable.put(strkey[index],"");
		}
	    }
	}

	return hashTable;
    }





    public void init(ServletConfig config) throws ServletException{
	super.init(config);
    }

    /**
     * Unlike addProcessing, this adds with no blank or uniqueness check; it is used for variables
     * already in the file.
     */
    private void modifyProcessing(XmlNode varsNode,String varName,String varValue){
	varsNode.addChild(varName, varValue,"", 0 );
	return;
    }

    private void  populate(HttpServletRequest servletRequest) throws ServletException{
	String instName= servletRequest.getParameter("INSTANCE_NAME");
	masterPort=servletRequest.getServerPort();
	masterHost=servletRequest.getServerName();
	// The path is joined with doubled slashes, which canonicalisation collapses. An instance name
	// such as ../other, whose resolved path leaves sRoot, is rejected below.
	clusterXmlFile = sRoot + "//" + instName +"//config//cluster.xml";
	try {
	    if (!isInsideRoot(new File(clusterXmlFile))) {
		throw new ServletException("Invalid instance name: " + instName);
	    }
	} catch (IOException e) {
	    throw new ServletException(e.toString());
	}
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved first. The added
     * trailing separator keeps a sibling such as /srv/rootX from passing for a root of /srv/root.
     */
    private boolean isInsideRoot(File file) throws IOException {
	String base = new File(sRoot).getCanonicalPath();
	if (!base.endsWith(File.separator)) {
	    base = base + File.separator;
	}
	return file.getCanonicalPath().startsWith(base);
    }

    protected void postExecute(HttpSession httpSession,HttpServletRequest servletRequest, HttpServletResponse servletResponse ) throws ServletException,IOException{

	servletResponse.setContentType( "text/html" );
	out= servletResponse.getWriter();
	options=servletRequest.getParameterValues("Option");

	nameOfVars=servletRequest.getParameterValues("varname");
	valueOfVars=servletRequest.getParameterValues("value");

	slaveId=servletRequest.getParameter("slaveId");

	// Both maps are keyed by variable name, so the i-th name, value and option rows must line up.
	valueHash= getHashtable(nameOfVars,valueOfVars);
	optionHash=getHashtable(nameOfVars,options);

	populate(servletRequest);

	// Any failure in parsing, matching or writing, including a non-numeric adminport, is sent to
	// the error page instead of propagating.
	try{
	    XmlNode clusterNode=process();
	    writeToXmlFile(clusterNode,clusterXmlFile);
	}catch(Exception  e){
	   returnError(e.getMessage(),"vars.jsp" );
	   return;
	}

	// String.valueOf turns a missing slaveId into the text null before encoding.
	returnSuccess( "The cluster file modified ","vars.jsp?slaveId="+java.net.URLEncoder.encode(String.valueOf(slaveId), "UTF-8") );

    }

    /**
     * Returns the parsed CLUSTER node. It is modified only when both a matching master and a
     * matching slave exist; otherwise it is returned unchanged and is still written back by the
     * caller.
     */
    private  XmlNode process() throws Exception {
	XmlNode clusterNode=null;

	XmlConfig clusterXmlConfig=new XmlConfig(clusterXmlFile);
	clusterNode= clusterXmlConfig.parseConfig().findConfig("CLUSTER");

	Iterator masterIterator=clusterNode.iterate("MASTER");
	XmlNode masterNode= new XmlNode();
	XmlNode slaveNode=null;
	String hostNameOfMaster="";
	int masterPortNumber=0;
	boolean masterFound=false;
	while (masterIterator.hasNext()){
	    masterNode=(XmlNode) masterIterator.next();
	    hostNameOfMaster=masterNode.getString("hostname","null").trim();
	    // A master matches when its hostname equals the request's server name and its adminport
	    // equals the request port, e.g. hostname h1 with adminport 8888 for a request to h1:8888.
	    // A missing adminport yields the default text null, which parseInt rejects.
	    if(hostNameOfMaster.equals(masterHost.trim())){
		masterPortNumber= Integer.parseInt(masterNode.getString("adminport","null").trim());
		if(masterPortNumber==masterPort){
		    masterFound=true;
		    break;
		}
	    }
	}
	//no master for this server: leave the cluster unchanged
	if(!masterFound){
	    return clusterNode;
	}

	Iterator slaveIterator=masterNode.iterate("SLAVE");
	String slaveNodeId="";
	boolean slaveFound=false;

	while(slaveIterator.hasNext()){
	    slaveNode=(XmlNode)slaveIterator.next();
	    slaveNodeId=slaveNode.getString("id","null").trim();
	    if(slaveNodeId.equals(slaveId)){
		slaveFound=true;
		break;
	    }
	}
	//unknown slave: leave the cluster unchanged
	if(!slaveFound){
	    return clusterNode;
	}

	Iterator varsIterator=slaveNode.iterate("VARS");
	XmlNode singleVarNode;

	// Collects the variables that survive. It replaces the old VARS node once every row is
	// processed.
	XmlNode newVarsNode=new XmlNode(slaveNode,"VARS","","",0);
	// Only the slave's first VARS node is rebuilt. Without one, a new node holding just the last
	// submitted row is attached, and that row is added with no blank or uniqueness check.
	if(varsIterator.hasNext()){
	    singleVarNode=(XmlNode)varsIterator.next();
	    String option;

	    Iterator varIterator=singleVarNode.iterate();
	    while(varIterator.hasNext()){
		XmlNode node=(XmlNode) varIterator.next();
		// Every existing variable must have a submitted option; one that is missing from the form
		// aborts the whole update.
		if((option=(String)optionHash.get(node.getName()))==null){
		    //incompatible situation
		    throw new Exception( AdminConfig.getMessage(sRoot,"ErrorAdminServlet1"));
		}

		// Edit copies the variable with its submitted value. Any option other than edit or add,
		// such as delete, drops the variable because it is not copied.
		if(option.equals(EDIT_OPTION)){
		    //process modified
		    modifyProcessing(newVarsNode,node.getName(),valueHash.get(node.getName()).toString());
		}else if(((String)optionHash.get(node.getName())).equals(ADD_OPTION)){
		    addProcessing(singleVarNode,newVarsNode,node.getName(),valueHash.get(node.getName()).toString());
		}else{
		    //no need to process delete
		}

	    }

	    // The last submitted row is treated as the new variable: a blank name adds nothing, and a
	    // name already in the old VARS node raises the uniqueness error.
	    addProcessing(singleVarNode,newVarsNode,nameOfVars[nameOfVars.length-1],valueOfVars[valueOfVars.length-1]);

	    // The old node is removed before the rebuilt one is attached, so the rebuilt node takes
	    // its place under the slave.
	    slaveNode.removeChild(singleVarNode);

	    slaveNode.addChild(newVarsNode);

	}else{
	    //create a new node

	    addProcessing(null,newVarsNode,nameOfVars[nameOfVars.length-1],valueOfVars[valueOfVars.length-1]);
	    slaveNode.addChild(newVarsNode);

	}
	return clusterNode;

    }

    public String returnErrorString(){
	return "vars.jsp";
    }

    /**
     * Writes an XML declaration, then the root element with its first child emitted as an
     * attribute, e.g. a first child named version with value 1 gives <CLUSTER version="1" >. Next
     * come every MASTER child and then every SLAVE child; other children are not written, and the
     * file is overwritten in place. Any Throwable is rethrown as an IOException carrying its text.
     */
    public  final void writeToXmlFile(XmlNode clusterNode, String clusterXmlFile) throws IOException{


	try {
	    FileOutputStream fos=new FileOutputStream(clusterXmlFile);
	    PrintWriter fw=new PrintWriter(fos);

	    fw.println( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" );
	    fw.println();
	    fw.print("<"+clusterNode.getName()+" ");
	    XmlNode versionNode=clusterNode.getFirstChild();
	    String value= versionNode.getName()+"=\""+versionNode.getValue()+"\" >";
	    fw.print(value);
	    fw.println();

	    for(Iterator iterator = clusterNode.iterate(); iterator.hasNext();) {
		XmlNode node = (XmlNode)iterator.next();
		if(node.getName().equals("MASTER")){
		    node.save(fw);
		}
	    }

	    for(Iterator iterator = clusterNode.iterate(); iterator.hasNext();) {
		XmlNode node = (XmlNode)iterator.next();
		if(node.getName().equals("SLAVE")){
		    node.save(fw);
		}
	    }

	    fw.println("</"+clusterNode.getName()+">");
	    fw.close();
	    fos.close();
	}catch (Throwable t ){
	    throw new IOException(t.toString());
	}
    }





}
