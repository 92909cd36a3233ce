package zalviren;

import gestioneFatture.Db;
import gestioneFatture.main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * Starts the ritenute plugin. The host calls initPlugin() once its database is open.
 */
public class Main {

    /**
     * Brings the database up to date, then adds the plugin's menu to the host's main window.
     */
    public void initPlugin() {
        // Runs before the menu exists, so no certificate window can open on a database not yet
        // updated.
        DbChanges.changes();
        JMenu menu = new JMenu("Ritenute");
        menu.add(voce("Certificati fatture di vendita", frmGeneraPdfAnno.Tipo.VENDITA));
        menu.add(voce("Certificati fatture di acquisto", frmGeneraPdfAnno.Tipo.ACQUISTO));
        main.getPadreFrame().getJMenuBar().add(menu);
        // The menu bar is already on screen, so it must be laid out again to show the new menu.
        main.getPadreFrame().getJMenuBar().revalidate();
    }

    /**
     * A menu entry that opens a frmGeneraPdfAnno of that tipo in the host's desktop.
     */
    private JMenuItem voce(String testo, final frmGeneraPdfAnno.Tipo tipo) {
        JMenuItem voce = new JMenuItem(testo);
        // Each click opens a new window, even when one is already open.
        voce.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                frmGeneraPdfAnno frm = new frmGeneraPdfAnno();
                frm.setTipo(tipo);
                main.getPadreFrame().getContentPane().add(frm);
                frm.setVisible(true);
            }
        });
        return voce;
    }

    public static ImageIcon mygetIcon(String name) {
        // The path is relative to this class's package; getResource gives null for a missing file.
        return new ImageIcon(Main.class.getResource("res/" + name + ".png"));
    }

    /**
     * Writes on every sales and purchase invoice header the imponibile of its rows subject to
     * ritenuta (flag_ritenuta = 'S').
     */
    public static void ricalcolaTotaleImponibileRitenuta() throws Exception {
        // "" selects test_fatt/righ_fatt, "_acquisto" the purchase tables; a header with no 'S'
        // row gets NULL, since the sum of no rows is NULL.
        for (String tipo : new String[] {"", "_acquisto"}) {
            DbUtils.tryExecQuery(Db.getConn(), "update test_fatt" + tipo + " t set totale_imponibile_ritenuta ="
                    + " (select sum(r.totale_imponibile) from righ_fatt" + tipo + " r where r.id_padre = t.id and r.flag_ritenuta = 'S')");
        }
    }
}
