/*
 * Builds, for one year, a PDF withholding certificate for each customer (sales) or supplier
 * (purchases) whose invoices carry a non-zero withholding or, when the rivalsa box is checked, a
 * non-zero rivalsa. The button handler runs a query that lists the qualifying counterparties and
 * passes that open result set to a SwingWorker. The worker clears the year's certificate rows and
 * recreates one per counterparty, then builds a detail query and hands it as parameter q to a
 * JasperReports template exported to PDF. The tipo field, set through setTipo, selects tables,
 * columns, report, document code and output folder; left unset it behaves as sales. The join
 * between invoices and due dates, kept in joinscadenze, is chosen once in the constructor by
 * probing the scadenze table.
 */
package zalviren;

import gestioneFatture.JDialogCompilazioneReport;
import gestioneFatture.Reports;
import gestioneFatture.main;

import it.tnx.Db;
import it.tnx.SwingWorker;
import it.tnx.commons.DateUtils;
import it.tnx.commons.FileUtils;
import it.tnx.commons.SwingUtils;
import it.tnx.commons.cu;
import it.tnx.commons.dbu;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import javax.swing.JCheckBox;
import javax.swing.JDialog;

import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.export.JRPdfExporter;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Keeps the chosen tipo and the join text between calls. The date basis is copied into a local
 * when the button is pressed, but both checkboxes are read again inside the worker, so their state
 * while the worker runs shapes the detail queries.
 */
public class frmGeneraPdfAnno extends javax.swing.JInternalFrame {
    /**
     * Chooses between the purchase side (test_fatt_acquisto, certificati_acq, fornitore, document
     * code FR) and the sales side (test_fatt, certificati, cliente, FA). Every helper tests only
     * for ACQUISTO, so a null tipo takes the sales branch.
     */
    public enum Tipo {
        VENDITA, ACQUISTO;
    }

    /**
     * Returns the invoice header table for the current type; anything but ACQUISTO, null included,
     * yields the sales table.
     */
    String tab() {
        return tipo == Tipo.ACQUISTO ? "test_fatt_acquisto" : "test_fatt";
    }
    /**
     * Holds the ON condition shared by every scadenze join below, with alias t for the invoice
     * header and s for scadenze. This default links them by s.id_doc; the constructor swaps in a
     * series, number and year match when the probe on id_doc fails.
     */
    String joinscadenze = " t.id = s.id_doc ";

    /**
     * Stores the type and sets the window title; any value other than ACQUISTO, null included,
     * gets the sales title. For purchases it has to be called before the button is pressed,
     * because the folder, the queries and the report all read tipo.
     */
    public void setTipo(Tipo tipo) {
        this.tipo = tipo;
        if (tipo == Tipo.ACQUISTO) {
            setTitle("Genera PDF contributi da Fatture di Acquisto");
        } else {
            setTitle("Genera PDF contributi da Fatture di Vendita");
        }
    }
    /**
     * Starts out null, which every comparison in this class treats as sales.
     */
    private Tipo tipo;

