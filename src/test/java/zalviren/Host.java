/*
 * resetDb must run first: it sets the connection that sql and query use, and recreates the test
 * database from stubs/schema.sql. start disposes every window and runs the host through a new
 * URLClassLoader whose parent is the platform loader, so the host's and the plugin's classes,
 * statics included, load afresh. It returns the host's main frame. all, button and click find
 * Swing components by type or text, and messages reads the dialogs on screen.
 */
package zalviren;

import gestioneFatture.IniFile;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Test helper: resets the test database to the host's schema, and starts the stand-in host with
 * the plugin as a new program run (a class loader of its own, so no static state is carried over).
 */
class Host {

    static final String INI = "src/test/resources/test.ini";
    static IniFile ini;
    static Connection db;

    static void resetDb() throws Exception {
        ini = new IniFile(INI);
        String url = ini.getValue("db", "url");
        String name = url.replaceAll(".*/([^?]*).*", "$1");
        // The appended option assumes the URL already has a '?' part. It lets one execute run
        // several ';'-separated statements, which resetDb and the tests rely on.
        db = DriverManager.getConnection(url + "&allowMultiQueries=true", ini.getValue("db", "user"), ini.getValue("db", "password"));
        // The database must already exist, because drop database has no if exists.
        sql("drop database " + name + "; create database " + name + "; use " + name + ";"
                + new String(Files.readAllBytes(Paths.get("stubs/schema.sql"))));
    }

    static void sql(String sql) throws Exception {
        try (Statement st = db.createStatement()) {
            st.execute(sql);
        }
    }

    /** The first column of each row, comma separated. */
    static String query(String sql) throws Exception {
        List<String> values = new ArrayList<>();
        try (Statement st = db.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                values.add(rs.getString(1));
            }
        }
        return String.join(",", values);
    }

    static JFrame start() throws Exception {
        for (Window w : Window.getWindows()) {
            w.dispose();
        }
        List<URL> classpath = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            classpath.add(new File(entry).toURI().toURL());
        }
        final ClassLoader loader = new URLClassLoader(classpath.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
        // DriverManager hands out only drivers visible to the caller's class loader, so the driver
        // is loaded again in this run's loader.
        Class.forName("org.mariadb.jdbc.Driver", true, loader); // registers the driver of this run
        // for the libraries that load classes through it (commons-logging)
        Thread.currentThread().setContextClassLoader(loader);
        // Swing listeners run on the event thread, so it needs the same context loader.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                Thread.currentThread().setContextClassLoader(loader);
            }
        });
        Class<?> main = loader.loadClass("gestioneFatture.main");
        // The cast passes the array as the single String[] argument instead of spreading it as
        // varargs.
        main.getMethod("main", String[].class).invoke(null, (Object) new String[] {INI});
        return (JFrame) main.getMethod("getPadreFrame").invoke(null);
    }

    /** The messages of the message dialogs on screen. */
    static String messages() {
        String messages = "";
        for (Window w : Window.getWindows()) {
            // Only windows on screen count, so disposed dialogs are ignored.
            for (JOptionPane pane : w.isShowing() ? all(w, JOptionPane.class) : new ArrayList<JOptionPane>()) {
                messages += pane.getMessage() + "\n";
            }
        }
        return messages;
    }

    /** The components of that type inside c, menu entries included. */
    static <T> List<T> all(Container c, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : c instanceof JFrame ? new Component[] {((JFrame) c).getRootPane()} : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            // A JMenu's entries sit in its popup menu, not among its children, so the search goes
            // there instead.
            found.addAll(all(child instanceof JMenu ? ((JMenu) child).getPopupMenu() : (Container) child, type));
        }
        return found;
    }

    static AbstractButton button(Container c, String text) {
        for (AbstractButton button : all(c, AbstractButton.class)) {
            // Returns the first exact text match in traversal order, or null when there is none.
            if (button.getText().equals(text)) {
                return button;
            }
        }
        return null;
    }

    static void click(Container frame, String text) throws Exception {
        final AbstractButton button = button(frame, text);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                button.doClick();
            }
        });
    }
}
