package com.calvodex.adssp.server.reports.export;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONObject;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

/**
 * Serves rows to JasperReports, where each row is a JSONObject of AbstractListener.getRows.
 */
public class ReportJRDataSource implements JRDataSource 
{
  private int index = 0;
  private int nextCalls  =-1;
  private ArrayList rows= null;
  private Hashtable multipleValuesSids = null;
 
  
  /** Creates a new instance of ReportJRDataSource */
  public ReportJRDataSource(ArrayList list,Hashtable hash) 
  {
    rows= list;    
    multipleValuesSids = hash;
  }

  public Object getFieldValue(JRField jRField) throws JRException 
  {
	  
    Object val =null;
    String fieldName = jRField.getName();        
    // A row is keyed by column name, the field's description (JRDesignUtil.fillBand), or by the
    // field name (an ATTRIB_ID) for added columns without one; a missing value yields
    // null.
    JSONObject p = (JSONObject)rows.get(index);
    val = p.opt(jRField.getDescription() != null ? jRField.getDescription() : fieldName);
    
	return val == null ? null : val.toString();
  }

  public boolean next() throws JRException 
  {
    // The first call stays on row 0 and every later call advances.
    nextCalls++;
    if(nextCalls!=0)
     {
      index++;
     }
    if(index==0)
    {
     return (index < rows.size());
    }
    else if(index!=0 && index < rows.size())
    {
     return (index < rows.size());
    }
    else
    {
     return (index > rows.size());	    
    }
  }
}
