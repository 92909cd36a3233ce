/*
 * End-to-end tests of the certificate windows. invoices() resets the database and starts the host
 * once for the whole class, then inserts four counterparties, four sales invoices and one purchase
 * invoice, with their rows, due dates and partial payments. Each test drives a window through
 * salva: it clears earlier certificates and PDFs, fills the form on the Swing thread, waits for
 * the progress dialog to go away and returns the folders written. The tests check the certificati
 * tables through Host.query and the first page of each PDF through its text extractor.
 */
package zalviren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.util.Arrays;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

public class CertificatiTest {

    static JFrame frame;
    /**
     * salva deletes this folder before each run, so only that run's certificates are listed here.
     */
    static File vendite = new File("target/wd/Ritenute_vendite");

    @BeforeClass
    public static void invoices() throws Exception {
        Host.resetDb();
        frame = Host.start();
        // Rossi Mario has invoices 1 and 4: imponibili 1000 + 2000 = 3000 and ritenute 200 + 400 =
        // 600, which the totals checks below expect. Invoice 4's due date is marked 'P' and its
        // 2040 is paid as 1020 in 2025 and 1020 in 2026.
        Host.sql("insert into clie_forn (codice, ragione_sociale, cfiscale, luogoNascita, dataNascita)"
                + " values (1, 'Rossi Mario', 'RSSMRA80A01H501U', 'Roma', '1980-01-01'), (2, 'Bianchi Srl', '', null, null), (3, 'Verdi Anna', '', null, null), (4, 'Neri Luca', '', null, null);"
                // 1: ritenuta, paid; 2: rivalsa only, unpaid; 3: tipo_fattura 6; 4: ritenuta, paid half in 2025 and half in 2026
                + "insert into test_fatt (id, serie, numero, anno, data, cliente, tipo_fattura, totale_imponibile, totale_iva, totale, totale_ritenuta, totaleRivalsa, totale_da_pagare) values"
                + " (1, '', 1, 2025, '2025-03-10', 1, 1, 1000, 220, 1220, 200, 0, 1020), (2, '', 2, 2025, '2025-06-10', 2, 1, 500, 110, 650, 0, 40, 650),"
                + " (3, '', 3, 2025, '2025-07-01', 3, 6, 300, 0, 300, 60, 0, 240), (4, '', 4, 2025, '2025-11-20', 1, 1, 2000, 440, 2440, 400, 0, 2040);"
                + "insert into righ_fatt (id_padre, totale_imponibile, flag_ritenuta) values (1, 1000, 'S'), (2, 500, 'N'), (3, 300, 'S'), (4, 2000, 'S');"
                + "insert into test_fatt_acquisto (id, serie, numero, anno, data, fornitore, numero_doc, data_doc, imponibile, iva, ritenuta, totale_ritenuta, totaleRivalsa, totale_da_pagare)"
                + " values (1, '', 1, 2025, '2025-05-06', 4, '7', '2025-05-05', 500, 110, 1, 16, 0, 594);"
                + "insert into righ_fatt_acquisto (id_padre, totale_imponibile, totale_iva, flag_ritenuta) values (1, 400, 88, 'S'), (1, 100, 22, 'N');"
                + "insert into scadenze (id, id_doc, documento_tipo, data_scadenza, importo, pagata) values (1, 1, 'FA', '2025-04-10', 1020, 'S'),"
                + " (2, 2, 'FA', '2025-07-10', 650, 'N'), (3, 3, 'FA', '2025-08-01', 240, 'S'), (4, 4, 'FA', '2025-12-20', 2040, 'P'), (5, 1, 'FR', '2025-06-05', 594, 'S');"
                + "insert into scadenze_parziali (id_scadenza, data, importo) values (4, '2025-12-15', 1020), (4, '2026-01-15', 1020)");
    }

