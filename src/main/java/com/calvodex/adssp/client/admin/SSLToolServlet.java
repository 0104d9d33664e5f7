/*
 * Handles administrative SSL certificate actions and sends each outcome back as JSON or text:
 * generating and downloading a certificate signing request, applying a self-signed certificate,
 * uploading a certificate or ZIP bundle, and restarting the product. `generateCSR` stores the CSR
 * file name in the HTTP session, and `downloadCSR` reads it from there, so the download only works
 * after a generation in the same session. Every file name from a client passes through
 * `getCertificateDirFile`, which keeps it inside the certificate directory. Both apply paths hand
 * the parsed request to `SSLHandler.applyCertificate` and mark SSL as enabled only when its first
 * status reports success.
 */
package com.calvodex.adssp.client.admin;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.ssl.SSLCertificationTool;
import com.calvodex.ads.fw.ssl.SSLConstants;
import com.calvodex.ads.fw.ssl.SSLErrorHandler;
import com.calvodex.ads.fw.ssl.SSLGenerationTool;
import com.calvodex.ads.fw.ssl.SSLHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.client.util.ClientUtil;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.util.ADSSPPersUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.security.cert.CertificateException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.x500.X500Principal;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.bouncycastle.openssl.PEMException;
import org.bouncycastle.util.encoders.DecoderException;
import org.json.JSONArray;
import org.json.JSONObject;


public class SSLToolServlet extends HttpServlet
{
	/**
	 * Failures in every handler are logged here at INFO level with their stack trace.
	 */
	private static Logger logger = Logger.getLogger(SSLToolServlet.class.getName());
	/**
	 * Must be volatile so the unlocked first check in `getInstance` cannot see a reference to a
	 * partly constructed object.
	 */
	private static volatile SSLToolServlet instance = null;

	/**
	 * Lazily creates the single instance; the second null check inside the lock stops two threads
	 * that both passed the first check from each building one.
	 */
	public static SSLToolServlet getInstance()
	{
		if(instance == null)
		{
			synchronized (SSLToolServlet.class)
			{
				if(instance == null)
				{
					instance = new SSLToolServlet();
				}
			}
		}
		return instance;
	}

	/**
	 * Private, so `getInstance` is the only way to obtain an object.
	 */
	private SSLToolServlet(){}

	/**
	 * Drops any directory part of the name, then compares the canonical parent with the canonical
	 * certificate directory; for example "../../conf/a.csr" becomes "a.csr", while ".." is kept,
	 * resolves above the directory and throws `IllegalArgumentException`.
	 */
	private static File getCertificateDirFile(String fileName) throws IOException
	{
		File certDir = new File(SSLConstants.SERVER_HOME + File.separator + SSLConstants.DEFAULT_CERTIFICATE_DIR);
		File file = new File(certDir, FilenameUtils.getName(fileName));
		File parent = file.getCanonicalFile().getParentFile();
		if(parent == null || !parent.equals(certDir.getCanonicalFile()))
		{
			throw new IllegalArgumentException("Invalid file name");
		}
		return file;
	}

	/**
	 * Does nothing when the session holds no CSR name; otherwise streams the file one byte per
	 * read, writing each byte as a character through the writer.
	 */
	public void downloadCSR(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String filename = (String) request.getSession().getAttribute("CSR_FILE_NAME");
		if(filename != null)
		{
			response.setContentType("text/html");
			response.setHeader("Content-Disposition","attachment; filename=\"" + filename + "\"");
			PrintWriter out = response.getWriter();

			// Try-with-resources closes the input stream even if a read fails; the writer is
			// closed separately afterwards.
			try (FileInputStream fileInputStream = new FileInputStream(getCertificateDirFile(filename)))
			{
				int i;
				while ((i = fileInputStream.read()) != -1)
				{
					out.write(i);
				}
			}
			out.close();
		}
	}

	/**
	 * The success status carries the message key itself, while the failure status carries text
	 * already resolved through the bundle.
	 */
	public void generateCSR(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject status = new JSONObject();
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);

