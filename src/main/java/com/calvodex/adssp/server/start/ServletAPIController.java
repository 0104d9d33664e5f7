package com.calvodex.adssp.server.start;

import com.calvodex.adssp.server.metrack.METrackHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The /ServletAPI front controller. /ServletAPI/<area>/<Name>/<method> runs the public method
 * <method>(HttpServletRequest, HttpServletResponse) of the class that conf/servletapi.properties maps
 * to <area>/<Name> (or its <method>(JSONObject), handed the request's JSON body or parameters, whose answer is
 * written back), on the class's static getInstance() or, when it has none, on a new instance.
 * A path mapped as a whole (<path>=<class>#<method>) runs that method. Classes are loaded by name per
 * request; an unknown path, class or method answers 404 with a JSON error. An exception of the
 * method goes to the container's error page.
 */
public class ServletAPIController extends HttpServlet
{
	private static Logger logger = Logger.getLogger(ServletAPIController.class.getName());
	public static final String MAPPING_FILE = "conf" + File.separator + "servletapi.properties";/* NO I18N*/

	private final Properties mapping = new Properties();

	public void init() throws ServletException
	{
		File file = new File(System.getProperty("server.home"), MAPPING_FILE);
		try (InputStream in = new FileInputStream(file))
		{
			mapping.load(in);
		}
		catch (IOException e)
		{
			throw new ServletException("Cannot read " + file, e);/* NO I18N*/
		}
	}

	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		String path = request.getPathInfo() == null ? "" : request.getPathInfo().replaceAll("^/+|/+$", "");/* NO I18N*/
		String className = null;
		String methodName = null;
		String whole = mapping.getProperty(path);
		if (whole != null && whole.contains("#"))
		{
			className = whole.substring(0, whole.indexOf('#'));
			methodName = whole.substring(whole.indexOf('#') + 1);
		}
		else if (path.lastIndexOf('/') > 0)
		{
			className = mapping.getProperty(path.substring(0, path.lastIndexOf('/')));
			methodName = path.substring(path.lastIndexOf('/') + 1);
		}
		if (className == null)
		{
			notFound(response, "No such API: " + path);/* NO I18N*/
			return;
		}
		Object target;
		Method method;
		try
		{
			Class<?> cls = Class.forName(className.trim());
			try
			{
				method = cls.getMethod(methodName, HttpServletRequest.class, HttpServletResponse.class);
			}
			catch (NoSuchMethodException e)
			{
				method = cls.getMethod(methodName, JSONObject.class);
			}
			target = Modifier.isStatic(method.getModifiers()) ? null : getInstance(cls);
		}
		catch (ClassNotFoundException | NoClassDefFoundError e)
		{
			logger.log(Level.WARNING, "API class missing for " + path, e);/* NO I18N*/
			notFound(response, "API class not available: " + className);/* NO I18N*/
			return;
		}
		catch (NoSuchMethodException e)
		{
			notFound(response, "No such API method: " + path);/* NO I18N*/
			return;
		}
		catch (ReflectiveOperationException e)
		{
			throw new ServletException(e);
		}
		try
		{
			METrackHandler.getInstance().updateClicks(request);
			if (method.getParameterCount() == 1)
			{
				writeJSON(response, method.invoke(target, requestJSON(request)));
				return;
			}
			method.invoke(target, request, response);
		}
		catch (InvocationTargetException e)
		{
			Throwable cause = e.getCause();
			if (cause instanceof ServletException)
			{
				throw (ServletException) cause;
			}
			if (cause instanceof IOException)
			{
				throw (IOException) cause;
			}
			if (cause instanceof RuntimeException)
			{
				throw (RuntimeException) cause;
			}
			throw new ServletException(cause);
		}
		catch (IllegalAccessException e)
		{
			throw new ServletException(e);
		}
	}

	private static Object getInstance(Class<?> cls) throws ReflectiveOperationException
	{
		try
		{
			Method getInstance = cls.getMethod("getInstance");/* NO I18N*/
			if (Modifier.isStatic(getInstance.getModifiers()) && cls.isAssignableFrom(getInstance.getReturnType()))
			{
				return getInstance.invoke(null);
			}
		}
		catch (NoSuchMethodException e)
		{
			// no singleton accessor: a new instance below
		}
		Constructor<?> constructor = cls.getDeclaredConstructor();
		constructor.setAccessible(true);
		return constructor.newInstance();
	}

	/** The request as a JSONObject: its JSON body, or else its parameters (a value that is a JSON object or list is read as one). */
	private static JSONObject requestJSON(HttpServletRequest request) throws IOException
	{
		if (request.getContentType() != null && request.getContentType().startsWith("application/json"))/* NO I18N*/
		{
			return new JSONObject(new JSONTokener(request.getReader()));
		}
		JSONObject json = new JSONObject();
		for (String name : request.getParameterMap().keySet())
		{
			String value = request.getParameter(name);
			json.put(name, value.startsWith("{") || value.startsWith("[") ? new JSONTokener(value).nextValue() : value);
		}
		return json;
	}

	private static void writeJSON(HttpServletResponse response, Object answer) throws IOException
	{
		response.setContentType("application/json;charset=UTF-8");/* NO I18N*/
		response.getWriter().write(String.valueOf(answer));
	}

	private static void notFound(HttpServletResponse response, String message) throws IOException
	{
		response.setStatus(HttpServletResponse.SC_NOT_FOUND);
		response.setContentType("application/json;charset=UTF-8");/* NO I18N*/
		response.getWriter().write(new JSONObject().put("eSTATUS", message).toString());/* NO I18N*/
	}
}