    /** Fills the window of that menu entry, presses Salva Certificati and waits for the worker. */
    static String salva(String entry, final String anno, final int dataRiferimento, final boolean soloPagate, final boolean rivalsa) throws Exception {
        Host.sql("delete from certificati; delete from certificati_acq");
        // Every folder under target/wd is emptied and removed, one level deep, so the list
        // returned at the end names only folders this run created.
        for (File dir : new File("target/wd").listFiles()) {
            for (File pdf : dir.listFiles()) {
                pdf.delete();
            }
            dir.delete();
        }
        Host.click(frame, entry);
        // Taking the first internal frame works only because it is the only one: each salva
        // disposes its window at the end.
        final JInternalFrame window = Host.all(frame, JInternalFrame.class).get(0);
        // Components are changed and clicked on the event thread. doClick only starts the save, so
        // the loop below waits for the report dialog.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                Host.all(window, JTextField.class).get(0).setText(anno);
                Host.all(window, JComboBox.class).get(0).setSelectedIndex(dataRiferimento);
                Host.button(window, "solo le fatture/scadenze effettivamente pagate").setSelected(soloPagate);
                Host.button(window, "Stampa Rivalsa").setSelected(rivalsa);
                Host.button(window, "Salva Certificati").doClick();
            }
        });
        // Polls every 200 ms for up to 120 s. If the progress dialog is not showing, for example
        // after an error, the loop ends at once.
        for (long end = System.currentTimeMillis() + 120000; progressShowing() && System.currentTimeMillis() < end; ) {
            Thread.sleep(200);
        }
        window.dispose();
        String[] files = new File("target/wd").list();
        Arrays.sort(files);
        // Sorted and comma-joined folder names; an empty string when nothing was written, as the
        // anno test expects.
        return String.join(",", files);
    }

    static boolean progressShowing() {
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && w instanceof Dialog && ((Dialog) w).getTitle().equals("Compilazione report")) {
                return true;
            }
        }
        return false;
    }

    static String pdf(String dir, String name) throws Exception {
        // Only 2025 certificates are read. The file name carries the counterparty's
        // ragione_sociale.
        PdfReader pdf = new PdfReader("target/wd/" + dir + "/Certificazione_2025_" + name + ".pdf");
        return new PdfTextExtractor(pdf).getTextFromPage(1);
    }

    @Test
    public void venditeOneCertificatePerClient() throws Exception {
        assertEquals("Ritenute_vendite", salva("Certificati fatture di vendita", "2025", 1, false, true));
        // Client 3 gets no certificate (its invoice has tipo_fattura 6). Client 2 has rivalsa 40
        // but no ritenuta, and gets one only because Stampa Rivalsa is on.
        assertEquals("1:1,2:2", Host.query("select concat(cliente, ':', id) from certificati where anno = 2025 order by id"));
        assertEquals("[Certificazione_2025_Bianchi Srl.pdf, Certificazione_2025_Rossi Mario.pdf]", Arrays.toString(sorted(vendite.list())));
        String rossi = pdf("Ritenute_vendite", "Rossi Mario");
        assertTrue(rossi, rossi.contains("Studio Esempio") && rossi.contains("n. 1 - anno 2025") && rossi.contains("RSSMRA80A01H501U"));
        assertTrue(rossi, rossi.contains("1 - 10/03/25 10/04/2025 1") && rossi.contains("4 - 20/11/25 20/12/2025 2"));
        assertTrue(rossi, rossi.contains("Totali 3") && rossi.contains("600") && rossi.contains("Firenze, "));
        assertTrue(pdf("Ritenute_vendite", "Bianchi Srl").contains("40"));
    }

    @Test
    public void acquistiOneCertificatePerSupplier() throws Exception {
        assertEquals("Ritenute_acquisti", salva("Certificati fatture di acquisto", "2025", 0, false, true));
        assertEquals("4:1", Host.query("select concat(fornitore, ':', id) from certificati_acq where anno = 2025"));
        // Only the flag 'S' row counts: 400 of the invoice's 500.
        assertEquals("400.00000", Host.query("select totale_imponibile_ritenuta from test_fatt_acquisto"));
        String neri = pdf("Ritenute_acquisti", "Neri Luca");
        assertTrue(neri, neri.contains("Neri Luca") && neri.contains("7 - 05/05/25 05/05/2025 500") && neri.contains("16"));
    }

    @Test
    public void senzaRivalsaOnlyCounterpartiesWithRitenuta() throws Exception {
        salva("Certificati fatture di vendita", "2025", 1, false, false);
        // With rivalsa off, Bianchi Srl drops out and only Rossi Mario's certificate is written.
        assertEquals("1:1", Host.query("select concat(cliente, ':', id) from certificati where anno = 2025"));
        assertEquals("[Certificazione_2025_Rossi Mario.pdf]", Arrays.toString(vendite.list()));
    }

    @Test
    public void soloPagateByPaymentDateOneLinePerPaymentScaled() throws Exception {
        // With soloPagate, Bianchi's unpaid invoice drops out. Invoice 4 counts only its 1020 paid
        // in 2025, half of 2040. So Rossi's imponibile is 1000 + 2000 / 2 = 2000, hence "Totali
        // 2".
        salva("Certificati fatture di vendita", "2025", 1, true, true);
        assertEquals("1:1", Host.query("select concat(cliente, ':', id) from certificati where anno = 2025"));
        String rossi = pdf("Ritenute_vendite", "Rossi Mario");
        // invoice 4: half of it paid on 15/12/2025
        assertTrue(rossi, rossi.contains("4 - 20/11/25 15/12/2025 1") && !rossi.contains("15/01/2026") && rossi.contains("Totali 2"));
    }

    @Test
    public void annoNotANumberShowsTheErrorAndCreatesNothing() throws Exception {
        // A year that is not a number must show a NumberFormatException message and write neither
        // rows nor folders.
        assertEquals("", salva("Certificati fatture di vendita", "duemila", 1, false, true));
        assertTrue(Host.messages(), Host.messages().contains("NumberFormatException"));
        assertEquals("0", Host.query("select count(*) from certificati"));
    }

    static String[] sorted(String[] names) {
        // Sorts the array in place and returns it, since File.list gives names in no fixed order.
        Arrays.sort(names);
        return names;
    }
}
