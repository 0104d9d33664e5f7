package com.calvodex.adssp.server.reports;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.mail.SendMailAPI;
import com.adventnet.sym.adsm.common.server.notifications.PolicyNotifications;
import com.adventnet.sym.adsm.common.server.security.PasswordGenerator;
import com.adventnet.sym.adsm.common.server.util.ServerUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.mobile.pushnotification.PNEnrollmentHandler;
import com.calvodex.ads.fw.mobile.pushnotification.SendPushNotification;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.adssp.server.admin.AccessURLHandler;
import com.calvodex.adssp.server.admin.RestrictUsersHandler;
import com.calvodex.adssp.server.admin.SecondaryAttributesHandler;
import com.calvodex.adssp.server.audit.AuditAPI;
import com.calvodex.adssp.server.authentication.ADAuthHandler;
import com.calvodex.adssp.server.authentication.ADSSPUserHandler;
import com.calvodex.adssp.server.configuration.EnrollmentNotifyHandler;
import com.calvodex.adssp.server.configuration.SoonToExpireHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.configuration.policy.AdvancedPolicyHandler;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.configuration.ppe.PPEHandler;
import com.calvodex.adssp.server.configuration.technician.TechnicianUtil;
import com.calvodex.adssp.server.db.api.QueryGeneratorFactory;
import com.calvodex.adssp.server.db.api.RecordWriter;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.domain.DomainUtil;
import com.calvodex.adssp.server.helpdesk.TechnicianHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.license.LicenseManager;
import com.calvodex.adssp.server.license.LicenseUtil;
import com.calvodex.adssp.server.nativeapi.SelfServiceActionExecutor;
import com.calvodex.adssp.server.reports.audit.BlockedUsersReportHandler;
import com.calvodex.adssp.server.reports.enrollment.EnrollmentReportHandler;
import com.calvodex.adssp.server.reports.export.ReportExportUtil;
import com.calvodex.adssp.server.reports.export.ReportExporter;
import com.calvodex.adssp.server.reports.license.LicenseReportHandler;
import com.calvodex.adssp.server.reports.listener.AbstractListener;
import com.calvodex.adssp.server.reports.sqa.SecurityQAReportHandler;
import com.calvodex.adssp.server.reports.util.PasswordAgeUtil;
import com.calvodex.adssp.server.scheduler.SchedulerHandler;
import com.calvodex.adssp.server.scheduler.SchedulerUtil;
import com.calvodex.adssp.server.selfservice.SelfServiceUtil;
import com.calvodex.adssp.server.sms.SMSHandler;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.FormatUtil;
import com.calvodex.adssp.server.util.OUUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;
import com.calvodex.adssp.server.util.UserUtil;
import com.calvodex.adssp.server.util.ZipUtility;
import com.calvodex.adssp.server.util.file.FileUtil;
import com.calvodex.idmf.fw.api.IDMAPIFactory;
import com.calvodex.idmf.fw.iamapps.server.passwordSync.NonADHandler;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportHandler {
	private static Logger logger = Logger.getLogger("ReportHandler");
	private static int[] reportIds = {1,2,3};	

	public static JSONObject getReportData(HttpServletRequest request, HttpServletResponse response) throws Exception{	
		JSONObject requestObject = new JSONObject();
		JSONObject reportData = new JSONObject();
		CommonUtil.parseRequest(request, requestObject);		
		Long loginId = (Long) requestObject.opt("ADMP_SESSION_LOGIN_ID");		
		requestObject.put("LOGIN_ID", loginId);		
		HttpSession session = request.getSession();
		Integer reportId = Integer.parseInt(request.getParameter("REPORT_ID"));		
		String reportcategory = getReportCategory(reportId);
		boolean setCommonProperties = true;
		String reportName = getSSPReportName(String.valueOf(reportId));	
		if(reportcategory.equalsIgnoreCase("AuditReports")){
			if(reportName.equalsIgnoreCase("Blocked Users")){
				reportData = BlockedUsersReportHandler.getBlockedUsersData(request, requestObject);	
				setCommonProperties = false;
			}else{
				reportData = AuditReportHandler.getAuditData(requestObject,false);
			}
		}
		else if(reportcategory.equalsIgnoreCase("EnrollmentReports")){
			session.setAttribute("ENROLLMENT_REPORT_REQUEST_DATA", requestObject);
			if(reportName.equalsIgnoreCase("Licensed Users")){
				reportData = LicenseReportHandler.getLicensedUsersData(request, requestObject, false);
				reportData.put("LICENSE_INFO", LicenseUtil.getLicenseInfo());
			}else if(reportName.equalsIgnoreCase("Security QA")){					
				ArrayList adsspRoles =(ArrayList) session.getAttribute("ROLES");
				ArrayList actions = TechnicianUtil.getActionIdsOfRoles(adsspRoles);
				if(loginId != 1 && !actions.contains(TechnicianHandler.SQA_REPORT)){
			  		reportData.put("ERROR_MESSAGE", "adssp.common.text.no_data");
			  		logger.log(Level.INFO,"Permission Denied to access the security question & answer report.");
			  	}else{
			  		reportData = SecurityQAReportHandler.getUsersSecurityQAData(request, requestObject,false);	
			  	}
			}else{
				reportData = EnrollmentReportHandler.getEnrollmentData(request, requestObject,false);
				String generateAction = requestObject.optString("ACTION");
				if(generateAction.equalsIgnoreCase("getEnrolledUsersFromCsv")){
					setCommonProperties = false;
				}
			}
		}else if(reportcategory.equalsIgnoreCase("ADReports")){
			reportData = generateADReports(request, requestObject);
		}		
		reportData.put("REPORT_CATEGORY",reportcategory);
		setUIFields(request,reportId,reportcategory,reportData);
		reportData.put("REPORT_DESCRIPTION", getReportDescription(reportId, requestObject));
		if(setCommonProperties){
			setResponseObj(request, requestObject, reportData);
		}		
		return reportData;
	}

	private static void setResponseObj(HttpServletRequest request, JSONObject requestObj, JSONObject responseObj) {
		try {
			JSONArray configuredDomains = DomainHandler.getDomainListObject();		
			Integer reportId = Integer.parseInt(request.getParameter("REPORT_ID"));
			Long loginId = (Long) requestObj.opt("ADMP_SESSION_LOGIN_ID");
			String defaultDomainName = DomainHandler.getDefaultDomain(loginId);
			if(requestObj.optBoolean("addSSPDomain",false)){
				JSONObject domainProp = new JSONObject();
				domainProp.put("CLIENT_VALUE", "ADSelfService Plus Authentication");
				domainProp.put("SERVER_VALUE", "ADSelfService Plus Authentication");
				domainProp.put("DOMAIN_NAME", "ADSelfService Plus Authentication");
				domainProp.put("IS_DEFAULT_DOMAIN", "false");
				domainProp.put("DEFAULT_NAMING_CONTEXT", "ADSelfService Plus Authentication");				
				domainProp.put("DOMAIN_DISPLAY_NAME", "ADSelfService Plus Authentication");
				configuredDomains.put(domainProp);
			}
			responseObj.put("CONFIGURED_DOMAINS", configuredDomains);	
			responseObj.put("EXPORT_SETTINGS", ReportExportUtil.getExportSettings("",reportId));
			responseObj.put("SELECTED_DOMAIN_OUS_PROPS",RestrictUsersHandler.setSelectedOus(requestObj.getLong("LOGIN_ID"), requestObj.getInt("REPORT_ID"),configuredDomains));
			responseObj.put("IS_MAIL_CONFIGURED", MailHandler.isMailConfigured());
			responseObj.put("SELECTED_DOMAIN", request.getParameter("DOMAIN_NAME") != null && !request.getParameter("DOMAIN_NAME").equals("") ? request.getParameter("DOMAIN_NAME") : defaultDomainName);	
			responseObj.put("DEFAULT_DOMAIN", defaultDomainName);			
			responseObj.put("DEFAULT_DOMAIN_DN",DomainHandler.getDomainData("DOMAIN_NAME", defaultDomainName, "DEFAULT_NAMING_CONTEXT")); 
			JSONObject mailSettings = MailHandler.getMailSettings();
			String adminMail = "";
			if(mailSettings.has("ADMIN_MAIL_ID")){
				adminMail = mailSettings.getString("ADMIN_MAIL_ID");
			}
			responseObj.put("ADMIN_MAIL_ID",adminMail);
			responseObj.put("STORAGE_PATH", FileUtil.getFolderPath("audit-data"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static JSONObject generateADReports(HttpServletRequest request, JSONObject requestObj) throws ServletException, IOException {
		JSONObject responseObj = new JSONObject();
		try{
			HttpSession session = request.getSession();
			Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");			
			String domainName = requestObj.optString("DOMAIN_NAME", "");
			if(domainName.equalsIgnoreCase("")){
				domainName = DomainHandler.getDefaultDomain();
			}
			Integer reportId = Integer.parseInt(requestObj.getString("REPORT_ID"));	
			Integer previousReportId = (Integer)session.getAttribute("previousReportId");
			String previousDomainName = (String)session.getAttribute("previousDomainName");
			String action = requestObj.optString("ACTION") != null ? requestObj.optString("ACTION") : "";
			Long generationId = 0L;
			Long time = 0L;
			ReportUtil.setReportOUMapping(requestObj,loginId, domainName);
			String domainDN = DomainUtil.getDomainData(domainName, "DEFAULT_NAMING_CONTEXT");
			String[] domainsDN = new String[]{domainDN};
			JSONObject domains = DomainHandler.getDomainsAndOUs(loginId,true);
			requestObj.put("dnDomainNameMap", domains.get("dnDomainNameMap"));
			requestObj.put("domains", domainsDN);
			if(reportId != null && reportId != 0){
				try{
					if((previousReportId != null && !reportId.equals(previousReportId)) || (previousDomainName != null && !domainName.equals(previousDomainName))){					
						initializeListener(request);
					}	
					AbstractListener listener = (AbstractListener)request.getSession().getAttribute("REPORT_LISTENER");
					if("GENERATE".equalsIgnoreCase(action)){

						if(!"".equals(request.getParameter("GENERATION_ID"))){
							listener.setGenerationId(request);
						}else{
							listener = initializeListener(request);
							listener.start(reportId, request, requestObj);
						}
						responseObj.put("GENERATION_ID", listener.getGenerationId());	
						responseObj.put("IS_GENERATING", !listener.isCompletedAction());
					}else if(listener != null && "STOP".equalsIgnoreCase(action)){
						listener.setGenerationId(request);
						listener.stop(request);
						responseObj.put("IS_GENERATING", false);
					}
					else {
						if(listener == null && action.equalsIgnoreCase("")){
							listener = initializeListener(request);			
						}
					}					
					if(listener != null && listener.getGenerationId()!= null){
						generationId= listener.getGenerationId();
						ArrayList attributeList = ReportAttributeHandler.getInstance().getViewColumn(reportId);	
						String nextAction = "showList";
						listener.setReportRows(request,requestObj, attributeList, nextAction);
						if(request.getAttribute("errorMsg") != null){
							responseObj.put("ERROR_MESSAGE",request.getAttribute("errorMsg"));
						}
						responseObj.put("RESULTLIST", request.getAttribute("RESULT") != null ? (ArrayList)request.getAttribute("RESULT") : new ArrayList());
						responseObj.put("TOTALCOUNT", !listener.isCompletedAction() ? (Object)listener.getResultCount() : (request.getAttribute("RECORDS_COUNT") != null ? request.getAttribute("RECORDS_COUNT") : 0));						
						JSONArray columnList = new JSONArray(attributeList);
						ReportUtil.setSearchCriteriaInColumnList(requestObj.optString("SEARCH_CRITERIA"),columnList);						
						responseObj.put("COLUMN_LIST", columnList);	
						int sortColAttId = -1;
						if(requestObj.has("SORT_COLUMN_ATTRIB_ID") && Integer.parseInt(requestObj.getString("SORT_COLUMN_ATTRIB_ID")) != -1){
							sortColAttId = Integer.parseInt(requestObj.getString("SORT_COLUMN_ATTRIB_ID"));
						}else{
							JSONObject defSortObj = listener.getDefaultSortingObj(attributeList);
							sortColAttId = Integer.parseInt(defSortObj.optString("ATTRIB_ID"));
						}						
						responseObj.put("SORT_COLUMN_ATTRIB_ID", sortColAttId);
						Row r = getGeneratedReportDetails(generationId,loginId);
						time = (Long)r.get("CREATION_TIME");
						String genTime = CommonUtil.getLocalizedString(TimeZoneUtil.getTimeInCustomFormat(time, requestObj));	
						responseObj.put("GENERATED_TIME", genTime);
						responseObj.put("INPUT_PARAMS", getReportParams(listener.getGenerationId()));
						session.setAttribute("REPORT_BEAN", requestObj);
					}
					session.setAttribute("previousReportId", reportId);
					session.setAttribute("previousDomainName", domainName);	
				}catch(Exception e){
					e.printStackTrace();
				}			
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return responseObj;
	}

	public static void executeAuditReport(JSONObject props) {

		try{
			Boolean isRepAvail = false;
			JSONObject inputs = props.optJSONObject("inputParams");
			JSONArray reportIds = (JSONArray)props.get("SCHEDULED_REPORT_IDS");
			for(int i = 0; i < reportIds.length(); i++){
				int reportId = (int)reportIds.get(i);
				props.put("REPORT_ID", Integer.valueOf(reportId).toString());
				ReportSchedulerHandler.setInputParams(String.valueOf(reportId), inputs, props);
				JSONObject periods = SchedulerUtil.getDurationPeriod((String)inputs.get("AUDIT_DAYS"));
				props.put("FROM_TIME", periods.get("FROM_TIME"));
				props.put("TO_TIME", periods.get("TO_TIME"));
				if(AuditMgmtUtil.USER_ATTEMPTS_IDS.contains(Integer.valueOf(reportId).toString())){
					ReportTaskInterface listener = getListener(reportId);
					Boolean isRepExported = listener.exportSSPReports(props);
					if(isRepAvail == false){
						isRepAvail = isRepExported;
					}
					listener.shutDownQueue();
				}else{
					JSONObject domains = props.getJSONObject("DOMAIN_VS_OUS");
					Iterator itr = domains.keys();
					while(itr.hasNext()){
						String domainName = (String)itr.next();
						ArrayList conList = new ArrayList(domains.getJSONArray(domainName).toList());	
						props.put("DOMAIN_NAME", domainName);
						props.put("OU_LIST", conList);
						ReportTaskInterface listener = getListener(reportId);
						Boolean isRepExported = listener.exportSSPReports(props);
						if(isRepAvail == false){
							isRepAvail = isRepExported;
						}
						listener.shutDownQueue();
					}
				}	
			}
			if(isRepAvail){
				props.put("IS_REPORT_AVAILABLE", isRepAvail);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public static void executeEnrollReport(JSONObject props) {

		try{
			Boolean isRepAvail = false;
			JSONObject inputs = (JSONObject)props.get("inputParams");			
			JSONArray reportIds = (JSONArray)props.get("SCHEDULED_REPORT_IDS");

			for(int i = 0; i < reportIds.length(); i++){
				int reportId = (int)reportIds.get(i);
				Long loginId = props.getLong("LOGIN_ID");
				if(reportId == 109 && loginId != 1){
					ArrayList adsspRoles = TechnicianUtil.getRolesForId(loginId);
					ArrayList actions = TechnicianUtil.getActionIdsOfRoles(adsspRoles);
					if(!actions.contains(TechnicianHandler.SQA_REPORT)){
						continue;
					}
				}
				ReportSchedulerHandler.setInputParams(String.valueOf(reportId), inputs, props);				
				props.put("REPORT_ID", Integer.valueOf(reportId).toString());				
				if("104".equals(Integer.toString(reportId))){
					props.put("SELECT_FULLY_ENROLLED_USERS", true);
					props.put("SELECT_PARTIALLY_ENROLLED_USERS", true);
				}		
				JSONObject domains = props.getJSONObject("DOMAIN_VS_OUS");
				Iterator itr = domains.keys();
				while(itr.hasNext()){
					String domainName = (String)itr.next();
					ArrayList conList = new ArrayList(domains.getJSONArray(domainName).toList());	
					props.put("DOMAIN_NAME", domainName);
					props.put("OU_LIST", conList);
					ReportTaskInterface listener = getListener(reportId);
					Boolean isRepExported = listener.exportSSPReports(props);
					if(isRepAvail == false){
						isRepAvail = isRepExported;
					}
					listener.shutDownQueue();
				}

			}
			if(isRepAvail){
				props.put("IS_REPORT_AVAILABLE", isRepAvail);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public static void executeDomainReports(String domain, Long loginId) {
		executeDomainReports(domain, loginId,reportIds);
	}

	public static void executeDomainReports(String domain, Long loginId, int[] reportIds) {
		try{
			JSONObject props = new JSONObject();
			props.put("SCHEDULE_ID", new Long(-1));
			ArrayList repIds = new ArrayList();
			for(int rId : reportIds){
				repIds.add(rId);
			}
			props.put("SCHEDULED_REPORT_IDS",repIds);
			Hashtable domains = DomainUtil.getContainersForExecuteReport(domain);
			props.put("DOMAIN_VS_OUS", domains);		
			Hashtable inputs = new Hashtable();
			inputs.put("UpdateDashBoard", "true");
			props.put("inputParams", inputs);
			executeReport(props);	

		}catch(Exception e){
			e.printStackTrace();
		}

	}

	private static ReportTaskInterface getListener(int reportId){
		ReportTaskInterface listener = null;
		try{
			DataObject obj = getReportDetails(reportId);
			Row r = obj.getFirstRow("ADSMReports");
			String className = (String) r.get("CLASS_NAME");
			String reportName = (String)r.get("REPORT_NAME");
			Class classToInvoke = Class.forName(className.trim());
			listener = (ReportTaskInterface) classToInvoke.newInstance();
			listener.init(r);		

		}catch(Exception e){
			e.printStackTrace();
		}
		return listener;
	}

	public static AbstractListener initializeListener(HttpServletRequest request) throws Exception{
		try{
			Integer reportId = Integer.parseInt(request.getParameter("REPORT_ID"));			
			DataObject dO = getReportDetails(reportId);
			Row row = dO.getFirstRow("ADSMReports");
			String className = (String) row.get("CLASS_NAME");
			Class classToInvoke = Class.forName(className.trim());
			AbstractListener listener = (AbstractListener) classToInvoke.newInstance();
			listener.init(request, row);
			request.getSession().setAttribute("REPORT_LISTENER", listener);
			return listener;		
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

	public static JSONArray getPreviousAttempts(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject requestObject = new JSONObject(request.getParameter("RECORD_DATA"));

		HttpSession session = request.getSession();
		Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
		if(loginId != null){
			requestObject.put("ADMP_SESSION_LOGIN_ID", loginId);
		}

		Locale locale = ResourceBundleMgr.getInstance().getClientLocale(request);
		requestObject.put("LOCALE", locale);

		String reportType = requestObject.optString("REPORT_TYPE");		
		if(!reportType.equalsIgnoreCase("")){		
			QueryGeneratorFactory.getInstance();
			Properties props = new Properties();

			if(reportType.equalsIgnoreCase("USER_ATTEMPTS")){
				props.put("LOGIN_NAME", StrUtil.htmlUnescape(requestObject.optString("LOGIN_NAME")));
				props.put("DOMAIN_NAME", requestObject.optString("DOMAIN_NAME"));
				props.put("HOST", requestObject.optString("HOST"));
				props.put("IP", requestObject.optString("IP"));
				props.put("AUDIT_TYPE", requestObject.optString("TYPE"));
			}else if(reportType.equalsIgnoreCase("NOTIFICATION")){
				props.put("ACTION_NAME", requestObject.optString("ACTION_NAME"));
				props.put("NOTIFICATION_TYPE", requestObject.optString("NOTIFICATION_TYPE"));
				props.put("NAME", StrUtil.htmlUnescape(requestObject.optString("NAME")));
				props.put("DOMAIN_NAME", requestObject.optString("DOMAIN_NAME"));
			}else{
				props.put("LOGIN_ID", Long.parseLong(requestObject.optString("LOGIN_ID")));
				props.put("USER_ID", Long.parseLong(requestObject.optString("USER_ID")));
				props.put("HOST", requestObject.optString("HOST"));
				props.put("IP", requestObject.optString("IP"));
				props.put("AUDIT_TYPE", requestObject.optString("TYPE"));
			}
			return AuditReportHandler.getPreviousAttempts(props, reportType, requestObject);
		}else{
			return new JSONArray();
		}
	}

	public static void updateUserVsReportOUMapping(Long loginId, int reportId, JSONObject domainOUList) {
		try{
			String tableName = "SSPReportOUMapping";
			ArrayList domains = new ArrayList();
			if(reportId > 300 && reportId < 309){
				reportId = 306;
			}
			DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
			Iterator<String> keys = domainOUList.keys();

			while(keys.hasNext()){
				String key= keys.next();
				domains.add(key);
				JSONArray domainSelectedOus = domainOUList.getJSONArray(key);
				for(int i=0; i<domainSelectedOus.length(); i++){
					Row r  = new Row(tableName);
					JSONObject props = domainSelectedOus.getJSONObject(i);
					r.set("LOGIN_ID", loginId);
					r.set("REPORT_ID", reportId);
					r.set("DOMAIN_NAME", key);			
					r.set("OU_DN", props.get("DISTINGUISHED_NAME"));		
					dataObj.addRow(r);
				}
			}

			Criteria c = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domains.toArray(new String[domains.size()]), QueryConstants.IN);
			c = c.and(Column.getColumn(tableName, "LOGIN_ID"), loginId, QueryConstants.EQUAL);
			c = c.and(Column.getColumn(tableName, "REPORT_ID"), reportId, QueryConstants.EQUAL);
			logger.log(Level.FINE,"Deleting rows with Criteria : "+c);
			CommonUtil.getPersistenceLite().delete(c);
			CommonUtil.getPersistenceLite().update(dataObj);
		}catch(Exception e){
			e.printStackTrace();
		}

	}

	public static void removeUserVsReportOUMapping(Long loginId, int reportId, String domainName, String toBeRemoveOUDN, boolean removeAll) {
		try{
			String tableName = "SSPReportOUMapping";
			if(reportId > 300 && reportId < 309){
				reportId = 306;
			}
			Criteria c = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
			c = c.and(Column.getColumn(tableName, "LOGIN_ID"), loginId, QueryConstants.EQUAL);
			c = c.and(Column.getColumn(tableName, "REPORT_ID"), reportId, QueryConstants.EQUAL);
			if(!removeAll){
				c = c.and(Column.getColumn(tableName,"OU_DN"), toBeRemoveOUDN, QueryConstants.EQUAL);
			}
			logger.log(Level.FINE,"Deleting rows with Criteria : "+c);
			CommonUtil.getPersistenceLite().delete(c);
		}catch(Exception e){
			e.printStackTrace();
		}

	}	

	public static JSONObject getReportDomainOus(int reportId, JSONArray configuredDomains) {
		JSONObject selectedDomainOus = new JSONObject();
		try{		
			Long loginId = AuthUtil.getUserCredential().getLoginId();
			for(int i=0; i<configuredDomains.length();i++){
				JSONObject domainProp = configuredDomains.getJSONObject(i);
				String domainName = domainProp.getString("DOMAIN_NAME");
				String domainDN = domainProp.getString("DEFAULT_NAMING_CONTEXT"); 
				ArrayList ouList = getUserVsReportOUMapping(loginId, reportId, domainName);
				if(!ouList.isEmpty()){
					selectedDomainOus.put(domainName, ouList);
				}else{
					selectedDomainOus.put(domainName, new ArrayList());
				}			
			}		
		}catch(Exception e){
			e.printStackTrace();
		}
		return selectedDomainOus;
	}

	public static ArrayList getUserVsReportOUMapping(Long loginId,int reportId, String domainName){
		ArrayList ouList = new ArrayList();
		Connection connection = null;
		DataSet dataSet = null;
		try{
			if(reportId > 300 && reportId < 309){
				reportId = 306;
			}
			String tableName = "SSPReportOUMapping"; 
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
			Join join = new Join(Table.getTable(tableName), Table.getTable("ADSMOUDetails"), 
					new String[]{"OU_DN","DOMAIN_NAME"}, new String[]{"DISTINGUISHED_NAME","DOMAIN_NAME"}, Join.INNER_JOIN);
			query.addJoin(join);
			Criteria c = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
			c = c.and(Column.getColumn(tableName, "LOGIN_ID"), loginId, QueryConstants.EQUAL);
			c = c.and(Column.getColumn(tableName, "REPORT_ID"), reportId, QueryConstants.EQUAL);
			query.setCriteria(c);
			query.addSelectColumn(Column.getColumn(tableName, "OU_DN"));
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);	
			while(dataSet.next()){
				ouList.add((String)dataSet.getValue("OU_DN"));
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			DBUtil.closeQuietly(connection, dataSet);
		}
		return ouList;
	}

	public static Hashtable executeReport(JSONObject props) {
		Hashtable result = new Hashtable();
		try{
			Boolean isRepAvail = false;
			JSONObject mgrPrevProp = new JSONObject();
			JSONArray reportIds = props.getJSONArray("SCHEDULED_REPORT_IDS");
			Long scheduleId = (Long)props.get("SCHEDULE_ID");
			JSONObject inputs = props.getJSONObject("inputParams");			
			String filePath = props.optString("STORAGE_PATH");
			boolean isDashUpdater = inputs == null || inputs.has("UpdateDashBoard") && "true".equals(inputs.get("UpdateDashBoard"));
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("1","com.calvodex.adssp.server.reports.listener.LockedOutUsersListener");
			jsonObj.put("2","com.calvodex.adssp.server.reports.listener.SoonToPasswordExpireListener");
			jsonObj.put("3","com.calvodex.adssp.server.reports.listener.PwdExpiredUsersListener");
			jsonObj.put("4","com.calvodex.adssp.server.reports.listener.SoonToExpireListener");
			jsonObj.put("5","com.calvodex.adssp.server.reports.listener.ExpiredUsersListener");
			String notifyAdmin = inputs.optString("NOTIFY_ADMIN",null);
			if(notifyAdmin == null){
				notifyAdmin = props.has("NOTIFY_ADMIN") ? props.getString("NOTIFY_ADMIN") : "false";
			}			
			String notifyManager = inputs.optString("NOTIFY_MANAGER",null);
			if(notifyManager == null){
				notifyManager = props.has("NOTIFY_MANAGER") ? props.getString("NOTIFY_MANAGER")  : "false";
			}			
			String uuid = UUID.randomUUID().toString();
			props.put("UNIQUE_GENERATION_ID", uuid);
			String dir = props.has("DIRECTORY_PATH") ? props.optString("DIRECTORY_PATH", "") : "";	
			ArrayList<String> repNames = new ArrayList<String>();
			for(int i = 0; i < reportIds.length(); i++){
				int reportId = (int)reportIds.get(i);
				JSONArray domainList = props.optJSONArray("SCHEDULED_DOMAINS");
				JSONObject domainVsOus = props.optJSONObject("DOMAIN_VS_OUS");
				JSONObject domainVsGroups = props.optJSONObject("DOMAIN_VS_GROUPS");
				JSONObject domainVsComputers = props.optJSONObject("DOMAIN_VS_COMPDETAILS");
				JSONArray domainVsDontInheritOUs = props.optJSONArray("DOMAIN_VS_DONTINHERITOUS");
				if(props.has("notifyMgrProps")){
					props.remove("notifyMgrProps");
				}
				ReportSchedulerHandler.setInputParams(String.valueOf(reportId), inputs, props);
				DataObject obj = getReportDetails(reportId);
				Row r = obj.getFirstRow("ADSMReports");
				String className = (String) r.get("CLASS_NAME");
				Boolean isFreeTool = LicenseManager.getInstance().isFreeTool();
				if(isFreeTool){
					String repId = Integer.toString(reportId); 
					className = jsonObj.getString(repId); 
				}
				String reportName = (String)r.get("REPORT_NAME");
				Class classToInvoke = Class.forName(className.trim());
				ReportTaskInterface listener = (ReportTaskInterface) classToInvoke.newInstance();
				listener.init(r);	
				repNames.add(reportName);
				if(domainList == null || domainList.length() == 0){
					domainList = new JSONArray();
					Iterator it = domainVsOus.keys();
					while(it.hasNext()){
						domainList.put((String)it.next());
					}
				}
				for(int k = 0; k < domainList.length(); k++){
					String domainDN = "";
					String domainName = domainList.getString(k);
					if(isDashUpdater){
						domainDN = DomainHandler.getDomainData("DOMAIN_NAME", domainName, "DEFAULT_NAMING_CONTEXT");
					}
					if(!"dnDomainNameMap".equals(domainName)){
						Boolean dontInheritOUs = domainVsDontInheritOUs != null && JSONUtil.hasObject(domainVsDontInheritOUs, domainName);
						JSONObject dnDomainNameMap = new JSONObject();
						ArrayList conList = new ArrayList();
						if(domainVsOus != null && domainVsOus.has(domainName)){  
							conList = new ArrayList(domainVsOus.getJSONArray(domainName).toList());
							String domainDistName = domainDN;

							if("".equals(domainDistName)){
								domainDistName = DomainHandler.getDomainData("DOMAIN_NAME", domainName, "DEFAULT_NAMING_CONTEXT"); 
							}
							if(dontInheritOUs && conList.size() == 1 && conList.contains(domainDistName)){
								Criteria crit = new Criteria(Column.getColumn("ADSMOUDetails", "PARENT_OU_DN"),domainDistName, QueryConstants.EQUAL);
								ArrayList ouList = OUUtil.getOUList(domainName,crit);
								if(ouList.size() == 0){
									ouList = OUUtil.getOUList(domainName, null);
									if(ouList != null && ouList.size() > 0){
										ouList = OUUtil.getParentOUs(ouList);
									}
								}
								conList.addAll(ouList);
							}
						}
						if(domainVsGroups != null && domainVsGroups.has(domainName)){
							ArrayList itemList = new ArrayList(domainVsGroups.getJSONArray(domainName).toList());
							if("".equals(domainDN)){
								domainDN = DomainHandler.getDomainData("DOMAIN_NAME", domainName, "DEFAULT_NAMING_CONTEXT");	
							}							
							List<String> grpDNList = new ArrayList<String>();
							String table = DomainUtil.getDomainGroupTableName(domainName);							
							Criteria crit = new Criteria(Column.getColumn(table,"OBJECT_GUID"), itemList.toArray(new String[itemList.size()]), QueryConstants.IN);
							DataObject grpDO = CommonUtil.getPersistence().get(table, crit);
							if (!grpDO.isEmpty()){
								grpDNList = new ArrayList<String>();
								Iterator grpIterator = grpDO.getRows(table);
								while (grpIterator.hasNext()) {
									Row grpRow = (Row) grpIterator.next();
									grpDNList.add((String)grpRow.get("DN_STRING"));
								}						
							}	
							if(grpDNList.size()>0){
								conList.add("memberOf");
								dnDomainNameMap.put(domainDN, domainName);
								Properties grpProps = new Properties();
								grpProps.setProperty("containerDN", domainDN);
								grpProps.put("filterValues", grpDNList);
								Properties searchFilters = new Properties();
								searchFilters.put("memberOf", grpProps);
								inputs.put("searchFilters",searchFilters);
							}						
						}					
						if(isDashUpdater || conList.size() == 1 && conList.contains(domainDN)){
							ArrayList techOuList = getUserVsReportOUMapping(1L, reportId, domainName);		
							if(techOuList != null && techOuList.size() > 0){
								techOuList = OUUtil.getParentOUs(techOuList);
								ArrayList cloneConList = new ArrayList();
								cloneConList.addAll(conList);
								conList.clear();
								conList.addAll(techOuList);
								domainVsOus.put(domainName, cloneConList);
							}
						}
						if(domainVsComputers != null && domainVsComputers.has(domainName)){
							ArrayList detailsList = new ArrayList(); domainVsComputers.getJSONArray(domainName).forEach(detailsList::add);
							if(detailsList != null){
								List<String> compList = new ArrayList<String>();
								for(int m = 0; m < detailsList.size(); m++){	
									JSONObject compDetail = (JSONObject)detailsList.get(m);
									compList.add(compDetail.getString("OBJECT_NAME"));
								}
								inputs.put("COMPUTER_LIST", compList);	
							}
						}else{
							inputs.put("COMPUTER_LIST", new ArrayList());
						}
						for(int j = 0; j < conList.size(); j++){ 
							dnDomainNameMap.put((String)conList.get(j), domainName);	
						}
						if(domainVsDontInheritOUs != null && domainVsDontInheritOUs.length() > 0){
							inputs.put("DOMAIN_VS_DONTINHERITOUS", domainVsDontInheritOUs);
						}
						listener.executeTask(conList, dnDomainNameMap, inputs);
						Long generationId = listener.getGenerationId();
						ArrayList guidList = listener.getGuidList();
						if(isDashUpdater){
							String statusMsg = listener.getErrorMessage() != null ? listener.getErrorMessage() : "adssp.admin.schedulelist.column.status_msg_success";
							if(scheduleId != -1){
								SchedulerHandler.updateScheduleStatus(domainName, scheduleId, statusMsg);
							}
							Integer c = listener.getResultCount();
							if(c != -1){
								ReportHandler.updateResultCount(domainName, reportName, c, generationId);	
							}
						}
						Hashtable statusProps = new Hashtable();
						if(props.has("NOTIFY_USERS") && "true".equals(props.get("NOTIFY_USERS"))){							
							props.put("ACTION_NAME", (reportName.equals("adssp.xml.reports.soon_to_expire_pwd" )? "adssp.reports.audit_report.notification_delivery_report.password_expire_notificaiton" :
								(reportName.equals("adssp.xml.reports.pwd_expired" ) ? "adssp.reports.audit_report.notification_delivery_report.password_expired_notificaiton" :
									(reportName.equals("adssp.xml.reports.soon_to_expire_acc" ) ? "adssp.reports.audit_report.notification_delivery_report.account_expire_notificaiton" : "adssp.reports.audit_report.notification_delivery_report.account_expired_notification")))); 								
							mailToUser(reportId, generationId, domainName, props,statusProps);
							Long mailSentTime = System.currentTimeMillis();
							SoonToExpireHandler.updateLastRunTimeAndUUID(scheduleId,mailSentTime,uuid);
							statusProps.put("MINUS_ONE", "true");
						}else if(!isDashUpdater && "true".equals(notifyManager)){
							if(reportId == 4 || reportId == 5){
								Properties notifyMgrProps = listener.getUserManagerProps(reportId,generationId, domainName, props);
								props.put("notifyMgrProps",notifyMgrProps);
							}
						}	
						if(props.has("RESTRICT_USERS") && "true".equals((String) props.get("RESTRICT_USERS")) && guidList.size()>0){
							RestrictUsersHandler.addUserToRestrict(guidList, domainName, reportId);
						}					
						if(guidList.size()>0 && !isDashUpdater && "true".equals(notifyAdmin)){	
							if(dir.equals("")){
								String dirName = props.has("DIRECTORY_NAME") ? props.getString("DIRECTORY_NAME") : "";
								if(dirName == null){
									dirName = "";
								}
								dir = SchedulerHandler.makeDirectory(dirName, filePath);
								props.put("DIRECTORY_PATH", dir);
							}	
							props.put("DOMAIN_NAME", domainName);
							Boolean isRepExported = listener.exportReport(reportId, generationId, scheduleId,new Long(1), listener, props,statusProps);
							if(isRepAvail == false){
								isRepAvail = isRepExported;
							}
						}									
						if("true".equalsIgnoreCase(notifyManager)){	
							if(props.has("notifyMgrProps")){
								JSONObject notifyMgrProps = (JSONObject)props.get("notifyMgrProps");
								ArrayList mgrDNList = new ArrayList();
								Iterator iterator = notifyMgrProps.keys();
								while(iterator.hasNext()){
									mgrDNList.add(iterator.next());	
								}			
								if(mgrDNList != null && mgrDNList.size() > 0){
									String resultTableName = "ADSMUserReportResult";
									for(String dn : (ArrayList<String>)mgrDNList){ 
										JSONObject mgrMailProps = new JSONObject(props.toString()); 
										ArrayList userguidList = (ArrayList)notifyMgrProps.get(dn);	
										ArrayList mailAttributes = SecondaryAttributesHandler.getAttributes(domainName, "MAIL");
										mailAttributes.add("objectGUID");
										mailAttributes.add("sAMAccountName");
										Properties domainProperties = DomainHandler.getConfiguredValues(domainName,new Long(1));
										String rootDomainDN = (String)domainProperties.get("ROOT_DOMAIN_NAMING_CONTEXT");	
										ArrayList forestDomains = DomainHandler.getForestDomains(rootDomainDN,new Long(1));
										Properties mgrProps = new Properties();
										for(int f=0;f<forestDomains.size() && mgrProps.size()<=0;f++) {
											Properties dProps = (Properties)forestDomains.get(f);
											String domName = (String)dProps.get("DOMAIN_NAME");
											Properties domProperties = DomainHandler.getConfiguredValues(domName,new Long(1));
											mgrProps = UserUtil.getObjValList(dn,domProperties,mailAttributes,"distinguishedName");
											if(mgrProps.size() > 0){
												mgrProps.put("domainName",domName);
											}
										}
										ArrayList guid = (ArrayList)mgrProps.get("objectGUID");	
										ArrayList samAccnt = (ArrayList)mgrProps.get("sAMAccountName");	
										mgrProps.remove("objectGUID");
										JSONArray mailIds  = new JSONArray();
										for(int j=0; j < mailAttributes.size(); j++){
											String attributeKey = (String)mailAttributes.get(j);	
											ArrayList attributeValue = (ArrayList)mgrProps.get(attributeKey);
											if(attributeValue != null){
												for(int p=0; p<attributeValue.size(); p++){
													String value = (String)attributeValue.get(p);
													if(StringUtil.isValidEmailID(value)){
														mailIds.put(value);	
													}												
												}											
											}
										}		
										if(!(mailIds == null || mailIds.length() == 0) &&  userguidList.size() > 0){ 	
											Hashtable reportProps = new Hashtable();
											reportProps.put("REPORT_ID", reportId);
											reportProps.put("LOGIN_ID",(long)1);
											reportProps.put("DOMAIN_NAME", domainName);
											reportProps.put("DESCRIPTION", r.get("DESCRIPTION"));											
											reportProps.put("STATUS", new Long(0));
											Long genId = addReportGenerationDetails(reportProps);
											addSIDReportResult(genId, resultTableName, userguidList);											
											updateReportGenerationDetails(genId,1,(String)r.get("DESCRIPTION"),new Long(1));
											String dirName = (String)mgrMailProps.get("DIRECTORY_NAME");	
											if(dirName == null){
												dirName = "";
											}
											String objGuid = (String) guid.get(0);
											String samName = (String) samAccnt.get(0);
											String mgrDomName = (String) mgrProps.get("domainName"); 
											String mgrDir = "";
											mgrMailProps.put("DOMAIN_NAME", domainName);
											if(reportId == 2 || reportId == 3 || reportId == 4 || reportId == 5){
												if(mgrPrevProp.has(dn)){
													mgrDir = mgrPrevProp.getJSONObject(dn).getString("DIRECTORY_PATH");
													mgrMailProps.put("DIRECTORY_PATH",mgrDir);
												}
											}
											if(mgrDir.equals("")){
												mgrDir = SchedulerHandler.makeDirectory(dirName + "_" + mgrDomName + "_" +samName +"_", filePath);
												mgrMailProps.put("DIRECTORY_PATH", mgrDir);
											}
											if(mgrMailProps.has("MANAGER_FILE_FORMAT") && mgrMailProps.has("MANAGER_ATTACHMENT_TYPE")){
												mgrMailProps.put("FILE_FORMAT", (String)mgrMailProps.get("MANAGER_FILE_FORMAT"));
												mgrMailProps.put("ATTACHMENT_TYPE",(String)mgrMailProps.get("MANAGER_ATTACHMENT_TYPE"));
											}
											Boolean isRepExported = listener.exportReport(reportId, genId, scheduleId,new Long(1), listener, mgrMailProps,statusProps);								
											if(isRepExported){
												if(reportId == 2 || reportId == 3 || reportId == 4 || reportId == 5){
													if(!mgrPrevProp.has(dn)){
														mgrMailProps.put("EMAIL_ID_LIST", mailIds);
														if(mgrMailProps.has("MANAGER_MAIL_SUBJECT") && mgrMailProps.has("MANAGER_MAIL_CONTENT")){
															mgrMailProps.put("MAIL_SUBJECT", (String)mgrMailProps.get("MANAGER_MAIL_SUBJECT"));
															mgrMailProps.put("MAIL_CONTENT", (String)mgrMailProps.get("MANAGER_MAIL_CONTENT"));
														}
														mgrPrevProp.put(dn, mgrMailProps);
													}
												}else{
													for(int j = 0; j < mailIds.length(); j++){	
														String mailId = (String) mailIds.get(j);
														mgrMailProps.put("EMAIL_ID", mailId);
														mailToAdmin(mgrMailProps,isRepExported);
														if("adssp.common.text.mail_sent_success".equals(mgrMailProps.get("MAIL_STATUS"))){
															break;
														} 
													} 
												} 
											}													
										}
									}
								}
							}						
						}
						Properties resultProps = new Properties();
						resultProps.put("GENERATION_ID", generationId);
						result.put(domainName, resultProps);
					}					
				}
				listener.shutDownQueue();
			}  
			Iterator keys = mgrPrevProp.keys();
			while(keys.hasNext()){
				String key = (String)keys.next();
				JSONObject mgrMailProps = mgrPrevProp.getJSONObject(key);
				mgrMailProps.put("EXPORT_REPORT_NAMES",repNames);
				JSONArray mailIds = (JSONArray)mgrMailProps.get("EMAIL_ID_LIST");
				for(int j = 0; j < mailIds.length(); j++){	
					String mailId = (String) mailIds.get(j);
					mgrMailProps.put("EMAIL_ID", mailId);
					mailToAdmin(mgrMailProps,true);
					if(mgrMailProps.has("MAIL_STATUS") && "adssp.common.text.mail_sent_success".equals(mgrMailProps.get("MAIL_STATUS"))){
						break;
					} 
				} 
			}
			if("true".equals(notifyAdmin) && props.optBoolean("SEND_REPORT_MAIL",true)){
				props.put("EXPORT_REPORT_NAMES", repNames);
				props.put("DOMAIN_LIST", ((JSONArray) props.get("SCHEDULED_DOMAINS")).toString());
				JSONObject adminMailProps = new JSONObject(props.toString());
				mailToAdmin(adminMailProps,isRepAvail);
			}
			if(isRepAvail){
				props.put("IS_REPORT_AVAILABLE", isRepAvail);
			}
		}catch(Exception e){				
			e.printStackTrace();
		}
		return result;
	}
	public static DataObject getReportDetails(Object reportId) {
		DataObject dataObj = null;
		try {
			Column col = Column.getColumn("ADSMReports", "REPORT_ID");
			Criteria criteria = new Criteria(col, Long.parseLong(reportId
					.toString()), QueryConstants.EQUAL);
			dataObj = CommonUtil.getPersistence().get("ADSMReports", criteria);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dataObj;
	}

	public static void updateResultCount(String domainName, String propertyName, Integer count, Long generationId){
		try{
			Criteria c = new Criteria(Column.getColumn("ADSMHomeProps", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("ADSMHomeProps", "PROPERTY_NAME"), propertyName, QueryConstants.EQUAL));
			DataObject obj = CommonUtil.getPersistence().get("ADSMHomeProps", c);
			Row r = new Row("ADSMHomeProps");
			r.set("DOMAIN_NAME", domainName);
			r.set("PROPERTY_NAME", propertyName);			
			r.set("RESULT_COUNT", count);
			if(generationId != null){
				r.set("REPORT_GENERATION_ID", generationId);
			}
			if(!obj.isEmpty()){
				obj.updateRow(r);
			}else{
				obj.addRow(r);
			}		
			CommonUtil.getPersistence().update(obj);
		}catch(Exception e){
			e.printStackTrace();
		}

	}

	public static void mailToAdmin(JSONObject mailProps,Boolean isRepAvail){
		try{
			if(!Boolean.valueOf(ADSSPPersUtil.getSyMParameter("DONT_NOTIFY_IF_NO_REPORT")) || isRepAvail){ 
				ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
				String adMailId = (String)mailProps.get("EMAIL_ID");		
				String mailIds[] = adMailId.split(",");
				int successCount = 0;
				HashMap map = new HashMap();
				String sub = (String)mailProps.get("MAIL_SUBJECT");	
				String msg = (String)mailProps.get("MAIL_CONTENT");
				String dir = mailProps.optString("DIRECTORY_PATH");
				String attType = "";
				if(dir != null && !dir.equals("")){
					attType = (String)mailProps.get("ATTACHMENT_TYPE");
				}
				String priority = (String)mailProps.get("ADMIN_MAIL_PRIORITY");
				String domainName = mailProps.optString("DOMAIN_NAME", "");
				String reportName = mailProps.optString("SCHEDULE_NAME");
				if(!isRepAvail){
					msg = "adssp.reports.common.scheduler.no_report_available";
					attType = "";
				}
				JSONObject dateFormatMap = TimeZoneUtil.getCustomDateFormat(new Long(1));
				SimpleDateFormat simpleDateFormat = (SimpleDateFormat)dateFormatMap.get("simpleDateFormat");
				Date currentdate = new Date( System.currentTimeMillis()); 	
				String scheduleTime = simpleDateFormat.format(currentdate);
				Hashtable keyPairValue = new Hashtable();
				keyPairValue.put("reportName", reportName);
				keyPairValue.put("dateTime", TimeZoneUtil.getTimeInCustomFormat(System.currentTimeMillis(), dateFormatMap, rb));
				keyPairValue.put("scheduleTime", scheduleTime);
				msg = FormatUtil.getNameFormats(domainName,msg,keyPairValue);	
				sub = FormatUtil.getNameFormats(domainName,sub,keyPairValue);
				map.put("MAIL_SUBJECT", sub);
				map.put("MAIL_CONTENT", msg);
				map.put("ATTACHMENT_TYPE", attType);
				map.put("DIRECTORY_PATH", dir);
				map.put("IMG_ATTACHMENT", "true");
				map.put("IMG_CONTENT", mailProps.optString("IMG_CONTENT", "../image_links"));
				map.put("IMG_DIRECTORY_PATH", mailProps.optString("IMG_DIRECTORY_PATH", SendMailAPI.DEFAULT_MAIL_IMAGE_STORAGE_LOCATION));
				map.put("MAIL_PRIORITY", priority);
				map.put("DOMAIN_NAME", domainName != null ? domainName : "");
				if(mailProps.has("DOMAIN_LIST")){
					map.put("DOMAIN_LIST", mailProps.get("DOMAIN_LIST"));
				}else{
					map.put("DOMAIN_LIST", "");
				}				
				map.put("MAIL_SENT_TIME", System.currentTimeMillis());
				map.put("NOTIFICATION_TYPE", "adssp.reports.audit_report.notification_delivery_report.mail");
				map.put("ACTION_NAME", "adssp.reports.audit_report.notification_delivery_report.mail_to_admin");
				if(mailProps.has("EXPORT_REPORT_NAMES") && mailProps.get("EXPORT_REPORT_NAMES") != null){
					JSONArray tmp = (JSONArray)mailProps.get("EXPORT_REPORT_NAMES");
					ArrayList exportReportNames = new ArrayList();
					for(int i = 0; i < tmp.length(); i++){						
						exportReportNames.add(tmp.get(i));
					}
					map.put("EXPORT_REPORT_NAMES", exportReportNames);
				}
				String mailStatus = "adssp.common.text.mail_sent_success";
				for(int i=0; i<mailIds.length; i++){
					Hashtable statusProps = new Hashtable();
					String mail = mailIds[i];
					map.put("MAIL_IDS", new String[]{mail});
					map.put("NAME", mail);
					map.put("OBJECT_GUID", mail);     

					Properties mailServerProp = ServerUtil.getMailServerSettings();     		
					mailServerProp.put("HTML_FORMAT", "true");				
					mailStatus = SendMailAPI.getInstance().sendMail(map,statusProps, mailServerProp);					
					if("adssp.common.text.mail_sent_success".equals(mailStatus)){
						successCount++;
					}else{
						mailProps.put("FAIL_REASON", mailStatus);
					}    			 	
					AuditAPI.getInstance().addAuditLogs(statusProps);			
				}
				if(mailIds.length == 1){
					mailProps.put("MAIL_STATUS", mailStatus);
				}else{
					if(successCount < mailIds.length){
						mailStatus = MessageFormat.format(rb.getString("adssp.reports.multiple_mails.status"),new Object[] {successCount,mailIds.length});
						mailProps.put("MAIL_STATUS", mailStatus+""+mailProps.get("FAIL_REASON"));
					}else{
						mailProps.put("MAIL_STATUS", "adssp.common.text.mail_sent_success");
					}			
				}   
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public static Long addReportGenerationDetails(Hashtable reportProps) {
		Long ret  = null;
		try {
			DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
			Row r = new Row("ADSMObjectGenerationDetails");			
			r.set("LOGIN_ID",reportProps.get("LOGIN_ID"));
			r.set("REPORT_ID", reportProps.get("REPORT_ID"));			
			r.set("CREATION_TIME", new Long(System.currentTimeMillis()));
			r.set("STATUS", reportProps.get("STATUS"));
			r.set("REPORT_GENERATION_NAME", new Date().toString()); 
			r.set("DESCRIPTION", reportProps.get("DESCRIPTION"));
			r.set("DOMAIN_NAME",reportProps.get("DOMAIN_NAME"));
			dataObj.addRow(r);
			CommonUtil.getPersistence().add(dataObj);	
			ret = (Long) r.get("REPORT_GENERATION_ID");				
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	public static void addSIDReportResult(Long generationId,String resultTableName, ArrayList guids){		
		RecordWriter writer = new RecordWriter(resultTableName);	
		writer.writeData(generationId, guids);
		writer.flush();
	}

	public static void updateReportGenerationDetails(Long generationId,int status,String desc, Long loginId) {
		try{
			Column col = Column.getColumn("ADSMObjectGenerationDetails", "REPORT_GENERATION_ID");
			Criteria criteria = new Criteria(col, generationId, QueryConstants.EQUAL);			
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMObjectGenerationDetails", criteria);			
			Row r = dataObj.getRow("ADSMObjectGenerationDetails");
			r.set("STATUS", new Long(status));
			r.set("DESCRIPTION",desc);
			r.set("LOGIN_ID", loginId);
			dataObj.updateRow(r);
			CommonUtil.getPersistence().update(dataObj);
		}catch(Exception e){
			e.printStackTrace();
		}

	}
	public static void mailToUser(Integer reportId,Long generationId,String domainName, JSONObject notifyMailProps, Hashtable updateStatus) throws JSONException {
		Hashtable smsUpdateStatus = new Hashtable();
		Hashtable pnUpdateStatus = new Hashtable();
		Hashtable mailUpdateStatus = new Hashtable(); 
		Properties notifyMgrProps = new Properties();
		JSONObject pnUserProps = new JSONObject();
		JSONObject pnUserGUIDMap = new JSONObject();
		Long maxExpireDay = (Long)notifyMailProps.get("MAX_CONFIG_DAYS");
		String notifyMgr = (String)notifyMailProps.get("NOTIFY_MANAGER");
		try {
			Connection connection = null;
			DataSet dataSet = null;
			Properties mailServerProp = null;
			Long mailSentTime = (Long)notifyMailProps.get("MAIL_SENT_TIME");
			String uuid = (String)notifyMailProps.get("UNIQUE_GENERATION_ID");
			try{			
				int notifyVia = Integer.parseInt(notifyMailProps.get("NOTIFY_VIA").toString());						
				ArrayList notifyModes = SoonToExpireHandler.getInstance().getselectedNotifyModes(notifyVia);	
				Long schTypeId = (Long) notifyMailProps.get("SCHEDULE_TYPE_ID");															
				String nEnroll =  (String) notifyMailProps.get("NOTIFY_ENROLLED");								
				String excludeDisabledUsers =  (String) notifyMailProps.get("EXCLUDE_DISABLED_USERS");
				String excludeSmartcardUsers =  (String) notifyMailProps.get("EXCLUDE_SMARTCARD_USERS");
				String notifyFailureReattempt =  (String) notifyMailProps.get("RETRY_NOTIFICATION");
				Long nTypeId =  (Long) notifyMailProps.get("NOTIFY_TYPE_ID");
				String actionName = (String) notifyMailProps.get("ACTION_NAME");
				String expiresTodayOnly = (String) notifyMailProps.get("EXPIRES_TODAY_ONLY");
				String poolName = (String) notifyMailProps.get("POOL_NAME");						
				Boolean isSynchronous = "default".equalsIgnoreCase(poolName);
				Table resultTable = Table.getTable("ADSMUserReportResult");
				SelectQuery query = new SelectQueryImpl(resultTable);					
				Join join = new Join(resultTable, Table.getTable("ADSMUserGeneralDetails"),new String[]{"OBJECT_GUID"},new String[]{"OBJECT_GUID"}, Join.LEFT_JOIN);
				Join join1 = new Join(resultTable, Table.getTable("ADSMUserAccountDetails"),new String[]{"OBJECT_GUID"},new String[]{"OBJECT_GUID"}, Join.LEFT_JOIN);			
				Join join2 = new Join(Table.getTable("ADSMUserGeneralDetails"), Table.getTable("AaaLogin"),new String[]{"SAM_ACCOUNT_NAME","DOMAIN_NAME"},new String[]{"NAME","DOMAINNAME"}, Join.LEFT_JOIN);
				query.addJoin(join);
				query.addJoin(join1);
				query.addJoin(join2);
				if(nEnroll.equals("true")) {
					Join join3 = new Join(Table.getTable("AaaLogin"), Table.getTable("SSPUserPropertyMap"),new String[]{"LOGIN_ID"},new String[]{"USER_LOGIN_ID"}, Join.INNER_JOIN);
					query.addJoin(join3);
				}			
				query.addSelectColumn(Column.getColumn("AaaLogin","LOGIN_ID"));
				query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails","DISPLAY_NAME"));
				query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails","SAM_ACCOUNT_NAME"));
				query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails","EMAIL_ADDRESS"));
				query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails","OBJECT_GUID"));
				query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails","MOBILE"));
				query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails","MANAGER"));
				query.addSelectColumn(Column.getColumn("ADSMUserAccountDetails","DAYS_TO_EXPIRE_PASSWORD"));					
				query.addSelectColumn(Column.getColumn("ADSMUserAccountDetails","ACCOUNT_EXPIRY_DATE"));					
				query.addSelectColumn(Column.getColumn("ADSMUserAccountDetails","PASSWORD_EXPIRY_DATE"));
				query.addSortColumn(new SortColumn(Column.getColumn("ADSMUserGeneralDetails", "SAM_ACCOUNT_NAME"),true));			
				Criteria cri = new Criteria(Column.getColumn("ADSMUserReportResult","REPORT_GENERATION_ID"),generationId,QueryConstants.EQUAL);
				if("true".equals(excludeDisabledUsers)) {
					cri = cri.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails","ACCOUNT_STATUS"),"adssp.admin.common.text.disabled",QueryConstants.NOT_EQUAL));
				} 
				if("true".equals(excludeSmartcardUsers)) {
					cri = cri.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails","SMARTCARD_USER"),"adssp.admin.common.text.enabled",QueryConstants.NOT_EQUAL));
				}								
				query.setCriteria(cri);
				RelationalAPI relationalAPI = RelationalAPI.getInstance();
				connection = relationalAPI.getConnection();
				dataSet = relationalAPI.executeQuery(query, connection);					
				ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
				ArrayList finalReport = new ArrayList();
				while(dataSet.next()){
					JSONObject userNotifyProps = notifyMailProps;	
					String displayName = (String)dataSet.getValue("DISPLAY_NAME");
					String manager = (String)dataSet.getValue("MANAGER");
					String objectGuid = (String)dataSet.getValue("OBJECT_GUID");
					String name = (String)dataSet.getValue("SAM_ACCOUNT_NAME");
					String noOfDays = (String)dataSet.getValue("DAYS_TO_EXPIRE_PASSWORD");
					String pwdExpDate = String.valueOf((Object)dataSet.getValue("PASSWORD_EXPIRY_DATE"));
					JSONObject dateFormatMap = TimeZoneUtil.getCustomDateFormat(new Long(1));
					long time = Long.valueOf(pwdExpDate);
					String formattedDate = TimeZoneUtil.getTimeInCustomFormat(time, dateFormatMap, rb);
					boolean accExpired = false;

					if(nTypeId == 2 && reportId != 3) {
						Long accExpDate = CommonUtil.getSystemTimeFromFileTime((Long)dataSet.getValue("ACCOUNT_EXPIRY_DATE"));
						noOfDays = PasswordAgeUtil.getNoOfDaysToExpire(accExpDate != 0 ? (accExpDate - 1000) : 0);
						formattedDate = TimeZoneUtil.getTimeInCustomFormat(accExpDate, dateFormatMap, rb);			
					} else if(reportId == 2 || reportId == 3){
						if(((Long)dataSet.getValue("ACCOUNT_EXPIRY_DATE")) != 0){
							Long accExpDate = CommonUtil.getSystemTimeFromFileTime((Long)dataSet.getValue("ACCOUNT_EXPIRY_DATE"));
							String noOfDaysToExpire = PasswordAgeUtil.getNoOfDaysToExpire(accExpDate != 0 ? (accExpDate - 1000) : 0);	
							accExpired = noOfDaysToExpire.equals("0") || noOfDaysToExpire.contains("-1") ? true : false;
						}
					}
					if(!accExpired && (reportId == 3 || reportId == 5 || noOfDays.equals("0") || noOfDays.equals("-1") || !String.valueOf(maxExpireDay).equalsIgnoreCase(noOfDays))) {
						if(notifyMgr.equalsIgnoreCase("true")){				
							if(manager != null && !manager.equals("-")){
								ArrayList attrList = new ArrayList(Arrays.asList("manager"));    				
								Properties userProps = UserUtil.getObjectDetails(objectGuid,domainName,attrList,true);
								if((ArrayList<String>)userProps.get("manager") != null){
									String managerDN = ((ArrayList<String>)userProps.get("manager")).get(0);
									ArrayList mngdGuidList = (ArrayList)notifyMgrProps.get(managerDN);
									if(mngdGuidList == null){
										mngdGuidList = new ArrayList();
									}
									if(!mngdGuidList.contains(objectGuid)){
										mngdGuidList.add(objectGuid);
									}
									notifyMgrProps.put(managerDN, mngdGuidList);
								}							
							}
						}
						boolean alreadyMailSent = false;
						boolean alreadySMSSent = false;
						boolean alreadyPNSent = false;	
						JSONObject deliveryStatus = new JSONObject();
						Hashtable auditProps = new Hashtable();
						auditProps.put("NAME", name);
						auditProps.put("DOMAIN_NAME", domainName);
						auditProps.put("ACTION_NAME", actionName);
						auditProps.put("OBJECT_GUID", objectGuid);
						auditProps.put("MAIL_SENT_TIME", mailSentTime);
						auditProps.put("UNIQUE_GENERATION_ID", uuid);
						String days = noOfDays;
						Long nxtConfDay = Long.parseLong(days);
						if(reportId == 3 || reportId == 5){	
							if(!userNotifyProps.has("EXPIRED_MAIL_CONTENT")){
								userNotifyProps.put("EXPIRED_MAIL_CONTENT",(reportId == 3 ? rb.getString("adssp.reports.pwd_expired_notification.mail_content") : rb.getString("adssp.reports.acc_expired_notification.mail_content")));
							}
							if(!userNotifyProps.has("EXPIRED_MAIL_SUBJECT")){
								userNotifyProps.put("EXPIRED_MAIL_SUBJECT",(reportId == 3? rb.getString("adssp.reports.pwd_expired_notification.mail_subject") : rb.getString("adssp.reports.acc_expired_notification.mail_subject")));
							}		

						}else{
							if(schTypeId ==3){
								if(userNotifyProps.optString(days, null) != null){
									userNotifyProps = userNotifyProps.getJSONObject(days);
								}else{
									do{
										++nxtConfDay;		
									}while(userNotifyProps.optString(nxtConfDay.toString(), null) == null);	
									userNotifyProps = userNotifyProps.getJSONObject(nxtConfDay.toString());
								} 
							}		
						}
						if("true".equalsIgnoreCase(notifyFailureReattempt) || nxtConfDay == Long.parseLong(days) || reportId == 3 || reportId == 5){	
							String message = (reportId == 3 || reportId == 5) ? (String)userNotifyProps.get("EXPIRED_MAIL_CONTENT") : (String)userNotifyProps.get("USER_MAIL_CONTENT");							
							String subject = (reportId == 3 || reportId == 5) ? (String)userNotifyProps.get("EXPIRED_MAIL_SUBJECT") : (String)userNotifyProps.get("USER_MAIL_SUBJECT");
							String mailPriority = (reportId == 3 || reportId == 5) ? (String)userNotifyProps.get("EXPIRED_MAIL_PRIORITY") :  (String)userNotifyProps.get("MAIL_PRIORITY");
							String mailAttachment = (reportId == 3 || reportId == 5) ? (String)userNotifyProps.get("EXPIRED_MAIL_ATT_PATH") :  (String)userNotifyProps.get("MAIL_ATT_PATH");
							if(noOfDays.equalsIgnoreCase("-1")){
								noOfDays = "Expired";
							}else if(noOfDays.equalsIgnoreCase("0")){
								noOfDays = "Expires Today";
							} 			
							Hashtable keyPairValue = new Hashtable();
							keyPairValue.put("noOfDays", rb.getString(noOfDays));
							keyPairValue.put("dateTime", formattedDate);
							keyPairValue.put("reportName", (String) notifyMailProps.get("SCHEDULE_NAME"));
							keyPairValue.put("accessURL", AccessURLHandler.getAccessURL());
							message = FormatUtil.getNameFormats(domainName,message,objectGuid,"objectGUID",keyPairValue,rb);
							subject = FormatUtil.getNameFormats(domainName,subject,objectGuid,"objectGUID",keyPairValue,rb);
							Boolean checkAlrdySent = ("true".equalsIgnoreCase(notifyFailureReattempt) && nxtConfDay != Long.parseLong(days)) || (nxtConfDay == Long.parseLong(days)) ;
							Boolean ignoreAlrdySent = isSynchronous || (schTypeId ==3 ) && (nxtConfDay != Long.parseLong(days));

							if(notifyModes.contains("MAIL")){
								String status = "";
								if(ignoreAlrdySent){
									if(checkAlrdySent){										
										alreadyMailSent = SoonToExpireHandler.getInstance().isAlreadyMailSent(objectGuid, (nxtConfDay - Long.parseLong(days)), mailSentTime, actionName);
									}else{
										alreadyMailSent = true;
									}
								}				
								if(alreadyMailSent){
									Hashtable mailAuditProps = new Hashtable(auditProps);
									mailAuditProps.put("STATUS", "adssp.reports.ste_delivery_rep_mail_already_sent");
									mailAuditProps.put("NOTIFICATION_TYPE","adssp.reports.audit_report.notification_delivery_report.mail");
									mailUpdateStatus.put(objectGuid, mailAuditProps);
								}else{
									Properties userProps = SecondaryAttributesHandler.getNotificationAttributes(name, domainName, "MAIL");	
									ArrayList mailIds = (ArrayList)userProps.get("MAIL_IDS") != null ? ((ArrayList)userProps.get("MAIL_IDS")) : new ArrayList();
									String notifySec = ADSSPPersUtil.getSyMParameter("NOTIFY_SECONDARY");
									Boolean notifyAll = "true".equals(notifySec); 
									Boolean isInvalidMailId = true;
									String tempStatus = "";
									HashMap map = new HashMap(auditProps);
									map.put("MAIL_SUBJECT", subject);
									map.put("MAIL_CONTENT", message);
									map.put("NOTIFICATION_TYPE", "adssp.reports.audit_report.notification_delivery_report.mail");
									map.put("MAIL_PRIORITY", mailPriority);
									map.put("MAIL_ATT_PATH", mailAttachment);
									map.put("ATTACHMENT_TYPE", "IMAGE");
									map.put("IMG_ATTACHMENT", "true");
									map.put("IMG_CONTENT", userNotifyProps.optString("IMG_CONTENT", "../image_links"));
									map.put("IMG_DIRECTORY_PATH", userNotifyProps.optString("IMG_DIRECTORY_PATH", SendMailAPI.DEFAULT_MAIL_IMAGE_STORAGE_LOCATION));
									if(mailServerProp == null){
										mailServerProp = ServerUtil.getMailServerSettings();
										mailServerProp.put("HTML_FORMAT", "true");
									}
									if(mailIds != null && mailIds.size() != 0){
										for(int j=0; j<mailIds.size();j++){
											isInvalidMailId = false;
											String mailId = (String)mailIds.get(j);
											map.put("MAIL_IDS", new String[]{mailId});
											if((SendMailAPI.getInstance().sendMail(map, mailUpdateStatus, mailServerProp).equals("adssp.common.text.mail_sent_success")) && !notifyAll){
												break;
											}	
											tempStatus = ("adssp.common.text.success").equals(String.valueOf(((Hashtable)mailUpdateStatus.get(objectGuid)).get("STATUS"))) ? "adssp.common.text.success" : tempStatus;
										}
									}									

									if(isInvalidMailId){
										Hashtable mailAuditProps = new Hashtable(auditProps);
										mailAuditProps.put("NOTIFICATION_TYPE","adssp.reports.audit_report.notification_delivery_report.mail");
										mailAuditProps.put("STATUS", "adssp.reports.ste_delivery_rep_invalid_email_id");
										mailUpdateStatus.put(objectGuid, mailAuditProps);
									}else if(tempStatus != ""){
										Hashtable mailAuditProps = (Hashtable)mailUpdateStatus.get(objectGuid);
										mailAuditProps.put("NOTIFICATION_TYPE","adssp.reports.audit_report.notification_delivery_report.mail");
										mailAuditProps.put("STATUS", tempStatus);
										mailUpdateStatus.put(objectGuid, mailAuditProps);
									}  
									Hashtable mailAuditProps = (Hashtable)mailUpdateStatus.get(objectGuid);
									mailAuditProps.put("UNIQUE_GENERATION_ID",uuid);
									mailUpdateStatus.put(objectGuid, mailAuditProps);
								}
								deliveryStatus.put("MAIL", String.valueOf(((Hashtable)mailUpdateStatus.get(objectGuid)).get("STATUS")));
							}

							if(notifyModes.contains("SMS")){						
								if(ignoreAlrdySent){
									if(checkAlrdySent){										
										alreadySMSSent = SoonToExpireHandler.getInstance().isAlreadySMSSent(objectGuid, (nxtConfDay - Long.parseLong(days)), mailSentTime, actionName);
									}else{
										alreadySMSSent = true;
									}
								}
								Hashtable smsAuditProps = new Hashtable(auditProps);	
								if(alreadySMSSent){
									smsAuditProps.put("STATUS", "adssp.reports.ste_delivery_rep_sms_already_sent");
									smsAuditProps.put("NOTIFICATION_TYPE", "adssp.reports.audit_report.notification_delivery_report.sms");
								}else{	
									smsAuditProps.put("NOTIFICATION_TYPE", "adssp.reports.audit_report.notification_delivery_report.sms");
									String result = "adssp.common.text.success";
									Properties userProps = SecondaryAttributesHandler.getNotificationAttributes(name, domainName, "MOBILE");							
									ArrayList mobileNos = (ArrayList)userProps.get("MOBILE_NUMBERS");							
									String smsMessage = message.replace("<br>", "\r\n");
									String newMessage = smsMessage.replaceAll("<[^>]+>", "");
									newMessage = newMessage.replace("&nbsp;", " ");
									Boolean isInvalidMobNo = true;
									if(mobileNos != null && mobileNos.size() != 0){
										for(int j=0; j<mobileNos.size(); j++){
											if(!mobileNos.get(j).equals("")){
												isInvalidMobNo = false;
												String mobile = (String)mobileNos.get(j);										
												try {						
													result = SMSHandler.sendSMS((String)mobileNos.get(j),newMessage);
													if(result != null && result.equals("adssp.common.text.smssent")){
														result = "adssp.common.text.success";
														smsAuditProps.put("DELIVERED_TIME", System.currentTimeMillis());
														break;
													} else{
														JSONObject smsSettings = SMSHandler.getSMSSettings().getJSONObject("API_SETTINGS");
														String apiType = smsSettings.getString("API_TYPE");																				
														String accessParams = smsSettings.getString("ACCESS_PARAM");
														String providerName =  SMSHandler.getProviderName(apiType, accessParams);
														if(!providerName.equalsIgnoreCase("SMTP")){
															JSONObject serverResponseDetails = SMSHandler.getServerResponse(result, providerName);
															result = serverResponseDetails.getString("responseMsg");
														}
													}
												} catch (Exception e) {
													result = "adssp.reports.audit_rep.common.failure";
													e.printStackTrace();
												}	
											}					
										}
									}	
									if(isInvalidMobNo){
										result = "adssp.reports.ste_delivery_rep_invalid_mobile_number";
									}
									smsAuditProps.put("STATUS", result);							
								} 
								smsUpdateStatus.put(objectGuid, smsAuditProps);
								deliveryStatus.put("SMS", String.valueOf(((Hashtable)smsUpdateStatus.get(objectGuid)).get("STATUS")));
							}	

							if(notifyModes.contains("PushNotification") && !LicenseUtil.isFreeToolModule()){
								Hashtable pnAuditProps = new Hashtable(auditProps);
								if(dataSet.getValue("LOGIN_ID") != null && !String.valueOf(dataSet.getValue("LOGIN_ID")).equals("") && PNEnrollmentHandler.isUserConfigPN(Long.valueOf((dataSet.getValue("LOGIN_ID"))+""))){
									pnUserGUIDMap.put(name, objectGuid);
									if(ignoreAlrdySent){
										if(checkAlrdySent){
											alreadyPNSent = SoonToExpireHandler.getInstance().isAlreadyPNSent(objectGuid, (nxtConfDay - Long.parseLong(days)), mailSentTime, actionName);
										}else{
											alreadyPNSent = true;
										}
									}									

									if(alreadyPNSent){
										pnAuditProps.put("STATUS", "adssp.reports.ste_delivery_rep_pn_already_sent");
										pnAuditProps.put("NOTIFICATION_TYPE", "adssp.reports.audit_report.notification_delivery_report.pn");
										pnUpdateStatus.put(objectGuid, pnAuditProps);
										deliveryStatus.put("PushNotification", String.valueOf(((Hashtable)pnUpdateStatus.get(objectGuid)).get("STATUS")));
									}else{
										String notificationTypeText = "PasswordExpiryNotification";
										int notificationId =2;
										if(nTypeId == 2){
											notificationTypeText = "AccountExpiryNotification";
											notificationId =4;
										}									
										String newMessage = message.replaceAll("(?s)<[^>]*>(\\s*<[^>]*>)*", " ");
										newMessage = newMessage.replaceAll("&lt;","<");
										newMessage = newMessage.replaceAll("&gt;",">");

										JSONObject customAttribs = new JSONObject();
										customAttribs.put("NA", notificationId);
										JSONObject pnMessageContainer = PNEnrollmentHandler.getMessageBody(subject, newMessage, customAttribs);
										pnUserProps.put(String.valueOf(dataSet.getValue("LOGIN_ID")), pnMessageContainer);
									} 
								}else{
									pnAuditProps.put("STATUS", "adssp.reports.ste_delivery_rep_pn_not_configured");
									pnAuditProps.put("NOTIFICATION_TYPE", "adssp.reports.audit_report.notification_delivery_report.pn");
									pnUpdateStatus.put(objectGuid, pnAuditProps); 
									deliveryStatus.put("PushNotification", String.valueOf(((Hashtable)pnUpdateStatus.get(objectGuid)).get("STATUS")));
								}								
							}						
							if(deliveryStatus.length() > 0){							
								updateStatus.put(objectGuid, deliveryStatus);
							}
						} else{
							finalReport.add(objectGuid);
						}
					} else{
						finalReport.add(objectGuid);
					}					
				}

				if(notifyModes.contains("PushNotification") && !LicenseUtil.isFreeToolModule()){
					String[] userLoginIds = JSONObject.getNames(pnUserProps);					
					if(userLoginIds != null) {
						ArrayList<Long> mobUserList = new ArrayList<Long>();
						Long[] loginIds= new Long[userLoginIds.length];
						for(int i=0; i < userLoginIds.length; i++) {
							loginIds[i] = Long.valueOf(userLoginIds[i]);
							mobUserList.add(loginIds[i]);
						} 
						if(loginIds.length > 0) {
							JSONObject returnValueJSON = SendPushNotification.getInstance().sendNotification(loginIds,pnUserProps, mobUserList,EnrollmentNotifyHandler.getMachineDomainNames());
							Hashtable notificationProps = new Hashtable();
							notificationProps.put("ACTION_NAME",actionName); 
							notificationProps.put("NOTIFICATION_FROM", "SOON_TO_EXPIRE");
							notificationProps.put("UNIQUE_GENERATION_ID", uuid);
							notificationProps.put("MAIL_SENT_TIME", mailSentTime);
							returnValueJSON.remove("STATUS");
							if(returnValueJSON.has("DELIVERY_DETAILS")) {
								JSONArray notifiedUserList =  returnValueJSON.getJSONArray("DELIVERY_DETAILS");
								EnrollmentNotifyHandler.auditProcess(notifiedUserList,notificationProps); 
								if(notifiedUserList.length() > 0) {
									for(int index =0; index< notifiedUserList.length(); index++) {
										JSONObject notifiedUser = notifiedUserList.getJSONObject(index);
										String userName = notifiedUser.getString("NAME");
										String objectGUID = pnUserGUIDMap.getString(userName);
										if(objectGUID != null && !objectGUID.equals("")) {
											JSONObject deliveryStatus =  new JSONObject();
											deliveryStatus.put("PushNotification", notifiedUser.getString("STATUS"));
											if(updateStatus.get(objectGUID) != null){
												deliveryStatus = (JSONObject) updateStatus.get(objectGUID);												
												deliveryStatus.put("PushNotification", notifiedUser.getString("STATUS"));
											}
											updateStatus.put(objectGUID, deliveryStatus);
										}
									}
								}  
							}    
						}
					}
				} 

				if(finalReport.size() > 0){
					String[] delUsers = (String[]) finalReport.toArray(new String[finalReport.size()]);
					Criteria c = new Criteria(Column.getColumn("ADSMUserReportResult", "REPORT_GENERATION_ID"), generationId, QueryConstants.EQUAL, false);
					c = c.and(new Criteria(Column.getColumn("ADSMUserReportResult", "OBJECT_GUID"), delUsers, QueryConstants.IN, false));
					CommonUtil.getPersistence().delete(c);
				}
			}catch (Exception e) {	
				e.printStackTrace();
			} finally {
				if (dataSet != null) {
					try {
						dataSet.close();
					} catch (SQLException se) {
						se.printStackTrace();
					}
				}
				if (connection != null) {
					try {
						connection.close();
					} catch (SQLException se) {
						se.printStackTrace();
					}
				}
			}	
		}catch(Exception e){
			e.printStackTrace();
		}finally {
			SoonToExpireHandler.getInstance().addSTEDeliveryReport(smsUpdateStatus);
			SoonToExpireHandler.getInstance().addSTEDeliveryReport(pnUpdateStatus);
			SoonToExpireHandler.getInstance().addSTEDeliveryReport(mailUpdateStatus);
			if(notifyMgr.equalsIgnoreCase("true")) {
				notifyMailProps.put("notifyMgrProps", notifyMgrProps);
			}
		}
	}

	public static String getSSPReportName(String reportIdStr){
		String repName = "ADSSPReport";	
		int reportId = Integer.parseInt(reportIdStr);
		if(reportId == 101){
			repName = "Reset Password";
		}else if(reportId == 102){
			repName = "Unlock Account";
		}else if(reportId == 103){
			repName = "Self Update";
		}else if(reportId == 104){
			repName = "Enrolled Users";
		}else if(reportId == 105){
			repName = "Non-Enrolled Users";
		}else if(reportId == 106){
			repName = "Failed Attempts";
		}else if(reportId == 107){
			repName = "Licensed Users";
		}else if(reportId == 108){
			repName = "Change Password";
		}else if(reportId == 109){
			repName = "Security QA";
		}else if(reportId == 110){
			repName = "Delivery Report";
		}if(reportId == 111){
			repName = "User Attempts";
		}else if(reportId == 115){	
			repName = "Push Registered Devices";
		}else if(reportId == 112){	
			repName = "Blocked Users";
		}
		return repName;
	}

	public static Long getRecentlyGeneratedReports(Integer reportId, Long loginId){
		Long ret = null;
		try{
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMObjectGenerationDetails"));
			sq.addSelectColumn(Column.getColumn("ADSMObjectGenerationDetails","REPORT_GENERATION_ID"));
			Column col = Column.getColumn("ADSMObjectGenerationDetails", "REPORT_ID");
			Criteria  criteria= new Criteria(col,reportId,QueryConstants.EQUAL);
			Column col1 = Column.getColumn("ADSMObjectGenerationDetails", "LOGIN_ID");
			criteria= criteria.and(new Criteria(col1,loginId,QueryConstants.EQUAL));
			Column column = Column.getColumn("ADSMObjectGenerationDetails", "CREATION_TIME");
			SortColumn sortCol = new SortColumn(column, false); 
			sq.addSortColumn(sortCol);
			sq.setCriteria(criteria);
			DataObject dataObj = CommonUtil.getPersistence().get(sq);
			if(!dataObj.isEmpty()){
				Row r = dataObj.getRow("ADSMObjectGenerationDetails");
				ret = (Long)r.get("REPORT_GENERATION_ID");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return ret;
	}

	public static Long getRecentlyGeneratedReports(String domainName, Integer reportId, Long loginId){
		Long ret = null;
		try{
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMObjectGenerationDetails"));
			Criteria c = new Criteria(Column.getColumn("ADSMObjectGenerationDetails", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("ADSMObjectGenerationDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL));
			c = c.and(new Criteria(Column.getColumn("ADSMObjectGenerationDetails", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
			query.setCriteria(c);
			query.addSelectColumn(Column.getColumn("ADSMObjectGenerationDetails","REPORT_GENERATION_ID"));
			Column column = Column.getColumn("ADSMObjectGenerationDetails", "CREATION_TIME");
			SortColumn sortCol = new SortColumn(column, false); 
			query.addSortColumn(sortCol);
			query.setCriteria(c);
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			if(!dataObj.isEmpty()){
				Row r = dataObj.getRow("ADSMObjectGenerationDetails");
				ret = (Long)r.get("REPORT_GENERATION_ID");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return ret;
	}

	public static Properties getAttributeProp(Integer attributeId,ArrayList list) {
		Properties p = null;
		for(int i = 0; i < list.size(); i++) {
			if (((Properties)list.get(i)).get("ATTRIB_ID").equals(attributeId)) {
				p = (Properties)list.get(i);
			}
		}
		return p;
	}

	public static Integer getSIDReportCount(Long generationId, String resultTableName) {
		return getSIDReportCount(generationId,resultTableName,null);
	}

	public static Integer getSIDReportCount(Long generationId, String resultTableName,Criteria c) {
		Connection connection = null;
		DataSet dataSet = null;
		Integer ret = null;	
		try {
			Column countColumn = Column.getColumn(null, "*");
			Criteria crit = new Criteria(Column.getColumn(resultTableName, "REPORT_GENERATION_ID"),generationId,QueryConstants.EQUAL);
			if(c != null){
				crit = crit.and(c);
			}
			SelectQuery sq = new SelectQueryImpl(Table.getTable(resultTableName));
			sq.addSelectColumn(countColumn.count());
			sq.setCriteria(crit);
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(sq, connection);	
			while(dataSet.next()){
				ret = (Integer)dataSet.getValue(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			if (dataSet != null) {
				try {
					dataSet.close();
				} catch (SQLException se) {
					se.printStackTrace();
				}
			}
			if (connection != null) {
				try {
					connection.close();
				} catch (SQLException se) {
					se.printStackTrace();
				}
			}
		}
		return ret;
	}

	public static void getMultipleValues(ArrayList attributeList, Hashtable multipleValuesSids){
		getMultipleValues(attributeList, multipleValuesSids,"OBJECT_GUID");
	}

	public static void getMultipleValues(ArrayList attributeList, Hashtable multipleValuesSids,String tableKey){
		try{
			ArrayList checkList = new ArrayList();
			for(int i=0;i<attributeList.size();i++) {
				Properties attributeProp = (Properties)attributeList.get(i);
				Integer relationalType = ((Integer)attributeProp.get("RELATIONAL_TYPE"));
				if(!relationalType.equals(new Integer(0)) ){
					String tableName = attributeProp.getProperty("TABLE_NAME");
					String columnName = attributeProp.getProperty("ATTRIB_COLUMN_NAME");
					Integer attributeId = (Integer) attributeProp.get("ATTRIB_ID");
					if(!checkList.contains(tableName)){
						SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));					
						String[] guids =new String[multipleValuesSids.size()];
						int j=0;
						Enumeration e =multipleValuesSids.keys();
						while(e.hasMoreElements()){
							guids[j]=(String)e.nextElement();
							j++;
						}
						Criteria crit = new Criteria(Column.getColumn(tableName,tableKey), guids, QueryConstants.IN);
						sq.setCriteria(crit);
						sq.addSelectColumn(Column.getColumn(tableName, "*"));
						DataObject dataObj = CommonUtil.getPersistence().get(sq);
						if(!dataObj.isEmpty()){
							Iterator it = dataObj.getRows(tableName);
							while (it.hasNext()) {
								Row r = (Row) it.next();
								String s = (String)r.get(tableKey);	    	
								ArrayList tableValues = getTableAttributes(attributeList,tableName);
								Hashtable attributeIds = (Hashtable)multipleValuesSids.get(s);
								for(int k=0;k<tableValues.size();k++){
									Properties props=(Properties)tableValues.get(k);
									ArrayList values=(ArrayList)attributeIds.get((Integer)props.get("ATTRIB_ID"));
									if(values==null){
										values=new ArrayList();
										attributeIds.put((Integer)props.get("ATTRIB_ID"),values);
									}
									values.add(r.get((String) props.get("COLUMN_NAME")));
								}
							}  
						}
						checkList.add(tableName);
					}   
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public static Row getGeneratedReportDetails(Long generationId,Long loginId) {
		Row row = null;
		try {
			Column col = Column.getColumn("ADSMObjectGenerationDetails", "REPORT_GENERATION_ID");
			Criteria criteria = new Criteria(col, generationId, QueryConstants.EQUAL);			
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMObjectGenerationDetails", criteria);			
			row = dataObj.getRow("ADSMObjectGenerationDetails");			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return row;

	}

	public static void getCustomizedMultipleValues(Hashtable multipleValuesSids){	
		Enumeration e =multipleValuesSids.keys();
		while(e.hasMoreElements()){
			Object guid=e.nextElement();
			Hashtable colVsValues =(Hashtable)multipleValuesSids.get(guid);
			Enumeration e1=colVsValues.keys();
			while(e1.hasMoreElements()){
				Integer attributeId=(Integer)e1.nextElement();
				ArrayList values=(ArrayList)colVsValues.get(attributeId);
				colVsValues.put(attributeId, values);
			}
		}
	}

	public static ArrayList getTableAttributes(ArrayList attributeList,String tableName) {
		ArrayList tableValues = new ArrayList();
		try{
			String baseTable = "ADSMAttributeDetails";
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(baseTable));
			sq.addSelectColumn(Column.getColumn(baseTable,"*"));
			sq.setCriteria(new Criteria(Column.getColumn(baseTable,"TABLE_NAME"), tableName, QueryConstants.EQUAL));
			DataObject obj = CommonUtil.getPersistence().get(sq);				
			if(!obj.isEmpty()){
				Iterator it = obj.getRows(baseTable);
				while (it.hasNext()) {
					Row r = (Row) it.next();
					Properties p = new Properties();
					p.put("ATTRIB_ID",(Integer)r.get("ATTRIB_ID"));
					p.put("COLUMN_NAME",(String)r.get("ATTRIB_COLUMN_NAME"));
					tableValues.add(p);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return tableValues;
	}
	public static String sendReportMail(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String status = "adssp.common.text.mail_sent_success";
		Logger out= Logger.getLogger("ReportHandler");
		JSONObject requestObject = new JSONObject();
		CommonUtil.parseRequest(request, requestObject);
		String dir =requestObject.getString("STORAGE_PATH");
		String params[] = {"MAIL_IDS","AD_SUB","AD_MSG","PRIORITY"};
		String keys [] = {"EMAIL_ID","MAIL_SUBJECT","MAIL_CONTENT","ADMIN_MAIL_PRIORITY"};
		JSONObject mailProps = new JSONObject();
		for(int i=0; i<params.length; i++){
			mailProps.put(keys[i], requestObject.getString(params[i]));
		}
		String fileFormat = requestObject.getString("FILE_FORMAT");
		String reportIdStr = requestObject.getString("REPORT_ID");
		Integer reportId = Integer.parseInt(reportIdStr);
		String isZip=requestObject.getString("IS_ZIP");
		mailProps.put("ATTACHMENT_TYPE", "FILE");
		String fileName="ADSSPReports";
		if("true".equals(isZip)){
			mailProps.put("ATTACHMENT_TYPE", "ZIP");
		}
		if(reportId >= 10 && (reportId <= 300 || reportId >= 310 || reportId == 306)){
			if(reportId == 306){
				String[] domains = (String[])request.getParameterValues("domains");
				if(domains != null && domains.length > 0){
					JSONObject domainOUList = (JSONObject)requestObject.get("domainOUList");	
					request.setAttribute("ouList", (JSONArray)domainOUList.get(domains[0]));
				} 
			}
			String domainName = requestObject.getString("DOMAIN_NAME");
			fileName = getSSPReportName(reportIdStr) + (domainName != null && !"111".equals(reportIdStr) ? "_"+domainName : "");
			request.setAttribute("reportFileName",fileName);
			checkReportDirectory(dir, fileName);
			dir = SchedulerHandler.makeDirectory(fileName, dir);
			request.setAttribute("STORAGE_PATH", dir);
			mailProps.put("STORAGE_PATH",dir);
			ReportExporter.getInstance().generateReport(request, response, reportIdStr, fileFormat, requestObject);
			mailProps.put("SCHEDULE_NAME",(String)request.getAttribute("TITLE"));
		}else{

			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();	
			JSONObject exportSettings = new JSONObject();
			HttpSession session = request.getSession();
			Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");	
			AbstractListener listener = (AbstractListener)session.getAttribute("REPORT_LISTENER");
			Long generationId = listener.getGenerationId();
			Map inputParams = getReportParams(generationId);
			Row row = getGeneratedReportDetails(generationId, loginId);			
			if(reportId != null) {   					
				exportSettings = ReportExportUtil.getExportSettings(fileFormat,reportId);
				inputParams.put("EXS_LOGO_PATH", exportSettings.get("EXS_LOGO_PATH"));
				inputParams.put("EXS_LOGO_IN_ALL_HEADER", exportSettings.get("EXS_LOGO_IN_ALL_HEADER"));
				inputParams.put("reportType", fileFormat);
				String exsDescription = exportSettings.getString("EXS_DESCRIPTION");						
				inputParams.put("EXS_DESCRIPTION", exsDescription); 
				inputParams.put("date",((SimpleDateFormat)TimeZoneUtil.getCustomDateFormat(requestObject).get("simpleDateFormat")).format(new Date(System.currentTimeMillis())));
				if(rb.getString(exsDescription)!=null){
					if(reportId == 2){
						String STEPDays = "7";
						String STEPDomain = "";
						if(inputParams.get("STEPDays") != null){
							STEPDays = (String)inputParams.get("STEPDays");
						}
						if(requestObject.has("DOMAIN_NAME")){
							STEPDomain = requestObject.getString("DOMAIN_NAME");
						}
						exsDescription = MessageFormat.format(rb.getString(exsDescription), STEPDays,STEPDomain);							
						if(exsDescription.indexOf("%days%") != -1){
							exsDescription = exsDescription.replace("%days%", STEPDays);
						}
						if(exsDescription.indexOf("%domainName%") != -1){
							exsDescription = exsDescription.replace("%domainName%", STEPDomain);
						}								
						inputParams.put("EXS_DESCRIPTION", exsDescription);
					}else{
						inputParams.put("EXS_DESCRIPTION",rb.getString(exsDescription));
					}
				}							
			}
			ArrayList attributelist = null;	
			attributelist = ReportAttributeHandler.getInstance().getViewColumn(reportId);		
			for(int i = 0; i < attributelist.size(); i++){
				if(((String)((Properties)attributelist.get(i)).get("ATTRIB_COLUMN_NAME")).equals("LOGON_HOURS")){
					attributelist.remove(i);
				}
			}			
			if(fileFormat == null){
				fileFormat = "";
			}	
			DataObject obj = ReportHandler.getReportDetails(reportId);
			Row r = obj.getFirstRow("ADSMReports");
			String  reportFileName = (String)r.get("REPORT_FILE_NAME");
			String reportName = (String)r.get("REPORT_NAME");
			String basepath  = request.getSession().getServletContext().getRealPath("/");
			reportFileName = basepath + "resources"+File.separator+"jasperreports"+File.separator+"jrxml"+File.separator+reportFileName;
			request.setAttribute("reportFileName",fileName);
			checkReportDirectory(dir, fileName);
			dir = SchedulerHandler.makeDirectory(fileName, dir);
			request.setAttribute("STORAGE_PATH", dir);
			listener.exportReport(reportFileName, fileFormat, attributelist, inputParams, request, response,"true");
			mailProps.put("SCHEDULE_NAME",rb.getString(reportName));
		}
		mailProps.put("DIRECTORY_PATH",dir); 
		if("true".equals(isZip)){
			String attachName = "adssp-reports.zip";
			ZipUtility.addtoZip(dir,attachName);
		}
		ReportHandler.mailToAdmin(mailProps,true);
		out.log(Level.INFO,"mailProps in MailReportAction"+mailProps);
		if(!mailProps.optString("MAIL_STATUS").equalsIgnoreCase("adssp.common.text.mail_sent_success")){
			throw new Exception(mailProps.optString("MAIL_STATUS"));
		}
		return status;
	}
	private static void checkReportDirectory(String parent, String name) throws Exception {
		File base = new File(String.valueOf(FileUtil.getFolderPath("audit-data"))).getCanonicalFile();
		File target = (parent == null || parent.equals("")) ? new File(name) : new File(parent, name);
		target = target.getCanonicalFile();
		if(!target.toPath().startsWith(base.toPath())){
			throw new IOException("Invalid report directory: " + name);
		}
	}
	public static void exportReport(HttpServletRequest request, HttpServletResponse response) {		
		try{		
			JSONObject requestObject = new JSONObject();
			CommonUtil.parseRequest(request, requestObject);		
			Integer reportId = Integer.parseInt(requestObject.getString("REPORT_ID"));	
			String reportIdStr = requestObject.getString("REPORT_ID");	
			String reportType = requestObject.getString("REPORT_TYPE");
			if(reportId ==1 || reportId ==2 || reportId == 3){
				HttpSession session = request.getSession();
				ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);	
				Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");	
				AbstractListener listener = (AbstractListener)session.getAttribute("REPORT_LISTENER");
				Long generationId = listener.getGenerationId();
				Row row = getGeneratedReportDetails(generationId, loginId);
				Long time = (Long)row.get("CREATION_TIME");
				Map inputParams = getReportParams(generationId);
				inputParams.put("date",((SimpleDateFormat)TimeZoneUtil.getCustomDateFormat(requestObject).get("simpleDateFormat")).format(new Date(time)));			
				if(reportId != null) {   					
					JSONObject exportSettings = ReportExportUtil.getExportSettings(reportType,reportId);
					inputParams.put("EXS_LOGO_PATH", exportSettings.get("EXS_LOGO_PATH"));					
					inputParams.put("EXS_LOGO_IN_ALL_HEADER", exportSettings.get("EXS_LOGO_IN_ALL_HEADER"));
					inputParams.put("reportType", reportType);
					String exsDescription = exportSettings.getString("EXS_DESCRIPTION");						
					inputParams.put("EXS_DESCRIPTION", exsDescription); 
					if(rb.getString(exsDescription)!=null){
						if(reportId == 2){
							String STEPDays = "7";
							String STEPDomain = "";
							if(inputParams.get("STEPDays") != null){
								STEPDays = (String)inputParams.get("STEPDays");
							}
							if(requestObject.getString("DOMAIN_NAME") != null){
								STEPDomain = requestObject.getString("DOMAIN_NAME");
							}
							exsDescription = MessageFormat.format(rb.getString(exsDescription), STEPDays,STEPDomain);
							if(exsDescription.indexOf("%days%") != -1){
								exsDescription = exsDescription.replace("%days%", STEPDays);
							}
							if(exsDescription.indexOf("%domainName%") != -1){
								exsDescription = exsDescription.replace("%domainName%", STEPDomain);
							}
							inputParams.put("EXS_DESCRIPTION", exsDescription);
						}else{
							inputParams.put("EXS_DESCRIPTION",rb.getString(exsDescription));
						}
					}
				}
				ArrayList attributelist = ReportAttributeHandler.getInstance().getViewColumn(reportId);			
				for(int i = 0; i < attributelist.size(); i++){
					if(((String)((Properties)attributelist.get(i)).get("ATTRIB_COLUMN_NAME")).equals("LOGON_HOURS")){
						attributelist.remove(i);
					}
				}			
				if(reportType == null){
					reportType = "";
				}	
				DataObject obj = ReportHandler.getReportDetails(reportId);
				Row r = obj.getFirstRow("ADSMReports");
				String  reportFileName = (String)r.get("REPORT_FILE_NAME");
				String basepath  = request.getSession().getServletContext().getRealPath("/");
				reportFileName = basepath + "resources"+File.separator+"jasperreports"+File.separator+"jrxml"+File.separator+reportFileName;
				listener.exportReport(reportFileName, reportType, attributelist, inputParams, request, response,"true");
			}else{
				ReportExporter.getInstance().generateReport(request, response, reportIdStr, reportType, requestObject);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public static void getMultipleValuesFromJSON(ArrayList attributeList, Hashtable multipleValuesSids, String tableKey){
		try{
			ArrayList checkList = new ArrayList();
			for(int i=0;i<attributeList.size();i++) {
				JSONObject attributeProp = (JSONObject)attributeList.get(i);
				Integer relationalType = ((Integer)attributeProp.get("RELATIONAL_TYPE"));
				if(!relationalType.equals(new Integer(0)) ){
					String tableName = attributeProp.optString("TABLE_NAME");
					String columnName = attributeProp.optString("ATTRIB_COLUMN_NAME");
					Integer attributeId = (Integer) attributeProp.get("ATTRIB_ID");
					if(!checkList.contains(tableName)){
						SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));					
						String[] guids =new String[multipleValuesSids.size()];
						int j=0;
						Enumeration e =multipleValuesSids.keys();
						while(e.hasMoreElements()){
							guids[j]=(String)e.nextElement();
							j++;
						}
						Criteria crit = new Criteria(Column.getColumn(tableName,tableKey), guids, QueryConstants.IN);
						sq.setCriteria(crit);
						sq.addSelectColumn(Column.getColumn(tableName, "*"));
						DataObject dataObj = CommonUtil.getPersistence().get(sq);
						if(!dataObj.isEmpty()){
							Iterator it = dataObj.getRows(tableName);
							while (it.hasNext()) {
								Row r = (Row) it.next();
								String s = (String)r.get(tableKey);	    	
								ArrayList tableValues = getTableAttributes(attributeList,tableName);
								Hashtable attributeIds = (Hashtable)multipleValuesSids.get(s);
								for(int k=0;k<tableValues.size();k++){
									Properties props=(Properties)tableValues.get(k);
									ArrayList values=(ArrayList)attributeIds.get((Integer)props.get("ATTRIB_ID"));
									if(values==null){
										values=new ArrayList();
										attributeIds.put((Integer)props.get("ATTRIB_ID"),values);
									}
									values.add(r.get((String) props.get("COLUMN_NAME")));
								}
							}  
						}
						checkList.add(tableName);
					}   
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	public static JSONArray getColumnDataFilterOptions(Long colId) {
		JSONArray filterOptions = new JSONArray();
		try{
			String tableName = "SSPReportFilterOptions";
			SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));					
			Criteria crit = new Criteria(Column.getColumn(tableName,"COLUMN_ID"), colId, QueryConstants.EQUAL);
			sq.setCriteria(crit);
			sq.addSelectColumn(Column.getColumn(tableName, "*"));
			DataObject dataObj = CommonUtil.getPersistence().get(sq);
			if(!dataObj.isEmpty()){
				Iterator it = dataObj.getRows(tableName);
				while (it.hasNext()) {
					Row r = (Row) it.next();
					JSONObject filterOptionsObj = new JSONObject();
					filterOptionsObj.put("SERVER_VALUE", r.get("FILTER_OPTION_VALUE"));
					filterOptionsObj.put("CLIENT_VALUE", r.get("FILTER_OPTION_DISPLAY_KEY"));
					filterOptions.put(filterOptionsObj);
				}  
			}

		}catch(Exception e){
			e.printStackTrace();
		}
		return filterOptions;
	}

	public static JSONObject getSortingProp(JSONArray list, String propertyName, String propertyValue){
		JSONObject sortingProp = new JSONObject();
		try{
			for(int i = 0; i < list.length(); i++){
				JSONObject p = (JSONObject)list.get(i);
				String columnName = (String)p.get("ATTRIB_COLUMN_NAME");
				int id = (int)p.get("ATTRIB_ID");
				if(i == 0){
					sortingProp.put("ATTRIB_ID", id);
					sortingProp.put("ATTRIB_COLUMN_NAME", columnName);
				}
				if(String.valueOf(p.get(propertyName)).equalsIgnoreCase(propertyValue)){
					sortingProp.put("ATTRIB_ID", id);
					sortingProp.put("ATTRIB_COLUMN_NAME", columnName);
					return sortingProp;
				}
			}	
		}catch(Exception e){
			e.printStackTrace();
		}
		return sortingProp;
	}

	public static String getReportCategory(int reportId){
		String reportCategory = "AuditReports";
		try{
			if(reportId < 10 || reportId > 300 && reportId < 310 && reportId != 306){
				reportCategory = "ADReports";
			}else if(reportId == 101 || reportId == 102 || reportId == 103 || reportId == 106 || reportId == 108 || reportId == 110 || reportId == 111 || reportId == 112){
				reportCategory = "AuditReports";
			}else{
				reportCategory = "EnrollmentReports";
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return reportCategory;
	}

	public static String convertSearchString(String searchString, JSONArray columnList){
		if(searchString != null && !searchString.equals("")){
			String[] splittedStr = searchString.split(Pattern.quote("||"));
			for(String param : splittedStr){
				String columnName = "";
				String[] arr = param.split("=",2);
				columnName = getColumnName(columnList, arr[0].substring("SEARCH_".length()));
				searchString = searchString.replace(arr[0], columnName);
			}
		}
		return searchString;
	}

	public static String getColumnName(JSONArray columnList, String columnId){
		String columnName = "";
		try{
			for(int i=0; i < columnList.length(); i++){
				JSONObject columnListObj = columnList.getJSONObject(i);
				if(columnListObj.getInt("ATTRIB_ID") == Integer.parseInt(columnId)){
					columnName = columnListObj.getString("ATTRIB_COLUMN_NAME");
					break;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return columnName;
	}

	public static JSONObject getCategoryIdVSReportId(JSONArray reportIds){
		JSONObject categoryIdVSReportId = new JSONObject();
		try{
			for(int i=0; i<reportIds.length();i++){
				DataObject obj = getReportDetails((int)reportIds.get(i));
				Row r = obj.getFirstRow("ADSMReports");
				String categoryId = String.valueOf((Long)r.get("SUB_CATEGORY_ID"));
				JSONArray reportIdArr = categoryIdVSReportId.optJSONArray(categoryId);
				if(reportIdArr == null){
					reportIdArr = new JSONArray();
				}
				reportIdArr.put((int)reportIds.get(i));
				categoryIdVSReportId.put(categoryId, reportIdArr);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return categoryIdVSReportId;
	}

	public static ArrayList getCategoryIds(ArrayList reportIds){
		ArrayList categoryIds = new ArrayList();

		try{
			for(int i=0; i<reportIds.size();i++){
				DataObject obj = getReportDetails(reportIds.get(i));
				Row r = obj.getFirstRow("ADSMReports");
				Long categoryId = (Long)r.get("SUB_CATEGORY_ID");
				if(!categoryIds.contains(categoryId)){
					categoryIds.add(categoryId);
				} 
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return categoryIds;
	}

	public static void setUIFields(HttpServletRequest request, int reportId, String reportcategory, JSONObject reportData){
		try{
			HttpSession session = request.getSession();
			Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");	
			ArrayList adsspRoles =(ArrayList) session.getAttribute("ROLES");
			ArrayList actions = TechnicianUtil.getActionIdsOfRoles(adsspRoles);	
			boolean allowDisEnroll = loginId == 1 || actions.contains(TechnicianHandler.DISENROLL_USER_ACTION);
			boolean allowDeleteLicUser = loginId == 1 || actions.contains(TechnicianHandler.DELETE_USER_ACTION);
			reportData.put("SHOW_DOMAIN_FIELD", true);
			reportData.put("SHOW_OU_FIELD", true);
			reportData.put("SHOW_SCHEDULE_REPORTS_FIELD", true);
			reportData.put("SHOW_SCHEDULE_EXPORT_FIELD", true);
			reportData.put("SHOW_MORE_FIELD", true);
			reportData.put("SHOW_GENERATE_BUTTON_FIELD", true);
			reportData.put("SHOW_STOP_BUTTON_FIELD", false);
			if(reportcategory.equalsIgnoreCase("AuditReports")){
				reportData.put("SHOW_DATE_FIELD", true);
				reportData.put("SHOW_FILTER_FIELD", true);
				if(reportId == 111){ 
					reportData.put("SHOW_DOMAIN_FIELD", false);
				}else if(reportId == 112){
					reportData.put("SHOW_DOMAIN_FIELD", false);
					reportData.put("SHOW_OU_FIELD", false);
					reportData.put("SHOW_DATE_FIELD", false);
					reportData.put("SHOW_FILTER_FIELD", false);
					reportData.put("SHOW_POLICY_FIELD", true);
					reportData.put("SHOW_UNBLOCK_USER_FIELD", true);
					reportData.put("SHOW_SCHEDULE_REPORTS_FIELD", false);
					reportData.put("SHOW_SCHEDULE_EXPORT_FIELD", false);
					reportData.put("SHOW_MORE_FIELD", false);					
				}
			}else if(reportcategory.equalsIgnoreCase("EnrollmentReports")){
				if(reportId == 107){
					reportData.put("DELETE_LICENSE_FIELD", allowDeleteLicUser);
					reportData.put("SHOW_LICENSE_USER_TYPE_FIELD", true);
					reportData.put("SHOW_LICENSE_INFO_FIELD", true);					
					if(reportData.optBoolean("IS_USER_DISCLAIMER_ENABLED", false)){
						reportData.put("RESET_DISCLAIMER_FIELD", allowDeleteLicUser);
					}
					if(reportData.optString("DOMAIN_NAME","").equalsIgnoreCase("ADSelfService Plus Authentication")){
						reportData.put("SHOW_OU_FIELD", false);
						reportData.put("SHOW_LICENSE_USER_TYPE_FIELD", false);
						reportData.put("SHOW_SCHEDULE_REPORTS_FIELD", false);
						reportData.put("SHOW_SCHEDULE_EXPORT_FIELD", false);
						reportData.put("SHOW_MORE_FIELD", false);
					}
					if(!allowDeleteLicUser){
						reportData.put("SELECT_FIELD",false);
						reportData.put("SELECT_ALL_FIELD",false);
					}
				}else if(reportId == 105){
					reportData.put("SHOW_NOTIFIED_USERS_ONLY_FIELD", true);
					reportData.put("SHOW_NOTIFIED_USERS_ONLY_FIELD", true);
				}else if(reportId == 104){
					reportData.put("DISENROLL_FIELD", allowDisEnroll);
					if(!allowDisEnroll){
						reportData.put("SELECT_FIELD",false);
						reportData.put("SELECT_ALL_FIELD",false);
					}
				}else if(reportId == 115){	
					reportData.put("SHOW_PUSH_REG_DEVICE_TYPE_FIELD", true);
					reportData.put("DELETE_FIELD", true);
				}				
			}else if(reportcategory.equalsIgnoreCase("ADReports")){
				reportData.put("SHOW_STOP_BUTTON_FIELD", true);
				reportData.put("SHOW_CUSTOMIZE_COLUMN_FIELD", true);
				if(reportId == 2){
					reportData.put("SHOW_STEP_DATE_FIELD", true);
					reportData.put("SHOW_EXCLUDE_FIELD", true);
				}else if(reportId == 3){
					reportData.put("SHOW_EXCLUDE_FIELD", true);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public static void notifyDeliveryReport(String loginName, String domainName, String objectGUID, String actionName, String type, String errMsg) {
		Hashtable auditLogs = new Hashtable();
		Hashtable auditProps = new Hashtable();
		try{
			auditProps.put("ACTION_NAME", actionName);
			auditProps.put("DOMAIN_NAME", domainName);
			auditProps.put("NOTIFICATION_TYPE",type);
			auditProps.put("MAIL_SENT_TIME", System.currentTimeMillis());
			auditProps.put("STATUS", errMsg);
			auditProps.put("NAME", loginName);
			auditLogs.put(objectGUID,auditProps);
			AuditAPI.getInstance().addAuditLogs(auditLogs);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public static String getReportDescription(Integer reportId,JSONObject requestObj){
		String reportDescription = "";
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(requestObj);
		try{
			DataObject obj = ReportHandler.getReportDetails(reportId);				
			Row r = obj.getFirstRow("ADSMReports");
			reportDescription = (String)r.get("DESCRIPTION");
			if(reportId == 2 || reportId == 3 ){
				reportDescription = rb.getString(reportDescription) +  " " + rb.getString("adssp.reports.notify_users_before_expire_text_details");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return reportDescription;
	}

	public static HashMap getReportParams(Long generationId) {
		HashMap reportParams = new HashMap();
		try{
			Criteria c = new Criteria(Column.getColumn("SSPReportParams", "REPORT_GENERATION_ID"), generationId, QueryConstants.EQUAL);
			DataObject obj = CommonUtil.getPersistence().get("SSPReportParams", c);
			if(!obj.isEmpty()){			
				Iterator it = obj.getRows("SSPReportParams");
				while (it.hasNext()) {
					Row r = (Row) it.next();
					reportParams.put((String)r.get("PARAM_NAME"),(String)r.get("PARAM_VALUE"));
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return reportParams;
	}

	public static void updateReportParams(Hashtable params,Long generationId){
		try{
			Set<String> keys = params.keySet();
			for (String key : keys) {
				String value = (String)params.get(key);
				if(value != null && !"".equals(value)){
					DataObject dObj = CommonUtil.getPersistence().constructDataObject();
					Row r = new Row("SSPReportParams");
					r.set("REPORT_GENERATION_ID", generationId);
					r.set("PARAM_NAME", key);
					r.set("PARAM_VALUE", value);
					dObj.addRow(r);
					CommonUtil.getPersistence().add(dObj);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public static String getMailFromAddress() {					
		String fromAddress = "SelfService@noreply.com";
		try{
			Properties mailProp = ADSMPersUtil.getMailServerSettings();
			fromAddress = (String)mailProp.get("FROM_ADDRESS");
		}catch(Exception e){
			e.printStackTrace();
		}
		return fromAddress;
	}

	public static void resetPassword(Long generationId,Long scheduleId) {		
		try {
			Long loginId = new Long(1);
			Long dirTypeId = IDMAPIFactory.getInstance().getIdmApplicationsImpl().getDefaultDirectoryTypeId();
			Boolean isCustomPwd = true;
			Long policyId = null;
			String statusMessage = "";
			Integer statusId = 1;
			Boolean isProceedSS = true;
			Criteria c  = new Criteria(Column.getColumn("SchedulerConfiguration", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);	
			DataObject obj = CommonUtil.getPersistence().get("SchedulerConfiguration", c);
			if(!obj.isEmpty()){
				Row r = obj.getRow("SchedulerConfiguration");
				policyId = (Long)r.get("POLICY_ID");
			}		
			JSONObject hash = PolicyHandler.getPolicyInfo(policyId,SchedulerHandler.RESET_TASK_ID);	
			String automatic = "0";
			JSONObject policyProps = new JSONObject();
			if(hash.length() > 0){
				Row policy = (Row)hash.get("policy");
				automatic = (String)policy.get("AUTOMATIC");
				if(hash.has("policyProps")){
					policyProps = hash.getJSONObject("policyProps");
				}
			} 
			if(automatic.equalsIgnoreCase("1")){	
				JSONArray colNames = new JSONArray();
				colNames.put("CHANGE_PWD_AFTER_ARP");
				colNames.put("UPDATE_ALL_DC");
				JSONObject generalValues = MFAUtil.getRequiredPCValues(policyId,colNames,"SSPPolicyGeneral");
				String cPANLogon = generalValues.optString("CHANGE_PWD_AFTER_ARP");
				String allDC = generalValues.optString("UPDATE_ALL_DC");				
				String logonName= ""; 
				String domainName= "";
				Connection connection = null;
				DataSet dataSet = null;
				try{			
					Table resultTable = Table.getTable("ADSMUserReportResult");
					SelectQuery query = new SelectQueryImpl(resultTable);					
					Join join = new Join(resultTable, Table.getTable("ADSMUserGeneralDetails"),new String[]{"OBJECT_GUID"},new String[]{"OBJECT_GUID"}, Join.LEFT_JOIN);
					Join join1 = new Join(resultTable, Table.getTable("ADSMUserAccountDetails"),new String[]{"OBJECT_GUID"},new String[]{"OBJECT_GUID"}, Join.LEFT_JOIN);			
					query.addJoin(join);
					query.addJoin(join1);
					query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails","DOMAIN_NAME"));
					query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails","SID_STRING"));
					query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails","SAM_ACCOUNT_NAME"));
					query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails","DISTINGUISHED_NAME"));					
					query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails","OBJECT_GUID"));
					query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails","EMAIL_ADDRESS"));
					Criteria cri = new Criteria(Column.getColumn("ADSMUserReportResult","REPORT_GENERATION_ID"),generationId,QueryConstants.EQUAL);					
					query.setCriteria(cri);
					RelationalAPI relationalAPI = RelationalAPI.getInstance();
					connection = relationalAPI.getConnection();
					dataSet = relationalAPI.executeQuery(query, connection);	
					String fromAddress = getMailFromAddress();
					while(dataSet.next()){	
						isProceedSS = true;
						domainName = (String)dataSet.getValue("DOMAIN_NAME");
						String sid = (String)dataSet.getValue("SID_STRING");
						logonName = (String)dataSet.getValue("SAM_ACCOUNT_NAME");
						JSONObject userProps = PolicyHandler.checkPermission(domainName, logonName);
						Long userPolicyId = (Long)userProps.get("policyId");
						JSONObject pwdCheckResult = new JSONObject();
						Boolean isValidPassword = true;						
						if(userPolicyId.equals(policyId)){	
							String guid = (String)dataSet.getValue("OBJECT_GUID");
							String password = "";
							statusMessage  = "";
							if(policyProps.optString("PWD_TYPE").equalsIgnoreCase("pwdValue")){
								String pwdValue = policyProps.getString("PWD_VALUE");
								password = FormatUtil.getNameFormats(domainName,pwdValue,guid,"objectGUID",new Hashtable());
							}else{
								password = PasswordGenerator.generatePassword(policyId, logonName, domainName);
								isCustomPwd = false;
								pwdCheckResult = PPEHandler.validatePasswordPolicy(password,"",policyId,logonName);
								isValidPassword = pwdCheckResult.optBoolean("pwdCheckResult");								
							}
							Hashtable userDetails = new Hashtable();
							userDetails.put("USER_DN", (String)dataSet.getValue("DISTINGUISHED_NAME"));
							userDetails.put("OBJECT_GUID", guid);
							userDetails.put("USER_NAME", logonName);
							userDetails.put("USER_SID", sid);
							userDetails.put("DOMAIN_NAME", domainName);
							userDetails.put("PASSWORD",password);
							userDetails.put("ENFORCE_PWD_HIS", "0");
							userDetails.put("POLICY_ID", policyId);
							JSONObject nonADStatus = new JSONObject();
							Hashtable keyPairValue = new Hashtable();
							StringBuffer resetSuccessHosts = new StringBuffer();
							keyPairValue.put("password", password);
							ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
							JSONObject dateFormatMap = TimeZoneUtil.getCustomDateFormat(new Long(1));
							keyPairValue.put("dateTime", TimeZoneUtil.getTimeInCustomFormat(System.currentTimeMillis(), dateFormatMap, rb));
							keyPairValue.put("forceNotificationIds", new ArrayList<Long>(Arrays.asList(PolicyNotifications.RESET_PASSWORD_MAIL)));
							Long userloginId = 0L;
							DataObject accountDO = ADAuthHandler.getAccountDO(logonName, domainName, "SYSTEM");
							if(accountDO != null && !accountDO.isEmpty()){
								userloginId = ADSSPUserHandler.getLoginId(logonName, domainName);
							}else{ 
								logger.log(Level.INFO,"Login id doesnt exists");
								try{
									userloginId = ADSSPUserHandler.addDomainUser(logonName, domainName);
									accountDO = ADAuthHandler.getAccountDO(logonName, domainName, "SYSTEM");
								}catch(Exception e){
									isProceedSS = false;
									e.printStackTrace();
								}
							}
							if(userloginId==null) {
								userloginId = UserUtil.getUserId(logonName, domainName);
							}
							if(isProceedSS){
								try{
									if(isCustomPwd || isValidPassword){
										SelfServiceActionExecutor.resetPassword(loginId,userDetails,allDC,userloginId);
										statusMessage = "adssp.common.text.success";
										resetSuccessHosts.append(rb.getString("adssp.domain_user.link_acc.multiplatform_accounts.active_directory"));
										statusId =1;
										if(cPANLogon.equals("1")){
											SelfServiceActionExecutor.changePwdAtNextLogon(domainName, loginId, logonName, sid,allDC);
										}
										nonADStatus = NonADHandler.resetPassword(logonName, policyId, (String)userDetails.get("PASSWORD"), userloginId, dirTypeId);
									}else{
										throw new Exception(pwdCheckResult.getString("statusMsg"));
									}
								}catch(Exception e){
									try{
										String isPSOnSuccessEnabled = AdvancedPolicyHandler.getRequiredPCValue(policyId,"PWD_SYNC_ON_SUCCESS","SSPPolicyGeneral");
										if(statusMessage.equalsIgnoreCase("") && isPSOnSuccessEnabled.equals("0") && isValidPassword){
											nonADStatus = NonADHandler.resetPassword(logonName, policyId, (String)userDetails.get("PASSWORD"),userloginId, dirTypeId);
										}																		
									}catch(Exception ex){
										ex.printStackTrace();
									}
									statusId = 0;
									statusMessage = e.getMessage();	
									e.printStackTrace();	
								}
								SelfServiceUtil.appendNonADSuccessHosts(nonADStatus, resetSuccessHosts);	 
								if(resetSuccessHosts.length()>0){
									keyPairValue.put("accounts", resetSuccessHosts.toString());
									keyPairValue.put("hostName", "-");
									keyPairValue.put("ipAddress", "-");
									ArrayList nIds  = new ArrayList();
									nIds.add(PolicyNotifications.RESET_PASSWORD_MAIL);
									nIds.add(PolicyNotifications.RESET_PASSWORD_SMS);
									nIds.add(PolicyNotifications.RESET_PASSWORD_PUSH);
									PolicyNotifications.sendNotification(domainName, logonName, policyId, nIds, keyPairValue);
									keyPairValue.put("action", rb.getString("adssp.notification.actio.reset_pwd_admin"));
									keyPairValue.put("actionPhrase", rb.getString("adssp.notification.actio.reset_pwd_admin"));	
									PolicyNotifications.sendMailToAdmin(domainName, logonName, policyId, keyPairValue);	
								} 
								try{
									AuditAPI.getInstance().addAuditLog(loginId, UserUtil.getUserId(logonName, domainName), "audit.action.automatic_reset_pwd", System.currentTimeMillis(), "localhost", "127.0.0.1", new Hashtable(), statusId, statusMessage);
									SelfServiceUtil.addPwdSyncAudit(loginId, UserUtil.getUserId(logonName, domainName), "audit.action.automatic_reset_pwd", "localhost", "127.0.0.1", null, nonADStatus);
								}catch(Exception e){
									e.printStackTrace();
								}   
							}
						}
					}
				} catch (Exception e) {	
					e.printStackTrace();
				} finally {
					DBUtil.closeQuietly(connection, dataSet);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	public static void unlockUser(Long generationId,Long scheduleId){
		try{
			Long loginId = new Long(1);
			Long dirTypeId = IDMAPIFactory.getInstance().getIdmApplicationsImpl().getDefaultDirectoryTypeId();
			Long policyId = null;
			String statusMessage = "";
			Integer statusId = 1;
			Boolean isProceedSS = true;
			Criteria c  = new Criteria(Column.getColumn("SchedulerConfiguration", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);			
			DataObject obj = CommonUtil.getPersistence().get("SchedulerConfiguration", c);
			if(!obj.isEmpty()){
				Row r = obj.getRow("SchedulerConfiguration");
				policyId = (Long)r.get("POLICY_ID");
			}
			JSONObject hash = PolicyHandler.getPolicyInfo(policyId,SchedulerHandler.UNLOCK_TASK_ID);			
			String automatic = "0";
			if(hash != null){
				Row policy = (Row)hash.get("policy");
				automatic = (String)policy.get("AUTOMATIC");
			}			
			if(automatic.equalsIgnoreCase("1")){
				Connection connection = null;
				DataSet dataSet = null;
				String domainName= "";
				JSONArray colNames = new JSONArray();
				colNames.put("UPDATE_ALL_DC");
				JSONObject colValues = MFAUtil.getRequiredPCValues(policyId,colNames,"SSPPolicyGeneral");
				String allDC = colValues.optString("UPDATE_ALL_DC");
				try{			
					Table resultTable = Table.getTable("ADSMUserReportResult");
					SelectQuery query = new SelectQueryImpl(resultTable);					
					Join join = new Join(resultTable, Table.getTable("ADSMUserGeneralDetails"),new String[]{"OBJECT_GUID"},new String[]{"OBJECT_GUID"}, Join.LEFT_JOIN);
					Join join1 = new Join(resultTable, Table.getTable("ADSMUserAccountDetails"),new String[]{"OBJECT_GUID"},new String[]{"OBJECT_GUID"}, Join.LEFT_JOIN);			
					query.addJoin(join);
					query.addJoin(join1);
					query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails","DOMAIN_NAME"));
					query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails","SID_STRING"));
					query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails","SAM_ACCOUNT_NAME"));
					query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails","DISTINGUISHED_NAME"));					
					query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails","OBJECT_GUID"));
					Criteria cri = new Criteria(Column.getColumn("ADSMUserReportResult","REPORT_GENERATION_ID"),generationId,QueryConstants.EQUAL);					
					query.setCriteria(cri);
					RelationalAPI relationalAPI = RelationalAPI.getInstance();
					connection = relationalAPI.getConnection();
					dataSet = relationalAPI.executeQuery(query, connection);	
					String fromAddress = getMailFromAddress();
					JSONObject nonADStatus = new JSONObject();
					while(dataSet.next()){	
						nonADStatus = new JSONObject();
						statusMessage  = "";
						domainName = (String)dataSet.getValue("DOMAIN_NAME");
						isProceedSS = true;
						Hashtable userDetails = new Hashtable();
						userDetails.put("DOMAIN_NAME", domainName);
						userDetails.put("USER_DN", (String)dataSet.getValue("DISTINGUISHED_NAME"));	
						String logonName = (String)dataSet.getValue("SAM_ACCOUNT_NAME");
						JSONObject userProps = PolicyHandler.checkPermission(domainName, logonName);
						Long userPolicyId = (Long)userProps.get("policyId");
						if(userPolicyId.equals(policyId)){
							userDetails.put("USER_SID", (String)dataSet.getValue("SID_STRING"));
							userDetails.put("USER_NAME", (String)dataSet.getValue("SAM_ACCOUNT_NAME"));
							Hashtable keyPairValue = new Hashtable();
							StringBuffer unlockSuccessHosts = new StringBuffer();							
							ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();							
							JSONObject dateFormatMap = TimeZoneUtil.getCustomDateFormat(new Long(1));
							keyPairValue.put("dateTime", TimeZoneUtil.getTimeInCustomFormat(System.currentTimeMillis(), dateFormatMap, rb));
							keyPairValue.put("forceNotificationIds", new ArrayList<Long>(Arrays.asList(PolicyNotifications.UNLOCK_ACCOUNT_MAIL)));
							Long userloginId = 0L;
							DataObject accountDO = ADAuthHandler.getAccountDO(logonName, domainName, "SYSTEM");
							if(accountDO != null && !accountDO.isEmpty()){
								userloginId = ADSSPUserHandler.getLoginId(logonName, domainName);
							}else{ 
								logger.log(Level.INFO,"Login id doesnt exists");
								try{
									userloginId = ADSSPUserHandler.addDomainUser(logonName, domainName);
									accountDO = ADAuthHandler.getAccountDO(logonName, domainName, "SYSTEM");
								}catch(Exception e){
									isProceedSS = false;
									e.printStackTrace();
								}
							}
							if(isProceedSS){
								try{
									SelfServiceActionExecutor.unlockUser(loginId,allDC,userDetails);
									statusMessage = "adssp.common.text.success";
									unlockSuccessHosts.append(rb.getString("adssp.domain_user.link_acc.multiplatform_accounts.active_directory"));
									statusId=1;									
									nonADStatus = NonADHandler.unlockUser((String) userDetails.get("USER_NAME"), policyId, userloginId, dirTypeId);
								}catch(Exception e){
									statusMessage = e.getMessage();	
									statusId = 0;
									try{
										String isULSOnSuccessEnabled = AdvancedPolicyHandler.getRequiredPCValue(policyId,"UNLOCK_SYNC_ON_SUCCESS","SSPPolicyGeneral");
										if(statusMessage.equalsIgnoreCase("") && isULSOnSuccessEnabled.equals("0")){
											nonADStatus = NonADHandler.unlockUser((String) userDetails.get("USER_NAME"), policyId, userloginId, dirTypeId);
										}	
									}catch(Exception ex){
										ex.printStackTrace();
									}
									e.printStackTrace();	
								}
								SelfServiceUtil.appendNonADSuccessHosts(nonADStatus, unlockSuccessHosts);	 					   
								if(unlockSuccessHosts.length()>0){
									keyPairValue.put("accounts", unlockSuccessHosts.toString());
									keyPairValue.put("hostName", "-");
									keyPairValue.put("ipAddress", "-");
									ArrayList nIds  = new ArrayList();
									nIds.add(PolicyNotifications.UNLOCK_ACCOUNT_MAIL);
									nIds.add(PolicyNotifications.UNLOCK_ACCOUNT_SMS);
									nIds.add(new Long(11));
									PolicyNotifications.sendNotification(domainName, logonName, policyId, nIds, keyPairValue);
									keyPairValue.put("action", rb.getString("adssp.notification.actio.unlock_acc_admin"));
									keyPairValue.put("actionPhrase", rb.getString("adssp.notification.actio.unlock_acc_admin"));	
									PolicyNotifications.sendMailToAdmin(domainName, logonName, policyId, keyPairValue);	
								} 
								try{
									AuditAPI.getInstance().addAuditLog(loginId, UserUtil.getUserId((String) userDetails.get("USER_NAME"),domainName), "audit.action.automatic_unlock", System.currentTimeMillis(), "localhost", "127.0.0.1", new Hashtable(), statusId, statusMessage);
									SelfServiceUtil.addPwdSyncAudit(loginId, UserUtil.getUserId((String) userDetails.get("USER_NAME"), domainName), "audit.action.automatic_unlock", "localhost", "127.0.0.1", null, nonADStatus);
								}catch(Exception e){
									e.printStackTrace();
								}   
							}
						}	
					}
				}catch (Exception e) {	
					e.printStackTrace();
				} finally {
					DBUtil.closeQuietly(connection, dataSet);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
