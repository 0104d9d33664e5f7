package com.calvodex.adssp.server.start;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.sym.adsm.security.server.ServerConfig;
import com.adventnet.taskengine.internal.SchedulerBean;
import com.calvodex.ads.fw.ssl.SSLConstants;
import com.calvodex.ads.fw.ssl.SSLHandler;
import com.calvodex.adssp.server.admin.ConnectionHandler;
import com.calvodex.adssp.server.authentication.ADSSPRoleHandler;
import com.calvodex.adssp.server.exception.ADSSPExceptionParser;
import com.calvodex.idmf.fw.iamapps.client.sso.IDMSAMLAuthenticationServlet;
import com.calvodex.idmf.fw.iamapps.server.sso.SSOSAMLRequestHandler;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.apache.jasper.servlet.JasperInitializer;
import org.apache.struts.action.ActionServlet;
import org.apache.tomcat.util.descriptor.web.ErrorPage;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.IntrospectionUtils;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.apache.tomcat.util.descriptor.web.SecurityCollection;
import org.apache.tomcat.util.descriptor.web.SecurityConstraint;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Starts the product: sets up the product home (the parent of the working directory bin/, or the
 * server.home system property), opens the database (creating the schema when it is missing), starts
 * the scheduler and runs the web application webapps/adssp on an embedded Tomcat at context path ""
 * on the HTTP port of conf/server.xml (the http.port system property overrides it), and on its HTTPS port
 * when conf/server.xml has an SSL Connector (HTTP then redirects to it when web.xml's transport guarantee is
 * CONFIDENTIAL). The sessions of an earlier run are closed.
 */
public class ADSSPServer
{
	private static Logger logger = Logger.getLogger(ADSSPServer.class.getName());

	public static void main(String[] args) throws Exception
	{
		Tomcat tomcat = start();
		tomcat.getServer().await();
	}

