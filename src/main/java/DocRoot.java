/*
 * Saves docroot changes for the virtual servers of one class, given as parallel id and docroot
 * parameters. For each server, the submitted value is compared with the class default docroot,
 * evaluated against SERVER with an empty server id. A matching or blank entry removes the server's
 * own docroot through VSInfoBean. A different one is stored only when the default is built on
 * $docroot. The SERVER node is then written back and a success page shown.
 */
import com.iplanet.iws.admin.beans.AdminConfig;
import com.iplanet.iws.admin.beans.AdminConstants;
import com.iplanet.iws.admin.beans.DocRootBean;
import com.iplanet.iws.admin.beans.VSInfoBean;
import com.iplanet.server.http.util.XmlNode;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class DocRoot extends AdminServlet implements AdminConstants {

     /**
      * Kept in an instance field, so it holds whatever configuration the latest request loaded.
      */
     XmlNode rootNode;
     String className;

     /**
      * Initialize the servlet.
      *
      * @param config  A ServletConfig object containing the
      *                servlet's configuration and initialization
      *                parameters.
      *
      * @exception ServletException If an error occurred.
      */
     public void init(ServletConfig config) throws ServletException {
          super.init(config);
     }


     protected void getExecute(HttpSession session,
              HttpServletRequest req,
              HttpServletResponse resp) {
     }


     protected void postExecute(HttpSession session,
                    HttpServletRequest req,
                    HttpServletResponse resp)
     throws ServletException, IOException {



          resp.setContentType("text/html");
          out = resp.getWriter();


          XmlNode serverNode = null;
          try {
			   rootNode = AdminConfig.getInstance(super.sRoot, req);
	      } catch (Throwable t) {
			   throw new ServletException(t.toString());
	      }

	      serverNode = rootNode.findConfig("SERVER");


          resp.setContentType( "text/html" );
          resp.getWriter();
          req.getInputStream();
          req.getContentLength();
          String[] vsids = req.getParameterValues("id");
          String[] docroots = req.getParameterValues("docroot");
          String classname = req.getParameter("CLASS_NAME");
          String default_docroot = AdminConfig.getDocroot(super.sRoot,
                                                          classname, req);
          // docroots[j] pairs with vsids[j], so the docroot array must be at least as long as the
          // id array. The evaluation inside uses the same arguments on every pass, so each server
          // is compared with one evaluated class default.
          for ( int j = 0; j < vsids.length; j++ ) {
               /*
                * Evaluate docroot for virtual server
                */
               String evaluated_docroot = DocRootBean.evaluateDocroot("", classname, default_docroot, serverNode);

               // Neither branch sets a docroot when the value differs and neither the evaluated
               // nor the raw default contains $docroot; such a value is dropped without an error.
               if(evaluated_docroot.equals(docroots[j].trim()) ||
                  docroots[j].trim().equals("")) {
                    /*
                     * If matches default or is empty
                     */
                    VSInfoBean.removeDocroot(super.sRoot, vsids[j], req);
               } else {
                    /*
                     * Set docroot only in case if docroot is variable
                     */
                    if((evaluated_docroot.indexOf("$docroot") != -1) ||
                    (default_docroot.indexOf("$docroot") != -1)) {
                         VSInfoBean.setDocroot(super.sRoot, vsids[j], docroots[j].trim(), req);
                    }
               }
          }
          // The SERVER node is written once after the loop, covering every server handled in this
          // request.
          writeToXmlFile( rootNode.findConfig("SERVER"), req );
          returnSuccess(AdminConfig.getMessage(super.sRoot, "SuccessDocRoot1"), returnErrorString());
     }



     public String returnErrorString() {
          return "docroot.jsp";
     }

}
