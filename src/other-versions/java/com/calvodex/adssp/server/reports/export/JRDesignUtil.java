/*
 * Builds JasperReports design elements for tabular attribute reports. calculateWidth walks every
 * result row and turns each attribute value into display text: dates from file times, expiry text,
 * custom date attributes, resource-bundle lookups and joined multi-values. It writes that text
 * back into the row and keeps a width per attribute id. fillBand then lays one header cell and one
 * detail field per attribute from left to right using those widths, and widens the page to fit.
 * The layout state lives in shared static fields that fillBand resets on each call; other helpers
 * build fonts, text elements, locale-based PDF exporter fonts and a "No Data Found" band.
 */
package com.calvodex.adssp.server.reports.export;

import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.reports.ReportAttributeHandler;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.StringUtil;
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

import net.sf.jasperreports.engine.JRFont;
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
	
	private static Logger logger = Logger.getLogger(JRDesignUtil.class.getName());
	/**
	 * Default page size; fillBand reassigns these and the margins below to the same values at the
	 * start of every call.
	 */
	public static int pageWidth   	= 595;
	public static int pageHeight 	= 842;
	
	/**
	 * 595 minus the two 30-point side margins gives 535, the space shared out among the columns.
	 */
	public static int columnWidth   = pageWidth - 60;
	public static int columnSpacing = 0;
	public static int leftMargin	= 30;
	public static int rightMargin	= 30;
	public static int topMargin		= 20;
	public static int bottomMargin	= 20;
	
	/**
	 * x is the running left offset of the next column, advanced by fillBand after each column is
	 * placed.
	 */
	public static int x = 0;
	public static int y = 0;
	/**
	 * Width of the column being placed; fillBand sets it and then carries it from one column to
	 * the next.
	 */
	public static int width;
	
	public static int normalSize = 9;
	
	public static int groupPad = 10;

	
	/**
	 * Returns a table from attribute id (Integer) to column width, and replaces each row's raw
	 * values with formatted strings as a side effect. Any exception is printed, and whatever
	 * widths were gathered so far are returned.
	 */
	public static Hashtable calculateWidth(ArrayList attributeList, ArrayList results,Hashtable multipleValuesSids,String reportType,HttpServletRequest request){
		
		Hashtable columnWidths = new Hashtable();
		
		try{
			// Minimum width is an equal share of 535, floored at 150: three attributes give 178,
			// five give 107, so 150. An empty attribute list throws here, and the caught exception
			// yields an empty table.
			int width = columnWidth/attributeList.size()<150?150:columnWidth/attributeList.size();
			ADSSPResourceBundle rb = null;
			JSONObject customDateFormatMap = new JSONObject();
			HttpSession session = (request != null)?request.getSession():null;
			// With no request, no session or no stored id, login id 1 is used to pick the date
			// format.
			Long loginId    = (session!=null)?(Long)session.getAttribute("ADMP_SESSION_LOGIN_ID"):null;
			if(loginId == null){
				loginId = 1L;
			}
			customDateFormatMap = TimeZoneUtil.getCustomDateFormat(loginId);
			Hashtable customAttribDataTypeMap = ReportAttributeHandler.getCustomAttributesDataType();
			SimpleDateFormat simpleDateFormat = (SimpleDateFormat) customDateFormatMap.get("simpleDateFormat");
			rb = request!=null?ResourceBundleMgr.getInstance().getBundle(request): ResourceBundleMgr.getInstance().getBundle();
			
			for(int i=0;i<results.size();i++){
				
				Hashtable row = (Hashtable) results.get(i);
				
				for(int j=0;j<attributeList.size();j++){
					
					Properties attributeProp = (Properties) attributeList.get(j);
					String ldapName = attributeProp.getProperty("ATTRIB_LDAP_NAME");
					String displayName;
					// csvde output heads columns with the raw LDAP name instead of the display
					// name.
					if(reportType.toLowerCase().equals("csvde")){
						displayName = ldapName;
					}
					else{
						displayName = attributeProp.getProperty("ATTRIB_DISP_NAME");
					}
					// An attribute without ATTRIB_ID is treated as id 0.
					Integer attributeId = 0;
					if(attributeProp.get("ATTRIB_ID") != null){
						attributeId = (Integer) attributeProp.get("ATTRIB_ID");
					}
					// attribute 1037 is never shown as a column
					if(attributeId.equals(new Integer(1037))){
						continue;
					}
					
					Object val = null;
					String objectId = (String) row.get("OBJECT_GUID");
					// the attributes excluded here hold file-time values and are formatted as dates below
					if(attributeId.intValue() != 1040 && attributeId.intValue() != 1039 && attributeId.intValue() != 1029 && attributeId.intValue() != 1035 && attributeId.intValue() != 1030 && attributeId.intValue() != 1033 && attributeId.intValue() != 1044 && attributeId.intValue() != 2008 && attributeId.intValue() != 2009 && attributeId.intValue() != 3011 && attributeId.intValue() != 3012 && attributeId.intValue() != 3019 && attributeId.intValue() != 5039 && attributeId.intValue() != 5040 && attributeId.intValue() != 6023 && attributeId.intValue() != 6024 && attributeId.intValue() != 8005 && attributeId.intValue() != 8006 && attributeId.intValue() != 1022 &&
							attributeId.intValue() != 9054 && attributeId.intValue() != 9056 && attributeId.intValue() != 9057 &&
							attributeId.intValue() != 1169){
						
						// Attribute 1150 is passed straight to the custom-format call without a
						// file-time conversion; the string "0" becomes the number 0.
						if(attributeId.intValue() == 1150){ 
							
							String value = (String) row.get(attributeId);
							if(!value.equals("0")){
								val = TimeZoneUtil.getTimeInCustomFormat(Long.parseLong(value), customDateFormatMap, rb);
							}else{
								val = 0;
							}
						}else if(attributeId.intValue() == 1031 || ldapName.equals("accountExpires")){
						
							String value = (String) row.get(attributeId);
							if(!value.equals("0") && Long.parseLong(value) < 5223372036854775807L){
								val = TimeZoneUtil.getTimeInCustomFormat(CommonUtil.getSystemTimeFromFileTime(Long.parseLong(value)), customDateFormatMap, rb);
							}else{
								val = rb.getString("adssp.reports.adreport.status.never_expires");
							}
						}
						else if("DATETIME".equals((String)customAttribDataTypeMap.get(ldapName.toLowerCase()))){
							String value = (String) row.get(attributeId);
							if(value != null){
								val = ReportAttributeHandler.getCustomAttribDate(ldapName, value, request, rb);
							}else{
								val = 0;
							}
						}
						else{
							if(row.get(attributeId) != null){
								// A single stored value is used as a resource-bundle key, so
								// stored codes come out as localized text.
								val = rb.getString(row.get(attributeId).toString());
							}
							else if(!(multipleValuesSids.isEmpty())){	
								        
									Hashtable h = (Hashtable)multipleValuesSids.get(objectId);
									ArrayList list = (ArrayList)h.get(attributeId);
									StringBuffer sb = new StringBuffer();
									if(list != null)
									{
	    								for(int k=0;list!=null && k<list.size();k++)
                                        {
                                            if(sb.length()!=0)
                                            {
                                                sb.append(", ");
                                            }
                                            sb.append(list.get(k));
                                        }
									}
									else
									{
										sb.append("-");
									}
									val= sb.toString();

							}
							else{
								// Here val stays null, and the check below turns it into "-".
								logger.log(Level.INFO, "No Data's Found");
							}
						}
					}
					else{
						// File-time attributes are converted to a date before formatting; "0"
						// becomes the number 0.
						String value = (String) row.get(attributeId);
						if(!value.equals("0")){
							val = TimeZoneUtil.getTimeInCustomFormat(TimeZoneUtil.getDateFromFileTime(Long.parseLong(value)), customDateFormatMap, rb);
						}else{
							val = 0;
						}
					}
					if(val==null)
					{
						val="-";
					}
					String str = val.toString();
					// For csvde, the "-" placeholder is blanked, so empty cells carry no text.
					if(reportType.toLowerCase().equals("csvde"))
					{
						if(str.equals("-"))
						{
							str="";
						}
					}
					
			        if(reportType.toLowerCase().indexOf("html") != -1 || reportType.toLowerCase().indexOf("pdf") != -1){
				      	 // The value is passed through the split helper with 100 divided by the
				      	 // attribute count; for example, four attributes give 25.
				      	 str = StringUtil.getSplitString(str,100/attributeList.size());
				     }
					
					// The formatted text replaces the raw value under the same attribute id, so
					// the report built from these rows shows it.
					row.put(attributeId,str);
					int strLength=str.length();
					// Estimated width is five times the longest of the value, the localized header
					// and the raw display name. For example, a 12-character value under a
					// 15-character header gives 75.
					if(rb.getString(displayName).length() > strLength){
						strLength=rb.getString(displayName).length();
					}
					strLength=Math.max(strLength, displayName.length());
					int length=strLength*5;

					// Only the widest estimate across all rows is kept for each attribute.
					Integer len = (Integer) columnWidths.get(attributeId);
					if(len!=null){
						if(length>len.intValue()){

							columnWidths.put(attributeId, new Integer(length));
						}
					}else{
						columnWidths.put(attributeId, new Integer(length));
					}
				}
			}
			
			// Second pass clamps each width. Estimates above the minimum are capped at 400 and
			// noted in lengthyList; others are raised to the minimum. With a minimum of 150: 75
			// becomes 150, 600 becomes 400, and 200 stays.
			ArrayList lengthyList = new ArrayList();
			for(int i=0;i<attributeList.size();i++){
				Properties attributeProp = (Properties) attributeList.get(i);
				Integer columnName = 0;
				if(attributeProp.get("ATTRIB_ID") != null){
					columnName = (Integer) attributeProp.get("ATTRIB_ID");
				}
				if(columnName.equals(new Integer(1037))){
					continue;
				}
				
				// With no result rows there is no entry, so the unboxing throws and the caught
				// exception returns an empty table.
				int w = (Integer) columnWidths.get(columnName);
				
				if(w>width){
					if(w>400){
						columnWidths.put(columnName, new Integer(400));
					}
					lengthyList.add(columnName);
				}else if (w <= width){
					columnWidths.put(columnName, new Integer(width));
				}
			}
		}catch(Exception e){e.printStackTrace();}
		return columnWidths;
	}
	
	/**
	 * Without computed widths, every column uses the equal-share width.
	 */
	public static void fillBand(JasperDesign jasperDesign,JRDesignBand columnHeaderBand, JRDesignBand detailBand,ArrayList attributeList,String reportType){
		fillBand(null,jasperDesign, columnHeaderBand, detailBand,attributeList,reportType);
	}
	
	public static void fillBand(Hashtable columnWidths, JasperDesign jasperDesign,JRDesignBand columnHeaderBand, JRDesignBand detailBand,ArrayList attributeList,String reportType) {
		fillBand(columnWidths ,jasperDesign, columnHeaderBand, detailBand,attributeList,reportType, null);
	}
	
	/**
	 * Synchronized because it rewrites the shared static layout fields. Two concurrent calls would
	 * otherwise interleave x and width.
	 */
	public static synchronized void fillBand(Hashtable columnWidths, JasperDesign jasperDesign,JRDesignBand columnHeaderBand, JRDesignBand detailBand,ArrayList attributeList,String reportType, HttpServletRequest request){
		
		boolean isSplitAllowed = false;
		
		pageWidth   	= 595;
		pageHeight 		= 842;
		
		columnWidth   	= pageWidth - 60;
		columnSpacing 	= 0;
		leftMargin		= 30;
		rightMargin		= 30;
		topMargin		= 20;
		bottomMargin	= 20;
		// Resetting x makes each call start laying out columns at the left edge.
		x 				= 0;
		y 				= 0;
		
		// Equal share of 535 per attribute. A column with no entry in columnWidths keeps whatever
		// width the previous column set.
		width = columnWidth/attributeList.size();
		 normalSize = 9;
		 groupPad = 10;
			
		try{
			// Header band is 35 high to match the header cells; the detail band is 30, matching
			// the detail fields.
			columnHeaderBand.setHeight(30 + 5);
			detailBand.setHeight(30);
			
			String pdfFontName = "Helvetica";
			String pdfFontEncoding = "Cp1252";
			ADSSPResourceBundle rb = null;
			Locale locale = null;
			if( request != null ){
				rb = ResourceBundleMgr.getInstance().getBundle(request);
				locale = ResourceBundleMgr.getInstance().getClientLocale(request);
			}else{
				rb = ResourceBundleMgr.getInstance().getBundle();
				locale = ResourceBundleMgr.getInstance().getServerLocale();
			}
			String userLang = locale.getLanguage();
			// Any non-English locale switches the header font's PDF font and encoding. The detail
			// font below uses those values in every case.
			if( !userLang.equals("en") ){
				pdfFontName = "MSung-Light";
				pdfFontEncoding = "UniCNS-UCS2-H";
			}
			JRDesignReportFont columnFont = getJRDesignReportFont("Arial_normal", "Verdana", normalSize, true, false, pdfFontName, pdfFontEncoding);
			JRDesignReportFont normalFont = getJRDesignReportFont("Arial_normal", "Verdana", normalSize, false, false, "MSung-Light", "UniCNS-UCS2-H");
			@SuppressWarnings("unused")
			JRDesignReportFont pageFooterFont = getJRDesignReportFont("pagefooter_reportname", "Verdana", normalSize+1, true, false, pdfFontName, pdfFontEncoding);
			
			for(int i=0;i<attributeList.size();i++) {
				
				Properties attributeProp = (Properties) attributeList.get(i);
				
					String displayName;
					if(reportType.toLowerCase().equals("csvde")){
						displayName = attributeProp.getProperty("ATTRIB_LDAP_NAME");
					}
					else{
						displayName = attributeProp.getProperty("ATTRIB_DISP_NAME");
					}
					
					String tableName = attributeProp.getProperty("TABLE_NAME");
					String columnName = attributeProp.getProperty("ATTRIB_COLUMN_NAME");
					Integer attributeId = 0;
					if(attributeProp.get("ATTRIB_ID") != null){
						attributeId = (Integer) attributeProp.get("ATTRIB_ID");
					}
					
					// Attribute 1037 gets no field and no column, matching its skip in
					// calculateWidth.
					if(attributeId.equals(new Integer(1037))){
						continue;
					}
				
				if(columnWidths != null && columnWidths.get(attributeId) != null){
					width = (Integer) columnWidths.get(attributeId);
				}
				JRDesignField field = new JRDesignField();
				// The field is named by the attribute id; the detail expression $F{id} below
				// refers to that name.
				field.setName(attributeId.toString());
				field.setValueClass(String.class);
				jasperDesign.addField(field);
				
				
				// Header cell sits at the running x with the current width and shows the display
				// name, localized through the bundle.
				JRDesignStaticText txt = getJRDesignStaticText(x, 0, width, 30+5, columnFont, new Color(0xFF, 0xFF, 0xFF), new Color(0x0, 0x0, 0x0), (byte) 1, (byte) 2);
				txt.setMode((byte) 1);
				txt.setStretchType((byte) 1);
				txt.setPositionType((byte) 2);
				txt.setKey(attributeId.toString());
				txt.setPrintRepeatedValues(true);
				txt.setRemoveLineWhenBlank(false);
				txt.setPrintInFirstWholeBand(false);
				txt.setPrintWhenDetailOverflows(false);
				
				// The same box, with a thick top border and a thin bottom border, is set on both
				// the header cell and the detail field.
				JRBaseBox box = new JRBaseBox();
				box.setTopBorder((byte) 5);
				box.setTopBorderColor(new Color(155,166,109));
				box.setBottomBorder((byte) 1);
				box.setBottomBorderColor(new Color(155,166,109));
				box.setLeftPadding(1);
				
				
				txt.setBox(box);
				txt.setBackcolor(new Color(239,239,231));
				txt.setForecolor(Color.BLACK);
				txt.setText(rb.getString(displayName));
				// For xls and csv output, the header band prints only on page 1, so the column
				// titles appear once in the exported sheet.
				if(reportType.toLowerCase().indexOf("xls") != -1 || reportType.toLowerCase().indexOf("csv") != -1){
					
					JRDesignExpression express = new JRDesignExpression();
					express.setValueClass(Boolean.class);
					express.setText("$V{PAGE_NUMBER}.intValue() == 1 ? Boolean.TRUE : Boolean.FALSE");
					columnHeaderBand.setPrintWhenExpression(express);
					
				}
				columnHeaderBand.addElement(txt);
				
				// Detail field lines up under its header: same x, same width, 30 high, and it
				// stretches when its text overflows.
				JRDesignTextField txtField = getJRDesignTextField(x, 0, width, 30, normalFont, new Color(0xFF, 0xFF, 0xFF), new Color(0x0, 0x0, 0x0), (byte) 1, (byte) 2);
				
				JRDesignExpression exp = new JRDesignExpression();
				exp.setValueClass(String.class);
				exp.setText("$F{"+attributeId+"}");
				
				txtField.setBox(box);
				txtField.setExpression(exp);
				
				// The detail band is not split across pages, so a row stays whole.
				detailBand.setSplitAllowed(false);
				txtField.setPrintWhenDetailOverflows(true);
				txtField.setPrintRepeatedValues(true);
				txtField.setPrintInFirstWholeBand(true);
				detailBand.addElement(txtField);
				
				// In xls output columns touch; other formats leave a 2-point gap. For example,
				// widths 150 and 200 put the columns at x 0 and 152, and x ends at 354.
				if(reportType.toLowerCase().indexOf("xls") != -1){
					x += width + 0;
				}else{
					x += width + 2;
				}
				
			}
			
			// Page width follows the total column span plus both margins plus 40, for example 354
			// + 60 + 40 = 454, so wide reports are not cut off.
			jasperDesign.setPageWidth(x + leftMargin + rightMargin + 40);
			
			
		}catch(Exception e){e.printStackTrace(); throw new RuntimeException(e);}
		

		
	}
	
	/**
	 * Same as the full version with stretching on.
	 */
	public static JRDesignTextField getJRDesignTextField(int x, int y, int width, int height, JRDesignReportFont font, Color backColor, Color foreColor, byte hAlign, byte vAlign){
		return getJRDesignTextField(x, y, width, height, font, backColor, foreColor, hAlign, vAlign, true);
	}
	
	/**
	 * Builds an opaque static text element. A null font or color, or a negative alignment byte,
	 * leaves that property at its default.
	 */
	public static JRDesignStaticText getJRDesignStaticText(int x, int y, int width, int height, JRDesignReportFont font, Color backColor, Color foreColor, byte hAlign, byte vAlign){
		 
		JRDesignStaticText stxt = new JRDesignStaticText();
		
		stxt.setX(x);
		stxt.setY(y);
		stxt.setWidth(width);
		stxt.setHeight(height);
		stxt.setMode((byte) 1);
		
		stxt.setPositionType((byte) 2);
		
		if(font != null){
			stxt.setFont(font);
		}
		if(hAlign >= 0){
			stxt.setTextAlignment(hAlign);
		}
		if(vAlign >= 0){
			stxt.setVerticalAlignment(vAlign);
		}
		
		if(backColor != null){
			stxt.setBackcolor(backColor);
		}
		if(foreColor != null){
			stxt.setForecolor(foreColor);
		}
		return stxt;
		
	}
	
	/**
	 * Text field that prints blank for a null value and grows with overflow. isStrech decides
	 * whether the stretch type is also set.
	 */
	public static JRDesignTextField getJRDesignTextField(int x, int y, int width, int height, JRDesignReportFont font, Color backColor, Color foreColor, byte hAlign, byte vAlign, boolean isStrech){
		 
		JRDesignTextField textField = new JRDesignTextField();
		textField.setBlankWhenNull(true);
		textField.setX(x);
		textField.setY(y);
		textField.setWidth(width);
		textField.setHeight(height);
		textField.setMode((byte) 1);
		textField.setStretchWithOverflow(true);
		if(isStrech)
			textField.setStretchType((byte) 1);
		textField.setPositionType((byte) 2);
		
		if(font != null){
			textField.setFont(font);
		}
		if(hAlign >= 0){
			textField.setTextAlignment(hAlign);
		}
		if(vAlign >= 0){
			textField.setVerticalAlignment(vAlign);
		}
		
		if(backColor != null){
			textField.setBackcolor(backColor);
		}
		if(foreColor != null){
			textField.setForecolor(foreColor);
		}
		return textField;
		
	}
	
	/**
	 * PDF font is named but not embedded, so the PDF viewer must supply it.
	 */
	public static JRDesignReportFont getJRDesignReportFont(String name, String fontName, int size, boolean bold, boolean isDefault, String pdfFontName, String pdfFontEncoding){
		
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
	 * Chooses the exporter's PDF font from the client locale. Japanese and Chinese get their own
	 * fonts and encodings, and every other language gets Helvetica with CP1252. If the lookup
	 * fails, the font is returned with only the settings made so far.
	 */
	public static JRFont getPDFExporterFont(HttpServletRequest request){
		JRFont font = new JRDesignReportFont();
		try{
			String pdfEncoding = "CP1252";
			String pdfFont     = "Helvetica";
			Locale locale      = ResourceBundleMgr.getInstance().getClientLocale(request);
			String lang        = locale.getLanguage();
			if("ja".equals(lang)){
				pdfFont = "KozMinPro-Regular";
				pdfEncoding = "UniJIS-UCS2-H";
			}
			else if("zh".equals(lang)){
				pdfFont = "STSong-Light";
				pdfEncoding = "UniGB-UCS2-H";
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
	 * Same choice as above, but the locale comes from the user's stored locale id instead of the
	 * request.
	 */
	public static JRFont getPDFExporterFont(Long loginId){
		JRFont font = new JRDesignReportFont();
		try{
			String pdfEncoding = "CP1252";
			String pdfFont = "Helvetica";
			ResourceBundleMgr rbm = ResourceBundleMgr.getInstance();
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
			font.setPdfEncoding(pdfEncoding);
			font.setPdfFontName(pdfFont);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return font;
	}

	/**
	 * Fills the detail band with a single bordered "No Data Found" cell, 200 wide at x 50. Its
	 * font depends only on the server locale.
	 */
	public static void fillNoDataBand(JasperDesign jasperDesign, JRDesignBand detailBand,String reportType){
		
		try{
			detailBand.setHeight(40);
			String pdfFontName = "Helvetica";
			String pdfFontEncoding = "Cp1252";
			Locale locale = ResourceBundleMgr.getInstance().getServerLocale();
			String userLang = locale.getLanguage();
			if( !userLang.equals("en") ){
				pdfFontName = "MSung-Light";
				pdfFontEncoding = "UniCNS-UCS2-H";
			}
			JRDesignReportFont columnFont = getJRDesignReportFont("Arial_normal", "Verdana", normalSize, true, false, pdfFontName, pdfFontEncoding);
			// Built with the same PDF settings as the bold font, but this font is not placed on
			// any element.
			JRDesignReportFont columnFont1 = getJRDesignReportFont("Arial_normal", "Verdana", normalSize, false, false, pdfFontName, pdfFontEncoding);
			@SuppressWarnings("unused")
			JRDesignReportFont pageFooterFont = getJRDesignReportFont("pagefooter_reportname", "Verdana", normalSize+1, true, false, pdfFontName, pdfFontEncoding);
			JRDesignStaticText txt = getJRDesignStaticText(50, 0, 200, 30+5, columnFont, new Color(0xFF, 0xFF, 0xFF), new Color(0x0, 0x0, 0x0), (byte) 1, (byte) 2);
			txt.setMode((byte) 1);
			txt.setStretchType((byte) 1);
			txt.setPositionType((byte) 2);
			txt.setKey("NoData");
			txt.setPrintRepeatedValues(true);
			txt.setRemoveLineWhenBlank(false);
			txt.setPrintInFirstWholeBand(false);
			txt.setPrintWhenDetailOverflows(false);
			
			JRBaseBox box = new JRBaseBox();
			box.setTopBorder((byte) 5);
			box.setTopBorderColor(new Color(155,166,109));
			box.setBottomBorder((byte) 1);
			box.setBottomBorderColor(new Color(155,166,109));
			box.setLeftPadding(1);
			detailBand.setSplitAllowed(false);
			txt.setBox(box);
			txt.setBackcolor(new Color(239,239,231));
			txt.setForecolor(Color.BLACK);
			txt.setText("No Data Found");
			detailBand.addElement(txt);
			
		}catch(Exception e){
			e.printStackTrace();
		}
		

		
	}
}
