/*
 * Exercises DatabaseEditor end to end. It builds small SQLite files through JDBC, opens the
 * program's own windows and works them with button presses, list, cell and header clicks, and key
 * presses, run on the event dispatch thread. Tests find windows by their titles through frame and
 * frames, and find controls by their visible text through button or by type through all. Results
 * are checked both in the Swing models and by querying the file again with rows. File dialogs are
 * answered by a timer started before the button that opens them, and only the drag test moves the
 * real mouse, through a Robot. tearDown disposes every window and resets the static charsets and
 * directory so that no test inherits another's state.
 */
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.TransferHandler;
import javax.swing.table.JTableHeader;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Drives the real windows of DatabaseEditor on temporary SQLite files, as a user would. */
public class DatabaseEditorTest {

    /**
     * The rule gives each test a fresh folder that is deleted afterwards, so databases and output
     * files never carry over from one test to the next.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Path of the database built in setUp; it is also the title of its main window, which
     * frame(db) lookups rely on.
     */
    String db;

    /**
     * The table holds a null and a non-ASCII value, and the view, index and trigger give the list
     * and the schema windows one object of each kind to show.
     */
    @Before public void setUp() throws Exception {
        db = newDb("create table t(name text, n integer)",
                   "insert into t values('a',1),('b',null),('cé',3)",
                   "create view v as select name from t",
                   "create index ti on t(n)",
                   "create trigger tr after delete on t begin select 1; end");
    }

    @After public void tearDown() throws Exception {
        // Windows are disposed on the event thread so none is torn down while a Swing action still
        // uses it. The static fields are reset because they outlive a test in the same JVM, and
        // characterSets changes both charsets through main.
        edt(() -> { for (Window w : Window.getWindows()) w.dispose(); });
        DatabaseEditor.dbCharset = DatabaseEditor.fileCharset = StandardCharsets.UTF_8;
        DatabaseEditor.currentDirectory = ".";
    }

    // ---- helpers

    interface Step { void run() throws Exception; }

    /** Runs step on the event dispatch thread, as the program's own actions run. */
    static void edt(Step step) throws Exception {
        // A one-element array carries the failure out of the lambda. Catching inside the runnable
        // keeps invokeAndWait from wrapping it in InvocationTargetException, so assertion errors
        // reach JUnit unchanged.
        Throwable[] thrown = {null};
        SwingUtilities.invokeAndWait(() -> {
            try { step.run(); } catch (Throwable t) { thrown[0] = t; }
        });
        // Exceptions are rethrown as they are, and anything else is cast to Error, which covers
        // the AssertionError of a failed check.
        if (thrown[0] instanceof Exception) throw (Exception)thrown[0];
        if (thrown[0] != null) throw (Error)thrown[0];
    }

    String newDb(String... sql) throws Exception {
        // With no statements, as in dumpAndRestore, the new temp file stays empty, and SQLite
        // opens an empty file as an empty database.
        String path = tmp.newFile().getPath();
        exec(path, sql);
        return path;
    }

    static void exec(String path, String... sql) throws Exception {
        // Each call opens its own connection, closed by try-with-resources, so the changes are on
        // disk before the program reads the file. Statements run in order, and the first one that
        // fails stops the rest.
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
            // The column count comes from the metadata, so any query works. getString gives Java
            // null for SQL NULL, and StringBuilder.append writes that as null, so row ('b', NULL)
            // becomes b|null.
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
        // Walks the tree depth first, adding each parent before its children. Tests that take
        // get(0) of text fields, labels or areas rely on this layout order.
        for (Component k : c.getComponents()) {
            if (type.isInstance(k)) out.add(type.cast(k));
            if (k instanceof Container) out.addAll(all((Container)k, type));
        }
        return out;
    }

    /** The button (or check box) whose text, without HTML tags, is text. */
    static AbstractButton button(Container c, String text) {
        // Tags are stripped so that HTML button text still matches its plain text. The first match
        // in tree order wins, and if nothing matches the test fails with the missing text in the
        // message.
        for (AbstractButton b : all(c, AbstractButton.class))
            if (b.getText().replaceAll("<[^>]*>", "").equals(text)) return b;
        throw new AssertionError("no button " + text);
    }

    /** The showing frames titled title, oldest first. */
    static List<Frame> frames(String title) {
        List<Frame> out = new ArrayList<>();
        // isShowing leaves out frames that are hidden or disposed but still listed by getFrames,
        // so a closed window no longer counts.
        for (Frame f : Frame.getFrames())
            if (f.isShowing() && f.getTitle().equals(title)) out.add(f);
        return out;
    }

