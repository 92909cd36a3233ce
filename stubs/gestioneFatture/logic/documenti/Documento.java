// Stand-in of the host program's document: loads a purchase invoice's rows and computes its
// ritenuta, rivalsa and amount due from them.
package gestioneFatture.logic.documenti;

import gestioneFatture.Db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Documento {

    private double imponibile;
    private double iva;
    private int ritenuta;
    private double rivalsa_inps_perc;
    private double totale_ritenuta;
    private double totale_rivalsa;
    private double totale_da_pagare;

    /** Reads the rows of the purchase invoice serie/numero/anno. */
    public void load(Db db, int numero, String serie, int anno, String tipo) throws SQLException {
        try (PreparedStatement ps = Db.getConn().prepareStatement("select sum(r.totale_imponibile), sum(r.totale_iva)"
                + " from test_fatt_acquisto t join righ_fatt_acquisto r on r.id_padre = t.id where t.serie = ? and t.numero = ? and t.anno = ?")) {
            ps.setString(1, serie);
            ps.setInt(2, numero);
            ps.setInt(3, anno);
            ResultSet rs = ps.executeQuery();
            rs.next();
            imponibile = rs.getDouble(1);
            iva = rs.getDouble(2);
        }
    }

    /** id of a tipi_ritenuta row, 0 for none. */
    public void setRitenuta(int ritenuta) {
        this.ritenuta = ritenuta;
    }

    public void setRivalsa_inps_perc(double rivalsa_inps_perc) {
        this.rivalsa_inps_perc = rivalsa_inps_perc;
    }

    public void calcolaTotali() throws SQLException {
        double percentuale = 0;
        try (PreparedStatement ps = Db.getConn().prepareStatement("select percentuale from tipi_ritenuta where id = ?")) {
            ps.setInt(1, ritenuta);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                percentuale = rs.getDouble(1);
            }
        }
        totale_rivalsa = imponibile * rivalsa_inps_perc / 100;
        totale_ritenuta = imponibile * percentuale / 100;
        totale_da_pagare = imponibile + iva + totale_rivalsa - totale_ritenuta;
    }

    public double getTotale_ritenuta() {
        return totale_ritenuta;
    }

    public double getTotale_rivalsa() {
        return totale_rivalsa;
    }

    public double getTotale_da_pagare() {
        return totale_da_pagare;
    }
}
