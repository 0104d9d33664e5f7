/*
 * Builds JasperReports designs for tabular attribute reports. calculateWidth walks the result rows
 * and formats each attribute's value: file times and custom dates become formatted dates, plain
 * values become localized strings, and multi-values are joined. It writes the formatted string
 * back into the row under the attribute id and records an estimated width per attribute id.
 * fillBand then lays out one header cell and one detail cell per attribute, left to right, using
 * those widths, and sizes the page to fit. Layout state lives in mutable static fields that the
 * synchronized fillBand resets and advances, and PDF fonts are picked from the locale's language.
 */
package com.calvodex.adssp.server.reports.export;

import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.reports.ReportAttributeHandler;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;

import java.awt.Color;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.sf.jasperreports.engine.JRAlignment;
import net.sf.jasperreports.engine.JRElement;
import net.sf.jasperreports.engine.JRFont;
import net.sf.jasperreports.engine.JRGraphicElement;
import net.sf.jasperreports.engine.base.JRBaseBox;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignReportFont;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;

import org.json.JSONObject;

public class JRDesignUtil {
	private static Logger logger= Logger.getLogger(JRDesignUtil.class.getName());

	/**
	 * Layout values in points; the synchronized fillBand reassigns each of these before every
	 * layout, so a default changed here must also be changed there.
	 */
	public static int pageWidth=595;					// A4 595 X 842 points.
	public static int pageHeight=842;
	
	public static int columnWidth=535;
	public static int columnSpacing =0;
	
	public static int leftMargin=30;
	public static int rightMargin=30;
	public static int topMargin=20;
	public static int bottomMargin=20;
	
	/**
	 * x is the running left edge of the next column while fillBand walks the attributes; width is
	 * the current column's width and carries over between loop iterations.
	 */
	public static int x=0;
	public static int y=0;
	public static int width;
	
	/**
	 * Base font size for the report fonts; the bold report-name font is built one point larger.
	 */
	public static int normalSize=9;
	