	/** Starts the server and returns the running Tomcat. */
	public static Tomcat start() throws Exception
	{
		File home = new File(System.getProperty("server.home", "..")).getCanonicalFile();/* NO I18N*/
		System.setProperty("server.home", home.getPath());/* NO I18N*/
		System.setProperty("server.dir", home.getPath());/* NO I18N*/
		System.setProperty("product.home", home.getPath());/* NO I18N*/
		System.setProperty("adssp.authentication", ADSSPRoleHandler.ADSSP_AUTHENTICATION);/* NO I18N*/
		File logs = new File(home, "logs");/* NO I18N*/
		logs.mkdirs();
		FileHandler logFile = new FileHandler(new File(logs, "serverout%g.txt").getPath(), 5 * 1024 * 1024, 5, true);/* NO I18N*/
		logFile.setFormatter(new SimpleFormatter());
		Logger.getLogger("").addHandler(logFile);/* NO I18N*/
		int port = Integer.getInteger("http.port", readHttpPort(new File(home, "conf" + File.separator + "server.xml")));/* NO I18N*/

		try (Connection connection = RelationalAPI.getInstance().getConnection())
		{
			logger.log(Level.INFO, "Database ready: " + connection.getMetaData().getURL());/* NO I18N*/
		}
		SchedulerBean.startEngine();
		ConnectionHandler.closeAllSession();

		Tomcat tomcat = new Tomcat();
		File base = new File(System.getProperty("java.io.tmpdir"), "adssp-tomcat." + port);/* NO I18N*/
		base.mkdirs();
		tomcat.setBaseDir(base.getPath());
		tomcat.setPort(port);
		tomcat.getConnector();
		Connector ssl = readSSLConnector(home);
		if (ssl != null)
		{
			tomcat.getService().addConnector(ssl);
		}
		Context ctx = tomcat.addContext("", new File(home, "webapps" + File.separator + "adssp").getPath());/* NO I18N*/
		Tomcat.initWebappDefaults(ctx);
		if (ssl != null && "CONFIDENTIAL".equals(SecurityUtil.getDocumentBuilder().parse(new File(ctx.getDocBase(), "WEB-INF" + File.separator + "web.xml")).getElementsByTagName("transport-guarantee").item(0).getTextContent()))/* NO I18N*/
		{
			tomcat.getConnector().setRedirectPort(ssl.getPort());
			SecurityConstraint confidential = new SecurityConstraint();
			confidential.setUserConstraint("CONFIDENTIAL");/* NO I18N*/
			SecurityCollection all = new SecurityCollection();
			all.addPattern("/*");/* NO I18N*/
			confidential.addCollection(all);
			ctx.addConstraint(confidential);
		}
		ctx.addServletContainerInitializer(new JasperInitializer(), null);
		String sessionTime = ADSMPersUtil.getSyMParameter("SESSION_EXPIRY_TIME");/* NO I18N*/
		if (sessionTime != null)
		{
			ctx.setSessionTimeout(Integer.parseInt(sessionTime));
		}
		ServerConfig.setSessionTimeHook(ctx::setSessionTimeout);

		FilterDef filter = new FilterDef();
		filter.setFilterName("SecurityFilter");/* NO I18N*/
		filter.setFilter(new SecurityFilter());
		ctx.addFilterDef(filter);
		FilterMap filterMap = new FilterMap();
		filterMap.setFilterName("SecurityFilter");/* NO I18N*/
		filterMap.addURLPattern("/*");/* NO I18N*/
		ctx.addFilterMap(filterMap);

		addServlet(ctx, "ServletAPI", new ServletAPIController(), "/ServletAPI/*");/* NO I18N*/
		addServlet(ctx, "Authentication", new AuthenticationServlet(), "/j_security_check", "/logout");/* NO I18N*/
		addServlet(ctx, "ExceptionParser", new ADSSPExceptionParser(), "/ExceptionParser");/* NO I18N*/
		addServlet(ctx, "Captcha", new CaptchaServlet(), "/Captcha.png");/* NO I18N*/
		addServlet(ctx, "SecureLink", new HttpServlet()
		{
			/** The mailed secure link (SendSecureLink: operation and Token) opens the reset or unlock page of the self service. */
			protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
			{
				request.getRequestDispatcher("/ServletAPI/accounts/selfservice").forward(request, response);/* NO I18N*/
			}
		}, "/accounts/secureLink");/* NO I18N*/
		addServlet(ctx, "IDMSAMLAuthentication", new IDMSAMLAuthenticationServlet(), "/IDMSSOSAMLAuthenticator");/* NO I18N*/
		addServlet(ctx, "IDMSSOSAMLLogin", new HttpServlet()
		{
			/** The identity provider's login URL (getSamlURLPath "login"): a valid request goes on to its FORWARD_URL. */
			protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
			{
				JSONObject samlSSOAttribs = new JSONObject();
				try
				{
					if (!SSOSAMLRequestHandler.isValidToSAMLLogin(request, samlSSOAttribs))
					{
						response.sendError(HttpServletResponse.SC_NOT_FOUND);
						return;
					}
				}
				catch (Exception e)
				{
					throw new ServletException(e);
				}
				response.setContentType("text/html;charset=UTF-8");/* NO I18N*/
				request.getRequestDispatcher(samlSSOAttribs.getString("FORWARD_URL") + "?SAML_REQ_ID=" + samlSSOAttribs.getString("SAML_REQ_ID")).forward(request, response);/* NO I18N*/
			}
		}, "/iamapps/ssologin/*");/* NO I18N*/
		addServlet(ctx, "SAMLLogin", new com.adventnet.sym.adsm.common.webclient.api.SSPSAMLApi(), "/samlLogin/*");/* NO I18N*/
		Wrapper struts = addServlet(ctx, "action", new ActionServlet(), "*.do");/* NO I18N*/
		struts.addInitParameter("config", "/WEB-INF/struts-config.xml");/* NO I18N*/
		struts.setLoadOnStartup(1);

		ErrorPage onThrowable = new ErrorPage();
		onThrowable.setExceptionType(Throwable.class.getName());
		onThrowable.setLocation("/ExceptionParser");/* NO I18N*/
		ctx.addErrorPage(onThrowable);
		ErrorPage on500 = new ErrorPage();
		on500.setErrorCode(500);
		on500.setLocation("/ExceptionParser");/* NO I18N*/
		ctx.addErrorPage(on500);

		tomcat.start();
		logger.log(Level.INFO, "Server started on http://localhost:" + port + "/ with product home " + home);/* NO I18N*/
		return tomcat;
	}

