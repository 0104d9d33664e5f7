/* Stand-in for the maker's request-security framework class com.adventnet.iam.security.SecurityRequestWrapper:
   wraps a request; a multipart request is parsed (commons-fileupload) so that its form fields read as
   parameters and its files as UploadedFileItems (also listed in the MULTIPART_FORM_REQUEST attribute).
   A file whose extension the URL's definition (ADSMPersUtil.updateUrlDefinition) does not allow, or an
   upload that fails, leaves the statusProps attribute with the error code as STATUS_MESSAGE. */
package com.adventnet.iam.security;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.json.JSONObject;

public class SecurityRequestWrapper extends HttpServletRequestWrapper
{
	private Map<String, String[]> parameters = null;
	private final Map<String, UploadedFileItem> files = new HashMap<String, UploadedFileItem>();

	public SecurityRequestWrapper(HttpServletRequest request)
	{
		super(request);
		try
		{
			parse(request);
		}
		catch (Exception e)
		{
			files.clear();
			parameters = null;
			request.removeAttribute("MULTIPART_FORM_REQUEST");
			Properties statusProps = new Properties();
			statusProps.put("STATUS_MESSAGE", e instanceof IAMSecurityException ? ((IAMSecurityException) e).getErrorCode() : "UPLOAD_FAILED");
			request.setAttribute("statusProps", statusProps);
		}
	}

	private void parse(HttpServletRequest request) throws Exception
	{
		if (ServletFileUpload.isMultipartContent(request))
		{
			Map<String, List<String>> fields = new LinkedHashMap<String, List<String>>(); 
			ArrayList<UploadedFileItem> fileList = new ArrayList<UploadedFileItem>();
			for (FileItem item : new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request))
			{
				if (item.isFormField())
				{
					fields.computeIfAbsent(item.getFieldName(), k -> new ArrayList<String>()).add(item.getString("UTF-8"));
				}
				else if (item.getName() != null && item.getName().length() > 0)
				{
					String name = new File(item.getName().replace('\\', '/')).getName();
					checkExtension(request, item.getFieldName(), name);
					File temp = File.createTempFile("upload", "_" + name);
					temp.deleteOnExit();
					item.write(temp);
					UploadedFileItem uploaded = new UploadedFileItem(item.getFieldName(), name, temp);
					files.put(item.getFieldName(), uploaded);
					fileList.add(uploaded);
				}
			}
			parameters = new LinkedHashMap<String, String[]>(request.getParameterMap());
			for (Map.Entry<String, List<String>> e : fields.entrySet())
			{
				parameters.put(e.getKey(), e.getValue().toArray(new String[0]));
			}
			request.setAttribute("MULTIPART_FORM_REQUEST", fileList);
		}
	}

	/** Refuses a file whose extension the URL definition of the request does not allow. */
	private static void checkExtension(HttpServletRequest request, String field, String fileName) throws IAMSecurityException
	{
		JSONObject def = ADSMPersUtil.getUrlDefinition(request.getRequestURI().substring(request.getContextPath().length()));
		if (def != null && "allowed-extensions".equals(def.optString("CHILD_NODE_PROP_NAME")) && field.equals(def.optString("CHILD_NODE_VALUE")))
		{
			String ext = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
			for (String allowed : def.optString("CHILD_NODE_PROP_VALUE").split(","))
			{
				if (allowed.trim().toLowerCase().equals(ext))
				{
					return;
				}
			}
			throw new IAMSecurityException("INVALID_FILE_EXTENSION");
		}
	}

	public UploadedFileItem getMultipartParameter(String name)
	{
		return files.get(name);
	}

	public String getParameter(String name)
	{
		if (parameters == null)
		{
			return super.getParameter(name);
		}
		String[] values = parameters.get(name);
		return values == null || values.length == 0 ? null : values[0];
	}

	public Map<String, String[]> getParameterMap()
	{
		return parameters == null ? super.getParameterMap() : Collections.unmodifiableMap(parameters);
	}

	public Enumeration<String> getParameterNames()
	{
		return parameters == null ? super.getParameterNames() : Collections.enumeration(parameters.keySet());
	}

	public String[] getParameterValues(String name)
	{
		return parameters == null ? super.getParameterValues(name) : parameters.get(name);
	}
}
