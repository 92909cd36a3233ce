// Stand-in of the host program's SwingUtils. Messages are shown in dialogs that don't block the
// caller; open() prints the folder where this machine can't open it.
package it.tnx.commons;

import java.awt.Component;
import java.awt.Desktop;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class SwingUtils {

    public static void showInfoMessage(Component parent, String msg) {
        show(parent, msg, "Informazione", JOptionPane.INFORMATION_MESSAGE);
    }

    public static void showErrorMessage(Component parent, String msg) {
        show(parent, msg, "Errore", JOptionPane.ERROR_MESSAGE);
    }

    public static void showExceptionMessage(Component parent, Exception e) {
        show(parent, e.toString(), "Errore", JOptionPane.ERROR_MESSAGE);
    }

    private static void show(Component parent, String msg, String title, int type) {
        System.out.println(title + ": " + msg);
        JDialog dialog = new JOptionPane(msg, type).createDialog(parent, title);
        dialog.setModal(false);
        dialog.setVisible(true);
    }

    public static void open(File file) {
        try {
            Desktop.getDesktop().open(file);
        } catch (Exception e) {
            System.out.println("apri: " + file.getAbsolutePath());
        }
    }
}
