// Stand-in of the host invoicing program: opens the database that the settings file names, shows
// the main window (a desktop for internal frames, with a customer/supplier window) and starts the
// ritenute plug-in. It has no invoice screens.
package gestioneFatture;

import java.io.File;
import java.sql.DriverManager;

import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import zalviren.JPanelDatiAggClieForn;

public class main {

    public static IniFile fileIni;
    /** The working folder, ending with '/'. */
    public static String wd;
    private static JFrame padre;

    public static JFrame getPadreFrame() {
        return padre;
    }

    /** args[0]: the settings file, stubs/host.ini when missing. */
    public static void main(String[] args) throws Exception {
        fileIni = new IniFile(args.length > 0 ? args[0] : "stubs/host.ini");
        wd = fileIni.getValue("main", "wd");
        new File(wd).mkdirs();
        Db.conn = DriverManager.getConnection(fileIni.getValue("db", "url"), fileIni.getValue("db", "user"), fileIni.getValue("db", "password"));
        SwingUtilities.invokeAndWait(() -> {
            padre = new JFrame("Fatturazione");
            padre.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            padre.setContentPane(new JDesktopPane());
            JMenuItem clieForn = new JMenuItem("Clienti / Fornitori");
            clieForn.addActionListener(e -> {
                JInternalFrame frame = new JInternalFrame("Clienti / Fornitori", true, true);
                frame.add(new JPanelDatiAggClieForn());
                frame.pack();
                padre.getContentPane().add(frame);
                frame.setVisible(true);
            });
            JMenu anagrafiche = new JMenu("Anagrafiche");
            anagrafiche.add(clieForn);
            padre.setJMenuBar(new JMenuBar());
            padre.getJMenuBar().add(anagrafiche);
            padre.setSize(900, 600);
            padre.setVisible(true);
        });
        new zalviren.Main().initPlugin();
    }
}