	private static Wrapper addServlet(Context ctx, String name, HttpServlet servlet, String... patterns)
	{
		Wrapper wrapper = Tomcat.addServlet(ctx, name, servlet);
		for (String pattern : patterns)
		{
			ctx.addServletMappingDecoded(pattern, name);
		}
		return wrapper;
	}

	/**
	 * The SSL Connector of conf/server.xml with its attributes (port, sslEnabledProtocols, ciphers, ...), its keystore
	 * file taken from the product home (conf/server.keystore when it names none) and the stored keystore password
	 * when it names none or the macro; null when there is no SSL Connector.
	 */
	static Connector readSSLConnector(File home) throws Exception
	{
		NodeList connectors = SecurityUtil.getDocumentBuilder().parse(new File(home, "conf" + File.separator + "server.xml")).getElementsByTagName("Connector");/* NO I18N*/
		for (int i = 0; i < connectors.getLength(); i++)
		{
			Element connector = (Element) connectors.item(i);
			if ("SSL".equalsIgnoreCase(connector.getAttribute("name")) || "true".equalsIgnoreCase(connector.getAttribute("SSLEnabled")))/* NO I18N*/
			{
				Connector ssl = new Connector(connector.hasAttribute("protocol") ? connector.getAttribute("protocol") : "org.apache.coyote.http11.Http11NioProtocol");/* NO I18N*/
				for (int a = 0; a < connector.getAttributes().getLength(); a++)
				{
					Node attribute = connector.getAttributes().item(a);
					if (!"name".equals(attribute.getNodeName()) && !"protocol".equals(attribute.getNodeName()))/* NO I18N*/
					{
						IntrospectionUtils.setProperty(ssl, attribute.getNodeName(), attribute.getNodeValue());
					}
				}
				File keystore = new File(connector.hasAttribute("keystoreFile") ? connector.getAttribute("keystoreFile") : SSLConstants.KEYSTORE_FILE);/* NO I18N*/
				IntrospectionUtils.setProperty(ssl, "keystoreFile", (keystore.isAbsolute() ? keystore : new File(home, keystore.getPath())).getPath());/* NO I18N*/
				if (!connector.hasAttribute("keystorePass") || connector.getAttribute("keystorePass").startsWith("${"))/* NO I18N*/
				{
					IntrospectionUtils.setProperty(ssl, "keystorePass", SSLHandler.keystorePassword());/* NO I18N*/
				}
				IntrospectionUtils.setProperty(ssl, "SSLEnabled", "true");/* NO I18N*/
				return ssl;
			}
		}
		return null;
	}

	/** The port of the first Connector of conf/server.xml that is not the SSL one. */
	static int readHttpPort(File serverXml) throws Exception
	{
		NodeList connectors = SecurityUtil.getDocumentBuilder().parse(serverXml).getElementsByTagName("Connector");/* NO I18N*/
		for (int i = 0; i < connectors.getLength(); i++)
		{
			Element connector = (Element) connectors.item(i);
			if (!"SSL".equalsIgnoreCase(connector.getAttribute("name")) && !"true".equalsIgnoreCase(connector.getAttribute("SSLEnabled")))/* NO I18N*/
			{
				return Integer.parseInt(connector.getAttribute("port"));/* NO I18N*/
			}
		}
		throw new IllegalStateException("No HTTP Connector in " + serverXml);/* NO I18N*/
	}
}
