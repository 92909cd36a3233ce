// Stand-in of the host program's data-bound panel.
package tnxbeans;

import javax.swing.JPanel;

public class tnxDbPanel extends JPanel {
}