		try
		{
			SSLGenerationTool sslGenerationTool = new SSLGenerationTool();
			sslGenerationTool.createCSR(SSLHandler.getSSLSettings(request));
			// Derives the name from `COMMON_NAME` with '*' replaced, so "*.corp.local" gives
			// "_.corp.local.csr"; a missing parameter throws a `NullPointerException`, which the
			// catch turns into the failure message.
			String csrFileName = request.getParameter("COMMON_NAME").replace("*", "_")+".csr";
			request.getSession().setAttribute("CSR_FILE_NAME",csrFileName);
			status.put("sSTATUS", "ads.admin.ssl_tool.csr_generation_success");
			// The action, text and parameter arrays are read by position, so their index 0 entries
			// describe one download link together.
			status.put("TROUBLESHOOT_ACTION", new JSONArray(new Object[]{"openCert"}));
			status.put("TROUBLESHOOT_TEXT", new JSONArray(new Object[]{rb.getString("ads.admin.ssl_tool.download_here")}));
			status.put("TROUBLESHOOT_ACTION_PARAMS", new JSONArray(new Object[]{csrFileName}));
			status.put("AUTO_CLOSE", new Boolean(false));
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, " ", e);
			status.put("eSTATUS", rb.getString("ads.admin.ssl_tool.csr_generation_failed"));
		}
		CommonUtil.setResponseJSON(response, status.toString());
	}

	public void applySelfSignedCertificate(HttpServletRequest request, HttpServletResponse servletResponse) throws Exception
	{
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		JSONArray statusArr = new JSONArray();
		JSONObject response = new JSONObject();
		try
		{
			// The issuer name is built from the product name plus fixed organisational attributes.
			X500Principal CAPrincipal = new X500Principal("CN=" + CommonUtil.getProductName() + ", OU=ExampleRootCA, O=Example Software Ltd, L=Springfield, ST=CA, C=US");
			SSLGenerationTool sslGenerationTool = new SSLGenerationTool();
			sslGenerationTool.applySelfSignedCertificateWithCA(SSLHandler.getSSLSettings(request),CAPrincipal);
			JSONObject requestParams = new JSONObject();
			com.calvodex.adssp.server.util.CommonUtil.parseRequest(request, requestParams);
			SSLHandler sslHandler = new SSLHandler();
			sslHandler.applyCertificate(requestParams,statusArr);
			// Only the first status entry is checked; an empty array throws here and ends in the
			// failure message.
			String sStatus = statusArr.getJSONObject(0).getString("sSTATUS");
			if (sStatus.equalsIgnoreCase("ads.ssl_tool.message.applyCertificate.success"))
			{
				ADSSPPersUtil.updateSyMParameter("SSL","true");
			}
			response.put("sSTATUS", sStatus);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, " ", e);
			response.put("eSTATUS", rb.getString("ads.admin.ssl_tool.apply_selfsigned_certificate_falied"));
		}
		CommonUtil.setResponseJSON(servletResponse, response.toString());
	}

	/**
	 * Uploads are copied into the certificate directory before processing; the catch blocks map
	 * certificate or PEM parsing errors, rejected file names, and missing files to fixed error
	 * codes, and any other exception to the code carried in its message.
	 */
	public void addNewCertificate(HttpServletRequest request, HttpServletResponse servletResponse) throws Exception
	{
		JSONArray statusArr = new JSONArray();
		JSONObject response = new JSONObject();
		FileOutputStream fOut = null;
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		try
		{
			SSLCertificationTool.initCertDirectory();
			File file = ClientUtil.getFileFromRequest(request, "certFile");
			String fileName = ClientUtil.getUploadedFileName(request, "certFile");
			if(FilenameUtils.getExtension(fileName).equalsIgnoreCase("zip"))
			{
				File zipFile = getCertificateDirFile(fileName);
				// Held in the outer variable so the finally block can close it if the write throws
				// before the explicit close.
				fOut = new FileOutputStream(zipFile);
				fOut.write(Files.readAllBytes(file.toPath()));
				fOut.close();
				SSLCertificationTool.HandleZIPUpload(zipFile,"");
			}
			else
			{
				File cert = getCertificateDirFile(fileName);
				FileUtils.copyFile(file, cert);
				try
				{
					// The lower-cased extension tells the tool how to read the file, and the
					// optional password comes from `certPassword`.
					SSLCertificationTool.handleCertFile(cert,new File[]{},FilenameUtils.getExtension(fileName).toLowerCase(),request.getParameter("certPassword"));
				}
				finally
				{
					// Deletes the copied certificate whether or not handling succeeded.
					FileUtils.deleteQuietly(cert);
				}
			}
			JSONObject requestParams = new JSONObject();
			com.calvodex.adssp.server.util.CommonUtil.parseRequest(request, requestParams);
			SSLHandler sslHandler = new SSLHandler();
			sslHandler.applyCertificate(requestParams,statusArr);
			String sStatus = statusArr.getJSONObject(0).getString("sSTATUS");
			if (sStatus.equalsIgnoreCase("ads.ssl_tool.message.applyCertificate.success"))
			{
				ADSSPPersUtil.updateSyMParameter("SSL","true");
			}
			response.put("sSTATUS", sStatus);
		}
		catch (CertificateException | PEMException | DecoderException e)
		{
			logger.log(Level.INFO, " ", e);
			response.put("eSTATUS", rb.getString(SSLErrorHandler.getErrorObject("00006006").getString("STATUS_MESSAGE")));
		}
		catch(IllegalArgumentException e)
		{
			logger.log(Level.INFO, " ", e);
			response.put("eSTATUS", rb.getString(SSLErrorHandler.getErrorObject("00006019").getString("STATUS_MESSAGE")));
		}
		catch(FileNotFoundException e)
		{
			logger.log(Level.INFO, " ", e);
			response.put("eSTATUS", rb.getString(SSLErrorHandler.getErrorObject("00006030").getString("STATUS_MESSAGE")));
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, " ", e);
			response.put("eSTATUS", rb.getString(SSLErrorHandler.getErrorObject(e.getMessage()).getString("STATUS_MESSAGE")));
		}
		finally
		{
			// Receives `fOut`, which may be null on the non-ZIP path or already closed on success.
			com.calvodex.adssp.server.util.CommonUtil.closeResources(new Object[] {fOut});
		}
		CommonUtil.setResponseText(servletResponse,response.toString());
	}

	public void restartProduct(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// Passes the restart result's string form straight back to the client as text.
		CommonUtil.setResponseText(response, SSLHandler.restartProduct(null, true).toString());
	}
}
