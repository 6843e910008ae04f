import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Drives the real windows of DatabaseEditor on temporary SQLite files, as a user would. */
public class DatabaseEditorTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    String db;

    @Before public void setUp() throws Exception {
        db = newDb("create table t(name text, n integer)",
                   "insert into t values('a',1),('b',null),('cé',3)",
                   "create view v as select name from t",
                   "create index ti on t(n)",
                   "create trigger tr after delete on t begin select 1; end");
    }

    @After public void tearDown() throws Exception {
        edt(() -> { for (Window w : Window.getWindows()) w.dispose(); });
        DatabaseEditor.dbCharset = DatabaseEditor.fileCharset = StandardCharsets.UTF_8;
        DatabaseEditor.currentDirectory = ".";
    }

    // ---- helpers

    interface Step { void run() throws Exception; }

    /** Runs step on the event dispatch thread, as the program's own actions run. */
    static void edt(Step step) throws Exception {
        Throwable[] thrown = {null};
        SwingUtilities.invokeAndWait(() -> {
            try { step.run(); } catch (Throwable t) { thrown[0] = t; }
        });
        if (thrown[0] instanceof Exception) throw (Exception)thrown[0];
        if (thrown[0] != null) throw (Error)thrown[0];
    }

    String newDb(String... sql) throws Exception {
        String path = tmp.newFile().getPath();
        exec(path, sql);
        return path;
    }

    static void exec(String path, String... sql) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + path);
             Statement s = c.createStatement()) {
            for (String q : sql) s.execute(q);
        }
    }

    /** The rows of a query, each row's columns joined with '|'. */
    static List<String> rows(String path, String sql) throws Exception {
        List<String> out = new ArrayList<>();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + path);
             Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                StringBuilder b = new StringBuilder();
                for (int i = 1; i <= n; i++) b.append(i > 1 ? "|" : "").append(rs.getString(i));
                out.add(b.toString());
            }
        }
        return out;
    }

    static <T extends Component> List<T> all(Container c, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Component k : c.getComponents()) {
            if (type.isInstance(k)) out.add(type.cast(k));
            if (k instanceof Container) out.addAll(all((Container)k, type));
        }
        return out;
    }

    /** The button (or check box) whose text, without HTML tags, is text. */
    static AbstractButton button(Container c, String text) {
        for (AbstractButton b : all(c, AbstractButton.class))
            if (b.getText().replaceAll("<[^>]*>", "").equals(text)) return b;
        throw new AssertionError("no button " + text);
    }

    /** The newest showing frame titled title, or null. */
    static Frame frame(String title) {
        Frame found = null;
        for (Frame f : Frame.getFrames())
            if (f.isShowing() && f.getTitle().equals(title)) found = f;
        return found;
    }

    static int count(String title) {
        int n = 0;
        for (Frame f : Frame.getFrames())
            if (f.isShowing() && f.getTitle().equals(title)) n++;
        return n;
    }

    /** Opens the main window on path, as the start does, and returns it. */
    static DatabaseEditor open(String path) {
        DatabaseEditor.makeTableList(path);
        return (DatabaseEditor)frame(path);
    }

    static List<String> names(JList<?> list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getModel().getSize(); i++) out.add(list.getModel().getElementAt(i).toString());
        return out;
    }

    static void click(Component c, Rectangle r, int button) {
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                r.x + r.width / 2, r.y + r.height / 2, 1, button == MouseEvent.BUTTON3, button));
    }

    /** Clicks the list entry shown as name. */
    static void clickEntry(DatabaseEditor w, String name, int button) {
        int i = names(w.list).indexOf(name);
        click(w.list, w.list.getCellBounds(i, i), button);
    }

    /** Answers the next file dialog with file. */
    static void answer(File file) {
        Timer timer = new Timer(50, null);
        timer.addActionListener(e -> {
            for (Window w : Window.getWindows())
                if (w.isShowing() && w instanceof JDialog)
                    for (JFileChooser fc : all((JDialog)w, JFileChooser.class)) {
                        timer.stop();
                        fc.setSelectedFile(file);
                        fc.approveSelection();
                        return;
                    }
        });
        timer.start();
    }

    // ---- one test a job

    @Test public void startShowsTablesAndViews() throws Exception {
        DatabaseEditor.main(new String[]{db});
        edt(() -> {
            DatabaseEditor w = (DatabaseEditor)frame(db);
            assertNotNull(w);
            assertEquals(Arrays.asList("t", "v"), names(w.list));
        });
    }
}