    /** The newest showing frame titled title, or null. */
    static Frame frame(String title) {
        List<Frame> found = frames(title);
        // Taking the last match means that when a second window opens with the same title, as when
        // main runs twice, the test gets the new one.
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /** Opens the main window on path, as the start does, and returns it. */
    static DatabaseEditor open(String path) {
        // The cast assumes the frame titled with the path is the main window; if none opened,
        // frame returns null and the test fails on first use.
        DatabaseEditor.makeTableList(path);
        return (DatabaseEditor)frame(path);
    }

    static List<String> names(JList<?> list) {
        List<String> out = new ArrayList<>();
        // Compares each model element's toString, not the rendered text.
        for (int i = 0; i < list.getModel().getSize(); i++) out.add(list.getModel().getElementAt(i).toString());
        return out;
    }

    static void click(Component c, Rectangle r, int button) {
        // Sends a single MOUSE_CLICKED, with no press or release, to the centre of r with a click
        // count of 1. The popup-trigger flag is true only for the right button.
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                r.x + r.width / 2, r.y + r.height / 2, 1, button == MouseEvent.BUTTON3, button));
    }

    /** Clicks the list entry shown as name. */
    static void clickEntry(DatabaseEditor w, String name, int button) {
        // If name is absent, indexOf gives -1, getCellBounds returns null and click throws a
        // NullPointerException instead of clicking somewhere else.
        int i = names(w.list).indexOf(name);
        click(w.list, w.list.getCellBounds(i, i), button);
    }

    /** Answers the next file dialog with file. */
    static void answer(File file) {
        // The timer must be started before the button is pressed, because the modal file dialog
        // blocks the caller. Its ticks still run in the dialog's event loop, checking every 50 ms
        // for a showing JDialog that holds a JFileChooser.
        Timer timer = new Timer(50, null);
        timer.addActionListener(e -> {
            for (Window w : Window.getWindows())
                if (w.isShowing() && w instanceof JDialog)
                    for (JFileChooser fc : all((JDialog)w, JFileChooser.class)) {
                        // Stopping the timer first means each call answers exactly one dialog.
                        // approveSelection closes the chooser as if OK were pressed with file
                        // chosen.
                        timer.stop();
                        fc.setSelectedFile(file);
                        fc.approveSelection();
                        return;
                    }
        });
        timer.start();
    }

    /** Left-clicks the list entry name and returns the table window it opens. */
    static DatabaseEditor.Table table(DatabaseEditor w, String name) {
        // The table window's title is the schema-qualified name, so entry t opens main.t.
        clickEntry(w, name, MouseEvent.BUTTON1);
        return (DatabaseEditor.Table)frame("main." + name);
    }

    /** Right-clicks a cell and returns the edit window it opens, titled title. */
    static DatabaseEditor.EditWindow cell(DatabaseEditor.Table t, int row, int col, String title) {
        // A right click on a cell opens its edit window. Callers pass the title because it depends
        // on the table, the column and the row, as in main.t.name[1] for the first row of t.
        click(t.table, t.table.getCellRect(row, col, true), MouseEvent.BUTTON3);
        return (DatabaseEditor.EditWindow)frame(title);
    }

    static DatabaseEditor.EditWindow commandWindow(DatabaseEditor w) {
        button(w, "Open Command Window").doClick();
        return (DatabaseEditor.EditWindow)frame("SQL Command Window");
    }

    static void select(DatabaseEditor.Table t, int row, int col) {
        // With both flags false, any earlier selection is replaced by this one cell, as a plain
        // click would do.
        t.table.changeSelection(row, col, false, false);
    }

    /** Selects each row's first cell in turn and presses Fill Column. */
    static void fill(DatabaseEditor.Table t, int... rows) {
        // Each press starts from the values in the column at that moment, so fills made earlier in
        // the loop can feed later ones.
        for (int r : rows) {
            select(t, r, 0);
            button(t, "Fill Column").doClick();
        }
    }

    static List<String> column(JTable g, int c) {
        List<String> out = new ArrayList<>();
        // String.valueOf turns a null cell into the text null, which fillColumnFromTwoValues
        // compares against.
        for (int r = 0; r < g.getRowCount(); r++) out.add(String.valueOf(g.getValueAt(r, c)));
        return out;
    }

    static Color background(JTable g, int r, int c, boolean selected) {
        // Asks the renderer for the component it would paint, with hasFocus false, so the colours
        // of the selected and unselected states can be checked without painting.
        return g.getCellRenderer(r, c).getTableCellRendererComponent(g, g.getValueAt(r, c), selected, false, r, c)
                .getBackground();
    }

    static void key(Component c, int code) {
        // Sends only KEY_PRESSED with Ctrl held, with no typed or released event; undoAndRedo
        // relies on this being enough to fire Ctrl+Z and Ctrl+Y.
        c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
                InputEvent.CTRL_DOWN_MASK, code, KeyEvent.CHAR_UNDEFINED));
    }

    static String read(File f) throws Exception {
        // Always decodes as UTF-8, the fileCharset value that tearDown sets; characterSets
        // compares raw bytes instead.
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** What step prints on standard error. */
    static String stderr(Step step) throws Exception {
        // The old stream is restored in finally, so a failing step still leaves System.err as it
        // was. The autoflush PrintStream pushes each println into the buffer at once.
        PrintStream old = System.err;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        System.setErr(new PrintStream(b, true));
        try { step.run(); } finally { System.setErr(old); }
        return b.toString();
    }

    /** Presses the mouse at from, moves it to to in steps and releases it there. */
    static void drag(Robot robot, Point from, Point to) {
        robot.mouseMove(from.x, from.y);
        // Waiting for idle before the press lets the move take effect first, so the press lands on
        // from.
        robot.waitForIdle();
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        // Twenty steps 30 ms apart give the drag gesture recognizer a run of motion events past
        // its threshold. For a drag from (0,0) to (100,40), step 5 is at (25,10) after integer
        // division.
        for (int i = 1; i <= 20; i++) {
            robot.mouseMove(from.x + (to.x - from.x) * i / 20, from.y + (to.y - from.y) * i / 20);
            robot.delay(30);
        }
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        robot.waitForIdle();
        // The last pause gives the drop and the table update time to finish before the test reads
        // the table.
        robot.delay(300);
    }

    static Point center(Component c, Rectangle r) {
        // Cell rectangles are relative to the component while Robot works in screen coordinates,
        // so the component's screen origin is added.
        Point p = c.getLocationOnScreen();
        return new Point(p.x + r.x + r.width / 2, p.y + r.y + r.height / 2);
    }

    // ---- one test a job

    @Test public void startShowsTablesAndViews() throws Exception {
        // Starts through main with the file as its argument. The list should show only the table
        // and the view, not the index or the trigger, and the view's entry at index 1 should be
        // painted with its own background.
        DatabaseEditor.main(new String[]{db});
        edt(() -> {
            DatabaseEditor w = (DatabaseEditor)frame(db);
            assertNotNull(w);
            assertEquals(asList("t", "v"), names(w.list));
            Component view = w.list.getCellRenderer().getListCellRendererComponent(w.list, w.list.getModel().getElementAt(1), 1, false, false);
            assertEquals(new Color(0xFFFFC0), view.getBackground());
        });
        // With no argument, main is expected to ask for a file through a dialog, so the answer is
        // queued first. Since the window can appear after main returns, the test polls up to 50
        // times, 100 ms apart, for a second frame titled db.
        answer(new File(db));
        DatabaseEditor.main(new String[0]);
        for (int i = 0; i < 50 && frames(db).size() < 2; i++) Thread.sleep(100);
        assertEquals(2, frames(db).size());
    }

    @Test public void refreshAndHiddenTables() throws Exception {
        edt(() -> {
            DatabaseEditor w = open(db);
            // The table is created outside the program, so it shows up only after Refresh reads
            // the schema again.
            exec(db, "create table u(x)");
            button(w, "Refresh").doClick();
            assertEquals(asList("t", "u", "v"), names(w.list));
            // The toggle's text flips between Show and Hide. In the show state internal tables
            // such as sqlite_master are listed, and toggling back restores the plain list.
            AbstractButton hidden = button(w, "Show Hidden Tables");
            hidden.doClick();
            assertEquals("Hide Hidden Tables", hidden.getText());
            assertTrue(names(w.list).contains("sqlite_master"));
            hidden.doClick();
            assertEquals(asList("t", "u", "v"), names(w.list));
        });
    }

    @Test public void openTable() throws Exception {
        edt(() -> {
            DatabaseEditor w = open(db);
            DatabaseEditor.Table t = table(w, "t");
            assertEquals(asList("a", "b", "cé"), column(t.table, 0));
            // Clicking the same entry again must not open a second main.t window.
            clickEntry(w, "t", MouseEvent.BUTTON1);
            assertEquals(1, frames("main.t").size());
            // A right click on the view opens both a table window titled v and a search window for
            // it.
            clickEntry(w, "v", MouseEvent.BUTTON3);
            assertEquals(asList("a", "b", "cé"), column(((DatabaseEditor.Table)frame("v")).table, 0));
            assertNotNull(frame("Searching table: v"));
        });
    }

    @Test public void editAndWriteBack() throws Exception {
        edt(() -> {
            DatabaseEditor.Table t = table(open(db), "t");
            select(t, 0, 0);
            // The cell editor is left open holding z, and Update Selected is expected to write
            // that pending edit too.
            t.table.editCellAt(0, 0);
            ((JTextField)t.table.getEditorComponent()).setText("z");
            // setValueAt marks a cell as changed: pink when unselected and red when selected. An
            // unchanged null cell shows gray.
            t.table.setValueAt("4", 2, 1);
            assertEquals(Color.pink, background(t.table, 2, 1, false));
            assertEquals(Color.red, background(t.table, 2, 1, true));
            assertEquals(Color.gray, background(t.table, 1, 1, false));
            // Update Selected writes only the selected cell of row 0, so the file keeps 3 for cé
            // until Update Table writes the rest.
            button(t, "Update Selected").doClick();
            assertEquals(asList("z|1", "b|null", "cé|3"), rows(db, "select * from t"));
            assertNotEquals(Color.pink, background(t.table, 0, 0, false));
            button(t, "Update Table").doClick();
            assertNotEquals(Color.pink, background(t.table, 2, 1, false));
            assertEquals(asList("z|1", "b|null", "cé|4"), rows(db, "select * from t"));
            // The trigger makes any update that sets n to 9 fail. The test expects that row to
            // stay changed and pink while the other row's change still reaches the file; the error
            // text printed during the update is captured by stderr rather than shown.
            exec(db, "create trigger no9 before update on t when new.n = 9 begin select raise(abort, 'no 9'); end");
            t.table.setValueAt("9", 0, 1);
            t.table.setValueAt("y", 1, 0);
            stderr(() -> button(t, "Update Table").doClick());
            assertEquals(asList("z|1", "y|null", "cé|4"), rows(db, "select * from t"));
            assertEquals("9", t.table.getValueAt(0, 1));
            assertEquals(Color.pink, background(t.table, 0, 1, false));
        });
    }

    @Test public void addRow() throws Exception {
        // Column b has a default of 7 that the new row takes from the database.
        exec(db, "create table d(a, b default 7)");
        edt(() -> {
            DatabaseEditor.Table t = table(open(db), "d");
            button(t, "Add Row").doClick();
            t.table.setValueAt("x", 0, 0);
            button(t, "Update Table").doClick();
            assertEquals(asList("1|x|7"), rows(db, "select rowid, * from d"));
            // After the write, the row shown in the window holds the default 7, which was never
            // typed, so the row was read back from the database.
            assertEquals(asList("x", "7"), asList(t.table.getValueAt(0, 0), t.table.getValueAt(0, 1)));
        });
    }

    @Test public void deleteRow() throws Exception {
        edt(() -> {
            DatabaseEditor.Table t = table(open(db), "t");
            select(t, 1, 1);
            // Any cell of the row selects it for deletion, and row b leaves both the file and the
            // model.
            button(t, "Delete Selected Row").doClick();
            assertEquals(asList("a", "cé"), rows(db, "select name from t"));
            assertEquals(asList("a", "cé"), column(t.table, 0));
        });
    }

    @Test public void makeNull() throws Exception {
        edt(() -> {
            DatabaseEditor.Table t = table(open(db), "t");
            select(t, 0, 0);
            // Make NULL changes only the model, so the file keeps a until Update Selected writes
            // the NULL, which rows then prints as null.
            button(t, "Make NULL").doClick();
            assertNull(t.table.getValueAt(0, 0));
            assertEquals(asList("a"), rows(db, "select name from t where rowid = 1"));
            button(t, "Update Selected").doClick();
            assertEquals(asList("null"), rows(db, "select name from t where rowid = 1"));
        });
    }

    @Test public void revert() throws Exception {
        edt(() -> {
            DatabaseEditor.Table t = table(open(db), "t");
            t.table.setValueAt("x", 0, 0);
            t.table.setValueAt("y", 1, 0);
            select(t, 0, 0);
            // Revert Selected restores only the selected cell and leaves row 1's y. Revert Table
            // then restores every changed cell.
            button(t, "Revert Selected").doClick();
            assertEquals(asList("a", "y", "cé"), column(t.table, 0));
            button(t, "Revert Table").doClick();
            assertEquals(asList("a", "b", "cé"), column(t.table, 0));
        });
    }

    @Test public void fillColumn() throws Exception {
        // Fill Column is pressed at rows 0, 4 and 7. The expected result continues A1 and A3 with
        // a step of 2 into the nulls as A5 and A7, and repeats X and Y into the nulls after them.
        exec(db, "create table f(s)", "insert into f values('A1'),('A3'),(null),(null),('X'),(null),('Y'),(null)");
        edt(() -> {
            DatabaseEditor.Table t = table(open(db), "f");
            fill(t, 0, 4, 7);
            assertEquals(asList("A1", "A3", "A5", "A7", "X", "X", "Y", "Y"), column(t.table, 0));
        });
    }

    @Test public void cellEditWindow() throws Exception {
        edt(() -> {
            DatabaseEditor.Table t = table(open(db), "t");
            Rectangle last = t.table.getCellRect(2, 0, true);
            // A right click just below the last row, where there is no cell, comes first to check
            // that a click there is tolerated before a real cell is clicked.
            click(t.table, new Rectangle(last.x, last.y + last.height, last.width, last.height), MouseEvent.BUTTON3);
            DatabaseEditor.EditWindow e = cell(t, 0, 0, "main.t.name[1]");
            assertEquals("a", e.textArea.getText());
            // Editing turns the area pink, and Update copies the text into the table cell and
            // turns the area white again.
            e.textArea.append("b");
            assertEquals(Color.pink, e.textArea.getBackground());
            button(e, "Update").doClick();
            assertEquals("ab", t.table.getValueAt(0, 0));
            assertEquals(Color.white, e.textArea.getBackground());
            // Opening the same cell again must reuse the open window rather than create a second.
            cell(t, 0, 0, "main.t.name[1]");
            assertEquals(1, frames("main.t.name[1]").size());
            button(e, "Open in Command Window").doClick();
            assertEquals("ab", ((DatabaseEditor.EditWindow)frame("Data Command Window")).textArea.getText());
            // Disposing the table window is expected to close its cell windows too. This is
            // checked in a later event-thread turn, after the dispose has been processed.
            t.dispose();
        });
        edt(() -> assertNull(frame("main.t.name[1]")));
    }

    @Test public void findAndReplace() throws Exception {
        edt(() -> {
            DatabaseEditor.EditWindow cw = commandWindow(open(db));
            JTextArea text = cw.textArea;
            text.setText("Hello hello\tX");
            text.select(0, 0);
            // A right click in the command window's text area opens the Find - Replace window.
            click(text, new Rectangle(2, 2, 1, 1), MouseEvent.BUTTON3);
            DatabaseEditor.FindReplace f = (DatabaseEditor.FindReplace)frame("Find - Replace");
            // HELLO finds Hello at the start, so the search ignores case at first. Replace/Find
            // then replaces the match and selects the next hello at index 4.
            f.findField.setText("HELLO");
            button(f, "Find:").doClick();
            assertEquals("Hello", text.getSelectedText());
            f.replaceField.setText("Bye");
            button(f, "Replace/Find:").doClick();
            assertEquals("Bye hello\tX", text.getText());
            assertEquals(4, text.getSelectionStart());
            // Replace changes the current match only, and after that HELLO is no longer found.
            button(f, "Replace:").doClick();
            assertEquals("Bye Bye\tX", text.getText());
            button(f, "Find:").doClick();
            assertEquals("not found", f.status.getText());
            // Ignore Case toggles case matching on, so bye no longer matches Bye.
            button(f, "Ignore Case").doClick();
            f.findField.setText("bye");
            button(f, "Find:").doClick();
            assertEquals("not found", f.status.getText());
            // Find Funny stops at the tab at index 7 and reports its code in hex.
            button(f, "Find Funny").doClick();
            assertEquals("Hex Character = 9", f.status.getText());
            assertEquals(7, text.getSelectionStart());
        });
    }

    @Test public void searchColumn() throws Exception {
        edt(() -> {
            DatabaseEditor.Table t = table(open(db), "t");
            JTableHeader header = t.table.getTableHeader();
            // A right click on a header opens a search window preset to that column.
            click(header, header.getHeaderRect(0), MouseEvent.BUTTON3);
            DatabaseEditor.Search s = (DatabaseEditor.Search)frame("Searching table: main.t");
            assertEquals("name", s.columnField.getSelectedItem());
            // Find is expected to ignore case, opening the edit window of b in row 2 and copying
            // the find and replace texts into the Find - Replace window.
            s.findField.setText("B");
            s.replaceField.setText("x");
            button(s, "Find:").doClick();
            assertEquals("b", ((DatabaseEditor.EditWindow)frame("main.t.name[2]")).textArea.getText());
            DatabaseEditor.FindReplace f = (DatabaseEditor.FindReplace)frame("Find - Replace");
            assertEquals(asList("B", "x"), asList(f.findField.getText(), f.replaceField.getText()));
            button(s, "Find:").doClick();
            assertEquals("not found", s.status.getText());
            // Find Funny moves on to é in row 3, reports its code e9 and opens that cell's window.
            button(s, "Find Funny").doClick();
            assertEquals("Hex Character = e9", s.status.getText());
            assertNotNull(frame("main.t.name[3]"));
            s.replaceField.setText("AB");
            // To Hex replaces the text with each character's code in hex, joined by |, and From
            // Hex turns that back into the text.
            button(s, "To Hex:").doClick();
            assertEquals("41|42", s.replaceField.getText());
            button(s, "From Hex:").doClick();
            assertEquals("AB", s.replaceField.getText());
        });
    }

    @Test public void dragAndDrop() throws Exception {
        File file = tmp.newFile("dropped.txt");
        Point[] p = new Point[4];
        DatabaseEditor.Table[] t = {null};
        edt(() -> {
            t[0] = table(open(db), "t");
            // Fixed positions put the source frame above the table window, so both are on screen
            // and the drags are short.
            t[0].setLocation(300, 400);
            JLabel label = new JLabel("file");
            // When dragged, the label exports its one file as a javaFileListFlavor list, so a drop
            // onto the table receives a File.
            label.setTransferHandler(new TransferHandler() {
                public int getSourceActions(JComponent c) { return COPY; }
                protected Transferable createTransferable(JComponent c) {
                    return new Transferable() {
                        public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[]{DataFlavor.javaFileListFlavor}; }
                        public boolean isDataFlavorSupported(DataFlavor f) { return DataFlavor.javaFileListFlavor.equals(f); }
                        public Object getTransferData(DataFlavor f) { return asList(file); }
                    };
                }
            });
            label.addMouseMotionListener(new MouseMotionAdapter() {
                public void mouseDragged(MouseEvent e) { label.getTransferHandler().exportAsDrag(label, e, TransferHandler.COPY); }
            });
            JFrame source = new JFrame("source");
            source.add(label);
            source.setBounds(300, 100, 150, 80);
            source.setVisible(true);
        });
        // Robot works on real screen output, so the test waits for the windows to be shown and
        // settled before reading positions.
        Robot robot = new Robot();
        robot.waitForIdle();
        robot.delay(500);
        edt(() -> {
            JTable g = t[0].table;
            // The positions are read on the event thread, but the drags run off it, because Robot
            // waits for events that the event thread must process.
            for (int r = 0; r < 3; r++) p[r] = center(g, g.getCellRect(r, 0, true));
            p[3] = center(frame("source"), new Rectangle(0, 0, 150, 80));
        });
        // Dragging cell a onto row 1 should copy a over b, and dropping the file onto row 2 should
        // put its name in place of cé.
        drag(robot, p[0], p[1]);
        drag(robot, p[3], p[2]);
        edt(() -> assertEquals(asList("a", "a", "dropped.txt"), column(t[0].table, 0)));
    }

    @Test public void schemaViews() throws Exception {
        edt(() -> {
            DatabaseEditor w = open(db);
            // Tables lists tables and views with their SQL in column 1. The expected view SQL has
            // CREATE VIEW in capitals and the rest as written in setUp.
            button(w, "Tables").doClick();
            JTable tables = ((DatabaseEditor.Table)frame("Tables and Views")).table;
            assertEquals(asList("t", "v"), column(tables, 0));
            assertEquals("CREATE VIEW v as select name from t", tables.getValueAt(1, 1));
            // Triggers and Indexes lists both kinds, with the names in column 1, ti before tr.
            button(w, "Triggers and Indexes").doClick();
            assertEquals(asList("ti", "tr"), column(((DatabaseEditor.Table)frame("Triggers")).table, 1));
        });
    }

    @Test public void commandWindow() throws Exception {
        File file = new File(tmp.getRoot(), "cmd.txt");
        edt(() -> {
            DatabaseEditor.EditWindow cw = commandWindow(open(db));
            JTextArea text = cw.textArea;
            JLabel status = all(cw, JLabel.class).get(0);
            // The script holds an insert, a comment containing a semicolon, a query and a bad
            // statement, so Select Next Command must not stop at the semicolon inside the comment.
            String script = "insert into t values('d',4);\n-- a; comment\nselect name from t where n = 4;\nbad sql;\n";
            text.setText(script);
            text.select(0, 0);
            button(cw, "Select Next Command").doClick();
            assertEquals("insert into t values('d',4);", text.getSelectedText());
            // The first label of the window reports an update count, Result Set Generated with a
            // result window, or the SQLite error message.
            button(cw, "Execute Selection").doClick();
            assertEquals("Update count = 1", status.getText());
            button(cw, "Select Next Command").doClick();
            button(cw, "Execute Selection").doClick();
            assertEquals("Result Set Generated", status.getText());
            assertEquals(asList("d"), column(((DatabaseEditor.Table)frame("SQL Command Result")).table, 0));
            button(cw, "Select Next Command").doClick();
            button(cw, "Execute Selection").doClick();
            assertTrue(status.getText(), status.getText().contains("syntax error"));
            // Write File and Read File each open a dialog, so each gets its own answer. After
            // reading, the title carries the file's path.
            answer(file);
            button(cw, "Write File").doClick();
            assertEquals(script, read(file));
            text.setText("");
            answer(file);
            button(cw, "Read File").doClick();
            assertEquals(script, text.getText());
            assertEquals("SQL Command Window - " + file, cw.getTitle());
        });
    }

    @Test public void exportResult() throws Exception {
        File file = new File(tmp.getRoot(), "out.txt");
        edt(() -> {
            DatabaseEditor.EditWindow cw = commandWindow(open(db));
            cw.textArea.setText("select name, n from t");
            button(cw, "Execute Selection").doClick();
            DatabaseEditor.Table r = (DatabaseEditor.Table)frame("SQL Command Result");
            // Row 2 of the result opens a window titled with [null]. Setting the text back to cé
            // leaves the area white, so the colour follows whether the text differs from the cell,
            // not whether it was typed in.
            DatabaseEditor.EditWindow e = cell(r, 2, 0, "SQL Command Result.name[null]");
            e.textArea.append("x");
            e.textArea.setText("cé");
            assertEquals(Color.white, e.textArea.getBackground());
            answer(file);
            button(r, "Browse").doClick();
            assertEquals(file.getPath(), all(r, JTextField.class).get(0).getText());
            List<JTextArea> areas = all(r, JTextArea.class);
            // In tree order the areas are the column separator, the row end and the text written
            // for NULL, giving lines such as a;1| and b;NULL|.
            areas.get(0).setText(";");
            areas.get(1).setText("|\n");
            areas.get(2).setText("NULL");
            button(r, "Write File:").doClick();
            assertEquals("a;1|\nb;NULL|\ncé;3|\n", read(file));
            // Escape Strings quotes every non-null value, numbers included, while NULL is still
            // written bare.
            button(r, "Escape Strings").doClick();
            button(r, "Write File:").doClick();
            assertEquals("'a';'1'|\n'b';NULL|\n'cé';'3'|\n", read(file));
        });
    }

    @Test public void dumpAndRestore() throws Exception {
        // The autoincrement table has a quote in one value and its last row deleted, so
        // sqlite_sequence holds 3 while two rows remain, and the restore must keep that 3.
        exec(db, "create table s(id integer primary key autoincrement, x)",
                 "insert into s(x) values('p'),('it''s'),('q')", "delete from s where id = 3");
        String copy = newDb();
        File file = new File(tmp.getRoot(), "dump.sql");
        edt(() -> {
            answer(file);
            button(open(db), "Write Database").doClick();
        });
        // A final comment with no newline is appended so the reader must reach the end of the file
        // while still inside a comment.
        Files.write(file.toPath(), "-- no newline after this comment".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        edt(() -> {
            answer(file);
            button(open(copy), "Read Database").doClick();
        });
        for (String q : new String[]{"select type, name, tbl_name, sql from sqlite_master order by name",
                                     "select * from t", "select * from s", "select * from sqlite_sequence"})
            assertEquals(rows(db, q), rows(copy, q));
        assertEquals(asList("s|3"), rows(copy, "select * from sqlite_sequence"));
    }

    @Test public void openAnotherDatabase() throws Exception {
        String other = newDb("create table o(x)");
        edt(() -> {
            DatabaseEditor w = open(db);
            table(w, "t");
            answer(new File(other));
            // Open Database opens a second main window for other. Disposing the first is expected
            // to close its main.t window as well, while the second window goes on working with
            // Refresh.
            button(w, "Open Database").doClick();
            assertEquals(asList("o"), names(((DatabaseEditor)frame(other)).list));
            w.dispose();
        });
        edt(() -> {
            assertNull(frame("main.t"));
            DatabaseEditor w2 = (DatabaseEditor)frame(other);
            exec(other, "create table p(y)");
            button(w2, "Refresh").doClick();
            assertEquals(asList("o", "p"), names(w2.list));
        });
    }

    @Test public void undoAndRedo() throws Exception {
        edt(() -> {
            JTextArea text = cell(table(open(db), "t"), 0, 0, "main.t.name[1]").textArea;
            // Each append is one undoable edit. The third Ctrl+Z has nothing left to undo and
            // leaves a, and Ctrl+Y brings back only b.
            text.append("b");
            text.append("c");
            key(text, KeyEvent.VK_Z);
            assertEquals("ab", text.getText());
            key(text, KeyEvent.VK_Z);
            key(text, KeyEvent.VK_Z);
            assertEquals("a", text.getText());
            key(text, KeyEvent.VK_Y);
            assertEquals("ab", text.getText());
        });
    }

    @Test public void printWrapsLines() throws Exception {
        edt(() -> {
            DatabaseEditor.EditWindow cw = commandWindow(open(db));
            // The 91-character line breaks at the space after the 70 a's, and the rest, space
            // included, follows the prefix. The 170 x's have no space, so they break at 80 and
            // then every 76 after the 4-character prefix, leaving 14. The empty line and the final
            // blank line give no output.
            String line = "a".repeat(70) + " " + "b".repeat(20);
            assertEquals("a".repeat(70) + "\n>>>> " + "b".repeat(20) + "\n"
                         + "x".repeat(80) + "\n>>>>" + "x".repeat(76) + "\n>>>>" + "x".repeat(14) + "\nshort\n",
                         cw.wrapLines(line + "\n" + "x".repeat(170) + "\nshort\n\n  ", 80, ">>>>"));
        });
    }

    @Test public void characterSets() throws Exception {
        exec(db, "create table c(s)", "insert into c values(x'e9')");
        File file = new File(tmp.getRoot(), "utf16.txt");
        // The first charset decodes database text, so the byte e9 reads as é under ISO-8859-1. The
        // second encodes written files, so Write File must produce Java's UTF-16 bytes, byte-order
        // mark included.
        DatabaseEditor.main(new String[]{db, "ISO-8859-1", "UTF-16"});
        edt(() -> {
            DatabaseEditor w = (DatabaseEditor)frame(db);
            assertEquals("é", table(w, "c").table.getValueAt(0, 0));
            DatabaseEditor.EditWindow cw = commandWindow(w);
            cw.textArea.setText("é");
            answer(file);
            button(cw, "Write File").doClick();
            assertArrayEquals("é".getBytes(StandardCharsets.UTF_16), Files.readAllBytes(file.toPath()));
        });
    }

    // ---- the rules the jobs rest on, and the mends

    @Test public void endOfSqlStatement() throws Exception {
        edt(() -> {
            DatabaseEditor w = open(db);
            // Semicolons inside a string, double quotes, brackets, backticks, a line comment and a
            // block comment must not end the statement. The result is the index just past the real
            // semicolon, so a second call from there covers the six characters of " next;".
            String plain = "select ';', \"a;b\", [c;d], `e;f`, 1 - 2 -- x;y\n /* ; */ from t;";
            assertEquals(plain.length(), w.getEndOfSqlStatement(plain + " next;", 0));
            assertEquals(plain.length() + 6, w.getEndOfSqlStatement(plain + " next;", plain.length()));
            // Semicolons inside a trigger body do not end it; the statement ends after END;, in
            // lower case, in upper case and with TEMP.
            String trigger = "create trigger x after insert on t begin insert into t values(1); delete from t; end;";
            assertEquals(trigger.length(), w.getEndOfSqlStatement(trigger + "\nselect 1;", 0));
            String temp = "CREATE TEMP TRIGGER y AFTER DELETE ON t BEGIN SELECT 1; END;";
            assertEquals(temp.length(), w.getEndOfSqlStatement(temp + "\nselect 1;", 0));
        });
    }

    @Test public void fillColumnFromTwoValues() throws Exception {
        // Edge cases for Fill Column: A1 followed by A10, or A1 followed by B2, should leave the
        // null below unfilled, while A followed by A repeats into both nulls below.
        exec(db, "create table g(s)",
             "insert into g values('A1'),('A10'),(null),('A1'),('B2'),(null),('A'),('A'),(null),(null)");
        edt(() -> {
            DatabaseEditor.Table t = table(open(db), "g");
            fill(t, 0, 3, 6);
            assertEquals(asList("A1", "A10", "null", "A1", "B2", "null", "A", "A", "A", "A"), column(t.table, 0));
        });
    }

    @Test public void breakLinesKeepsTrailingWhitespace() throws Exception {
        edt(() -> {
            DatabaseEditor w = open(db);
            DatabaseEditor.EditWindow e = cell(table(w, "t"), 0, 0, "main.t.name[1]");
            // The range 0 to 16 covers both first lines, including the newline after ddd. The
            // inner newline becomes a space and the final newline stays.
            e.textArea.setText("aaa bbb\nccc ddd\nnext line\n");
            e.textArea.select(0, 16);
            button(e, "Break Lines in Selection").doClick();
            assertEquals("aaa bbb ccc ddd\nnext line\n", e.textArea.getText());
            DatabaseEditor.EditWindow cw = commandWindow(w);
            cw.textArea.setText("  xx aaa bbb\n  ccc ddd\n");
            // The selection starts inside the first line and ends inside the second, yet whole
            // lines are joined: the first line keeps its two-space indent and the second line's
            // indent is dropped.
            cw.textArea.select(5, 19);
            button(cw, "Break Lines in Selection").doClick();
            assertEquals("  xx aaa bbb ccc ddd\n", cw.textArea.getText());
            // An empty selection at 0 or 1, inside the leading spaces, must leave the text
            // unchanged.
            for (int caret : new int[] {0, 1}) {
                cw.textArea.setText("  Emma\nend");
                cw.textArea.select(caret, caret);
                button(cw, "Break Lines in Selection").doClick();
                assertEquals("  Emma\nend", cw.textArea.getText());
            }
        });
    }

    @Test public void sameNameInTwoDatabases() throws Exception {
        String other = newDb("create table t(z)", "create table u(z)");
        edt(() -> {
            DatabaseEditor w = open(db);
            // Attaching through the window's own connection adds a second schema. Names found in
            // both schemas get a schema prefix in the list, names found in one stay bare, and the
            // tooltip shows the full name.
            try (PreparedStatement attach = w.conn.prepareStatement("attach database ? as aux")) {
                attach.setString(1, other);
                attach.execute();
            }
            button(w, "Refresh").doClick();
            assertEquals(asList("aux.t", "main.t", "u", "v"), names(w.list));
            Rectangle r = w.list.getCellBounds(2, 2);
            assertEquals("aux.u", w.list.getToolTipText(new MouseEvent(w.list, MouseEvent.MOUSE_MOVED, 0, 0,
                    r.x + 1, r.y + 1, 0, false)));
            // The aux entry must open aux's table, whose only column is z.
            clickEntry(w, "aux.t", MouseEvent.BUTTON1);
            assertEquals("z", ((DatabaseEditor.Table)frame("aux.t")).table.getColumnName(0));
        });
    }

    @Test public void readDatabaseStopsAtError() throws Exception {
        File file = new File(tmp.getRoot(), "script.sql");
        // The fourth statement is invalid. Reading should run the first three, showing the
        // select's result, and then stop, so the insert of 2 never runs.
        Files.write(file.toPath(), ("create table a(x);\ninsert into a values(1);\nselect x from a;\n"
                + "bogus statement;\ninsert into a values(2);\n").getBytes(StandardCharsets.UTF_8));
        // stderr wraps the whole event-thread run, so the error report can be checked after the
        // window work is done.
        String err = stderr(() -> edt(() -> {
            DatabaseEditor w = open(db);
            answer(file);
            button(w, "Read Database").doClick();
            assertEquals(asList("1"), column(((DatabaseEditor.Table)frame("SQL Command Result")).table, 0));
        }));
        assertEquals(asList("1"), rows(db, "select x from a"));
        assertTrue(err, err.contains("error at lines 2 to 3."));
    }

    @Test public void badArgumentsOpenNoWindow() throws Exception {
        // Four arguments, an unknown second charset and an unknown first charset are each expected
        // to print the usage or the charset list and to open no window.
        String err = stderr(() -> {
            DatabaseEditor.main(new String[]{db, "UTF-8", "UTF-8", "extra"});
            DatabaseEditor.main(new String[]{db, "UTF-8", "no-such-charset"});
            DatabaseEditor.main(new String[]{db, "no-such-charset"});
            edt(() -> assertNull(frame(db)));
        });
        assertTrue(err, err.contains("Usage"));
        assertTrue(err, err.contains("Available charsets are"));
    }
}
