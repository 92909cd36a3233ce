package zalviren;

import gestioneFatture.Db;

import java.util.Map;

/**
 * The issuing company's data printed on the ritenute certificates, from dati_azienda.
 */
public class frmSelClienteCertificatoRitenute {

    /**
     * Name, address and town, VAT number / fiscal code, one a line.
     */
    public static String intestazione() throws Exception {
        Map az = azienda();
        String piva = s(az.get("piva"));
        String cfiscale = s(az.get("cfiscale"));
        // " - " only when both are present: piva "123" alone gives "P.Iva: 123".
        String fiscale = (piva.isEmpty() ? "" : "P.Iva: " + piva) + (piva.isEmpty() || cfiscale.isEmpty() ? "" : " - ")
                + (cfiscale.isEmpty() ? "" : "Cod. Fisc.: " + cfiscale);
        // Empty fields still give both lines and the " - ".
        return s(az.get("ragione_sociale")) + "\n" + s(az.get("indirizzo")) + " - " + s(az.get("localita")) + "\n" + fiscale;
    }

    public static String localita() throws Exception {
        return s(azienda().get("localita"));
    }

    private static Map azienda() throws Exception {
        // Throws IndexOutOfBoundsException when dati_azienda is empty; with several rows the first
        // one returned is used, in no fixed order.
        return DbUtils.getListMap(Db.getConn(), "select ragione_sociale, indirizzo, localita, piva, cfiscale from dati_azienda").get(0);
    }

    private static String s(Object o) {
        return o == null ? "" : o.toString();
    }
}
