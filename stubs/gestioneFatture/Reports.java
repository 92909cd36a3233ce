// Stand-in of the host program's report helper.
package gestioneFatture;

import java.io.File;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperReport;

public class Reports {

    /** The folder of the plug-in's .jrxml reports. */
    public static final String DIR_REPORTS = "src/main/resources/reports/";

    public static JasperReport getReport(File jrxml) throws JRException {
        return JasperCompileManager.compileReport(jrxml.getPath());
    }
}
