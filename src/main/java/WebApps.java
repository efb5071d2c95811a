/*
 * Applies web-application settings from a form to the server configuration. postExecute loads the
 * configuration tree into rootNode and has checkFiles confirm that each non-blank file name is an
 * existing file. It then walks the parallel id, file name and enabling arrays. An entry whose file
 * name is empty is cleared, and the others are set through VSInfoBean, before the SERVER node is
 * written and success is reported. A failed file check returns the error page before any entry is
 * changed.
 */
import com.iplanet.iws.admin.beans.AdminConfig;
import com.iplanet.iws.admin.beans.AdminConstants;
import com.iplanet.iws.admin.beans.VSInfoBean;
import com.iplanet.server.http.util.XmlNode;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

// webapps.jsp

public class WebApps extends AdminServlet implements AdminConstants {

    String className;
    /**
     * Configuration tree loaded on each POST; only its SERVER node is written back.
     */
    XmlNode rootNode;

   



    /**
     * A name that starts with the path separator is taken as absolute and must be an existing
     * regular file. Any other name is looked up under the instance's conf_bk directory, or under
     * its config directory for the instance https-admserv. Blank names are skipped, and the first
     * bad name aborts with an exception that names it.
     */
    public void checkFiles(HttpServletRequest servletRequest, String[]webAppFileName) throws Exception {
	for (int index=0;index < webAppFileName.length;index++){
	    String fileName=webAppFileName[index].trim();
	    if(!fileName.equals("")) {
		if (fileName.trim().substring(0,1).equals(File.separator)) {
		    File file=new File(fileName);
		    if( !file.isFile()){
			throw new Exception(fileName + "  " + AdminConfig.getMessage(sRoot,"ErrorWebApps1"));
		    }
		}else {
		    String instName=servletRequest.getParameter("INSTANCE_NAME");
		    String conf_bk =sRoot + "//" + instName +"//conf_bk";
		    String config =sRoot + "//" + instName +"//config";
		    if(instName.equals("https-admserv")){
			conf_bk=config;
		    }
		    // The instance directory must resolve inside sRoot, so an INSTANCE_NAME such as ../x
		    // is rejected.
		    if(!isInsideRoot(new File(conf_bk))){
			throw new Exception(fileName + "  " + AdminConfig.getMessage(sRoot,"ErrorWebApps1"));
		    }
		    File configFile=new File(conf_bk + File.separator + fileName);

		    if(!configFile.isFile()){
			throw new Exception(fileName + "  " + AdminConfig.getMessage(sRoot,"ErrorWebApps1"));
		    }
		}
	    }
	}
    }

    /**
     * Appending the separator keeps a sibling directory whose name merely begins with sRoot's name
     * from passing.
     */
    private boolean isInsideRoot(File file) throws IOException {
	String base = new File(sRoot).getCanonicalPath();
	if (!base.endsWith(File.separator)) {
	    base = base + File.separator;
	}
	return file.getCanonicalPath().startsWith(base);
    }

    /**
     * A GET does nothing and writes no response.
     */
    protected void getExecute(HttpSession  httpSession, HttpServletRequest servletRequest, HttpServletResponse servletResponse){

    }

    public void init(ServletConfig servletConfig) throws ServletException{
	   super.init(servletConfig);
    }



    protected void postExecute(HttpSession httpSession, HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws ServletException,IOException{
       servletResponse.setContentType( "text/html" );
       out = servletResponse.getWriter();
       try {
	  // A load failure of any kind becomes a ServletException instead of the error page.
	  rootNode=AdminConfig.getInstance(sRoot,servletRequest);
       }catch(Throwable t){
	  throw new ServletException(t.toString());
       }

        servletResponse.setContentType( "text/html" );
        servletResponse.getWriter();

        String[] webAppId=servletRequest.getParameterValues("id");
        String[] webAppFileName=servletRequest.getParameterValues("webAppFileName");
        try {
            checkFiles(servletRequest,webAppFileName);
        } catch (Exception e) {
            returnError(e.getMessage(),"webapps.jsp"  );
            return;
        }

        String[] webApps_enabling=servletRequest.getParameterValues("webAppsEnabling");
        servletRequest.getParameter("className");


        // Rows are matched by index across id, webAppFileName and webAppsEnabling. An empty file
        // name removes that web app; any other name sets it with its enabling flag.
        for (int index=0;index < webAppId.length;index++){

            if(webAppFileName[index].equals("")){
                VSInfoBean.unsetWebApps(sRoot,webAppId[index],servletRequest);
            }else{
                VSInfoBean.formWebApps(sRoot,webAppId[index],webAppFileName[index], webApps_enabling[index], servletRequest );
            }
        }

	    writeToXmlFile(rootNode.findConfig("SERVER"),servletRequest);
        returnSuccess( AdminConfig.getMessage(sRoot,"SuccessWebApps1"),"webapps.jsp" );
    }


    public String returnErrorString(){
        return  "webapps.jsp" ;
    }


}