	public static int groupPad=10;
	/**
	 * Returns a map from attribute id (Integer) to column width, and rewrites each row in results
	 * so its key String.valueOf(id) holds the display string. Any exception is printed and
	 * swallowed, so the caller may get a partial or empty map.
	 */
	public static  Hashtable calculateWidth(ArrayList attributeList,ArrayList results,Hashtable multipleValuesSids,String reportType, HttpServletRequest request)
	{		
		Hashtable columnWidths = new Hashtable();
		try
		{
			// Floor width is the even share of the column width but never under 150: 535/3 = 178
			// stays 178, while 535/5 = 107 becomes 150.
			int width = ( JRDesignUtil.columnWidth/attributeList.size())< 150 ? 150 : ( JRDesignUtil.columnWidth/attributeList.size());
	        ADSSPResourceBundle rb = null;
	        JSONObject customDateFormatMap = new JSONObject();
	        HttpSession session = request!=null?request.getSession():null;
	        // Without a request, session or stored login id, login id 1 is used to fetch the
	        // custom date format.
	        Long loginId = session!=null?(Long)session.getAttribute("ADMP_SESSION_LOGIN_ID"):null;
	        if(loginId == null) {
	        	loginId = 1L;
	        }
	        customDateFormatMap= TimeZoneUtil.getCustomDateFormat(loginId);
	        Hashtable customAttribDataTypeMap = ReportAttributeHandler.getCustomAttributesDataType();
	        SimpleDateFormat simpleDateFormat = (SimpleDateFormat)customDateFormatMap.get("simpleDateFormat");
	        rb = request != null?ResourceBundleMgr.getInstance().getBundle(request):ResourceBundleMgr.getInstance().getBundle();
	        for(int i=0;i<results.size();i++)
	        {
	        	JSONObject p = (JSONObject)results.get(i);
	
		        	for(int j=0;j<attributeList.size();j++)
		        	{
		        		Properties attributeProp = (Properties)attributeList.get(j);
		        		String ldapName = attributeProp.getProperty("ATTRIB_LDAP_NAME");
		        		String columnName = attributeProp.getProperty("ATTRIB_COLUMN_NAME");
		        		// For csvde the LDAP name doubles as the header key, otherwise the display
		        		// name; either is looked up in the resource bundle when the header length
		        		// is measured.
		        		String displayName = reportType.toLowerCase().equals("csvde")?ldapName:attributeProp.getProperty("ATTRIB_DISP_NAME");
		        		Integer fname=0;
		        		if(attributeProp.get("ATTRIB_ID")!=null)
		        		   fname=(Integer)attributeProp.get("ATTRIB_ID");
		        		// Id 1037 is skipped here, in the width pass below and in fillBand, so it
		        		// never gets a width, a field or a column.
		        		if(fname.equals(new Integer(1037)))
		        		   continue;
		        		Object val=null;
		        		String objectId = (String)p.get("OBJECT_GUID");
		        		// These ids hold file-time numbers: a non-"0" value is converted to a Date
		        		// and formatted in the user's format, while a missing or "0" value yields
		        		// the number 0, which is shown as "0".
		        		if(fname.intValue()==1040 || fname.intValue()==1039 || fname.intValue()==1029 || fname.intValue()==1035 || fname.intValue()==1030 || fname.intValue()==1033 || fname.intValue()==1044 || fname.intValue()==2008|| fname.intValue()==2009|| fname.intValue()==3011 || fname.intValue()==3012 || fname.intValue()==3019 || fname.intValue()==5039 || fname.intValue()==5040 || fname.intValue()==6023 || fname.intValue()==6024 ||  fname.intValue() == 8005 || fname.intValue() == 8006 || fname.intValue() == 1022 || fname.intValue() == 9054 || fname.intValue() == 9056 || fname.intValue() == 9057 || fname.intValue()==1169)
		        			
		        		{	
		        			String value = p.optString(columnName,"0");
		        			if(!value.equals("0") )
		        				val =TimeZoneUtil.getTimeInCustomFormat(TimeZoneUtil.getDateFromFileTime(Long.valueOf(Long.parseLong(value))),customDateFormatMap,rb);
		        			else
		        				val =0;
		        		}
		        		else if(fname.intValue() == 1150){
		        			String value = p.optString(columnName,"0");
		        			if (!value.equals("0")) {
		        				val =TimeZoneUtil.getTimeInCustomFormat(Long.valueOf(Long.parseLong(value)),customDateFormatMap,rb);
		        			} else
		        				val =0;
		        		}
		        		else if(fname.intValue()==1031 || ldapName.equals("accountExpires"))
		        		{
		        			String value = p.optString(columnName,"0");
		        			// A non-numeric value makes parseLong throw; the outer catch then ends
		        			// the whole pass with a partial map. A "0" value or one at or above
		        			// the bound shows the localized never-expires text.
		        			if(!value.equals("0") && Long.parseLong(value) < 5223372036854775807L)
		        				val=TimeZoneUtil.getTimeInCustomFormat(CommonUtil.getSystemTimeFromFileTime(Long.valueOf(Long.parseLong(value))),customDateFormatMap,rb);
		        			else
		        				val=rb.getString("adssp.reports.adreport.status.never_expires");
		        		}
		        		else if("DATETIME".equals((String)customAttribDataTypeMap.get(ldapName.toLowerCase()))){
		        			String value= p.has(columnName)?p.optString(columnName,""):p.has(String.valueOf(fname))?p.optString(String.valueOf(fname),""):"";
		        			if(!"".equals(value)){
		            				val=ReportAttributeHandler.getCustomAttribDate(ldapName, value, request, rb);
		            		}
		            		else{
		            			val=0;
		            		}
		            	}
		        		else if(p.has(columnName)){
		        			// A plain value is used as a resource bundle key, so stored codes are
		        			// shown as localized text.
		        			val=rb.getString(p.getString(columnName));
		        		}
		        		else if(p.optString(String.valueOf(fname),null)!=null){
		        			val=rb.getString(p.getString(String.valueOf(fname)));
		        		}
		        		else if(!multipleValuesSids.isEmpty() ){
			        		// multipleValuesSids maps object GUID to a table of attribute id to a
			        		// value list. If the GUID has no entry, h is null and the next line
			        		// throws into the outer catch.
			        		Hashtable h=(Hashtable)multipleValuesSids.get(objectId);
			        		ArrayList list =(ArrayList)h.get(fname);
			        		StringBuffer sb = new StringBuffer();
			        		if(list !=null){
				        		for(int k=0;list!=null && k<list.size();k++) {
				        		   if(sb.length()!=0)
				        			   sb.append(", ");
				        		   sb.append(list.get(k));
				        		}
			        		}
			        		else{
			        			sb.append("-");
			        		}
			        		val =sb.toString();
			        	}
		        		else {
		        			logger.log(Level.INFO,"No Data's Found");
		        		}
		        		// Any value still unset is shown as "-", and csvde output blanks that
		        		// placeholder.
		        		if(val==null) {
		        			val="-";
		        		}
		        		String str = val.toString();
		        		if(reportType.toLowerCase().equals("csvde") && str.equals("-"))
		        			str = "";
		        		// Writing the string under the attribute id overwrites the row, and
		        		// fillBand names its fields by that same id.
		        		p.put(String.valueOf(fname),str);
		        		// The estimate is 5 points per character of the longer of value and
		        		// localized header: a 7-character value under a 14-character header gives
		        		// 14 * 5 = 70.
		        		int strLength = str.length();
		        		if(rb.getString(displayName).length()>strLength)
		        			strLength = (rb.getString(displayName).length());

		        		int length=strLength*5;

		        		// Keep the widest estimate seen for this id across all rows.
		        		Integer len=(Integer)columnWidths.get(fname);
		        		if(len!=null)
		        		{
		        		    if(length>len.intValue())
		        		    	columnWidths.put(fname, new Integer(length));
		        		} else {
		        			columnWidths.put(fname, new Integer(length));
		        		}
		        	}		        	
	        }
	        ArrayList lengthyList = new ArrayList();
        	// Second pass: widths at or under the floor are raised to it, and wider ones are
        	// capped at 400. With floor 150, 70 becomes 150, 300 stays 300 and 520 becomes 400.
        	// With no rows the map has no entries, so unboxing throws and an empty map is
        	// returned.
        	for(int i=0;i<attributeList.size();i++)
        	{
        		Properties attributeProp = (Properties)attributeList.get(i);
        		Integer attributeId=0;
        		if(attributeProp.get("ATTRIB_ID")!=null)
        		   attributeId=(Integer)attributeProp.get("ATTRIB_ID");
        		if(attributeId.equals(new Integer(1037)))
        		   continue;
        		int w = ((Integer)columnWidths.get(attributeId)).intValue();
        		if(w > width)
        		{
        			if(w> 400)
        				columnWidths.put(attributeId, new Integer(400));
        			
        			lengthyList.add(attributeId);
        		} else if( w <= width ){
        			columnWidths.put(attributeId, new Integer(width));
        		}
        	}

		} catch(Exception e) {
            e.printStackTrace();
        }
        return columnWidths;
	}
	
