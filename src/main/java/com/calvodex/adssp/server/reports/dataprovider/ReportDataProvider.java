/*
 * Base for report data providers that serve as their own JasperReports data source, offering five
 * export formats and a flag that subclasses set once rows load.
 */
package com.calvodex.adssp.server.reports.dataprovider;

import net.sf.jasperreports.engine.JRDataSource;

public  abstract class ReportDataProvider implements ReportDataProviderInterface,JRDataSource{

            /**
             * Package-private so subclasses in this package can set it; false until they do.
             */
            boolean dataAvailable = false;

        private String urlbase = null;

        public void setURLBase(String urlBase)
        {
            this.urlbase = urlBase;
        }

        public String[] getReportFormats()
        {
            String[] formats = {"csv","pdf","xls","html","csvde"};
              return formats;
        }

         public  boolean isDataAvailable()
            {
                return dataAvailable;
            }

 }
