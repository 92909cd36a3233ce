// Stand-in of the host program's "report in progress" dialog; not modal.
package gestioneFatture;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class JDialogCompilazioneReport extends JDialog {

    public JDialogCompilazioneReport() {
        super(main.getPadreFrame(), "Compilazione report");
        add(new JLabel("Compilazione report in corso...", SwingConstants.CENTER));
        setSize(300, 100);
    }
}
