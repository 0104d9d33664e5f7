/*
 * Contract for report providers: data source, parameters, design name, export formats, a
 * data-available flag and a URL base setter.
 */
package com.calvodex.adssp.server.reports.dataprovider;

import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;

public interface ReportDataProviderInterface {
    public JRDataSource getJRDataSource();
    public Map getReportParams();
    public String getDesignFileName();
    public String[] getReportFormats();
    public boolean isDataAvailable();
    public void setURLBase(String urlBase);
}
