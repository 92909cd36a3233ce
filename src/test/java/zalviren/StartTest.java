/*
 * Checks what the plugin's start-up does to a fresh database: ritenuta types, company settings,
 * new tables and columns, a VAT code, regenerated purchase totals, a restart message and the two
 * menu entries. It then alters the data as an older database would have it and starts again,
 * expecting no message, the same change log and totals recomputed with ritenute and rivalse. A
 * second test opens the customer window and checks that its fields are bound to existing clie_forn
 * columns.
 */
package zalviren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JTextField;

import org.junit.Test;

public class StartTest {

    @Test
    public void startBringsTheDatabaseUpToDateOnce() throws Exception {
        Host.resetDb();
        Host.sql("insert into test_fatt_acquisto (id, serie, numero, anno, imponibile, iva) values (1, '', 1, 2025, 500, 110), (2, 'B', 1, 2025, 100, 0), (3, 'C', 1, 2025, 30000, 0);"
                + "insert into righ_fatt_acquisto (id_padre, totale_imponibile, totale_iva) values (1, 400, 88), (1, 100, 22), (2, 100, 0), (3, 30000, 0)");
        JFrame frame = Host.start();

        assertEquals("4.000,20.000", Host.query("select percentuale from tipi_ritenuta order by id"));
        assertEquals("1", Host.query("select id_azienda from dati_azienda_ritenute"));
        assertEquals("S N", Host.query("select concat(sottrai_rivalsa, ' ', totale_fattura_in_elenco) from dati_azienda"));
        String[][] added = {{"log_ritenute, certificati, certificati_acq, tipi_rivalsa", "*"},
            {"clie_forn", "rivalsa4pc, luogoNascita, dataNascita"},
            {"test_fatt", "rivalsaInpsTesto, rivalsaInpsPerc, rivalsa, totale_imponibile_ritenuta, percentuale_ritenuta"},
            {"test_fatt_acquisto", "ritenuta, rivalsaInpsPerc, rivalsaInpsTesto, totale_ritenuta, totale_da_pagare, totaleRivalsa, rivalsa,"
                + " totale_imponibile_ritenuta, percentuale_ritenuta"},
            {"righ_fatt", "flag_rivalsa, flag_anticipazioni"}, {"righ_fatt_acquisto", "flag_rivalsa, flag_anticipazioni"},
            {"righ_ddt", "flag_rivalsa"}, {"righ_ddt_acquisto", "flag_rivalsa"}, {"righ_ordi", "flag_rivalsa"}, {"righ_ordi_acquisto", "flag_rivalsa"}};
        for (String[] table : added) {
            // The select throws if a table or column is missing, and that fails the test.
            Host.query("select " + table[1] + " from " + table[0]);
        }
        assertEquals("Non Imponibile", Host.query("select descrizione_breve from codici_iva where codice = 'MIN'"));
        // regenerated with no ritenuta yet: imponibile + iva
        assertEquals("0.00000 610.00000 0.00000", Host.query("select concat_ws(' ', totale_ritenuta, totale_da_pagare, totaleRivalsa) from test_fatt_acquisto where id = 1"));
        assertTrue(Host.messages(), Host.messages().contains("Devi riavviare"));
        assertNotNull(Host.button(frame, "Certificati fatture di vendita"));
        assertNotNull(Host.button(frame, "Certificati fatture di acquisto"));

        // an older database: its invoices got a ritenuta and a rivalsa before the regeneration ran
        String log = Host.query("select group_concat(id) from log_ritenute");
        Host.sql("update test_fatt_acquisto set ritenuta = 2, rivalsaInpsPerc = 2 where id = 1;"
                + "update test_fatt_acquisto set ritenuta = 1, rivalsaInpsPerc = null where id = 2;"
                + "update test_fatt_acquisto set rivalsaInpsPerc = 4 where id = 3;"
                + "delete from log_ritenute where id in (23, 29)");
        Host.start();
        assertEquals("", Host.messages());
        assertEquals(log, Host.query("select group_concat(id) from log_ritenute"));
        // With the ids 1 → 4% and 2 → 20% checked above, invoice 1 gets ritenuta 500 × 20% = 100
        // and rivalsa 500 × 2% = 10, so 500 + 110 + 10 − 100 = 520 is due. Invoice 2 gets 100 × 4%
        // = 4, so 96 is due. Invoice 3 has rivalsa 30000 × 4% = 1200, so 31200 is due.
        assertEquals("100.00000 520.00000 10.00000,4.00000 96.00000 0.00000,0.00000 31200.00000 1200.00000",
                Host.query("select concat_ws(' ', totale_ritenuta, totale_da_pagare, totaleRivalsa) from test_fatt_acquisto order by id"));
    }

    @Test
    public void customerWindowShowsTheFieldsBoundToClieFornColumns() throws Exception {
        Host.resetDb();
        JFrame frame = Host.start();
        Host.click(frame, "Clienti / Fornitori");
        JInternalFrame window = Host.all(frame, JInternalFrame.class).get(0);
        // Combo boxes come first, then text fields, which fixes the order of the expected column
        // list.
        List<JComponent> fields = new ArrayList<JComponent>(Host.all(window, JComboBox.class));
        fields.addAll(Host.all(window, JTextField.class));
        String columns = "";
        for (JComponent field : fields) {
            assertTrue(field.isShowing());
            // getField throws if a field's class has no public dbNomeCampo.
            columns += (columns.isEmpty() ? "" : ", ") + field.getClass().getField("dbNomeCampo").get(field);
        }
        assertEquals("ritenuta, luogoNascita, dataNascita", columns);
        // Fails if any bound column is missing from clie_forn.
        Host.query("select " + columns + " from clie_forn");
    }
}