    /** Creates new form frmGeneraPdfAnno */
    public frmGeneraPdfAnno() {
        initComponents();
        // tipo is still null at this point, so the sales title applies until a caller sets the
        // type.
        setTipo(tipo);
        // Pre-fills the year with the current year; the button later parses this text with
        // Integer.parseInt.
        texAnno.setText(cu.s(DateUtils.getCurrentYear()));
        
        // costruisco la Join tra scadenze e fatture
        // compatibile con distinte pregresse
        try {
            // Probes the scadenze table: if selecting id_doc throws, the catch replaces the join
            // with a match on documento_serie, documento_numero and documento_anno. If the probe
            // succeeds, the default join on id_doc stays.
            dbu.getObject(Db.getConn(), "select id_doc from scadenze limit 1", true);
        } catch (Exception e) {
            joinscadenze = " t.serie = s.documento_serie and t.numero = s.documento_numero and t.anno = s.documento_anno ";
        }
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabel1 = new javax.swing.JLabel();
        jButton1 = new javax.swing.JButton();
        data_riferimento = new javax.swing.JComboBox();
        jLabel4 = new javax.swing.JLabel();
        solo_pagate = new JCheckBox();
        texAnno = new javax.swing.JTextField();
        stampa_rivalsa = new JCheckBox();

        setClosable(true);
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setIconifiable(true);
        setMaximizable(true);
        setResizable(true);
        setTitle("Genera Contributi Annuali per anno");

        jLabel1.setText("Seleziona Anno");

        jButton1.setIcon(Main.mygetIcon("conferma"));
        jButton1.setText("Salva Certificati");
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        // Index 0 means invoice date and index 1 payment or due date. The handler stores the index
        // in f_data_riferimento, treats 0 as invoice date and any other value as the due-date
        // basis, and uses partial-payment dates only when solo_pagate is also checked.
        data_riferimento.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Data Fattura", "Data pagamento" }));
        // Starts on the payment-date basis.
        data_riferimento.setSelectedIndex(1);
        data_riferimento.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                data_riferimentoActionPerformed(evt);
            }
        });

        jLabel4.setText("Riferimento data");

        // Unchecked by default. When checked, every scadenze join also requires pagata 'S' or 'P'.
        solo_pagate.setText("solo le fatture/scadenze effettivamente pagate");

        texAnno.setColumns(6);

        // Checked by default, so invoices that have only a rivalsa amount and no withholding are
        // included unless the user clears it.
        stampa_rivalsa.setSelected(true);
        stampa_rivalsa.setText("Stampa Rivalsa");
        stampa_rivalsa.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                stampa_rivalsaActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(0, 0, Short.MAX_VALUE)
                        .add(jButton1))
                    .add(layout.createSequentialGroup()
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(layout.createSequentialGroup()
                                .add(jLabel4)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(data_riferimento, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                            .add(layout.createSequentialGroup()
                                .add(jLabel1)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(texAnno, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                        .addPreferredGap(LayoutStyle.UNRELATED)
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(stampa_rivalsa)
                            .add(solo_pagate))
                        .add(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );

        // Gives both labels the same width so the combo box and the year field line up.
        layout.linkSize(new Component[] {jLabel1, jLabel4}, GroupLayout.HORIZONTAL);

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabel4)
                    .add(data_riferimento, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(solo_pagate))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabel1)
                    .add(texAnno, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(stampa_rivalsa))
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(jButton1)
                .addContainerGap(65, Short.MAX_VALUE))
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Works in two stages. On the event thread it parses the year, makes sure the folder exists
     * and runs the counterparty query; a worker then processes each returned counterparty. A year
     * that is not a number makes parseInt throw, and the outer catch reports it before any dialog
     * or worker is created.
     */
    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton1ActionPerformed

        try {

            File dir = null;

            // The folder name chosen here is built again as a string inside the worker, for the
            // output path and for opening the folder, so all three names must match.
            if (tipo == Tipo.ACQUISTO) {
                dir = new File(main.wd + "Ritenute_acquisti/");
            } else {
                dir = new File(main.wd + "Ritenute_vendite/");
            }

            final int anno = Integer.parseInt(texAnno.getText());
            if (!dir.exists()) {
                // mkdir creates only the last level, so main.wd must already exist. Its result is
                // ignored; without the folder, each export below fails and the error is shown.
                dir.mkdir();
            }

            String sql = "";
            // Copied into a local so the worker uses the basis selected at the moment of the
            // click.
            int f_data_riferimento = data_riferimento.getSelectedIndex();
            // Lists each supplier with at least one qualifying purchase invoice in the year. The
            // group by gives one row per fornitore, and the worker reads the columns fornitore and
            // ragione_sociale from it.
            if (tipo == Tipo.ACQUISTO) {
                sql = "select t.fornitore, cf.ragione_sociale ";
                sql += "\nFROM\n     test_fatt_acquisto t \n     INNER JOIN clie_forn cf ON t.fornitore = cf.codice \n";

                // The scadenze join is an inner join in every branch, so invoices without due-date
                // rows never count. The two outer branches differ only in that the payment-date,
                // paid-only case adds the left join to scadenze_parziali, which the year filter
                // needs for sp.data.
                if (f_data_riferimento == 0) {
                    if (!solo_pagate.isSelected()) {
                        sql += "     join scadenze s on " + joinscadenze + " and documento_tipo = 'FR'\n";
                    } else {
                        sql += "     join scadenze s on " + joinscadenze + " and documento_tipo = 'FR' and (s.pagata = 'S' or s.pagata = 'P') \n";
                    }
                } else {
                    if (!solo_pagate.isSelected()) {
                        sql += "     join scadenze s on " + joinscadenze + " and documento_tipo = 'FR'\n";
                    } else {
                        sql += "     join scadenze s on " + joinscadenze + " and documento_tipo = 'FR' and (s.pagata = 'S' or s.pagata = 'P') \n";
                        sql += "     left join scadenze_parziali sp on sp.id_scadenza = s.id ";
                    }
                }

                /* stampa_rivalsa */
                String sqlWhereRivalsa = "";
                // With the box checked, an invoice whose withholding is zero or null still
                // qualifies when its totaleRivalsa is non-zero. For example, totale_ritenuta 0
                // with totaleRivalsa 40 is listed only while the box is checked.
                if (stampa_rivalsa.isSelected()) {
                    sqlWhereRivalsa = "OR (t.`totaleRivalsa`!= 0 AND NOT ISNULL(t.`totaleRivalsa`))";
                }
                // Both tables are joined without a condition, so every row is paired with every
                // row of them. If either table is empty the query returns nothing and no
                // certificate is produced.
                sql += "     ,`dati_azienda`, dati_azienda_ritenute dar\n";
                sql += "WHERE\n (t.totale_ritenuta != 0 AND NOT ISNULL(t.totale_ritenuta) "+sqlWhereRivalsa+")\n";
                // On invoice date, an invoice dated in one year and due in the next counts in its
                // own year. On the due-date basis it counts in the year of s.data_scadenza. With
                // paid-only it counts in the year of the partial payment date when one exists,
                // otherwise the due date, so an invoice paid in instalments across two years can
                // appear in both.
                if (f_data_riferimento == 0) {
                    sql += " AND year(t.data) = " + anno + "\n";
                } else {
                    if (!solo_pagate.isSelected()) {
                        sql += " AND year(s.data_scadenza) = " + anno + " \n";
                    } else {
                        sql += " AND year(IFNULL(sp.data, s.data_scadenza)) = " + anno + " and (s.pagata = 'S' or s.pagata = 'P')\n";
                    }
                }

                // Collapses the rows produced by several due dates or partials into one row per
                // supplier, so each PDF is generated once.
                sql += " group by t.fornitore";

            } else {
                // Mirrors the purchase query for customers, using cliente, test_fatt and document
                // code FA.
                sql = "select t.cliente, cf.ragione_sociale ";
                sql += "\nFROM\n     test_fatt t \n     INNER JOIN clie_forn cf ON t.cliente = cf.codice \n";

                if (f_data_riferimento == 0) {
                    if (!solo_pagate.isSelected()) {
                        sql += "     join scadenze s on " + joinscadenze + " and documento_tipo = 'FA'\n";
                    } else {
                        sql += "     join scadenze s on " + joinscadenze + " and documento_tipo = 'FA' and (s.pagata = 'S' or s.pagata = 'P') \n";
                    }
                } else {
                    if (!solo_pagate.isSelected()) {
                        sql += "     join scadenze s on " + joinscadenze + " and documento_tipo = 'FA'\n";
                    } else {
                        sql += "     join scadenze s on " + joinscadenze + " and documento_tipo = 'FA' and (s.pagata = 'S' or s.pagata = 'P') \n";
                        // The left join keeps instalments that have no partial payments; for those
                        // sp.data is NULL and the year test falls back to s.data_scadenza.
                        sql += "     left join scadenze_parziali sp on sp.id_scadenza = s.id ";
                    }
                }    

                /* stampa_rivalsa */
                String sqlWhereRivalsa = "";
                if (stampa_rivalsa.isSelected()) {
                    sqlWhereRivalsa = "OR (t.`totaleRivalsa`!= 0 AND NOT ISNULL(t.`totaleRivalsa`))";
                }
                sql += "     ,`dati_azienda`, dati_azienda_ritenute dar\n";
                sql += "WHERE \n (t.totale_ritenuta != 0 AND NOT ISNULL(t.totale_ritenuta) "+sqlWhereRivalsa+")\n";
                // Sales only: rows with tipo_fattura 6 are excluded here and again in the detail
                // query's WHERE, so the counterparty list and the certificate lines agree.
                sql += " AND t.tipo_fattura != 6";
                if (f_data_riferimento == 0) {
                    sql += " AND year(t.data) = " + anno + "\n";
                } else {
                    if (!solo_pagate.isSelected()) {
                        sql += " AND year(s.data_scadenza) = " + anno + " \n";
                    } else {
                        sql += " AND year(IFNULL(sp.data, s.data_scadenza)) = " + anno + " and (s.pagata = 'S' or s.pagata = 'P')\n";
                    }
                }

                sql += " group by t.cliente";

            }
            Statement stmt = gestioneFatture.Db.conn.createStatement();
            System.out.println("sql = " + sql);
            // The worker thread reads this result set later and closes its statement when done;
            // closing it here would close the result set before the worker reads it.
            final ResultSet clienti = stmt.executeQuery(sql);

            // The progress dialog is shown before the worker starts, and the worker hides it both
            // when it finishes and in its catch.
            final JDialog dialog = new JDialogCompilazioneReport();
            try {
                dialog.setLocationRelativeTo(null);
                dialog.setVisible(true);
                Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
                // construct does all the database and file work once w.start() is called; it
                // returns null and reports its own failures.
                SwingWorker w = new SwingWorker() {

                    @Override
                    public Object construct() {
                        try {

                            String sql;

                            Main.ricalcolaTotaleImponibileRitenuta();

                            // elimino vecchi dati dal db
                            sql = "delete from " + tabcert();
                            sql += " where anno = " + anno;
                            try {
                                dbu.tryExecQuery(gestioneFatture.Db.getConn(), sql);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Goes through the counterparties one by one. One PDF is written per
                            // row, and an exception from the queries or the report fill ends the
                            // whole loop through the outer catch.
                            while (clienti.next()) {
                                // build sql for certificato
                                System.out.println("elaboro " + clienti.getString("ragione_sociale") + " anno: " + anno);

                                // Reads the code column that matches the type: fornitore for
                                // purchases, cliente for sales.
                                int cli_for = -1;
                                if (tipo == Tipo.ACQUISTO) {
                                    cli_for = clienti.getInt("fornitore");
                                } else {
                                    cli_for = clienti.getInt("cliente");
                                }
                                sql = "select * from " + tabcert();
                                sql += " where " + clieforn() + " = " + cli_for;
                                sql += " and anno = " + anno;

                                //<editor-fold defaultstate="collapsed" desc="controllo esistenza certificato">
                                // controllo se esiste già il certificato
                                // creo insert per certificato insert into
                                ResultSet rid = gestioneFatture.Db.openResultSet("select max(id) from " + tabcert() + " where anno = " + anno);

                                int nid = 1;
                                if (rid.next()) {
                                    nid = rid.getInt(1) + 1;
                                }

                                Statement st = gestioneFatture.Db.conn.createStatement();
                                ResultSet rs = st.executeQuery(sql);
                                // After the delete above, no row for this counterparty and year
                                // normally exists, so a new one holding only counterparty, year
                                // and id is inserted. The detail query joins on this row by
                                // counterparty and year.
                                if (!rs.next()) {
                                    sql = "insert into " + tabcert() + " (" + clieforn() + ", anno, id) values ("
                                            + cli_for + ", " + anno + ", " + nid + ")";

                                    gestioneFatture.Db.executeSql(sql);
                                }

                                // Closing each statement also closes its result set; any error
                                // while closing is ignored so the loop can continue.
                                try {
                                    st.close();
                                    rid.getStatement().close();
                                } catch (Exception ignore) {
                                }
                                //</editor-fold>

                                File freportced = new File(Reports.DIR_REPORTS + rep() + ".jrxml");

                                // Loads the template from Reports.DIR_REPORTS plus rep() plus
                                // .jrxml, once on every pass of the loop.
                                JasperReport repced = Reports.getReport(freportced);
                                // The report receives the counterparty code, the year, the heading
                                // and place from frmSelClienteCertificatoRitenute, and the
                                // date-basis index. The finished detail query is added later as q.
                                HashMap paramsced = new HashMap();
                                paramsced.put("cliente", cli_for);
                                paramsced.put("anno", anno);
                                paramsced.put("intestazione", frmSelClienteCertificatoRitenute.intestazione());
                                paramsced.put("localita", frmSelClienteCertificatoRitenute.localita());
                                paramsced.put("data_riferimento", f_data_riferimento);

                                if (tipo == Tipo.ACQUISTO) {

                                    /* stampa_rivalsa */
                                    String sqlRivalsaField = "";
                                    // When checked, the query returns stampa_rivalsa 1 and the
                                    // rivalsa amount, pro-rated in paid-only mode. Otherwise both
                                    // columns are the constant 0, so the report still finds them.
                                    if (stampa_rivalsa.isSelected()) {
                                        sqlRivalsaField = "     1 as stampa_rivalsa,\n";
                                        if (f_data_riferimento != 0 && solo_pagate.isSelected()) {
                                            // The /100 and *100 cancel, leaving totaleRivalsa ×
                                            // paid amount / totale_da_pagare. For example, rivalsa
                                            // 40 on a total of 1220 with 610 paid gives
                                            // 40×610/1220 = 20.
                                            sqlRivalsaField += "     IFNULL(t.totaleRivalsa,0) / 100 * "
                                                    + "IFNULL(SUM(sp.importo), IFNULL(s.importo, IFNULL(t.totale_da_pagare,0))) * 100 / t.totale_da_pagare AS test_fatt_A_totale_rivalsa,\n";
                                        } else {
                                            sqlRivalsaField += "     IFNULL(t.`totaleRivalsa`,0) AS test_fatt_A_totale_rivalsa,\n";
                                        }
                                    } else {
                                        sqlRivalsaField = "     0 AS test_fatt_A_totale_rivalsa,\n     0 as stampa_rivalsa,\n";
                                    }

                                    // numeroFattura joins the supplier's serie_doc and numero_doc
                                    // with data_doc in dd/mm/yy form; serie 'A' with numero 12
                                    // gives 'A12 - ' followed by that date.
                                    sql = "SELECT\n"
                                            + "     c.`id` AS certificati_id,\n"
                                            + "     c.`fornitore` AS certificati_cliente,\n"
                                            + "     c.`anno` AS certificati_anno,\n"
                                            + "     clie_forn.`ragione_sociale` AS clie_forn_ragione_sociale,\n"
                                            + "     clie_forn.`piva_cfiscale` AS clie_forn_piva_cfiscale,\n" + "     clie_forn.`luogoNascita` AS clie_forn_luogoNascita,\n" + "     clie_forn.`cfiscale` AS clie_forn_cfiscale,\n" + "     clie_forn.`indirizzo` AS clie_forn_indirizzo,\n" + "     t.`totaleRivalsa` AS test_fatt_A_totale,\n" + "     CONCAT(t.`serie_doc`,t.`numero_doc`,\" - \", DATE_FORMAT(t.`data_doc`, '%d/%m/%y') )as numeroFattura,\n" + "     clie_forn.`dataNascita` AS clie_forn_dataNascita,\n" + "     clie_forn.`localita` AS clie_forn_localita,\n" + "     clie_forn.`provincia` AS clie_forn_provincia,\n" + "     clie_forn.`persona_riferimento` AS clie_forn_persona_riferimento,\n";

                                    // Each amount becomes amount × paid / totale_da_pagare. The
                                    // paid value is SUM(sp.importo) for the group, else the
                                    // instalment's s.importo when no partial exists, else the
                                    // whole totale_da_pagare. Example: imponibile 1000,
                                    // totale_da_pagare 1220, a partial of 610 gives
                                    // 1000/100×610×100/1220 = 500. When totale_da_pagare is 0, the
                                    // division yields NULL in MySQL.
                                    if (f_data_riferimento != 0 && solo_pagate.isSelected()) {
                                        sql += "\n     IFNULL(t.imponibile, 0) / 100 * IFNULL(SUM(sp.importo), IFNULL(s.importo, IFNULL(t.totale_da_pagare,0))) * 100 / IFNULL(t.totale_da_pagare,0) AS test_fatt_A_totale_imponibile,\n"
                                                + "     IFNULL(t.totale_imponibile_ritenuta,0) / 100 * IFNULL(SUM(sp.importo), IFNULL(s.importo, IFNULL(t.totale_da_pagare,0))) * 100 / IFNULL(t.totale_da_pagare,0) as totale_imponibile_ritenuta,\n"
                                                + "     IFNULL(t.iva,0) / 100 * IFNULL(SUM(sp.importo), IFNULL(s.importo, IFNULL(t.totale_da_pagare,0))) * 100 / IFNULL(t.totale_da_pagare,0) AS test_fatt_A_totale_iva,\n"
                                                + "     (IFNULL(t.imponibile, 0) + IFNULL(t.iva,0)) / 100 * IFNULL(SUM(sp.importo), IFNULL(s.importo, IFNULL(t.totale_da_pagare,0))) * 100 / IFNULL(t.totale_da_pagare,0) as Totale,\n"
                                                + "     (IFNULL(t.imponibile, 0) + IFNULL(t.iva,0) - IFNULL(t.totale_ritenuta,0)) / 100 * IFNULL(SUM(sp.importo), IFNULL(s.importo, IFNULL(t.totale_da_pagare,0))) * 100 / IFNULL(t.totale_da_pagare,0) as Netto,\n"
                                                + "     IFNULL(t.totale_ritenuta,0) / 100 * IFNULL(SUM(sp.importo), IFNULL(s.importo, IFNULL(t.totale_da_pagare,0))) * 100 / IFNULL(t.totale_da_pagare,0) AS test_fatt_A_totale_ritenuta,\n"
                                                + sqlRivalsaField
                                                + "     (IFNULL(t.imponibile, 0) - IFNULL(t.totale_imponibile_ritenuta,0)) / 100 * IFNULL(SUM(sp.importo), IFNULL(s.importo, IFNULL(t.totale_da_pagare,0))) * 100 / IFNULL(t.totale_da_pagare, 0) as totale_rimborsi\n";
                                    } else {
                                        // Without paid-only, the full invoice figures are used;
                                        // nulls count as 0. Example: imponibile 1000, iva 220,
                                        // ritenuta 200 gives Totale 1220 and Netto 1020.
                                        sql += "\n     IFNULL(t.imponibile, 0) AS test_fatt_A_totale_imponibile,\n"
                                                + "     IFNULL(t.totale_imponibile_ritenuta, 0) as totale_imponibile_ritenuta,\n"
                                                + "     IFNULL(t.iva, 0) AS test_fatt_A_totale_iva,\n"
                                                + "     IFNULL(t.imponibile, 0) + IFNULL(t.iva, 0) as Totale,\n"
                                                + "     IFNULL(t.imponibile, 0) + IFNULL(t.iva, 0) - ifNull(t.`totale_ritenuta`,0) as Netto,\n"
                                                + "     IFNULL(t.`totale_ritenuta`,0) AS test_fatt_A_totale_ritenuta,\n"
                                                + sqlRivalsaField
                                                + "     (IFNULL(t.imponibile, 0) - IFNULL(t.totale_imponibile_ritenuta,0)) as totale_rimborsi\n";
                                    }
                                    // On the invoice-date basis the report shows data_doc while
                                    // the year filter uses t.data. The due-date basis shows the
                                    // earliest due date through MIN, and paid-only shows the
                                    // partial date or, when there is none, the due date.
                                    if (f_data_riferimento == 0) {
                                        sql += " ,t.data_doc as data\n";
                                    } else {
                                        if (!solo_pagate.isSelected()) {
                                            sql += " , MIN(s.data_scadenza) as data\n";
                                        } else {
                                            sql += " ,IFNULL(sp.data,s.data_scadenza) as data\n";
                                        }
                                    }

                                    // certificati_acq is joined on fornitore alone; the WHERE
                                    // below limits it to this supplier and year, so the single
                                    // certificate row does not multiply the invoice rows.
                                    sql += "\nFROM\n"
                                            + "     `test_fatt_acquisto` t INNER JOIN `certificati_acq` c ON t.`fornitore` = c.`fornitore`\n"
                                            + "     INNER JOIN `clie_forn` clie_forn ON c.`fornitore` = clie_forn.`codice`\n";

                                    if (f_data_riferimento == 0) {
                                        if (!solo_pagate.isSelected()) {
                                            sql += "     join scadenze s on " + joinscadenze + " and documento_tipo = 'FR'\n";
                                        } else {
                                            sql += "     join scadenze s on " + joinscadenze + " and documento_tipo = 'FR' and (s.pagata = 'S' or s.pagata = 'P') \n";
                                        }
                                    } else {
                                        if (!solo_pagate.isSelected()) {
                                            sql += "     join scadenze s on " + joinscadenze + " and documento_tipo = 'FR'\n";
                                        } else {
                                            sql += "     join scadenze s on " + joinscadenze + " and documento_tipo = 'FR' and (s.pagata = 'S' or s.pagata = 'P') \n";
                                            sql += "     left join scadenze_parziali sp on sp.id_scadenza = s.id ";
                                        }
                                    }

                                    /* stampa_rivalsa */
                                    String sqlWhereRivalsa = "";
                                    if (stampa_rivalsa.isSelected()) {
                                        sqlWhereRivalsa = "OR (t.`totaleRivalsa`!= 0 AND NOT ISNULL(t.`totaleRivalsa`))";
                                    }
                                    sql += "     ,`dati_azienda`, dati_azienda_ritenute dar\n";
                                    // Repeats the counterparty query's withholding-or-rivalsa test
                                    // so the detail lines cover the same invoices that put this
                                    // supplier on the list.
                                    sql += "WHERE\n"
                                            + "     c.fornitore = " + cli_for + "\n"
                                            + " AND c.anno = " + anno + "\n"
                                            + " AND ((t.totale_ritenuta != 0 AND NOT ISNULL(t.totale_ritenuta)) "+sqlWhereRivalsa+")\n";


                                    // group by t.id gives one line per invoice. In paid-only mode,
                                    // grouping also by s.id and sp.id gives one line per
                                    // instalment or partial payment, which is why the amounts
                                    // above are scaled by that single line's payment.
                                    if (f_data_riferimento == 0) {
                                        sql += " AND year(t.data) = " + anno + "\n";
                                        sql += " group by t.id ORDER BY t.`numero` ASC";                                        
                                    } else {
                                        if (!solo_pagate.isSelected()) {
                                            sql += " AND year(s.data_scadenza) = " + anno + " \n";
                                            sql += " group by t.id ORDER BY t.`numero` ASC";
                                        } else {
                                            sql += " AND year(IFNULL(sp.data, s.data_scadenza)) = " + anno + " and (s.pagata = 'S' or s.pagata = 'P')\n";
                                            sql += " group by t.id, s.id, sp.id ORDER BY t.`numero`, sp.data ASC";
                                        }
                                    }
                                } else {
                                    // Adds the issuer's data from dati_azienda and the
                                    // representative's data from dati_azienda_ritenute (dar) to
                                    // the customer and invoice fields. piva_emit reads 'P.Iva: X -
                                    // Cod. Fisc.: Y' when both values are set, 'Cod. Fisc.: Y'
                                    // with only the fiscal code, 'P.Iva :X' with only the VAT
                                    // number, and empty otherwise.
                                    sql = "SELECT\n"
                                            + "     certificati.`id` AS certificati_id\n"
                                            + "     , certificati.`cliente` AS certificati_cliente\n" // Utilizzato per memorizzare l'ID del cliente al quale appartengono i dati.
                                            + "     , certificati.`anno` AS certificati_anno\n" // Utilizzato per memorizzare l'anno al quale si riferiscono i dati.
                                            + "     , clie_forn.`localita` AS clie_forn_localita\n"
                                            + "     , clie_forn.`ragione_sociale` AS clie_forn_ragione_sociale\n"
                                            + "     , clie_forn.`piva_cfiscale` AS clie_forn_piva_cfiscale\n"
                                            + "     , clie_forn.`luogoNascita` AS clie_forn_luogoNascita\n"
                                            + "     , clie_forn.`cfiscale` AS clie_forn_cfiscale\n"
                                            + "     , clie_forn.`indirizzo` AS clie_forn_indirizzo\n"
                                            + "     , CAST(CONCAT(t.`serie`,t.`numero`,\" - \", DATE_FORMAT(t.`data`, '%d/%m/%y') ) as char(200)) as numeroFattura\n"
                                            + "     , clie_forn.`dataNascita` AS clie_forn_dataNascita\n"
                                            + "     , clie_forn.`localita` AS clie_forn_localita\n"
                                            + "     , clie_forn.`persona_riferimento` AS clie_forn_persona_riferimento\n"
                                            + "     , dati_azienda.`ragione_sociale` AS ragione_sociale_emit\n"
                                            + "     , dati_azienda.`indirizzo` AS indirizzo_emit\n"
                                            + "     , if(dati_azienda.`cfiscale` != '', "
                                            + "if(dati_azienda.`piva` != \"\", CONCAT(\"P.Iva: \", dati_azienda.`piva`, \" - \",  \"Cod. Fisc.: \", dati_azienda.`cfiscale`), CONCAT(\"Cod. Fisc.: \", dati_azienda.`cfiscale`)), "
                                            + "if(dati_azienda.`piva` != '', CONCAT(\"P.Iva :\", dati_azienda.`piva`), '')) AS piva_emit\n"
                                            + "     , dar.nome as r_nome\n"
                                            + "     , dar.indirizzo as r_indirizzo\n"
                                            + "     , dar.cap as r_cap\n"
                                            + "     , dar.localita as r_localita\n"
                                            + "     , dar.provincia as r_provincia\n"
                                            + "     , dar.nato_a as r_nato_a\n"
                                            + "     , dar.nato_il as r_nato_il\n"
                                            + "     , t.serie\n"
                                            + "     , t.numero\n"
                                            + "     , clie_forn.cap AS clie_forn_cap\n"
                                            + "     , clie_forn.`provincia` AS clie_forn_prov\n";


                                    // righe di dettaglio
                                    if (f_data_riferimento != 0 && solo_pagate.isSelected()) {

                                        /* stampa_rivalsa */
                                        String sqlRivalsaField = "";
                                        // Uses the same pro-rating as the other amounts.
                                        // Unchecked, both rivalsa columns are the constant 0, so
                                        // the report always finds them.
                                        if (stampa_rivalsa.isSelected()) {
                                            sqlRivalsaField = "     , t.`totaleRivalsa` / 100 * "
                                                    + "IFNULL(SUM(sp.importo), IFNULL(s.importo, IFNULL(t.totale_da_pagare,0))) * 100 / t.totale_da_pagare AS t_totale_rivalsa\n"
                                                    + "     , 1 as stampa_rivalsa\n";
                                        } else {
                                            sqlRivalsaField = "     , 0 AS t_totale_rivalsa\n"
                                                    + "     , 0 as stampa_rivalsa\n";
                                        }
                                        // totale_non_imp is totale − totale_iva −
                                        // totale_imponibile; for example 1220 − 220 − 1000 = 0.
                                        // totale_non_soggetto sums the imponibile of lines flagged
                                        // flag_ritenuta 'N' and is NULL when the invoice has none.
                                        // Every value is scaled by paid / totale_da_pagare as in
                                        // the purchase query.
                                        sql += "     , t.`totale` / 100 * IFNULL(SUM(sp.importo), IFNULL(s.importo, IFNULL(t.totale_da_pagare,0))) * 100 / t.totale_da_pagare AS test_fatt_totale\n"
                                                + "     , t.`totaleRivalsa` / 100 * IFNULL(SUM(sp.importo), IFNULL(s.importo, IFNULL(t.totale_da_pagare,0))) * 100 / t.totale_da_pagare AS t_totale\n"
                                                + "     , t.`totale_imponibile` / 100 * IFNULL(SUM(sp.importo), IFNULL(s.importo, IFNULL(t.totale_da_pagare,0))) * 100 / t.totale_da_pagare AS t_totale_imponibile\n"
                                                + "     , (t.`totale` - t.`totale_iva` - t.`totale_imponibile`) / 100 * IFNULL(SUM(sp.importo),IFNULL(s.importo, IFNULL(t.totale_da_pagare,0))) * 100 / t.totale_da_pagare as totale_non_imp\n"
                                                + "     , t.`totale_iva` / 100 * IFNULL(SUM(sp.importo), IFNULL(s.importo, IFNULL(t.totale_da_pagare,0))) * 100 / t.totale_da_pagare AS t_totale_iva\n"
                                                + "     , (t.`totale` + t.`totale_iva`) / 100 * IFNULL(SUM(sp.importo), IFNULL(s.importo, IFNULL(t.totale_da_pagare,0))) * 100 / t.totale_da_pagare as Totale\n"
                                                + "     , (Totale - IFNULL(t.`totale_ritenuta`,0)) / 100 * IFNULL(SUM(sp.importo), IFNULL(s.importo, IFNULL(t.totale_da_pagare,0))) * 100 / t.totale_da_pagare as Netto\n"
                                                + sqlRivalsaField
                                                + "     , IFNULL(t.`totale_ritenuta`,0) / 100 * IFNULL(SUM(sp.importo), IFNULL(s.importo, IFNULL(t.totale_da_pagare,0))) * 100 / t.totale_da_pagare AS t_totale_ritenuta\n"
                                                + "     , (select sum(totale_imponibile) from righ_fatt where id_padre = t.id and flag_ritenuta = 'N') / 100 * IFNULL(SUM(sp.importo), IFNULL(s.importo, IFNULL(t.totale_da_pagare,0))) * 100 / t.totale_da_pagare as totale_non_soggetto \n"
                                                + "     , IFNULL(t.totale_imponibile_ritenuta,0) / 100 * IFNULL(SUM(sp.importo), IFNULL(s.importo, IFNULL(t.totale_da_pagare,0))) * 100 / t.totale_da_pagare as totale_imponibile_ritenuta\n";
                                    } else {
                                        /* stampa_rivalsa */
                                        String sqlRivalsaField = "";
                                        if (stampa_rivalsa.isSelected()) {
                                            sqlRivalsaField = "     , t.`totaleRivalsa` AS t_totale_rivalsa\n"
                                                    + "     , 1 as stampa_rivalsa\n";
                                        } else {
                                            sqlRivalsaField = "     , 0 AS t_totale_rivalsa\n"
                                                    + "     , 0 as stampa_rivalsa\n";
                                        }
                                        // Without paid-only, the invoice figures are returned
                                        // unscaled, one line per invoice.
                                        sql += "     , t.`totale` AS test_fatt_totale\n"
                                                + "     , t.`totaleRivalsa`  AS t_totale\n"
                                                + "     , t.`totale_imponibile` AS t_totale_imponibile\n"
                                                + "     , (t.`totale` - t.`totale_iva` - t.`totale_imponibile`) as totale_non_imp\n"
                                                + "     , t.`totale_iva` AS t_totale_iva\n"
                                                + "     , (t.`totale` + t.`totale_iva`) as Totale\n"
                                                + "     , (Totale - IFNULL(t.`totale_ritenuta`, 0)) as Netto\n"
                                                + sqlRivalsaField
                                                + "     , IFNULL(t.`totale_ritenuta`,0) AS t_totale_ritenuta\n"
                                                + "     , (select sum(totale_imponibile) from righ_fatt where id_padre = t.id and flag_ritenuta = 'N') as totale_non_soggetto \n"
                                                + "     , IFNULL(t.totale_imponibile_ritenuta,0) as totale_imponibile_ritenuta\n";
                                    }
                                    // For sales, the invoice-date basis shows t.data, the same
                                    // column that the year filter tests.
                                    if (f_data_riferimento == 0) {
                                        sql += " , t.data as data\n";
                                    } else {
                                        if (!solo_pagate.isSelected()) {
                                            sql += " , MIN(s.data_scadenza) as data\n";
                                        } else {
                                            sql += " , IFNULL(sp.data,s.data_scadenza) as data\n";
                                        }
                                    }
                                    
                                    // certificati is joined on cliente; the WHERE then limits it
                                    // to this customer and year.
                                    sql += "\nFROM\n"
                                            + "     `test_fatt` t INNER JOIN `certificati` certificati ON t.`cliente` = certificati.`cliente`\n"
                                            + "     INNER JOIN `clie_forn` clie_forn ON certificati.`cliente` = clie_forn.`codice`\n";

                                    if (f_data_riferimento == 0) {
                                        if (!solo_pagate.isSelected()) {
                                            sql += "     join scadenze s on " + joinscadenze + " and documento_tipo = 'FA'\n";
                                        } else {
                                            sql += "     join scadenze s on " + joinscadenze + " and documento_tipo = 'FA' and (s.pagata = 'S' or s.pagata = 'P') \n";
                                        }
                                    } else {
                                        if (!solo_pagate.isSelected()) {
                                            sql += "     join scadenze s on " + joinscadenze + " and documento_tipo = 'FA'\n";
                                        } else {
                                            sql += "     join scadenze s on " + joinscadenze + " and documento_tipo = 'FA' and (s.pagata = 'S' or s.pagata = 'P') \n";
                                            sql += "     left join scadenze_parziali sp on sp.id_scadenza = s.id ";
                                        }
                                    }

                                    /* stampa_rivalsa */
                                    String sqlWhereRivalsa = "";
                                    if (stampa_rivalsa.isSelected()) {
                                        sqlWhereRivalsa = "OR (t.`totaleRivalsa`!= 0 AND NOT ISNULL(t.`totaleRivalsa`))";
                                    }
                                    sql += "     ,`dati_azienda`, dati_azienda_ritenute dar\n";
                                    // Repeats the tipo_fattura and withholding-or-rivalsa tests of
                                    // the customer list so that every listed customer gets the
                                    // same invoices here.
                                    sql += "WHERE\n t.tipo_fattura != 6 \n AND certificati.`cliente` = " + cli_for + "\n"
                                            + " AND certificati.`anno` = " + anno + "\n"
                                            + " AND (t.`totale_ritenuta`!= 0 AND NOT ISNULL(t.`totale_ritenuta`)"+sqlWhereRivalsa+")\n";
                                    
                                    // Groups the same way as the purchase query: one line per
                                    // invoice, or one line per instalment or partial payment in
                                    // paid-only mode.
                                    if (f_data_riferimento == 0) {
                                        sql += " AND year(t.data) = " + anno + "\n";
                                        sql += " group by t.id ORDER BY t.`numero` ASC";
                                    } else {
                                        if (!solo_pagate.isSelected()) {
                                            sql += " AND year(s.data_scadenza) = " + anno + " \n";
                                            sql += " group by t.id ORDER BY t.`numero` ASC";
                                        } else {
                                            sql += " AND year(IFNULL(sp.data, s.data_scadenza)) = " + anno + " and (s.pagata = 'S' or s.pagata = 'P')\n";
                                            sql += " group by t.id, s.id, sp.id ORDER BY t.`numero`, sp.data ASC";
                                        }
                                    }
                                }

                                System.out.println("sql = " + sql);
                                // The finished detail query goes to the report as parameter q, and
                                // the report is filled on the shared connection.
                                paramsced.put("q", sql);
                                JasperPrint print = JasperManager.fillReport(repced, paramsced, gestioneFatture.Db.getConn());
                                JRPdfExporter exporter = new JRPdfExporter();


                                // Example: for the sales side, a given anno and ragione_sociale X
                                // give main.wd + Ritenute_vendite/Certificazione_<anno>_<X
                                // normalized by FileUtils>.pdf.
                                String output = main.wd
                                        + (tipo == Tipo.ACQUISTO ? "Ritenute_acquisti" : "Ritenute_vendite")
                                        + "/" + "Certificazione_" + anno
                                        + "_" + FileUtils.normalizeFileName(clienti.getString("ragione_sociale")) + ".pdf";

                                File f = new File(output);
                                // An existing file is deleted first; if the delete fails the
                                // message is shown but the export is still attempted. Two
                                // counterparties whose names normalize to the same text share one
                                // path, and the later one replaces the earlier.
                                if (f.exists() && !f.delete()) {
                                    SwingUtils.showErrorMessage(main.getPadreFrame(), "Impossibile sovrascrivere il file '" + f.getName() + "'");
                                }
                                f = null;

                                //fine costruzione per dettaglio certificati
                                exporter.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, output);
                                exporter.setParameter(JRExporterParameter.JASPER_PRINT, print);
                                // An export failure is shown to the user; the loop continues with
                                // the next counterparty.
                                try {
                                    exporter.exportReport();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    SwingUtils.showExceptionMessage(frmGeneraPdfAnno.this, e);
                                }

                            }
                            // Closes the statement of the counterparty query, which stayed open
                            // for the whole loop.
                            clienti.getStatement().close();

                            dialog.setVisible(false);

                            // Opens the output folder once every counterparty has been processed.
                            SwingUtils.open(new File(main.wd + (tipo == Tipo.ACQUISTO ? "Ritenute_acquisti" : "Ritenute_vendite")));

                        } catch (Exception e) {
                            // Any error from the queries, the report fill or the counterparty
                            // cursor ends the loop here; PDFs already written stay on disk.
                            e.printStackTrace();
                            dialog.setVisible(false);
                            SwingUtils.showExceptionMessage(frmGeneraPdfAnno.this, e);
                        }
                        return null;
                    }
                };

                // Starts the worker and returns at once, so the event thread is free while the
                // PDFs are produced.
                w.start();

            } catch (Exception e) {
                // Catches failures while showing the dialog or creating the worker.
                SwingUtils.showExceptionMessage(frmGeneraPdfAnno.this, e);
                e.printStackTrace();
            }

        } catch (Exception e) {
            // Catches the year parse and the counterparty query; nothing has been started at this
            // point.
            SwingUtils.showExceptionMessage(frmGeneraPdfAnno.this, e);
            e.printStackTrace();
        }

    }//GEN-LAST:event_jButton1ActionPerformed

    private void data_riferimentoActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_data_riferimentoActionPerformed
        // Applies the current type again, which only resets the title; the selected index is read
        // when the button runs.
        setTipo(tipo);
    }//GEN-LAST:event_data_riferimentoActionPerformed

    /**
     * Does nothing; the checkbox is read directly when the button runs and again inside the
     * worker.
     */
    private void stampa_rivalsaActionPerformed(ActionEvent evt) {
    }

    String rep() {
        // Returns the template name without extension; the worker appends .jrxml and prefixes
        // Reports.DIR_REPORTS.
        return (tipo == Tipo.ACQUISTO ? "certificazione_imposta_acq" : "certificazione_imposta2");
    }

    String clieforn() {
        // Returns the counterparty column used in the certificate table queries and in the insert.
        return (tipo == Tipo.ACQUISTO ? "fornitore" : "cliente");
    }

    String tabcert() {
        // Returns the certificate table that is cleared, numbered and filled for the year.
        return (tipo == Tipo.ACQUISTO ? "certificati_acq" : "certificati");
    }

    String tipodocscad() {
        // Returns the documento_tipo code that matches the literals used in the scadenze joins: FR
        // for purchases and FA for sales.
        return (tipo == Tipo.ACQUISTO ? "FR" : "FA");
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JComboBox data_riferimento;
    private javax.swing.JButton jButton1;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel4;
    private JCheckBox solo_pagate;
    private JCheckBox stampa_rivalsa;
    private javax.swing.JTextField texAnno;
    // End of variables declaration//GEN-END:variables

    public static void main(String args[]) {
        // A standalone launch never calls setTipo, so the frame runs on the sales side.
        java.awt.EventQueue.invokeLater(new Runnable() {

            public void run() {
                new frmGeneraPdfAnno().setVisible(true);
            }
        });
    }
}
