// Stand-in of the host program's data-bound combo box: it keeps the column it is bound to.
package tnxbeans;

import javax.swing.JComboBox;

public class tnxComboField extends JComboBox {

    public String dbNomeCampo;

    public void setDbNomeCampo(String dbNomeCampo) {
        this.dbNomeCampo = dbNomeCampo;
    }

    /** The column's type matters only to the real host's loading and saving. */
    public void setDbTipoCampo(String dbTipoCampo) {
    }
}
