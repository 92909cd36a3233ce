// Stand-in of the host program's data-bound text field: it keeps the column it is bound to.
package tnxbeans;

import javax.swing.JTextField;

public class tnxTextField extends JTextField {

    public String dbNomeCampo;

    public void setDbNomeCampo(String dbNomeCampo) {
        this.dbNomeCampo = dbNomeCampo;
    }

    /** The column's type matters only to the real host's loading and saving. */
    public void setDbTipoCampo(String dbTipoCampo) {
    }
}