	/**
	 * Uses no computed widths, so every column gets the even share.
	 */
	public static void fillBand(JasperDesign jasperDesign,JRDesignBand columnHeaderBand,JRDesignBand detailBand,ArrayList attributeList, String reportType)
	{
		fillBand(null,jasperDesign,columnHeaderBand,detailBand,attributeList,reportType);
	}
	public static void fillBand(Hashtable columnWidths,JasperDesign jasperDesign,JRDesignBand columnHeaderBand,JRDesignBand detailBand,ArrayList attributeList, String reportType)
	{
		fillBand(columnWidths,jasperDesign,columnHeaderBand,detailBand,attributeList, reportType, null);
	}
	/**
	 * Synchronized because it resets and advances the shared static layout fields. Each
	 * non-skipped attribute adds a String field named by its id, a header static text, and a
	 * detail text field bound to that field, all at the current x. Failures are rethrown as
	 * RuntimeException.
	 */
	public static synchronized void fillBand(Hashtable columnWidths,JasperDesign jasperDesign,JRDesignBand columnHeaderBand,JRDesignBand detailBand,ArrayList attributeList, String reportType, HttpServletRequest request)
	{	
		boolean isSplitAllowed=false;
		pageWidth=595;
		pageHeight=842;

		columnWidth=535;
		columnSpacing =0;

		leftMargin=30;
		rightMargin=30;
		topMargin=20;
		bottomMargin=20;

		x=0;
		y=0;
		// Runs before the try, so an empty attribute list throws ArithmeticException to the
		// caller. A column missing from columnWidths reuses whatever width the previous column
		// left, not necessarily this even share.
		width=columnWidth/attributeList.size();
		normalSize=9;
		groupPad=10;		
		try
		{
			// Header cells are 35 high and detail cells 30, matching these band heights.
			columnHeaderBand.setHeight(35);
			detailBand.setHeight(30);
			String pdfFontName = "Helvetica";
			String pdfFontEncoding = "Cp1252";
            ADSSPResourceBundle rb = null;
            Locale locale = null;
            if(request != null)
            {
            	rb = ResourceBundleMgr.getInstance().getBundle(request);
            	locale = ResourceBundleMgr.getInstance().getClientLocale(request);
            }
            else
			{
				rb = ResourceBundleMgr.getInstance().getBundle();
            	locale = ResourceBundleMgr.getInstance().getServerLocale();
			}
			String userLang = locale.getLanguage();
			// Japanese and Chinese get their own CJK font and encoding; any other non-English
			// language falls to the last branch, and English keeps Helvetica with Cp1252.
			if("ja".equals(userLang)){
				pdfFontName = "KozMinPro-Regular";
				pdfFontEncoding = "UniJIS-UCS2-H";
			}
			else if("zh".equals(userLang)){
				pdfFontName = "STSong-Light";
				pdfFontEncoding = "UniGB-UCS2-H";
			}
			else if(!"en".equals(userLang)){
				pdfFontName = "MSung-Light";
				pdfFontEncoding = "UniCNS-UCS2-H";
			}
           	JRDesignReportFont columnFont = getJRDesignReportFont("Arial_normal", "Verdana", normalSize, true, false, pdfFontName, pdfFontEncoding);
			JRDesignReportFont normalFont = getJRDesignReportFont("Arial_normal", "Verdana", normalSize, false, false, pdfFontName, pdfFontEncoding);
			JRDesignReportFont smallFont = getJRDesignReportFont("pagefooter_reportname", "Verdana", normalSize+1, true, false, pdfFontName, pdfFontEncoding);
        
        for(int i=0; i<attributeList.size(); i++)
        {
        		Properties attributeProp = (Properties)attributeList.get(i);
        		String displayName1 = reportType.toLowerCase().equals("csvde")?attributeProp.getProperty("ATTRIB_LDAP_NAME"):attributeProp.getProperty("ATTRIB_DISP_NAME");
        		String obColName = attributeProp.getProperty("ATTRIB_COLUMN_NAME");
        		Integer columnId = 0;
        		if(attributeProp.get("ATTRIB_ID")!=null)
        	 	   columnId = (Integer)attributeProp.get("ATTRIB_ID");

        		if(columnId.equals(new Integer(1037)))
        			continue;
        		if(columnWidths!=null && columnWidths.get(columnId)!=null)
        			width = ((Integer)columnWidths.get(columnId)).intValue();
        		JRDesignField field = new JRDesignField();
        		// The field name is the attribute id, the key calculateWidth stores formatted
        		// values under; the description carries the column name.
        		field.setName(columnId.toString());
        		field.setValueClass(java.lang.String.class);
        		field.setDescription(obColName);
        		jasperDesign.addField(field);

        		JRDesignStaticText txt = getJRDesignStaticText(x,0,width,35,columnFont,new Color( 255, 255, 255),new Color( 0, 0, 0),JRAlignment.HORIZONTAL_ALIGN_LEFT,JRAlignment.VERTICAL_ALIGN_MIDDLE);
        		txt.setMode(JRElement.MODE_OPAQUE);
        		txt.setStretchType(JRElement.STRETCH_TYPE_RELATIVE_TO_TALLEST_OBJECT);
        		txt.setPositionType(JRElement.POSITION_TYPE_FIX_RELATIVE_TO_TOP);
        		txt.setKey(columnId.toString());
        		txt.setPrintRepeatedValues(true);
        		txt.setRemoveLineWhenBlank(false);
        		txt.setPrintInFirstWholeBand(false);
        		txt.setPrintWhenDetailOverflows(false);

        		// One box is shared by the column's header cell and detail cell, so both get the
        		// same borders and padding.
        		JRBaseBox box=new JRBaseBox();
        		box.setTopBorder(JRGraphicElement.PEN_THIN);
        		box.setTopBorderColor(new Color(155,166, 109));
        		box.setBottomBorder(JRGraphicElement.PEN_1_POINT);
        		box.setBottomBorderColor(new Color(155, 166,109));
        		box.setLeftPadding(1);
        		txt.setBox(box);

        		txt.setBackcolor(new Color(239, 239, 231));
        		txt.setForecolor(Color.BLACK);
        		txt.setText(rb.getString(displayName1));
        		// For xls or csv output the header band prints only on page 1, so the header row
        		// appears once. The same expression is set again on each pass of the loop.
        		if(reportType.toLowerCase().indexOf("xls")!=-1 || reportType.toLowerCase().indexOf("csv")!=-1 ) {
        			JRDesignExpression express = new JRDesignExpression();
        			express.setValueClass(Boolean.class);
            		express.setText("$V{PAGE_NUMBER}.intValue() == 1 ? Boolean.TRUE : Boolean.FALSE");
            	    columnHeaderBand.setPrintWhenExpression(express);
                }
        		columnHeaderBand.addElement(txt);
        		JRDesignTextField txtField = getJRDesignTextField(x,0,width,30,normalFont,new Color(255, 255, 255),new Color(0, 0, 0),JRAlignment.HORIZONTAL_ALIGN_LEFT,JRAlignment.VERTICAL_ALIGN_MIDDLE);
        		//print this column value into detail band print area
        		JRDesignExpression exp = new JRDesignExpression();
        		exp.setValueClass(java.lang.String.class);
        		exp.setText("$F{"+columnId+"}");
        		txtField.setBox(box);
        		txtField.setExpression(exp);
        		// A detail row may not split across pages.
        		detailBand.setSplitAllowed(isSplitAllowed);
        		txtField.setPrintWhenDetailOverflows(true);
        		txtField.setPrintRepeatedValues(true);
        		txtField.setPrintInFirstWholeBand(true);
        		detailBand.addElement(txtField);
        		// xls columns sit edge to edge, other formats leave a 2-point gap. Two 150-wide
        		// PDF columns start at x 0 and 152, ending with x = 304.
        		if(reportType.toLowerCase().indexOf("xls")!=-1) {
		        		x=x+width+0;
        		} else {
                    x=x+width+2;
                }
        }

		    // The page width follows the laid-out columns rather than A4: x = 304 gives 304 + 30 +
		    // 30 + 40 = 404.
		    jasperDesign.setPageWidth(x+leftMargin+rightMargin+40);
		} catch(Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }	
	/**
	 * Same as the full overload with stretching relative to the tallest object turned on.
	 */
	public static JRDesignTextField getJRDesignTextField(int x, int y, int width, int height ,JRDesignReportFont font,Color backColor,Color foreColor,byte hAlign,byte vAlign)
	{  
		return getJRDesignTextField(x, y, width, height ,font,backColor,foreColor,hAlign,vAlign,true);
	}
    /**
     * A null font or colour, or a negative alignment, leaves that setting at the Jasper default.
     */
    public static JRDesignStaticText getJRDesignStaticText(int x, int y, int width, int height ,JRDesignReportFont font,Color backColor,Color foreColor,byte hAlign,byte vAlign)
    {
        JRDesignStaticText stxt = new JRDesignStaticText();
		stxt.setX(x);
		stxt.setY(y);
		stxt.setWidth(width);
		stxt.setHeight(height);
		stxt.setMode(JRElement.MODE_OPAQUE);
		stxt.setPositionType(JRElement.POSITION_TYPE_FIX_RELATIVE_TO_TOP);
		if(font!=null)
			stxt.setFont(font);
		if(hAlign>=0)
			stxt.setTextAlignment(hAlign);
		if(vAlign>=0)
			stxt.setVerticalAlignment(vAlign);
		if(backColor!=null)
			stxt.setBackcolor(backColor);
		if(foreColor!=null)
			stxt.setForecolor(foreColor);

		return stxt;
    }    
	 /**
	  * Null values print blank, and stretchWithOverflow lets long text grow the cell downward.
	  * With isStrech, cells in a row stretch to the tallest one so borders line up.
	  */
	 public static JRDesignTextField getJRDesignTextField(int x, int y, int width, int height ,JRDesignReportFont font,Color backColor,Color foreColor,byte hAlign,byte vAlign, boolean isStrech)
	 {
		JRDesignTextField textField = new JRDesignTextField();
        textField.setBlankWhenNull(true);

		textField.setX(x);
		textField.setY(y);
		textField.setWidth(width);
		textField.setHeight(height);
		textField.setMode(JRElement.MODE_OPAQUE);
		textField.setStretchWithOverflow(true);
		if(isStrech){
			textField.setStretchType(JRElement.STRETCH_TYPE_RELATIVE_TO_TALLEST_OBJECT);	
		}
		textField.setPositionType(JRElement.POSITION_TYPE_FIX_RELATIVE_TO_TOP);
		if(font!=null)
			textField.setFont(font);
		if(hAlign>=0)
			textField.setTextAlignment(hAlign);
		if(vAlign>=0)
			textField.setVerticalAlignment(vAlign);
		if(backColor!=null)
			textField.setBackcolor(backColor);
		if(foreColor!=null)
			textField.setForecolor(foreColor);

		return textField;
	}
    /**
     * Builds a named report font with the given screen and PDF settings; the PDF font is never
     * embedded.
     */
    public static JRDesignReportFont getJRDesignReportFont(String name,String fontName,int size,boolean bold,boolean isDefault,String pdfFontName,String pdfFontEncoding)
    {
        JRDesignReportFont font = new JRDesignReportFont();
        font.setName(name);
        font.setDefault(isDefault);
        font.setFontName(fontName);
        font.setSize(size);
        font.setBold(bold);

        font.setPdfFontName(pdfFontName);
        font.setPdfEncoding(pdfFontEncoding);
        font.setPdfEmbedded(false);
        return font;
    }
	
	/**
	 * Same language-to-font mapping as fillBand, taken from the client locale. On an exception the
	 * font is returned without PDF settings.
	 */
	public static JRFont getPDFExporterFont(HttpServletRequest request){
        JRFont font = new JRDesignReportFont();
        try
        {
        	String pdfEncoding = "CP1252";
        	String pdfFont = "Helvetica";
        	Locale locale = ResourceBundleMgr.getInstance().getClientLocale(request);
			String lang = locale.getLanguage();
        	if("ja".equals(lang)){
        		pdfFont = "KozMinPro-Regular";
				pdfEncoding = "UniJIS-UCS2-H";
        	}
        	else if("zh".equals(lang)){
        		pdfFont = "STSong-Light";
				pdfEncoding = "UniGB-UCS2-H";
        	}
        	else if(!"en".equals(lang)){
        		pdfFont = "MSung-Light";
        		pdfEncoding = "UniCNS-UCS2-H";
        	}
        	font.setPdfEncoding(pdfEncoding);
        	font.setPdfFontName(pdfFont);
        }
        catch(Exception e){
        	e.printStackTrace();
        }
        return font;
	}
	/**
	 * Same mapping, but the locale comes from the locale id stored for the given login.
	 */
	public static JRFont getPDFExporterFont(Long loginId){
        JRFont font = new JRDesignReportFont();
        try
        {
        	String pdfEncoding = "CP1252";
        	String pdfFont = "Helvetica";
        	ResourceBundleMgr rbm = ResourceBundleMgr.getInstance();
        	// The login id is turned into the user's saved locale id, then into the Locale.
        	Long localeId = rbm.getUserLocaleId(loginId);
        	Locale locale = rbm.getLocale(localeId);
			String lang = locale.getLanguage();
    		if("ja".equals(lang)){
    			pdfFont = "KozMinPro-Regular";
    			pdfEncoding = "UniJIS-UCS2-H";
        	}
        	else if("zh".equals(lang)){
        		pdfFont = "STSong-Light";
				pdfEncoding = "UniGB-UCS2-H";
        	}
        	else if(!"en".equals(lang)){
        		pdfFont = "MSung-Light";
        		pdfEncoding = "UniCNS-UCS2-H";
        	}
    		font.setPdfEncoding(pdfEncoding);
    		font.setPdfFontName(pdfFont);
        }
        catch(Exception e){
        	e.printStackTrace();
        }
        return font;
	}
/**
 * Puts a single fixed-text cell in a 40-high detail band for reports with no rows. It uses the
 * server locale and only tests for English, so every other language, Japanese and Chinese
 * included, gets MSung-Light.
 */
public static void fillNoDataBand(JasperDesign jasperDesign,JRDesignBand detailBand, String reportType)
	{	

		try
		{

			detailBand.setHeight(40);
			String pdfFontName = "Helvetica";
			String pdfFontEncoding = "Cp1252";
            Locale locale = ResourceBundleMgr.getInstance().getServerLocale();
            
			String userLang = locale.getLanguage();
			if(!userLang.equals("en")){
				pdfFontName = "MSung-Light";
				pdfFontEncoding = "UniCNS-UCS2-H";
			}
           	// Reads the static normalSize, which fillBand resets to 9.
           	JRDesignReportFont columnFont = getJRDesignReportFont("Arial_normal", "Verdana", JRDesignUtil.normalSize, true, false, pdfFontName, pdfFontEncoding);
			JRDesignReportFont normalFont = getJRDesignReportFont("Arial_normal", "Verdana", JRDesignUtil.normalSize, false, false,pdfFontName, pdfFontEncoding);
			JRDesignReportFont smallFont = getJRDesignReportFont("pagefooter_reportname", "Verdana", JRDesignUtil.normalSize+1, true, false, pdfFontName, pdfFontEncoding);
        
        	// The cell is placed at x 50 and is 200 wide, independent of the column layout
        	// fillBand computes.
        	JRDesignStaticText txt = getJRDesignStaticText(50,0,200,35,columnFont,new Color( 255, 255, 255),new Color( 0, 0, 0),JRAlignment.HORIZONTAL_ALIGN_LEFT,JRAlignment.VERTICAL_ALIGN_MIDDLE);
       		txt.setMode(JRElement.MODE_OPAQUE);
       		txt.setStretchType(JRElement.STRETCH_TYPE_RELATIVE_TO_TALLEST_OBJECT);
       		txt.setPositionType(JRElement.POSITION_TYPE_FIX_RELATIVE_TO_TOP);
       		txt.setKey("NoData");
       		txt.setPrintRepeatedValues(true);
       		txt.setRemoveLineWhenBlank(false);
       		txt.setPrintInFirstWholeBand(false);
       		txt.setPrintWhenDetailOverflows(false);
       		JRBaseBox box=new JRBaseBox();
       		box.setTopBorder(JRGraphicElement.PEN_THIN);
       		box.setTopBorderColor(new Color(155,166, 109));
       		box.setBottomBorder(JRGraphicElement.PEN_1_POINT);
       		box.setBottomBorderColor(new Color(155, 166,109));
       		box.setLeftPadding(1);
       		detailBand.setSplitAllowed(false);
       		txt.setBox(box);
       		txt.setBackcolor(new Color(239, 239, 231));
       		txt.setForecolor(Color.BLACK);
       		txt.setText("No Data Found");
    		detailBand.addElement(txt);
		} catch(Exception e) {
            e.printStackTrace();
		}
	
	}
}
