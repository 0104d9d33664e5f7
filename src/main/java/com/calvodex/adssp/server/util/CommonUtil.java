/*
 * Static helpers shared by the self-service server. They cover cached lookups of the persistence
 * beans, conversions between database rows, Properties and JSON, file-time arithmetic in
 * 100-nanosecond units, file reading and writing, host lookups, paging counts, and the mobile
 * response path. Persistence handles are looked up by bean name and then kept in static fields, so
 * later callers share one instance. parseRequest and setPersonalInfo fill a JSONObject whose
 * SESSION entry getHostDetails later reads. Responses go through setResponseText, which either
 * writes JSON or forwards to a mobile JSP chosen by the LOAD value through loadTargetMap.
 * Per-domain table names are built once and cached in DomainDatas.
 */
package com.calvodex.adssp.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.sym.adsm.common.server.admin.PolicyHandler;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.domain.DomainDatas;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.mfa.MFAConstants;
import com.calvodex.adssp.server.mobile.MobileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtil
{
    private static Logger logger = Logger.getLogger("CommonUtil");
    /**
     * Each of these three handles starts null and is filled by the first successful bean lookup in
     * its getter; a failed lookup leaves it null, so the next call tries again.
     */
    private static Persistence dbSyncPersistence = null;
    private static Persistence persistence = null;
    private static Persistence persistenceLite = null;
    /**
     * Maps a LOAD value from a response to the mobile JSP that renders it; doMobileForward
     * includes a mapped page only when LOAD is one of these keys.
     */
    public static JSONObject loadTargetMap ;
    /** The file encodings offered for uploaded CSV files. */
    public static final String[] SUPPORTED_CHARSETS = {"UTF-8", "UTF-16", "ISO-8859-1", "US-ASCII"};
    /**
     * Built once at class load from the server.home system property, so that property must be set
     * before the class is first used; otherwise the path starts with the text "null".
     */
    public static String adsspDir = System.getProperty("server.home") + File.separator + "webapps" + File.separator + "adssp";//No I18N
    /**
     * Fills loadTargetMap with the fixed self-service pages, then pairs
     * MFAConstants.AUTH_COMPONENTS[i] with AUTH_PAGES[i] by index, so AUTH_PAGES needs at least as
     * many entries as AUTH_COMPONENTS. Any exception is printed and leaves the map with the
     * entries added up to that point.
     */
    static
    {
        try
        {
            loadTargetMap = new JSONObject();
            loadTargetMap.put("selfservice-components/user-verification","/jsp/mobile/mapp/passwordselfservice/accounts/VerifyUser.jsp");
            loadTargetMap.put("selfservice-components/reset-password","/jsp/mobile/mapp/passwordselfservice/accounts/ResetPassword.jsp");
            loadTargetMap.put("selfservice-components/unlock-account","/jsp/mobile/mapp/passwordselfservice/accounts/UnlockAccount.jsp");
            loadTargetMap.put("authenticators/choose-authenticator","/jsp/mobile/mapp/passwordselfservice/accounts/ChooseVerifyMode.jsp");
            loadTargetMap.put("selfservice-components/workflow-verification", "/jsp/mobile/mapp/passwordselfservice/accounts/ADQuestions.jsp");
            loadTargetMap.put("user-disclaimer","/jsp/mobile/mapp/passwordselfservice/accounts/UserDisclaimer.jsp");
            for(int i=0; i<MFAConstants.AUTH_COMPONENTS.length; i++){
                loadTargetMap.put(MFAConstants.AUTH_COMPONENTS[i],MFAConstants.AUTH_PAGES[i]);
            }
        }
        catch (Exception e)
        {
           e.printStackTrace();
        }
    }

    /**
     * Returns the shared logger named SSPLogger, which is separate from this class's own
     * CommonUtil logger.
     */
    public static Logger getDefaultLogger()
    {
        return Logger.getLogger("SSPLogger");
    }

    /**
     * To get Persistence.
     * @param flag true to get DBSyncPersistence, otherwise false.
     * @return Persistence or DBSyncPersistence.
     */
    public static Persistence getPersistence(boolean... flag)
    {
    	// With no argument or false, this branch is skipped. With true, the DBSync bean comes from
    	// the cache or a lookup; if that lookup throws, control falls through and the ordinary
    	// Persistence bean is returned instead.
    	if(flag.length>0 && flag[0]){
    		 if (dbSyncPersistence != null)
    	        {
    	            return dbSyncPersistence;
    	        }

    	        try
    	        {
    	            dbSyncPersistence = (Persistence) BeanUtil.lookup("DBSyncPersistence");
    	            return dbSyncPersistence;
    	        }
    	        catch (Exception e)
    	        {
    	            e.printStackTrace();
    	        }
    	}
        // The plain Persistence bean is cached apart from the DBSync one; null comes back only
        // when its lookup fails as well.
        if (persistence != null)
        {
            return persistence;
        }

        try
        {
            persistence = (Persistence) BeanUtil.lookup("Persistence");
            return persistence;
        }
        catch (Exception me)
        {
            me.printStackTrace();
        }

        return null;
    }

    /**
     * Nothing is cached here: the PureCachedPersistence bean is looked up on every call, and a
     * lookup failure is printed and turns into null rather than the declared exception.
     */
    public static ReadOnlyPersistence getCachedPersistence() throws Exception{
       try
       {
           return (ReadOnlyPersistence) BeanUtil.lookup("PureCachedPersistence");
       }
       catch (Exception me)
       {
           me.printStackTrace();
       }
       return null;
    }

    /**
     * Same lookup-once pattern as getPersistence, for the PersistenceLite bean.
     */
    public static Persistence getPersistenceLite()
    {
        if (persistenceLite != null)
        {
            return persistenceLite;
        }

        try
        {
            persistenceLite = (Persistence) BeanUtil.lookup("PersistenceLite");
            return persistenceLite;
        }
        catch (Exception me)
        {
            me.printStackTrace();
        }

        return null;
    }

    /**
     * <p class ="details">
     * Method writeToFile
     * <br>Description : this method used to write a configuration entry to the given file
     * <br>Input : file path, key property value and overwrite true/false
     * <br>Output : update the key property value in the file
     * </p>
     */
    public static void writeToFile(String fileName, String key, String value, boolean overWrite)
    {
        // Wraps one key and value in Properties so the single-entry case goes through the same
        // write path as writePropsToFile.
        Properties props = new Properties();
        props.setProperty(key, value);
        writePropsToFile(fileName, props, overWrite);
    }
    
    /**
     * <p class ="details">
     * Method writePropsToFile
     * <br>Description : this method used to write the configuration entries to the given file
     * <br>Input : file path, key property object and overwrite true/false
     * <br>Output : update the key property values in the file
     * </p>
     */

    public static void writePropsToFile(String fileName, Properties props, boolean overWrite)
    {
        logger.log(Level.INFO,"fileName : "+fileName+"\t Props : "+props);
        OutputStream out = null;
        try
        {
            // A missing file is logged and nothing is created; entries are written only to files
            // that already exist.
            File file = new File(fileName);
            if(!file.exists())
            {
                logger.log(Level.INFO,"File not found : "+fileName);
                return;
            }
            // The second argument is the append flag. overWrite false appends the entries at the
            // end; overWrite true truncates the file and leaves only the given entries.
            out = new FileOutputStream(fileName, !overWrite);
            Enumeration e = props.keys();
            while (e.hasMoreElements())
            {
                String key = (String) e.nextElement();
                // Each entry starts with a newline so appended lines do not join the last existing
                // line. The order follows the Properties enumeration, not insertion order, and the
                // text is encoded with the platform default charset.
                final String configLine = "\n"+key + "=" + props.getProperty(key);
                out.write(configLine.getBytes());;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (out != null)
                {
                    out.close();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public static String getValidName(String name)
    {
        try
        {
            // Only names whose first character is a digit are changed, and only when the
            // configured DBName is not mysql: "2ND_SITE" becomes "_2ND_SITE" there. An empty name
            // makes charAt throw; that is caught, so the name comes back unchanged.
            if (Character.isDigit(name.charAt(0)))
            {
                String dbServerName = PersistenceInitializer.getConfigurationValue("DBName");
                if (!dbServerName.equalsIgnoreCase("mysql"))
                {
                    name = new StringBuffer("_").append(name).toString();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return name;
    }

    /**
     * <p class ="details">
     * Method convertToType
     * <br>Description : this method used to change the object type of a value according to its SQL type
     * <br>Input : value to change the object type
     * <br>Output : the value unchanged, as it is treated as a generic object
     * </p>
     */

    public static Object convertToType( String value)
    {
        // Types.JAVA_OBJECT matches none of the branches in the two-argument overload, so the
        // string is returned as it is.
        int type = Types.JAVA_OBJECT;
        return convertToType(value,type);
    }

    public static Object convertToType(String value, int type)
    {
        // INTEGER and TINYINT both become Integer and BIGINT becomes Long. BOOLEAN goes through
        // Boolean.parseBoolean, which gives false for anything but "true" in any case. Every other
        // type returns the string. A non-numeric value for a numeric type throws
        // NumberFormatException to the caller. Example: ("42", Types.BIGINT) gives 42L.
        if ((type == Types.INTEGER) || (type == Types.TINYINT))
        {
            return Integer.parseInt(value);
        }
        if (type == Types.BIGINT)
        {
            return Long.parseLong(value);
        }
        if (type == Types.BOOLEAN)
        {
            return Boolean.parseBoolean(value);
        }
        return value;
    }

    public static String getCookieValue(HttpServletRequest request,String name)
    {
        // Names are compared ignoring case and the loop does not stop at a match, so when several
        // cookies match, the last one wins. With no cookies or no match, the result is an empty
        // string, never null.
        Cookie cookie[] = request.getCookies();
        String value = "";
        if (cookie != null)
        {
            for (int i = 0; i < cookie.length; i++)
            {
                String param = (cookie[i].getName());
                if (param.equalsIgnoreCase(name))
                {
                    value = cookie[i].getValue();
                }
            }
        }
        return value;
    }

    public static Properties getProperties(DataObject obj,String tableName)
    {
        Properties p = new Properties();
        try
        {
            // getRow takes a single row of the table, so only that row is copied. Null column
            // values are left out because Properties cannot hold null, and non-null values keep
            // their own types.
            Row r = obj.getRow(tableName);
            if (r != null)
            {
                List columnNames = r.getColumns();
                for (int i=0;i < columnNames.size();i++)
                {
                    String columnName = (String) columnNames.get(i);
                    if (r.get(columnName) != null)
                    {
                        p.put(columnName,r.get(columnName));
                    }
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return p;
    }

    public static ArrayList getList(DataObject obj,String tableName)
    {
        ArrayList list = new ArrayList();
        try
        {
            // Produces one Properties per row, in the iterator's order, with every non-null column
            // value stored through toString, so numbers and booleans come out as strings. An
            // exception part-way is printed and the rows read so far are returned.
            Iterator it = obj.getRows(tableName);
            while (it.hasNext())
            {
                Row r = (Row) it.next();
                Properties p = new Properties();
                List columnNames = r.getColumns();
                for (int i= 0;i < columnNames.size();i++)
                {
                    String columnName = (String) columnNames.get(i);
                    if (r.get(columnName) != null)
                    {
                        p.put(columnName,r.get(columnName).toString());
                    }
                }
                list.add(p);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return list;
    }

    public static ArrayList getList(DataObject obj,String[] propArray,String tableName)
    {
        ArrayList list = new ArrayList();
        try
        {
            Iterator it = obj.getRows(tableName);
            while (it.hasNext())
            {
                Row r = (Row)it.next();
                Properties p = new Properties();
                // Only the columns named in propArray are copied, and each value keeps its own
                // type rather than becoming a String as in the overload above; null values are
                // skipped.
                for (String s : propArray)
                {
                    if (r.get(s) != null)
                    {
                        p.put(s,r.get(s));
                    }
                }
                list.add(p);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return list;
    }

    public static Long getSystemTimeFromFileTime(String fileTime)
    {
        // A string that does not parse as a long is logged and gives 0, not null.
        Long systemTime = 0l;
        try
        {
            systemTime = getSystemTimeFromFileTime(Long.parseLong(fileTime));
        }
        catch(Exception e)
        {
            logger.log(Level.INFO,e.getMessage());
        }
        return systemTime;
    }

    public static Long getSystemTimeFromFileTime(Long fileTime)
    {
        // fileTime counts 100-nanosecond units, so dividing by 10000 gives milliseconds, and
        // subtracting the fixed epoch offset moves the count onto Java's epoch. Example:
        // 116444736000000000 / 10000 = 11644473600000, and subtracting the offset gives 0. Integer
        // division drops sub-millisecond parts.
        Long systemTime = fileTime / 10000 - 11644473600000L;
        return systemTime;
    }
    
    /**
     * <p class ="details">
     * Method storeFile
     * <br>Description : this method used to storefile location
     * <br>Input : file object, file stored location and file name
     * <br>Output : file location
     * </p>
     */

    public static String storeFile(File formFile,String directory,String fileName) throws Exception
    {
        FileOutputStream fOut = null;
        InputStream fileInput = null;
        try
        {
            fileInput = new FileInputStream(formFile);
            byte[] file = new byte[fileInput.available()];
            fileInput.read(file);
            File saveDir = new File(directory);
            // Missing parent directories are created, and an existing file of the same name is
            // deleted first so the new content fully replaces it.
            if (!saveDir.exists())
            {
                saveDir.mkdirs();
            }
            File saveFile = new File(directory + File.separator + fileName);
            if (saveFile.exists())
            {
                saveFile.delete();
            }
            logger.log(Level.INFO,"Stored location :: " + directory + " :: "+fileName);
            fOut = new FileOutputStream(saveFile);
            fOut.write(file);
            fOut.flush();
            return saveFile.getAbsolutePath();
        }
        catch (FileNotFoundException ex) {
            // Both kinds of failure are rethrown as a plain Exception whose message is a fixed key
            // string; the original cause is not attached.
            throw new Exception("adssp.personalize.logo.file_not_found");
        }
        catch (IOException ex)
        {
            throw new Exception("adssp.personalize.logo.io_excep");
        }
        finally
        {
            // Both streams are closed here on every path, including after the rethrows above.
            try
            {
                if (fOut != null)
                {
                    fOut.close();
                }
                if (fileInput != null)
                {
                    fileInput.close();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
    public static String getLocalizedString(String value){
    	StringBuffer fmtString = new StringBuffer();
    	try{
    		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
    		// The value is split on spaces and each word is looked up as its own bundle key. Every
    		// result is followed by a space, so "a b" gives the two translations with a trailing
    		// space. If a lookup throws, the text built so far is returned.
    		StringTokenizer st = new StringTokenizer(value," ");
    		while(st.hasMoreTokens()){
    			fmtString.append(rb.getString(st.nextToken()));
    			fmtString.append(" ");
    		}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return fmtString.toString();
    }
    
    public static String getDomainUserTableName(String domainName)
    {
    	// Cached per domain in DomainDatas, so the name is built once and later calls return the
    	// stored string; "_Users" is appended to the domain's base table name.
    	String str = (String)DomainDatas.getInstance().getValue(domainName,"domainUserTableName");
        if(str == null)
        {
            str = getDomainTableName(domainName) +"_Users";
            DomainDatas.getInstance().setValue(domainName, "domainUserTableName", str);
        }
        return str;
    }

    public static String getDomainTableName(String domainName)
    {
    	String str = (String)DomainDatas.getInstance().getValue(domainName,"domainTableName");
        if(str == null)
        {
        	// The domain name is upper-cased, each '-' and '.' becomes '_', and the result goes
        	// through getValidName. Example: "corp-1.local" gives "CORP_1_LOCAL", which is then
        	// stored in DomainDatas under domainTableName and reused.
        	String sidTableName = domainName.toUpperCase();
            StringBuffer buf = new StringBuffer();
            for(int i=0; i<sidTableName.length(); i++)
            {
                if((sidTableName.charAt(i) == '-') || (sidTableName.charAt(i) == '.'))
                {
                    buf.append("_");
                }
                else
                {
                    buf.append(sidTableName.charAt(i));
                }
            }
            str = getValidName(buf.toString());
            DomainDatas.getInstance().setValue(domainName, "domainTableName", str);
        }
        return str;
    }

    public static void parseRequest( HttpServletRequest request , JSONObject requestObject )
    {
        try
        {
            // Only the first value of a multi-valued parameter is kept, since getParameter returns
            // the first. setPersonalInfo runs afterwards, so its keys overwrite any request
            // parameter with the same name.
            Enumeration<String> requestParameterNames = request.getParameterNames();
            while(requestParameterNames.hasMoreElements())
            {
                String requestParamName = requestParameterNames.nextElement();
                requestObject.put(requestParamName, request.getParameter(requestParamName));
            }
            setPersonalInfo(request, requestObject);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * <p class ="details">
     * Method setPersonalInfo
     * <br>Description : this method set the personal information to the request
     * <br>Input : HttpServletRequest request, JSONObject requestObject
     * <br>Output : set the personal info
     * </p>
     */

    public static void setPersonalInfo(HttpServletRequest request,JSONObject requestObject){
    	try{
    		HttpSession session = request.getSession();
    		// The login id comes only from the session. When the session has none, the key is
    		// removed, so a request parameter named ADMP_SESSION_LOGIN_ID copied in by
    		// parseRequest never survives.
    		Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
    		if(loginId != null){
    			requestObject.put("ADMP_SESSION_LOGIN_ID", loginId);
    		}else{
    			requestObject.remove("ADMP_SESSION_LOGIN_ID");
    		}
    		if(session != null){
    			// The session object is stored under SESSION because getHostDetails(JSONObject,
    			// String) reads it from there.
    			requestObject.put("SESSION", session);
    		}
    		requestObject.put("CONTEXT_PATH", request.getContextPath());
    		// The locale is taken from the bundle chosen for this particular request, not from the
    		// default bundle.
    		Locale locale = ResourceBundleMgr.getInstance().getBundle(request).getLocale();
    		requestObject.put("LOCALE", locale);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }

    /** The host name and address of a host given by name or address; this machine's for a local one. */
    public static JSONObject getHostDetails(String input)
    {
        // Both fields start as the input, so a failed lookup reports the input for host and ip
        // alike. A wildcard or loopback address is reported with this machine's canonical host
        // name and ip 127.0.0.1.
        JSONObject result = new JSONObject().put("ip", input).put("host", input);
        try
        {
            InetAddress addr = InetAddress.getByName(input);
            boolean local = addr.isAnyLocalAddress() || addr.isLoopbackAddress();
            result.put("host", (local ? InetAddress.getLocalHost() : addr).getCanonicalHostName());
            result.put("ip", local ? "127.0.0.1" : addr.getHostAddress());
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }

    public static JSONObject getHostDetails(JSONObject requestObject, String input ) throws Exception
    {
        String host = input;
        String ip = input;
        JSONObject result = new JSONObject();
        // Requires a SESSION entry in requestObject, as put there by setPersonalInfo; without it,
        // get throws. Once the session holds both HOST_NAME and IP_ADDRESS, those are returned for
        // any input.
        HttpSession session = (HttpSession)requestObject.get("SESSION");
        String hostName = (String) session.getAttribute("HOST_NAME");
        String ipAddress = (String)session.getAttribute("IP_ADDRESS");
        if(hostName != null && !hostName.equals("") && ipAddress != null && !ipAddress.equals(""))
        {
            result.put("ip", ipAddress);
            result.put("host", hostName);
            return result;
        }
        // On a lookup failure host and ip keep the raw input. The finally block stores whatever
        // they hold in both the result and the session, so even an unresolved input is cached for
        // the rest of the session.
        InetAddress addr;
        try
        {
            addr=InetAddress.getByName(input);
            if(!(addr.isAnyLocalAddress() || addr.isLoopbackAddress()))
            {
                host = addr.getCanonicalHostName();
                ip = addr.getHostAddress();
            }
            else
            {
                addr=InetAddress.getLocalHost();
                host = addr.getCanonicalHostName();
                ip = "127.0.0.1";
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            result.put("ip", ip);
            result.put("host", host);
            session.setAttribute("HOST_NAME", host);
            session.setAttribute("IP_ADDRESS", ip);
        }
        return result;
    }

    /** The strings of the array; null for a null array. */
    public static String[] getArrayFromJSONArray(JSONArray arr)
    {
        if(arr == null)
        {
            return null;
        }
        String[] array = new String[arr.length()];
        for (int i=0;i<arr.length();i++)
        {
            array[i] = arr.getString(i);
        }
        return array;
    }

    /** Closes each given stream, reader or other closeable in order; nulls and failures are skipped. */
    public static void closeResources(Object... resources)
    {
        for(Object resource : resources)
        {
            try
            {
                if(resource instanceof AutoCloseable)
                {
                    ((AutoCloseable)resource).close();
                }
            }
            catch(Exception e)
            {
                logger.log(Level.FINE, "Error in closing resource", e);//No I18N
            }
        }
    }

    /** Development mode is set with the system property development.mode=true. */
    public static boolean isDevelopmentMode()
    {
        return Boolean.getBoolean("development.mode");//No I18N
    }

    /**
     * Adds one row of tableName per Properties of records, from the values whose keys are columns
     * of the table, with criteriaCol set to id.
     */
    public static void createConfigRecord(ArrayList records, String tableName, Long id, String criteriaCol) throws Exception
    {
        // All rows go into one DataObject and are written with a single add call. Only keys that
        // are columns of tableName are copied, and criteriaCol is set after them, so any value for
        // it in the Properties is replaced by id. Each element of records must be a Properties.
        DataObject dataObject = getPersistence().constructDataObject();
        for(Object record : records)
        {
            Properties props = (Properties)record;
            Row row = new Row(tableName);
            for(String column : row.getColumns())
            {
                if(props.containsKey(column))
                {
                    row.set(column, props.get(column));
                }
            }
            row.set(criteriaCol, id);
            dataObject.addRow(row);
        }
        getPersistence().add(dataObject);
    }

    /**
     * Copies the rows of each table whose criteriaCol is oldId to new rows with newId; generated
     * key columns get new values. Returns false if any copy fails, and then nothing is added.
     */
    public static boolean replicateConfiguration(ArrayList tableNames, String criteriaCol, Long oldId, Long newId)
    {
        try
        {
            DataObject newObj = getPersistence().constructDataObject();
            for(Object table : tableNames)
            {
                String tableName = (String)table;
                // Each table is read with its own query on criteriaCol equal to oldId, and all new
                // rows are collected in newObj before anything is written.
                DataObject oldObj = getPersistence().get(tableName, new Criteria(Column.getColumn(tableName, criteriaCol), oldId, QueryConstants.EQUAL));
                Iterator rows = oldObj.getRows(tableName);
                while(rows.hasNext())
                {
                    Row oldRow = (Row)rows.next();
                    Row newRow = new Row(tableName);
                    for(String column : oldRow.getColumns())
                    {
                        // A fresh Row holds a UniqueValueHolder in each generated column. Skipping
                        // those columns keeps the placeholder, so they get new values on add
                        // instead of the old keys.
                        if(!(newRow.get(column) instanceof UniqueValueHolder))
                        {
                            newRow.set(column, oldRow.get(column));
                        }
                    }
                    // Set after the copy loop so the copied oldId is replaced by newId.
                    newRow.set(criteriaCol, newId);
                    newObj.addRow(newRow);
                }
            }
            getPersistence().add(newObj);
            return true;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    public static ArrayList jsonArrayToArrayList(JSONArray arr)
    {
        ArrayList list = new ArrayList();
        try
        {

            // A null array gives an empty list here, while convertJSONArrayToList gives null for a
            // null or empty array.
            if(arr!=null){
                for (int i=0;i<arr.length();i++)
                {
                    list.add(arr.get(i));
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return list;
    }

    /**
     * <p class ="details">
     * Method getFileContent
     * <br>Description : this method return the file content
     * <br>Input : String filePath, String delimiter
     * <br>Output : return file content else return null.
     * </p>
     */

    public static String getFileContent(String filePath, String delimiter)
    {
        String ret = null;
        FileReader mailReader = null;
        BufferedReader bufRead = null;
        try
        {
            StringBuffer outBuf = new StringBuffer();
            File file = new File(filePath);
            mailReader = new FileReader(file);
            // The content is decoded as UTF-8 whatever the platform default is.
            InputStreamReader is = new InputStreamReader(new FileInputStream(filePath), "UTF-8");
            bufRead = new BufferedReader(is);
            boolean startWrite = false;
            String line = bufRead.readLine();
            while (line != null)
            {
                // With a non-empty delimiter, only the region from a line containing it through a
                // line containing "/" plus the delimiter is kept. The closing line is appended
                // before the flag clears, so it is included, and a later line containing the
                // delimiter starts a new region. Lines are joined without line breaks. Example
                // with "body": lines "<body>", "x", "</body>", "y" give "<body>x</body>".
                if(delimiter != null && !delimiter.equals("")){
                    if(line.contains(delimiter))
                    {
                        startWrite = true;
                    }
                    if(startWrite)
                    {
                        outBuf.append(line);
                    }
                    if(line.contains("/"+delimiter))
                    {
                        startWrite = false;
                    }
                }else{
                    outBuf.append(line);
                }
                line = bufRead.readLine();
            }
            bufRead.close();
            ret = outBuf.toString();
        }
        catch (Exception e)
        {
            // On any failure, null is returned instead of partial content.
            e.printStackTrace();
        }
        finally
        {
            closeResources(bufRead, mailReader);
        }
        return ret;
    }
    
    public static Long getFileTimeFromSystemTime(String fileTime)
    {
        Long systemTime = 0l;
        try
        {
            // BigInteger accepts digit strings of any length, and longValue keeps only the low 64
            // bits. A non-numeric string is logged and gives 0.
            systemTime = getFileTimeFromSystemTime(new BigInteger(fileTime).longValue());
        }
        catch(Exception e)
        {
            logger.log(Level.INFO,e.getMessage());
        }
        return systemTime;
    }

    public static Long getFileTimeFromSystemTime(Long systemTime)
    {
        Long milliFactor = 10000L;
        // Reverses getSystemTimeFromFileTime(Long): the epoch offset in milliseconds is added,
        // then the sum is multiplied by 10000 to get 100-nanosecond units. Example: 0 gives
        // 116444736000000000. Sub-millisecond precision lost in the other direction cannot be
        // restored.
        Long fileTime = (systemTime + 11644473600000L) * milliFactor;
        return fileTime;
    }

    public static String getAttributeDisplayName(String ldapName)
    {
        ldapName = ldapName.toLowerCase();
        // Only attributes with ATTRIB_ID below 2000 are searched. The LDAP name is lower-cased
        // first, so it matches only names stored in lower case.
        Criteria crit = new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), new Integer(2000), QueryConstants.LESS_THAN);
        crit = crit.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"), ldapName, QueryConstants.EQUAL));
        return (String) DBUtil.getColumnValue("ADSMAttributeDetails", "ATTRIB_DISP_NAME", crit);
    }

    public static void deleteFiles(String path)
    {
        try
        {
            File direc = new File(path);
            // listFiles gives null for a path that is not a directory; the exception that follows
            // is caught and logged. Only plain files are deleted, so a directory that still holds
            // subdirectories is not removed by the final delete.
            File[] files = direc.listFiles();
            for (int i=0;i<files.length;i++)
            {
                if (files[i].isFile())
                {
                    boolean deleted = files[i].delete();
                    if(!deleted)
                    {
                        logger.log(Level.INFO,"Error occurred while deleting the file :: "+files[i].getName());
                    }
                }
            }
            direc.delete();
        }
        catch (Exception e)
        {
            logger.log(Level.INFO,"Error occurred while deleting :: "+e);
        }
    }

    public static ArrayList convertJSONArrayToList(JSONArray inputJSONArray)
    {
        try
        {
            ArrayList listdata = new ArrayList();
            // Null or empty input gives null rather than an empty list; elements keep their JSON
            // types.
            if (inputJSONArray != null && inputJSONArray.length() > 0)
            {
                int arraySize = inputJSONArray.length();
                for (int i = 0; i < arraySize; i++)
                {
                    listdata.add(inputJSONArray.get(i));
                }
                return listdata;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;

    }
    
    public static String getDomainGroupTableName(String domainName)
    {
    	// Same cached pattern as getDomainUserTableName, with "_Groups" appended.
    	String str = (String)DomainDatas.getInstance().getValue(domainName,"domainGroupTableName");
        if(str == null)
        {
            str = getDomainTableName(domainName) +"_Groups";
            DomainDatas.getInstance().setValue(domainName, "domainGroupTableName", str);
        }
        return str;
    }

    /**
     * <p class ="details">
     * Method getIntegerValue
     * <br>Description : this method convert the value into Integer
     * <br>Input : String attribute, String value
     * <br>Output : convert the value into Integer
     * </p>
     */

    public static Integer getIntegerValue(String attribute ,String value) {
        Integer integer = 0;
        try{
            // For ACCOUNT_STATUS the fallback becomes 512 before parsing, so an unparseable value
            // yields 512 for that attribute and 0 for others. A parseable value is returned as is:
            // ("ACCOUNT_STATUS", "x") gives 512, and ("ACCOUNT_STATUS", "66048") gives 66048.
            if(attribute.equalsIgnoreCase("ACCOUNT_STATUS")){
                integer = 512;
            }
            return Integer.valueOf(value);
        }catch (Exception e){
            e.printStackTrace();
        }
        return integer;
    }
    /**
     * <p class ="details">
     * Method getLongValue
     * <br>Description : this method convert the value into Long
     * <br>Input : String value
     * <br>Output : convert the value into Long
     * </p>
     */

    public static Long getLongValue(String value) {
        Long defaultValue = 0l;
        try{
            // Any unparseable or null value gives 0 instead of an exception.
            return Long.valueOf(value);
        }catch (Exception e){
            e.printStackTrace();
        }
        return defaultValue;
    }
    /**
     * <p class ="details">
     * Method getBooleanValue
     * <br>Description : this method convert the value into Boolean
     * <br>Input : String value
     * <br>Output : convert the value into Boolean
     * </p>
     */

    public static Boolean getBooleanValue(String value){
        Boolean result = false;
        try{
            // "1" counts as true, as does "true" in any case through Boolean.valueOf. Everything
            // else gives false, and so does null, whose equals call throws and is caught.
            if(value.equals("1"))
            {
                return true;
            }

            return Boolean.valueOf(value);
        }catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }
    public static JSONObject adPropertiesToJsonObject(Properties props)
    {
        JSONObject json = new JSONObject();
        try
        {
            // Every value must be an ArrayList. A different type throws at the cast and ends the
            // loop, leaving only the keys copied so far.
            Enumeration<String> enums = (Enumeration<String>)props.propertyNames();
            while(enums.hasMoreElements())
            {
                String key = enums.nextElement();
                ArrayList value = (ArrayList)props.get(key);
                json.put(key,value);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return json;
    }

    public static Long getDateFromFileTime(Long fileTime)
    {
        Long milliFactor = 10000L ;
        Long systemTime = fileTime / milliFactor; // milliseconds since 1601-01-01
        Calendar calendar = Calendar.getInstance();
        // The origin moment is read from a Calendar set to GMT, and its millisecond value is added
        // to fileTime divided by 10000, giving milliseconds on Java's epoch.
        calendar.set(1601, 0, 1, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        Long millis = calendar.getTimeInMillis();
        systemTime = systemTime + millis;
        return systemTime;
    }
    
    /**
     * <p class="details">
     * Method isJSONValid
     * <br> Description: this method return the boolean value of the given string if it's jsonobject or jsonarray
     * <br> Input  : test(String)
     * <br> Output : boolean value 
     * </p>
     */

    public static boolean isJSONValid(String test) {
        // Tries an object first, then an array; the text is reported invalid only when both
        // attempts throw JSONException. Any other exception from the object attempt is printed and
        // gives false.
        try {
            new JSONObject(test);
        } catch (JSONException ex) {
            try {
                new JSONArray(test);
            } catch (JSONException ex1) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    
    /**
     * <p class="details">
     * Method getPolicyId
     * <br> Description: TO check the user access the resources using ADMP
     * <br> Input  : domainName(String), logonName(String)
     * <br> Output : policyId(Long)
     * </p>
     */
    
    public static Long getPolicyId(String domainName,String logonName) throws Exception
    {
        Long policyId = null;
        // Returns the policyId only when status is present and true. Otherwise, an eSTATUS entry
        // is rethrown as an ADSSPException carrying its text, while a null table or a false status
        // without eSTATUS gives null.
        Hashtable hash = PolicyHandler.checkPermission(domainName, logonName);
        if(hash != null && hash.get("status") != null && (Boolean)hash.get("status"))
        {
            policyId = (Long)hash.get("policyId");
        }
        else if(hash != null && hash.containsKey("eSTATUS"))
        {
            throw new ADSSPException(hash.get("eSTATUS").toString()); 
        }
        return policyId;
    }
    
    /**
     * <p class="details">
     * Method setResponseText
     * <br> Description: method to write the text to the response
     * <br> Input  : request,response,responseObj
     * <br> Output : writes responseObj to response outputstream
     * </p>
     */
    
	public static void setResponseText(HttpServletRequest request,HttpServletResponse response,JSONObject responseObj) {
		try{
			// Mobile callers get a JSP include or redirect through doMobileForward; all others get
			// the JSON text written straight to the response.
			if(isMobileForward(request)){
		        doMobileForward(request,response,responseObj);
			}
		    else{
		        com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, responseObj.toString());
		    }
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.INFO, " ", e);
		}
	}
	
	public static boolean isMobileForward(HttpServletRequest request) {
		String requestURI = request.getRequestURI();
		return isMobileForward(requestURI, request.getSession(), MobileUtil.isMobile(request));
	}

	public static boolean isMobileForward(String requestURI, HttpSession session, boolean isMobile) {
		Boolean mobileSite = isMobile || requestURI.contains("m/mSelfService") || requestURI.contains("m/mMFA");
		if(session != null)
		{
			// Once true, MOBILE_SITE is stored in the session and read back whenever the current
			// request alone is not mobile, so the flag sticks for the rest of the session. False
			// is never stored, and a null session uses only the per-request answer. Example: a
			// request to m/mSelfService sets it, and a later request in the same session without
			// that path is still treated as mobile.
			if(!mobileSite) {
				if(session.getAttribute("MOBILE_SITE") != null) {
					mobileSite = (Boolean) session.getAttribute("MOBILE_SITE");
				}
			}
			if(mobileSite) {
				session.setAttribute("MOBILE_SITE", mobileSite);
			}
		}
		return mobileSite;
	}
	
    /**
     * <p class="details">
     * Method doMobileForward
     * <br> Description: method to forward the url based on the responseObj
     * <br> Input  : request,response,responseObj
     * <br> Output : request dispatcher sends urls according to the responseObj
     * </p>
     */
    public static void doMobileForward(HttpServletRequest request,HttpServletResponse response,JSONObject responseObj)
    {
        try 
        {
            // The content type is set before any branch runs because the mobile pages are included
            // into this response.
            response.setContentType("text/html");
            // LOAD from the response wins. Without it, the last LOAD saved in the session under
            // PERSIST_LOAD is reused, and with neither the text "NULL" is used, which goes to the
            // branches below unless it is a map key.
            String load = responseObj.has("LOAD") ? responseObj.getString("LOAD") : request.getSession().getAttribute("PERSIST_LOAD")!=null ? (String) request.getSession().getAttribute("PERSIST_LOAD") : "NULL";
            if(loadTargetMap.has(load))
            {
                // Saved so that later responses without LOAD render the same page.
                request.getSession().setAttribute("PERSIST_LOAD", load);
                request.setAttribute("RESPONSE", responseObj);
                RequestDispatcher rd;
                // When a mail address or mobile number was chosen, the verification code page is
                // shown instead of the mapped page. A resend writes the JSON through ClientUtil
                // and skips the include.
                if(responseObj.has("CHOSEN_MAIL_ADDRESS") || responseObj.has("CHOSEN_MOBILE_NUMBER"))
                {
                	if(responseObj.has("RESEND_OTP")) {
                		ClientUtil.setJSONElement(response, responseObj);
                		return;
                	}
                    rd = request.getRequestDispatcher("/jsp/mobile/mapp/passwordselfservice/accounts/VerificationCode.jsp");
                }
                else{
                    rd = request.getRequestDispatcher(loadTargetMap.getString(load));
                }
                rd.include(request,response);
            }
            else if(load.equals("VERIFICATION_SUCCESS") && responseObj.has("OPERATION") && responseObj.getString("OPERATION").equals("twofactor") && responseObj.has("REPLACE_LOCATION"))
            {
                // A two-factor success that carries a target location ends in a redirect to
                // REPLACE_LOCATION.
                request.setAttribute("RESPONSE", responseObj);
                request.getRequestDispatcher(responseObj.getString("REPLACE_LOCATION"));
                response.sendRedirect(responseObj.getString("REPLACE_LOCATION"));
            }
            else if(load.equals("selfservice-components/result-page"))
            {
                // Builds one STATUS array for the result page in a fixed order: the workflow
                // status, the SL status with TYPE copied from its STATUS, each succeeded account
                // tagged SUCCESS, then each failed account tagged fail. These objects are changed
                // in place, so responseObj's own entries gain the TYPE field too.
                JSONArray status = new JSONArray();
                if(responseObj.has("WF_STATUS")) {
                    status.put(responseObj.get("WF_STATUS"));
                }
                if(responseObj.has("SL_STATUS")) {
                    status.put(responseObj.getJSONObject("SL_STATUS").put("TYPE", responseObj.getJSONObject("SL_STATUS").get("STATUS")));
                }
                if(responseObj.has("SUCCEEDED_ACCOUNTS"))   
                {
                        JSONArray succeededAccounts = responseObj.optJSONArray("SUCCEEDED_ACCOUNTS");
                        for(int i=0; i<succeededAccounts.length(); i++)
                        {
                            JSONObject account = succeededAccounts.getJSONObject(i);
                            status.put(account.put("TYPE","SUCCESS"));
                        }
                }
                if(responseObj.has("FAILED_ACCOUNTS"))  
                {
                        JSONArray failedAccounts = responseObj.optJSONArray("FAILED_ACCOUNTS");
                        for(int i=0; i<failedAccounts.length(); i++)
                        {
                            JSONObject account = failedAccounts.getJSONObject(i);
                            status.put(account.put("TYPE","fail"));
                        }
                }
                responseObj.put("STATUS", status);
                request.setAttribute("RESPONSE", responseObj);
                RequestDispatcher rd;
                // A reset with IS_RETRY_ENABLED goes back to the reset page; any other result
                // includes the mobile home page with result=true.
                if(responseObj.optBoolean("IS_RETRY_ENABLED") && responseObj.has("OPERATION") && responseObj.getString("OPERATION").equals("reset"))
                {
                    rd = request.getRequestDispatcher("/jsp/mobile/mapp/passwordselfservice/accounts/ResetPassword.jsp");
                    rd.include(request,response);
                }
                else
                {
                    rd = request.getRequestDispatcher("/m/home?result=true"); 
                    rd.include(request, response);
                }
            }
            else if(load.equals("verify-saml"))
            {
                request.getRequestDispatcher(responseObj.getString("REPLACE_LOCATION"));
                response.sendRedirect(responseObj.getString("REPLACE_LOCATION"));
            }
            else
            {
                // A LOAD with no page and no special case falls back to writing the JSON text, as
                // for non-mobile callers.
                com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, responseObj.toString());
                return;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * <p class="details">
     * Method checkValueInList
     * <br> Description: method to check the string in the list
     * <br> Input  : listToBeChecked, stringToBeChecked
     * <br> Output : boolean value of the string
     * </p>
     */
    public static boolean checkValueInList(List listToBeChecked, String stringToBeChecked)
    {
        // Compares each element's toString ignoring case, and returns true at the first match.
        for(Object value: listToBeChecked)
        {
            if(value.toString().equalsIgnoreCase(stringToBeChecked))
                return true;
        }
        return false;
    }
    
    /**
     * <p class="details">
     * Method setHttpOnly
     * <br> Description: method to set the header as HttpOnly
     * <br> Input  : response, cookieName
     * <br> Output : setting the header in the response with HttpOnly attribute
     * </p>
     */
    
    public static void setHttpOnly(HttpServletResponse response,String cookieName)
    {
    	// Does nothing unless the ENABLE_HTTPONLY parameter is "true" in any case.
    	if(!"true".equalsIgnoreCase(ADSSPPersUtil.getSyMParameter("ENABLE_HTTPONLY"))) {
    		return;
    	}
        Collection<String> head = response.getHeaders("Set-Cookie");
        Object[] headers = head.toArray();
        for(int i=0;i<headers.length;i++)
        {
            String cookieObject = String.valueOf(headers[i]);
            // A header matches when cookieName appears anywhere in its text. For each match,
            // another Set-Cookie header with the same text plus HttpOnly is added; addHeader does
            // not remove the existing header.
            if(cookieObject.contains(cookieName))
            {
                String cookieValue = cookieObject.substring(cookieObject.indexOf(cookieName+"=")+(cookieName+"=").length()).split(";")[0]; 
                response.addHeader("SET-COOKIE",cookieObject+"; HttpOnly;");
            }
        }
    }
    
    /**
     * <p class="details">
     * Method getAgentVersionDetails
     * <br> Description: method to get the agent versions of the installed mac, windows, linux
     * <br> Input  : 
     * <br> Output : hashtable of all the os agent versions
     * </p>
     */

    public static Hashtable getAgentVersionDetails(){
		Hashtable pkgDetails = new Hashtable();
        try{
            String fileHome = System.getProperty("server.home")+File.separator+ "conf";
            Properties installProp = new Properties();
            File installFile = new File(fileHome + File.separator+"AgentPackage.conf");
            // The table stays empty when AgentPackage.conf is missing. Hashtable rejects null
            // values, so a property absent from the file makes put throw; that is caught and
            // leaves out that version and the ones after it.
            if(installFile.exists()) {
                try (FileInputStream installStream = new FileInputStream(installFile)) { installProp.load(installStream); }
                pkgDetails.put("WindowsAgentVersion", installProp.getProperty("gina.package.version"));
                pkgDetails.put("MacAgentVersion", installProp.getProperty("mac.package.version"));
                pkgDetails.put("LinuxAgentVersion", installProp.getProperty("linux.package.version"));
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }

        return pkgDetails;
    }
    

    /** Paging of a list: first row 1, 25 rows a page. */
    public static JSONObject getDefaultNavigationDetails()
    {
        JSONObject navigationDetails = new JSONObject();
        navigationDetails.put("START_COUNT", 1);
        navigationDetails.put("RECORDS_PER_PAGE", 25);
        return navigationDetails;
    }

    /**
     * Sets TOTAL_COUNT and keeps START_COUNT (from 1) within the rows: past the end it moves to
     * the first row of the last page. RECORDS_PER_PAGE is 25 when not given.
     */
    public static void getRangeforNavData(JSONObject navigationDetails, int totalRecords)
    {
        int recordsPerPage = navigationDetails.optInt("RECORDS_PER_PAGE", 25);
        // A START_COUNT below 1 is raised to 1. Past the last row, it moves to the first row of
        // the last page: with 60 rows, 25 per page and START_COUNT 100, ((60 - 1) / 25) * 25 + 1 =
        // 51. With no rows it is left as given.
        int startCount = Math.max(navigationDetails.optInt("START_COUNT", 1), 1);
        if (startCount > totalRecords && totalRecords > 0)
        {
            startCount = ((totalRecords - 1) / recordsPerPage) * recordsPerPage + 1;
        }
        navigationDetails.put("RECORDS_PER_PAGE", recordsPerPage);
        navigationDetails.put("START_COUNT", startCount);
        navigationDetails.put("TOTAL_COUNT", totalRecords);
    }

    /** END_COUNT of the page that showed rowCount rows; an empty page has START_COUNT 0. */
    public static void setEndCntForNavData(JSONObject navigationDetails, int rowCount)
    {
        int startCount = navigationDetails.optInt("START_COUNT", 1);
        // END_COUNT is the last row shown: START_COUNT 26 with 25 rows gives 50. With no rows,
        // END_COUNT is START_COUNT - 1, and START_COUNT then becomes 0.
        navigationDetails.put("END_COUNT", startCount + rowCount - 1);
        if (rowCount == 0)
        {
            navigationDetails.put("START_COUNT", 0);
        }
    }
}
