// Stand-in of the host program's data-bound combo box: it keeps the column it is bound to.
package tnxbeans;

import javax.swing.JComboBox;

public class tnxComboField extends JComboBox {

    public String dbNomeCampo;
    public String dbTipoCampo;

    public void setDbNomeCampo(String dbNomeCampo) {
        this.dbNomeCampo = dbNomeCampo;
    }

    public void setDbTipoCampo(String dbTipoCampo) {
        this.dbTipoCampo = dbTipoCampo;
    }
}
