/*
 * A Swing editor for SQLite databases reached through JDBC, started by main with a database path
 * and optional charset names. The main window lists the tables and views of each attached
 * database; clicking one opens a Table window that copies the rows into three parallel lists
 * (current values, a snapshot of what the database holds, and rowids). There the user edits,
 * fills, reverts or NULLs cells, and only cells that differ from the snapshot are written back as
 * INSERT or UPDATE statements. Cell edit, find-replace, search and SQL command windows are held in
 * their parent's dependents list, so closing a parent disposes its children, and edit and table
 * windows remove themselves when closed. Command windows and Read Database split SQL text into
 * statements with a small token state machine, Write Database dumps schema and rows as a
 * replayable script, and text is decoded with dbCharset for the database and fileCharset for
 * files, both settable by main before the first window opens.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.PrinterException;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DropMode;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.text.Caret;
import javax.swing.text.Document;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

/**
 * The top-level window for one open database: it owns the connection, lists the tables and views,
 * and holds the buttons for command windows, catalog views and dump or replay of the whole
 * database. Each call of makeTableList builds a separate instance with its own connection.
 */
public
class DatabaseEditor extends JFrame {

//======================================================================
//======================================================================
// Character set handling
//======================================================================
//======================================================================

    static final long serialVersionUID = 42;  // suppress Java warning
    /**
     * The single JDBC connection used by this window and by every Table, cell edit and command
     * window opened from it; it is closed in this window's windowClosed handler after the
     * dependents are disposed.
     */
    Connection conn;
    
    /**
     * Windows disposed when this one closes: Table windows register here in their constructors,
     * command windows in makeCommandWindow, and cell edit windows for rows without a rowid in
     * makeCellEditWindow. showTable also scans this list by title to find an already open table.
     */
    ArrayList<JFrame> dependents = new ArrayList<JFrame>();

    // And character sets.

    static Charset dbCharset = Charset.availableCharsets().get("UTF-8");
    /**
     * Encodes everything written to files (table exports, command window text, database dumps) and
     * decodes files read back; main replaces this, or dbCharset above, from its arguments before
     * any window exists, so all windows share the chosen charsets.
     */
    static Charset fileCharset = Charset.availableCharsets().get("UTF-8");
    
    /**
     * Lets finally blocks close a stream that may never have been opened: null is ignored and an
     * IOException on close is only printed, so the caller's own exception handling is not
     * disturbed.
     */
    static
    void close(Closeable file) {

        try {
            if (file != null)
                file.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        } 
    }
    
    /**
     * Reads column i (1-based, as in JDBC) as raw bytes and decodes them with dbCharset, so text
     * stored in another encoding than the driver assumes still shows correctly.
     */
    String getWithCharset(ResultSet rs, int i)
    throws SQLException {

    // Decode the raw bytes with the database character set.

        byte[] data = rs.getBytes(i);
        
        // getBytes gives null for an SQL NULL, and getString then gives null too, so a NULL cell
        // stays null in the grid rather than becoming text.
        if (data == null)
            return rs.getString(i);
        
        return new String(data,dbCharset);
    }

    /**
     * Binds parameter i (1-based) of an INSERT or UPDATE: null becomes SQL NULL, any other value
     * is bound with setString; dbCharset is not applied on this path.
     */
    void putWithCharset(PreparedStatement stat,int i,String data)
    throws SQLException {

        if (data == null)
            stat.setNull(i,Types.NULL);
        else
            stat.setString(i,data);
    }
    
    /**
     * Chunk size used by readFileIntoString for each read call.
     */
    final static int BUFSIZ = 4096;

    /**
     * Reads a whole file into one string decoded with fileCharset. Chunks are kept in a list
     * because the size is not known in advance, then copied into one array of the exact total
     * length. Returns null when opening or reading throws; an empty file gives an empty string.
     */
    String readFileIntoString(File file) {

        FileInputStream in = null;
        int totalRead = 0;
        byte[] bytearray = null;
        byte[] buffer = new byte[BUFSIZ];

        try {
            in = new FileInputStream(file);
            ArrayList<byte[]> buffers = new ArrayList<byte[]>();
            int numRead;

            // read returns -1 at end of file, which ends the loop; any positive count is kept,
            // even a short read in the middle of the file.
            while ((numRead = in.read(buffer,0,BUFSIZ)) > 0) {

                // A short read is trimmed to exactly numRead bytes, because the copy loop below
                // takes each chunk's length from the array itself. For a 10000-byte file read in
                // full chunks: 4096, 4096, then a trimmed 1808.
                if (numRead != BUFSIZ) {
                    byte[] temp = new byte[numRead];
                    System.arraycopy(buffer,0,temp,0,numRead);
                    buffer = temp;
                }

                buffers.add(buffer);
                // A fresh buffer is needed because the previous one is now stored in the list and
                // must not be overwritten by the next read.
                buffer = new byte[BUFSIZ];
                totalRead += numRead;
            }

            // All chunks are concatenated in order; bufPointer ends equal to totalRead.
            bytearray = new byte[totalRead];
            int bufPointer = 0;

            for (byte[] array : buffers) {
                int size = array.length;
                System.arraycopy(array,0,bytearray,bufPointer,size);
                bufPointer += size;
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        finally {
            close(in);
        }

        if (bytearray == null)      // File could not be read.
            return null;

        // Decoding happens only once, after all bytes are joined, so a multi-byte character split
        // across two chunks is still decoded correctly.
        return new String(bytearray,fileCharset);
    }

    /**
     * Quotes s in the SQL way by wrapping it in the quote character and doubling each quote inside
     * it, e.g. escapeString("it's", '\'') gives 'it''s' and escapeString("a\"b", '"') gives
     * "a""b". Used for exported values and for table names in dump queries.
     */
    static
    String escapeString(String s, char quote) {

        // A null value becomes the bare word null, without quotes, which SQL reads as NULL.
        if (s == null)
            return "null";

        // Double the quote characters (of the given quote type).

        String q1 = Character.toString(quote);
        String q2 = q1 + q1;
        return q1 + s.replace(q1,q2) + q1;
    }

    /**
     * Returns the index of the first match of s2 in s1 at or after fromIndex, or -1; case is
     * ignored when ignoreCase is set. An empty pattern or a null text (a NULL cell) never matches.
     * Used by both Find windows and the column Search.
     */
    int findIgnoreCase(boolean ignoreCase, String s1, String s2, int fromIndex) {

        if (s2.length() == 0)
            return -1;

        if (s1 == null)
            return -1;

        if (ignoreCase) {
            int length = s2.length();

            // Every window of s2's length is compared with equalsIgnoreCase; the bound keeps the
            // substring inside s1. Example: s1 "Hello", s2 "LL", fromIndex 0 tries positions 0 to
            // 3 and returns 2.
            for (int i = fromIndex; i <= s1.length() - length; i++)
                if (s1.substring(i,i+length).equalsIgnoreCase(s2))
                    return i;

            return -1;
        }

        // Case-sensitive search uses the library search directly, with the same fromIndex meaning.
        return s1.indexOf(s2,fromIndex);
    }

//======================================================================
// ======================================================================
// The main Database viewer and editor
// ======================================================================
// ======================================================================

    class EditWindow extends JFrame {

        static final long serialVersionUID = 42;  // suppress Java warning

        /**
         * Find - Replace windows opened from this window; they are disposed when this window
         * closes.
         */
        ArrayList<JFrame> dependents = new ArrayList<JFrame>();
        /**
         * The editable text; makeCellEditWindow and makeCommandWindow add their own listeners and
         * buttons around it.
         */
        JTextArea textArea;

        /**
         * A resizable text window with undo, right-click Find - Replace, print and line breaking.
         * parent must be the Table or DatabaseEditor whose dependents list holds this window,
         * because the close handler removes it from that list; a parent of any other type is only
         * reported.
         */
        EditWindow(String title, String contents, final JFrame parent) {

            super(title);

            // Closing only disposes; the cleanup runs in windowClosed, which dispose triggers.
            addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    dispose();
                }

                // Child Find - Replace windows are disposed first, then this window takes itself
                // out of its owner's list so the list does not keep closed windows.
                public void windowClosed(WindowEvent e) {
                    for (JFrame d : dependents)
                        d.dispose();

                    // For a cell window the owner list depends on the row: rows with a rowid are
                    // registered in the Table's list, rows without one in the main window's list,
                    // so both are tried in that order.
                    if (parent instanceof Table) {
                        Table p = (Table)parent;

                        if (! p.dependents.remove(EditWindow.this) &&
                            ! DatabaseEditor.this.dependents.remove(EditWindow.this))
                            System.out.println("Can't find#1: " + EditWindow.this.getTitle());
                    }
                    else if (parent instanceof DatabaseEditor) {
                        DatabaseEditor p = (DatabaseEditor)parent;

                        if (! p.dependents.remove(EditWindow.this))
                            System.out.println("Can't find#2: " + EditWindow.this.getTitle());
                    }
                    else {
                        System.out.println("bad parent: " + parent);
                    }
                }
            });

            // UndoableTextArea adds undo and redo on the platform's menu shortcut key plus Z and
            // Y.
            textArea = new UndoableTextArea(contents);
            textArea.setLineWrap(true);
            textArea.setWrapStyleWord(true);

            // Right click opens a Find - Replace window.

            textArea.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    // Right mouse button only; the new window starts with Ignore Case checked and
                    // is registered so it closes with this window.
                    if (e.getButton() == MouseEvent.BUTTON3) {
                        JFrame findReplace = new FindReplace(EditWindow.this,true);
                        dependents.add(findReplace);
                        findReplace.pack();
                        findReplace.setVisible(true);
                    }
                }
            });

            JScrollPane areaScrollPane = new JScrollPane(textArea);
            // Only the preferred size; pack in the caller turns it into the opening size.
            setPreferredSize(new Dimension(600,300));
            getContentPane().add(areaScrollPane);
        };

        /**
         * Makes a printable copy of text with no line longer than maxLineLength. Trailing spaces
         * and newlines are dropped, each line is cut at the last space within the limit, or hard
         * at the limit when there is none, and each continuation line starts with prefix and gets
         * the shorter limit maxLineLength minus prefix length.
         */
        String wrapLines(String text,int maxLineLength,String prefix) {

            int maxLength = maxLineLength;
            // Continuation lines carry the prefix, so their text must be shorter by its length to
            // keep the printed line within maxLineLength.
            int shortLength = maxLineLength - prefix.length();
            StringBuilder newText = new StringBuilder();
            int textLength;

        // Ignore blanks at end of text.

            for (textLength = text.length();
                 textLength > 0 && (text.charAt(textLength-1) == '\n' || text.charAt(textLength-1) == ' ');
                 textLength--);

            // Appending one newline guarantees every line, the last included, ends with one, so
            // the search for the line end always finds it.
            text = text.substring(0,textLength) + '\n';

            // end is the position just after the newline of the current line, so the next piece
            // starts right after it, or at the cut point after a break.
            for (int start = 0, end; start < textLength; start = end) {

                end = text.indexOf('\n',start) + 1;
                if (end == -1)
                    end = textLength;

                // Length of the line without its newline. Example: maxLineLength 10, prefix ">>",
                // text "aaaa bbbb cccc": the line has length 14, is cut at the space at index 9
                // giving "aaaa bbbb", and the rest " cccc" fits the limit of 8, so the result is
                // "aaaa bbbb\n>> cccc\n".
                int lineLength = end - start - 1;

                if (lineLength <= maxLength) {      // Line is short enough.
                    newText.append(text.substring(start,end));
                    // After a whole line is copied, the next line is an original line, not a
                    // continuation, so it gets the full limit again.
                    maxLength = maxLineLength;
                    continue;
                }

                // The backward search starts at start + maxLength, so a space exactly at the limit
                // is used and the piece is at most maxLength characters; the space itself begins
                // the continuation line.
                end = text.lastIndexOf(' ',start+maxLength);    // Find a space.

                if (end <= start)           // No space.  Don't break words.
                    end = start + maxLength;

                newText.append(text.substring(start,end));      // Leading part of line.
                newText.append('\n');
                newText.append(prefix);
                // The remainder of the same original line is a continuation, so the loop
                // reprocesses it from the cut point with the shorter limit.
                maxLength = shortLength;
            }

            return newText.toString();
        }
        
        /**
         * Reflows the selected text so lines stay shorter than maxLength, keeping the leading
         * whitespace of the first line as indent. Single newlines become spaces, a blank line ends
         * a paragraph and the whitespace after it becomes the new indent. The result replaces the
         * selection and stays selected.
         */
        void breakLines(int maxLength) {

            String text = textArea.getText();
            // With no selection start equals end and no words are read; only the position of the
            // caret matters.
            int start = textArea.getSelectionStart();
            int end = textArea.getSelectionEnd();
            // Finding the newline before start gives the column where the selection starts;
            // lastIndexOf returns -1 when start is on the first line, and the length formula below
            // still holds with that value.
            int newlineIndex = text.lastIndexOf('\n',start-1);

            // The magic "-1" gets lineLength 1 right of newline on the line
            // containing start.  This is hack to the loops below that
            // add the characters between start and the next word the
            // first time, which follows.

            int in = newlineIndex;
            // lineLength starts as the column of start, so words added after it are measured
            // against text already on the line before the selection.
            int lineLength = start - in - 1;

            StringBuilder newText = new StringBuilder();
            StringBuilder indent = new StringBuilder();
            // Counts consecutive newlines seen since the last word: one newline becomes a space, a
            // second one marks a paragraph break.
            int NLin = 0;
            char c = 0;

            // Pick up the starting linear whitespace.

            for (; ++in < end && (c = text.charAt(in)) <= ' '; ) {

                if (c == '\n') {    // Change paragraphs or turn a newline into a space.
                    indent.setLength(0);    // Can't skip the indent on first line!
                    NLin = 1;
                    newText.append(indent);
                    break;
                }

                // Whitespace at the line start is kept as indent for new lines; only the part at
                // or after start adds to lineLength, since the part before it was already counted
                // by the column.
                indent.append(c);
                if (in >= start)
                    lineLength++;
            }

            // Add remainder of current line, up to the end of the first word.

            for (in = start; in < end && (c = text.charAt(in)) > ' '; in++, lineLength++)
                newText.append(c);

            // From here on, pick up words, starting at 'start'.

            StringBuilder word = new StringBuilder();

            // Main word loop: characters above space build a word, and the first whitespace after
            // a word decides whether the word goes on this line or a new one.
            for (; in < end; )
            {
                c = text.charAt(in++);   // Next character

                if (c > ' ') {      // Not white space
                    word.append(c);
                    continue;       // Get more characters from a word.
                }
                
                // After White space

                if (word.length() > 0) {        // Just finished a word.
                    // The +1 counts the space that would go before the word.
                    int newLength = lineLength + word.length() + 1;

                    // Strictly less than maxLength, so a line never reaches the limit. Example
                    // with maxLength 20 and "one two three four five six" at column 0: "one two
                    // three four" is 18 long, adding "five" would give 23, so "five six" moves to
                    // a new line.
                    if (newLength < maxLength) {
                        newText.append(' ');         // Append a space.
                        lineLength = newLength;
                    }
                    else {                  // Add the word on a new line
                        newText.append('\n');
                        newText.append(indent);
                        // The new line holds only the indent and the word; no space before the
                        // word is counted there.
                        lineLength = indent.length() + word.length();
                    }

                    newText.append(word);
                    word.setLength(0);
                    NLin = 0;
                }

                if (c == '\n') {
                    // A second newline in a row, with no word between, is a blank line: the indent
                    // is reset so whitespace after it can build the next paragraph's indent.
                    if (++NLin > 1) {   // First newline gets translated to a blank.
                        indent.setLength(0);   // Can't skip the indent on first line!
                        // Setting lineLength to maxLength forces the next word onto a new line,
                        // which together with the newline added here keeps the blank line.
                        lineLength = maxLength;
                        newText.append('\n');
                    }
                }
                else if (NLin > 1)
                    indent.append(c);
            }

            // Squeeze the last word in.

            if (word.length() > 0) {
                // The selection may end inside a word; characters after end that belong to it are
                // counted, not copied, so the fit test uses the word's full length on the line.
                int wl = word.length();

                for (int i = end; i < text.length() && text.charAt(i) > ' '; i++)
                    wl++;

                int newLength = lineLength + wl + 1;

                if (newLength < maxLength) {
                    newText.append(' ');         // Append a space.
                    lineLength = newLength;
                }
                else {                  // Add the word on a new line
                    newText.append('\n');
                    newText.append(indent);
                }

                newText.append(word);
            }

            // c is the last character read. A trailing newline is kept, and other trailing
            // whitespace becomes one space. With nothing selected, c is no character of the
            // selection, and nothing is added.
            if (start < end) {
                // The trailing character is handled after the last word, so a selection ending in
                // a newline still ends in exactly one newline.
                if (c == '\n')
                    newText.append(c);
                else if (c <= ' ')
                    newText.append(' ');
            }

            // replaceSelection leaves the caret just after the inserted text, which the reselect
            // below relies on.
            textArea.replaceSelection(newText.toString());

            // Select the new text.

            end = textArea.getSelectionEnd();
            // Moving back by the inserted length from the caret selects exactly the new text, so
            // the user can reflow again or see what changed.
            textArea.select(end-newText.length(),end);
            textArea.grabFocus();
        }

        /**
         * Prints a wrapped copy of the text with title as header and the page number as footer;
         * the window's own text is not changed. Printer errors are only printed to standard
         * output.
         */
        void print(String title) {

            MessageFormat footer = new MessageFormat("Page - {0}");
            
            try {
                // Lines are wrapped at 80 characters, and ">>>>" marks each continuation line on
                // paper.
                JTextArea ta = new JTextArea(wrapLines(textArea.getText(),80,">>>>") + "\n ");
                ta.print(new MessageFormat(title),footer);
            }
            catch (PrinterException e) {
                System.out.println(e);
            }
        }
    }

    /**
     * A window showing one database table, or one query result, as an editable grid. Cells live in
     * data, the snapshot of what the database holds lives in oldData, and rowid links each row to
     * its database row. A cell counts as changed, is shown pink and is written by updateRow
     * exactly when it differs from the snapshot.
     */
    class Table extends JFrame {

        static final long serialVersionUID = 42;  // suppress Java warning

        String tableName;          // As input, not double-quoted
        /**
         * Cell edit windows for rows with a rowid and Search windows opened on this table;
         * disposed when this window closes.
         */
        ArrayList<JFrame> dependents = new ArrayList<JFrame>();
        /**
         * The grid, created in DBTable and shared by the button handlers, renderer and transfer
         * handler.
         */
        JTable table;
        /**
         * Column names in model order, without the leading rowid column of a table load.
         */
        ArrayList<String> heading;
        /**
         * Current cell values, one list per row in model column order; null means SQL NULL. Rows
         * are removed and added here and in oldData and rowid together, so a row index means the
         * same row in all three.
         */
        ArrayList<ArrayList<String>> data;
        /**
         * Snapshot of each row as last read or written; its row lists are separate objects, so
         * editing data never changes it.
         */
        ArrayList<ArrayList<String>> oldData;
        /**
         * The rowid as text for each row, or null for rows added with Add Row, rows of query
         * results, and rows read through the fallback query.
         */
        ArrayList<String> rowid;

        /**
         * Refills heading, data, oldData and rowid. With rs null it queries tableName for its
         * rowid and all columns; otherwise it reads the given result set without rowids. A given
         * result set is read fully here, during construction, so the caller may close its
         * statement afterwards.
         */
        void initTables(ResultSet rs) {

            // A null result set means a table load, which is the only case where rowids are read.
            boolean withRowid = (rs == null);

            heading = new ArrayList<String>();
            data = new ArrayList<ArrayList<String>>();
            oldData = new ArrayList<ArrayList<String>>();
            rowid = new ArrayList<String>();

            Statement stat = null;

            try {
                if (withRowid) {
                    stat = conn.createStatement();

                    // Give the result of "select _rowid_,* from foo" if that works;
                    // else give a null _rowid_ column.

                    try {
                        // Each dot-separated part of the name is double-quoted, so "main.foo"
                        // becomes "main"."foo" and the table is looked up in that database.
                        rs = stat.executeQuery("select _rowid_,* from \"" + tableName.replace(".","\".\"") + "\";");
                    }
                    catch (SQLException ex) {
                        // When rowids cannot be read, the rows are loaded with a NULL rowid
                        // instead, so they open but updateRow treats them as new rows and Delete
                        // only removes them from the grid.
                        rs = stat.executeQuery("select null as _rowid_,* from \"" + tableName.replace(".","\".\"") + "\";");
                    }
                }

                ResultSetMetaData md = rs.getMetaData();
                int n = md.getColumnCount();

                // Column 1 is the rowid in a table load and is left out of the heading and the row
                // lists.
                for (int i = (withRowid ? 2 : 1); i <= n; i++)
                    heading.add(md.getColumnName(i));

                while (rs.next()) {
                    // The rowid is kept as text and is pasted into later UPDATE and DELETE
                    // statements.
                    rowid.add(withRowid ? rs.getString(1) : null);
                    ArrayList<String> row = new ArrayList<String>();
                    ArrayList<String> oldRow = new ArrayList<String>();

                    // The same values go into both lists but into different list objects, so data
                    // can be edited while oldData keeps the originals.
                    for (int i = (withRowid ? 2 : 1); i <= n; i++) {
                        String s = getWithCharset(rs,i);
                        row.add(s);
                        oldRow.add(s);
                    }

                    data.add(row);
                    oldData.add(oldRow);
                }
            }
            catch (SQLException ex) {
                // An SQL error is only printed; the lists keep whatever was read before it, and
                // the window still opens.
                ex.printStackTrace();
            }
            finally {
                try {
                    if (stat != null)
                        stat.close();
                }
                catch (SQLException closeex) {
                    closeex.printStackTrace();
                }
            }
        }

        /**
         * Null-safe equality: two nulls are equal, while null and an empty string differ, so
         * turning a cell into NULL counts as a change.
         */
        boolean eql(String x,String y)
        {
            if (x == y)
                return true;

            if (x == null || y == null)
                return false;

            return x.equals(y);
        }

        /**
         * The grid's model reads heading and data directly, so every change to those lists needs a
         * matching fire call for the grid to repaint. Every column is reported as String, which
         * selects the String renderer set in DBTable.
         */
        AbstractTableModel tableModel =
        new AbstractTableModel()
        {

            static final long serialVersionUID = 42;  // suppress Java warning

            @Override
            public int getColumnCount()
            { return heading.size(); }

            @Override
            public int getRowCount()
            { return data.size(); }

            @Override
            public String getColumnName(int col)
            { return heading.get(col); }

            @Override
            public Object getValueAt(int row,int col)
            { return data.get(row).get(col); }

            @Override
            public Class<?> getColumnClass(int c)
            { return String.class; }

            @Override
            public boolean isCellEditable(int row,int col)
            {
        // Only block editing on columns with newlines in the data value.
        // The edit window can be used to change the data in that case.

                String value = (String)tableModel.getValueAt(row,col);

                // A null cell is editable in place; a multi-line value must be changed in a cell
                // edit window.
                return value == null || value.indexOf('\n') < 0;
            }

            @Override
            public void setValueAt(Object value,int row,int col)
            {
                // Ignores rows past the end of data, which can happen when a row was deleted while
                // an edit was pending.
                if (row >= data.size())
                    return;
                String current = data.get(row).get(col);

                // An event is fired only for a real change; whether the cell shows as changed is
                // decided later by comparing with oldData.
                if (! eql((String)value,current))
                {   
                    data.get(row).set(col,(String)value);
                    fireTableCellUpdated(row,col);
                }
            }
        };

        /**
         * Opens a text window for the cell at row i and view column jj, or raises an existing
         * window for the same cell, and returns it. The window turns pink while its text differs
         * from the cell, and its Update button copies the text into the grid cell, not into the
         * database. With location given it opens just below that rectangle.
         */
        EditWindow makeCellEditWindow(Table jtable,int i,int jj,Rectangle location)
        {
            // The cell is selected first, so a Search continuing from the selected row starts
            // after this one.
            table.changeSelection(i,jj,false,false);    // Update selection - View coord
            // The caller gives a view column, which differs from the model column when the user
            // has dragged columns; heading and data need the model index.
            int j = jtable.table.convertColumnIndexToModel(jj);
            // The rowid identifies the row even after rows before it are deleted, which is why the
            // listeners below look the row up by it again.
            final String id = rowid.get(i);
            // Title format: tableName.column[rowid], e.g. "main.foo.name[12]"; rows without rowid
            // all get "[null]", so the duplicate check below runs only for rows with a rowid.
            String title = tableName + "." + heading.get(j) + "[" + id + "]";

            // A window with the same title is restored from minimized and shown instead of opening
            // a second one.
            if (id != null)
            for (JFrame jf : jtable.dependents) {
                if (jf.getTitle().equals(title))         // Check for duplicate window.
                {
                    EditWindow editw = (EditWindow)jf;
                    editw.setExtendedState(Frame.NORMAL);
                    editw.setVisible(true);
                    return editw;
                }
            }

            // Set up the text editing window.

            final EditWindow editWindow = new EditWindow(title,(String)tableModel.getValueAt(i,j),jtable);
            // Listeners and buttons below work on the new window's text area and compare it with
            // the grid cell.
            final JTextArea textArea = editWindow.textArea;
            
            // Colors the text white when it equals the current cell value and pink when it
            // differs, rechecked on every edit of the text.
            DocumentListener documentListener =
            new DocumentListener() {
                Color color = Color.white;

                void checkForChanges() {
                    String windowText = textArea.getText();
                    // Rows can be deleted or reloaded while this window is open, so the row is
                    // looked up again by its rowid on every change. A row without rowid keeps i.
                    int newi = (id != null) ? rowid.indexOf(id) : i;

                    // A rowid no longer found gives -1, so edits in a window for a deleted row no
                    // longer change its color.
                    if (newi < 0 || newi >= rowid.size())       // Row has been deleted
                        return;

                    String cellText = (String)tableModel.getValueAt(newi,j);
                    Color newColor = (eql(windowText,cellText)) ? Color.white : Color.pink;

                    // The background is set only when the color changes, not on every keystroke.
                    if (! color.equals(newColor)) {
                        textArea.setBackground(newColor);
                        color = newColor;
                    }
                }

                @Override
                public void changedUpdate(DocumentEvent e) {checkForChanges();}

                @Override
                public void insertUpdate(DocumentEvent e) {checkForChanges();}

                @Override
                public void removeUpdate(DocumentEvent e) {checkForChanges();}
            };

            // Installed after the window is built with the cell value, so the initial text does
            // not trigger a check.
            textArea.getDocument().addDocumentListener(documentListener);

            // Buttons and action handlers.

            JPanel btns = new JPanel(new GridLayout((id != null) ? 4 : 3,1));

            // The command window gets a copy of the text; changes there do not come back to the
            // cell.
            btns.add(new JButton("Open in Command Window")
            {
                static final long serialVersionUID = 42;  // suppress Java warning
                {
                    addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            textArea.grabFocus();
                            // Focus goes back to this text area before the new command window
                            // opens.
                            makeCommandWindow("Data Command Window",textArea.getText());
                        }
                    });
                }
            });

            btns.add(new JButton("Break Lines in Selection")
            {
                static final long serialVersionUID = 42;  // suppress Java warning

                {
                    addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            editWindow.breakLines(70);  // Magic constant.  Should have JTextField.
                        }
                    });
                }
            });

            btns.add(new JButton("Print")
            {
                static final long serialVersionUID = 42;  // suppress Java warning

                {
                    addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            editWindow.print(editWindow.getTitle());
                        }
                    });
                }
            });

            // Only rows with a rowid get an Update button, because the row is found again by rowid
            // when it is pressed.
            if (id != null) {
                btns.add(new JButton("Update")
                {
                    static final long serialVersionUID = 42;  // suppress Java warning

                    {
                        addActionListener(new ActionListener() {
                            public void actionPerformed(ActionEvent e) {
                                String s = textArea.getText();
                                // The row is looked up by rowid at click time, since deletes or a
                                // reload may have moved it.
                                int newi = rowid.indexOf(id);

                                if (newi >= 0) {
                                    // Copies the window text into the grid cell only; the cell
                                    // then shows as changed until Update Selected or Update Table
                                    // writes it.
                                    tableModel.setValueAt(s,newi,j);
                                    // The listener is run directly so the window turns white now
                                    // that text and cell match.
                                    documentListener.changedUpdate(null);   // Fake
                                }

                                textArea.grabFocus();
                            }
                        });
                    }
                });
            }

            editWindow.getContentPane().add(btns,BorderLayout.SOUTH);

            // The owner list chosen here must match the one EditWindow's close handler removes the
            // window from.
            if (id != null) {
            // Windows for table rows belong to this Table.

                dependents.add(editWindow);
            }
            else
            // Windows without a row id belong to the Database window.

                DatabaseEditor.this.dependents.add(editWindow);

            // Location and display

            if (location != null) {
                // Opens just below the given rectangle, which is the Search window when called
                // from a search.
                editWindow.setLocation(location.x,location.y+location.height);
                editWindow.pack();
                editWindow.setVisible(true);
            }
            else {
                editWindow.setLocationByPlatform(true);
                editWindow.pack();
                editWindow.setVisible(true);
            }

            return editWindow;
        }

        /**
         * The panel holding the grid for this Table. Its constructor loads the data first, because
         * the model reads heading and data as soon as the JTable exists, then sets up rendering,
         * drag and drop, and the right-click handlers.
         */
        class DBTable extends JPanel {

            static final long serialVersionUID = 42;  // suppress Java warning

            public DBTable(ResultSet rs) {

                super(new GridLayout(1,0));
                setOpaque(true);
                // Must run before the JTable is created, since the table builds its columns from
                // the model's heading.
                initTables(rs);
                table = new JTable(tableModel);
                table.setAutoCreateColumnsFromModel(true);
                table.setPreferredScrollableViewportSize(new Dimension(500,70));
                table.setFillsViewportHeight(true);
                // Only single cells can be selected, so selected row and column always name one
                // cell.
                table.setRowSelectionAllowed(false);
                table.setColumnSelectionAllowed(false);
                table.setCellSelectionEnabled(true);
                table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                // Columns keep the preferred width set below and the horizontal scroll bar shows
                // wide tables, instead of squeezing columns to the window.
                table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
                    
                // Dragging a cell exports its text; DropMode.ON drops onto an existing cell rather
                // than between rows.
                table.setDragEnabled(true);
                table.setDropMode(DropMode.ON);

                // Colors cells: the current drop target blue on pink, a changed selected cell red,
                // a changed unselected cell pink, an unchanged NULL gray.
                table.setDefaultRenderer(String.class,
                new DefaultTableCellRenderer()
                {
                static final long serialVersionUID = 42;  // suppress Java warning

                    @Override
                    public Component getTableCellRendererComponent(
                    JTable table,Object value,boolean isSelected,boolean hasFocus, int row, int viewColumn)
                    {
                        if (table == null)
                            return this;

                        // The row index from the view is used directly as a model index, which
                        // holds because no sorter or filter is installed.
                        int column = table.convertColumnIndexToModel(viewColumn);
                        Color fg = null;
                        Color bg = null;

                        String val = data.get(row).get(column);
                        // Changed means the current value differs from the snapshot, so reverting
                        // or writing the cell clears the mark.
                        boolean changed = ! eql(oldData.get(row).get(column),val);
                        JTable.DropLocation dropLocation = table.getDropLocation();

                        // Only a drop onto a cell counts; insert-row and insert-column drops never
                        // highlight a cell.
                        if (dropLocation != null
                        &&  !dropLocation.isInsertRow()
                        &&  !dropLocation.isInsertColumn()
                        &&  dropLocation.getRow() == row
                        &&  table.convertColumnIndexToModel(dropLocation.getColumn()) == column) {
                            fg = Color.blue;
                            bg = Color.pink;
                            // The drop target is drawn like a selected cell so it uses the drop
                            // colors above.
                            isSelected = true;
                        }

                        if (isSelected) {
                            super.setForeground(fg == null ? table.getSelectionForeground() : fg);
                            // A selected changed cell shows red instead of the normal selection
                            // color.
                            super.setBackground(bg == null ? changed ? Color.red: table.getSelectionBackground() : bg);
                        }
                        else
                        {
                            Color background = table.getBackground();

                            // Changed wins over NULL, so a value turned into NULL shows pink, not
                            // gray.
                            if (changed)
                                background = Color.pink;    // Changed value
                            else if (val == null)
                                background = Color.gray;    // Null value

                            super.setForeground(table.getForeground());
                            super.setBackground(background);
                        }

                        setFont(table.getFont());
                        setBorder(new EmptyBorder(1,1,1,1));
                        // A null value shows as empty text; the gray background is what marks it
                        // as NULL.
                        setValue(value);

                        return this;
                    }
                });

        // Install a drop handler that takes a file name or a string and puts it in
        // the corresponding row and column of the table data.

        table.setTransferHandler(new TransferHandler()
        {
            static final long serialVersionUID = 42;  // suppress Java warning

            // Accepts only drops of a file list or of text, and only onto a real column; a drop
            // outside all columns gives a negative model index and is refused.
            @Override
            public boolean canImport(TransferHandler.TransferSupport info)
            {
                if (! info.isDrop())
                    return false;

                // Asks Swing to track the drop location, which the renderer reads to highlight the
                // target cell.
                info.setShowDropLocation(true);

                if (info.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                    JTable.DropLocation dl = (JTable.DropLocation)info.getDropLocation();
                    int col = table.convertColumnIndexToModel(dl.getColumn());
                    if (col < 0)
                        return false;

                    return true;
                }
                else if (info.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                    JTable.DropLocation dl = (JTable.DropLocation)info.getDropLocation();
                    int col = table.convertColumnIndexToModel(dl.getColumn());
                    if (col < 0)
                        return false;

                    return true;
                }

                return false;
            }

            @Override
            public boolean importData(TransferHandler.TransferSupport info)
            {
                // The same checks as during the drag are repeated before taking the data.
                if (! canImport(info))
                    return false;

                JTable.DropLocation dl = (JTable.DropLocation)info.getDropLocation();
                int row = dl.getRow();
                int col = table.convertColumnIndexToModel(dl.getColumn());
                String data;

                try {
                    if (info.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                        List<?> files =
                        (List<?>)
                        info.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);

                        // Only a single dropped file is accepted; its name, not its path or
                        // contents, becomes the cell value.
                        if (files.size() != 1)
                            return false;

                        data = ((File)files.get(0)).getName();
                    }
                    else if (info.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                        data = (String)info.getTransferable().getTransferData(DataFlavor.stringFlavor);
                    }
                    else {
                        return false;
                    }
                } catch (UnsupportedFlavorException | IOException e) {
                    return false;
                }

                // Goes through the model so the change fires an update; it does not reach the
                // database until the row is written.
                table.getModel().setValueAt(data,row,col);
                // Selects the target cell, using the view column since changeSelection works in
                // view coordinates.
                table.changeSelection(row,dl.getColumn(),false,false);

                return true;
            }

            @Override
            public int getSourceActions(JComponent c) {
                // Only copying is offered, so dragging a cell out never removes its value.
                return TransferHandler.COPY;
            }

            @Override
            public Transferable createTransferable(JComponent c)
            {
                // Exports the text of the one selected cell.
                return new StringSelection(data.get(table.getSelectedRow())
                .get(table.convertColumnIndexToModel(table.getSelectedColumn())));
            }

            // Nothing to clean up, since a copy leaves the source cell as it is.
            @Override
            public void exportDone(JComponent c,Transferable t,int i)
            { }

        });  /*  End of drop handler () */

        // Right click on column name opens a search window for that column.

        table.getTableHeader().addMouseListener(new MouseAdapter() {

            public void mouseClicked(MouseEvent e) {

                // A right click on a header opens a Search window with that column preselected,
                // placed next to this Table window and closed with it.
                if (e.getButton() == MouseEvent.BUTTON3) {
                    Point p = e.getPoint();
                    int jj = table.columnAtPoint(p);
                    // The header position is converted to a model column so the name matches
                    // heading.
                    int j = table.convertColumnIndexToModel(jj);
                    String columnName = heading.get(j);
                    Search search = new Search(Table.this);
                    search.model.setSelectedItem(columnName);

                    dependents.add(search);

                    Rectangle r = Table.this.getBounds();

                    search.setLocation(r.x+r.width,r.y);
                    search.tableField.setText(tableName);
                    search.pack();
                    search.setVisible(true);
                }
            }
        }); /* End of column name click listener () */

        // Right mouse over table cell to edit it.

        table.addMouseListener(new MouseAdapter() {

            // A right click on a cell opens its edit window at a platform-chosen location.
            public void mouseClicked(MouseEvent e) {

                if (e.getButton() == MouseEvent.BUTTON3) {
                    Point p = e.getPoint();
                    int i = table.rowAtPoint(p);
                    int jj = table.columnAtPoint(p);

                    // rowAtPoint returns -1 below the last row, where there is no cell to edit.
                    if (i >= 0)     // Not below the last row
                        makeCellEditWindow(Table.this,i,jj,null);
                }
            }
        });

        // Every column starts 100 pixels wide; with auto resize off this is also the width shown.
        for (int i = 0; i < heading.size(); i++) {
            TableColumn column = table.getColumnModel().getColumn(i);
            column.setPreferredWidth(100);
        }

        ((DefaultTableCellRenderer)table.getTableHeader().getDefaultRenderer())
        .setHorizontalAlignment(SwingConstants.LEFT);

        // Both scroll bars always show, so the layout does not jump as columns are resized.
        JScrollPane scrollPane = new JScrollPane(table,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);

        add(scrollPane);
        }
    }  /* End of DBTable() */

        /**
         * Window for a database table named tableName, loaded with rowids and given the eight edit
         * buttons. The title equals tableName, which showTable uses to find an open window.
         */
        Table(final String tableName) {

            this.tableName = tableName;
            // Registered with the main window so it is disposed with it and can be found again by
            // showTable.
            DatabaseEditor.this.dependents.add(this);

            addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    dispose();
                }

                // Disposes this table's edit and search windows, then takes this window out of the
                // main window's list.
                public void windowClosed(WindowEvent e) {
                    for (JFrame d : dependents)
                        d.dispose();
                    if (! DatabaseEditor.this.dependents.remove(Table.this))
                        System.out.println("Can't find#3: " + Table.this.getTitle());
                }
            });

            setTitle(tableName);
            // null makes initTables query the table with its rowids.
            getContentPane().add(new DBTable(null));

        // Buttons and action handlers.

            JPanel buttons = new JPanel(new GridLayout(2,4));   // two rows of buttons

            buttons.add(new JButton("Delete Selected Row")
            {
                static final long serialVersionUID = 42;  // suppress Java warning
    
                {
                    addActionListener(new ActionListener() {
    
                            public void actionPerformed(ActionEvent e) {
                                // Stopping the active cell editor first commits text still being
                                // typed into data, so the action sees the grid as displayed; each
                                // button below does the same before its action.
                                TableCellEditor te = table.getCellEditor();
    
                                if (te != null)
                                    te.stopCellEditing();
    
                                // Acts on the selected row, deleting it in the database when it
                                // has a rowid.
                                deleteRow();
                            }
                        });
                }
            });
    
            buttons.add(new JButton("Make NULL")
            {
                static final long serialVersionUID = 42;  // suppress Java warning
    
                {
                    addActionListener(new ActionListener() {
    
                            public void actionPerformed(ActionEvent e) {
                                TableCellEditor te = table.getCellEditor();
    
                                if (te != null)
                                    te.stopCellEditing();
    
                                // Sets the selected cell to NULL in the grid; it is written when
                                // the row is updated.
                                makeNull();
                            }
                        });
                }
            });
    
            buttons.add(new JButton("Revert Selected")
            {
                static final long serialVersionUID = 42;  // suppress Java warning
    
                {
                    addActionListener(new ActionListener() {
    
                            public void actionPerformed(ActionEvent e) {
                                TableCellEditor te = table.getCellEditor();
    
                                if (te != null)
                                    te.stopCellEditing();
    
                                revertSelected();
                            }
                        });
                }
            });
    
            buttons.add(new JButton("Revert Table")
            {
                static final long serialVersionUID = 42;  // suppress Java warning
    
                {
                    addActionListener(new ActionListener() {
    
                            public void actionPerformed(ActionEvent e) {
                                TableCellEditor te = table.getCellEditor();
    
                                if (te != null)
                                    te.stopCellEditing();
    
                                revertTable();
                            }
                        });
                }
            });

            buttons.add(new JButton("Add Row")
            {
                static final long serialVersionUID = 42;  // suppress Java warning
    
                {
                    addActionListener(new ActionListener() {
    
                            public void actionPerformed(ActionEvent e) {
                                TableCellEditor te = table.getCellEditor();
    
                                if (te != null)
                                    te.stopCellEditing();
    
                                addRow();
                            }
                        });
                }
            });
    
            buttons.add(new JButton("Fill Column")
            {
                static final long serialVersionUID = 42;  // suppress Java warning
    
                {
                    addActionListener(new ActionListener() {
    
                            public void actionPerformed(ActionEvent e) {
                                final int i,j;
                                // The selected cell, with its column converted to a model index.
                                i = table.getSelectedRow();
                                j = table.convertColumnIndexToModel(table.getSelectedColumn());
    
                                // Nothing is selected, so there is no column to fill.
                                if (i < 0 || j < 0)
                                    return;
    
                                TableCellEditor te = table.getCellEditor();
    
                                if (te != null)
                                    te.stopCellEditing();

                                // Selected cell is NULL: the run of NULL cells starting here is
                                // filled with the value just above, e.g. column [x, null, null, y]
                                // with row 1 selected becomes [x, x, x, y]. Nothing happens on the
                                // first row or when the cell above is also NULL.
                                if (data.get(i).get(j) == null) {
                                    if (i == 0)
                                        return;

                                    if (data.get(i-1).get(j) == null)
                                        return;
                                    
                                    fillColumn(i,j);
                                    return;
                                }
                                
                                // Selected cell has a value: if the next cell is NULL the value is
                                // copied down; otherwise, if the cell two below is NULL, the step
                                // between this cell and the next is continued, e.g. "r1" then "r2"
                                // fills "r3", "r4" into the NULL run below.
                                if (i < data.size() - 1 &&
                                    data.get(i+1).get(j) == null) {

                                    fillColumn(i+1,j);
                                }
                                else if (i < data.size() - 2 &&
                                         data.get(i+2).get(j) == null) {
                                    
                                    fillColumn(i+2,j,data.get(i).get(j),data.get(i+1).get(j));
                                }
                            }
                        });
                }
            });
    
            buttons.add(new JButton("Update Selected")
            {
                static final long serialVersionUID = 42;  // suppress Java warning
    
                {
                    addActionListener(new ActionListener() {
    
                            public void actionPerformed(ActionEvent e) {
                                TableCellEditor te = table.getCellEditor();
    
                                if (te != null)
                                    te.stopCellEditing();
    
                                // Writes the selected row to the database.
                                updateSelected();
                            }
                        });
                }
            });
    
            buttons.add(new JButton("Update Table")
            {
                static final long serialVersionUID = 42;  // suppress Java warning
    
                {
                    addActionListener(new ActionListener() {
    
                            public void actionPerformed(ActionEvent e) {
                                TableCellEditor te = table.getCellEditor();
    
                                if (te != null)
                                    te.stopCellEditing();
    
                                // Writes every row, then reloads the whole table when all writes
                                // succeeded.
                                updateTable();
                            }
                        });
                }
            });

            getContentPane().add(buttons,BorderLayout.SOUTH);
            setLocationByPlatform(true);
        }

        /**
         * Window for a query result: rows come from rs without rowids, and instead of edit buttons
         * it gets a panel that exports the grid to a text file. It is registered with the main
         * window like a table window.
         */
        Table(ResultSet rs,String tableName) {

            this.tableName = tableName;
            DatabaseEditor.this.dependents.add(this);

            addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    dispose();
                }

                public void windowClosed(WindowEvent e) {
                    for (JFrame d : dependents)
                        d.dispose();
                    if (! DatabaseEditor.this.dependents.remove(Table.this))
                        System.out.println("Can't find#4: " + Table.this.getTitle());
                }
            });

            setTitle(tableName);
            // rs is read completely here, before the caller closes its statement.
            getContentPane().add(new DBTable(rs));

        // Set up the output file fields.

            JLabel filenameLabel = new JLabel("<html>Table:");
            JTextField tableField = new JTextField("temp",10);
            final JTextField fileField = new JTextField("data.txt",10);
            // Export defaults: a comma between columns, a newline after each row, and the text
            // null for NULL cells; all three are multi-line fields, so any text including newlines
            // can be used.
            final JTextArea columnArea = new UndoableTextArea(",");
            final JTextArea rowArea = new UndoableTextArea("\n");
            final JTextArea nullArea = new UndoableTextArea("null");
            // When checked, each non-NULL value is written single-quoted with inner quotes
            // doubled.
            final JCheckBox checkBox = new JCheckBox("<html><font size=-2>Escape Strings</font>");

        // Buttons and action handlers.

            JButton writeButton = new JButton("<html>Write File:") {
                        static final long serialVersionUID = 42;  // suppress Java warning
                        {addActionListener(new ActionListener() {
                            public void actionPerformed(ActionEvent e) {
                                TableCellEditor te = table.getCellEditor();

                                if (te != null)
                                    te.stopCellEditing();

                                // The cell editor is stopped first so a value still being typed is
                                // exported too.
                                outputTable(fileField.getText(),columnArea.getText(),rowArea.getText(),nullArea.getText(),checkBox.getModel().isSelected());
                            }});}};

            // Button to open file browser window

            JButton browseButton = new JButton("<html><font size=-2>Browse</font>") {
                        static final long serialVersionUID = 42;  // suppress Java warning
                        {addActionListener(new ActionListener() {
                            public void actionPerformed(ActionEvent e) {
                                // Only the path of the chosen file is copied into the field;
                                // nothing is written until Write File is pressed.
                                File file = chooseFile("set");
                                if (file == null)
                                    return;
                                String fileName = file.getPath();
                                if (fileName != null)
                                    fileField.setText(fileName);}});}};

            JLabel columnLabel = new JLabel("<html>Column Separator:");
            JScrollPane columnScrollPane = new JScrollPane(columnArea,
                    ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                    ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            columnScrollPane.setPreferredSize(new Dimension(100,60));

            JLabel rowLabel = new JLabel("<html>Row End:");
            JScrollPane rowScrollPane = new JScrollPane(rowArea,
                    ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                    ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            rowScrollPane.setPreferredSize(new Dimension(100,60));

            JLabel nullLabel = new JLabel("<html>null:");
            JScrollPane nullScrollPane = new JScrollPane(nullArea,
                    ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                    ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            nullScrollPane.setPreferredSize(new Dimension(80,60));

        // Box everything together:

            Box panel = new Box(BoxLayout.X_AXIS);  // Big horizontal box
            Box filePanel = new Box(BoxLayout.Y_AXIS);  // vertical box with:

            panel.add(Box.createHorizontalStrut(5));
            filePanel.add(writeButton);
            filePanel.add(fileField);
            Box browseEscapePanel = new Box(BoxLayout.X_AXIS);  // sub-sub-panel horiz.
            browseEscapePanel.add(browseButton);
            browseEscapePanel.add(checkBox);
            browseEscapePanel.setAlignmentX(LEFT_ALIGNMENT);
            filePanel.add(browseEscapePanel);
            panel.add(filePanel);

            panel.add(Box.createHorizontalStrut(5));
            Box columnPanel = new Box(BoxLayout.Y_AXIS);    // And column separator:
            columnPanel.add(columnLabel);
            columnPanel.add(columnScrollPane);
            columnPanel.add(Box.createVerticalGlue());
            panel.add(columnPanel);

            panel.add(Box.createHorizontalStrut(5));
            Box rowPanel = new Box(BoxLayout.Y_AXIS);   // Row separator:
            rowPanel.add(rowLabel);
            rowPanel.add(rowScrollPane);
            rowPanel.add(Box.createVerticalGlue());
            panel.add(rowPanel);

            panel.add(Box.createHorizontalStrut(5));
            Box nullPanel = new Box(BoxLayout.Y_AXIS);  // And null File value.
            nullPanel.add(nullLabel);
            nullPanel.add(nullScrollPane);
            nullPanel.add(Box.createVerticalGlue());
            nullPanel.setMaximumSize(nullPanel.getPreferredSize());     // Don't want this to stretch
            panel.add(nullPanel);

            panel.add(Box.createHorizontalGlue());  // Absorb extra space
            getContentPane().add(panel,BorderLayout.SOUTH);
            setLocationByPlatform(true);
        }

        /**
         * Writes the grid to fileName, opening the file fresh so any old content is replaced.
         * Values in each row are joined by column, each row is followed by row, and NULL cells are
         * written as nil; everything is encoded with fileCharset and no heading line is written.
         */
        void outputTable(String fileName,String column,String row,String nil,boolean escape) {

            FileOutputStream out = null;

            try {
                out = new FileOutputStream(fileName);

                for (ArrayList<String> values : data) {
                    for (int i = 0; i < values.size(); i++) {
                        // The separator goes before every value but the first, so rows have no
                        // leading or trailing separator.
                        if (i != 0)
                            out.write(column.getBytes(fileCharset));

                        String s = values.get(i);

                        // The NULL text is never escaped. Example with the defaults and escaping
                        // on: a row [a, NULL, it's] is written as 'a',null,'it''s' followed by a
                        // newline.
                        if (s == null)
                            out.write(nil.getBytes(fileCharset));
                        else
                            out.write((escape ? escapeString(s,'\'') : s).getBytes(fileCharset));
                    }

                    out.write(row.getBytes(fileCharset));
                }
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
            finally {
                close(out);
            }
        }

        /**
         * Deletes the single selected row: first from the database when it has a rowid, then from
         * all three lists at once so they stay parallel. Rows without a rowid only disappear from
         * the grid.
         */
        void deleteRow() {   
            int[] rows = table.getSelectedRows();
            // The grid allows single selection only, so more than one row is reported and nothing
            // is deleted.
            if (rows.length == 0)
                return;
            else if (rows.length > 1) {
                System.out.println("rows.length > 1");
                return;
            }
            int i = rows[0];
            if (rowid.get(i) != null) {
                Statement stat = null;
                try {
                    stat = conn.createStatement();
                    // The row is matched on its rowid, pasted in as the text read from the
                    // database.
                    stat.executeUpdate("delete from \"" + tableName.replace(".","\".\"") + "\" where (_rowid_ = " + rowid.get(i) + ");");
                }
                catch (SQLException ex) {
                    ex.printStackTrace();
                    return;     // Not deleted, so the row stays in the window.
                }
                finally {
                    try {
                        if (stat != null)
                            stat.close();
                    }
                    catch (SQLException closeex) {
                        closeex.printStackTrace();
                    }
                }
            }
            // The same index is removed from data, oldData and rowid, then the grid is told
            // exactly which row went.
            data.remove(i);
            oldData.remove(i);
            rowid.remove(i);
            tableModel.fireTableRowsDeleted(i,i);
        }

        /**
         * Sets the selected cell to NULL in the grid only; it shows as changed unless the snapshot
         * was already NULL.
         */
        void makeNull() {   
            final int i = table.getSelectedRow();
            final int j = table.convertColumnIndexToModel(table.getSelectedColumn());

            if (i < 0 || j < 0)
                return;

            ArrayList<String> row = data.get(i);
            // The row list is changed in place, so a cell edit window for this cell sees the new
            // value when it next checks.
            row.set(j,null);
            tableModel.fireTableCellUpdated(i,j);
        }

        /**
         * Restores each selected row's cells from the snapshot, firing an update only for cells
         * that actually differed.
         */
        void revertSelected() {   
            for (int i : table.getSelectedRows()) {
                ArrayList<String> row = data.get(i);
                ArrayList<String> oldrow = oldData.get(i);

                for (int j = 0; j < row.size(); j++) {
                    String old = oldrow.get(j);

                    if (! eql(old,row.get(j))) {
                        row.set(j,old);
                        tableModel.fireTableCellUpdated(i,j);
                    }
                }
            }
        }

        /**
         * Restores every cell of every row from its snapshot. Rows added with Add Row stay in the
         * grid, with all cells back to NULL.
         */
        void revertTable() {   
            for (int i = 0; i < data.size(); i++) {
                ArrayList<String> row = data.get(i);
                ArrayList<String> oldrow = oldData.get(i);

                for (int j = 0; j < row.size(); j++) {
                    String old = oldrow.get(j);

                    if (! eql(old,row.get(j))) {
                        row.set(j,old);
                        tableModel.fireTableCellUpdated(i,j);
                    }
                }
            }
        }

        /**
         * Appends an all-NULL row with an all-NULL snapshot and no rowid, so only the cells the
         * user fills differ and later go into the INSERT.
         */
        void addRow() {
            int oldSize = data.size();

            // data and oldData get separate lists, so filling the new row leaves its snapshot
            // NULL.
            data.add(new ArrayList<String>(Collections.<String>nCopies(heading.size(),null)));
            oldData.add(new ArrayList<String>(Collections.<String>nCopies(heading.size(),null)));
            rowid.add(null);
            tableModel.fireTableRowsInserted(oldSize,data.size()-1);    // Notify the JTable.
            // Scrolls the grid so the new last row is visible.
            table.scrollRectToVisible(table.getCellRect(oldSize,-1,true));
        }

        /**
         * Copies the value of row i-1 into row i and the rows below it while they are NULL,
         * stopping at the first cell with a value or at the end. Example: column [x, null, null,
         * y] with i 1 fills rows 1 and 2 with x.
         */
        void fillColumn(int i,int j)
        {
            String s = data.get(i-1).get(j);
            int size = data.size();

            for (; i < size && data.get(i).get(j) == null; i++) {
                data.get(i).set(j,s);
                tableModel.fireTableCellUpdated(i,j);
            }
        }

        void fillColumn(int i,int j,String s1,String s2)
        {
            int length = s1.length();

            // Strings of different length are not treated as a sequence, and nothing is filled.
            if (length != s2.length())
                return;

            // Skip forward to first character difference in the strings s1 and s2.

            int k;

            // k stops at the first position where the two strings differ, or at length when they
            // are equal.
            for (k = 0; k < length && s1.charAt(k) == s2.charAt(k); k++);

            // If no character difference, then finish as above.

            if (k == length) {
                // Equal strings mean a step of zero, which is the same as copying the value above.
                fillColumn(i,j);
                return;
            }

            // Make sure the strings differ only in the single character in s1[k] and s2[k].

            char c1 = s1.charAt(k);
            char c2 = s2.charAt(k);
            // The step is the difference of the two character codes at position k, e.g. "A1" and
            // "A3" give 2.
            int cdiff = c2 - c1;

            // Any second differing position means the strings are no simple sequence, and nothing
            // is filled.
            for (int kk = k+1; kk < length; kk++)
            if (s1.charAt(kk) != s2.charAt(kk))
                return;

            String front = s1.substring(0,k);   // Save prefix
            String back = s1.substring(k+1);    // and suffix strings
            char cx = c2;                       // Start modifying at next character.
            int size = data.size();

            for (; i < size && data.get(i).get(j) == null; i++) {
                // Each new row adds the step once more to the changing character, so "A1", "A3"
                // continue as "A5", "A7", and so on through the NULL run; the arithmetic is on the
                // character code only.
                cx = (char)(cx + cdiff);
                String s = front + cx + back;
                data.get(i).set(j,s);
                tableModel.fireTableCellUpdated(i,j);
            }
        }

        /**
         * Writes the selected row and repaints it. A row without rowid is skipped here; new rows
         * are written through Update Table.
         */
        void updateSelected() {   
            int[] r = table.getSelectedRows();
            // No selection, nothing to write.
            if (r.length == 0)
                return;
            else if (rowid.get(r[0]) == null)
                return;

            for (int i : r) {
                // updateRow's result is not used here; a failed row keeps its changed cells
                // marked.
                updateRow(i);
                tableModel.fireTableRowsUpdated(i,i);
            }
        }

        /**
         * Writes every row, then rereads the whole table from the database. This replaces data,
         * oldData and rowid and gives inserted rows their rowids. When a row fails to be written,
         * the table is not reread, so the edits that were not written stay in the grid.
         */
        void updateTable() {   
            boolean written = true;
            for (int i = 0; i < data.size(); i++)
                written &= updateRow(i);
            if (written) {
                // Rereads all rows with fresh rowids and snapshots, then tells the grid all data
                // changed.
                initTables(null);
                tableModel.fireTableDataChanged();
            }
        }

        /**
         * Writes row i back to the database. A row with no rowid is new and is inserted with only
         * the columns that differ from its all-null snapshot, so untouched columns are left out of
         * the insert. A row with a rowid gets one UPDATE per changed column, keyed on _rowid_.
         * After a successful write the snapshot is updated, so the cell no longer shows as
         * changed. The result tells whether the row was written without error.
         */
        boolean updateRow(int i) {   
            PreparedStatement stat = null;
            boolean written = true;

            try {
        
                // Changed cells are found by comparing the row with its snapshot, column by
                // column.
                ArrayList<String> row = data.get(i);
                ArrayList<String> oldRow = oldData.get(i);
                String id = rowid.get(i);

                // No rowid means the row is not in the database yet, so it is inserted.
                if (id == null) {
            // Insert into database:

                    String colNames = "";
                    String colValues = "";

                    for (int j = 0; j < row.size(); j++) {
                        String old = oldRow.get(j);

                        if (! eql(old,row.get(j))) {
                            String h = '"' + heading.get(j) + '"';
                            // The first changed column starts the list and later ones add a comma,
                            // giving text like "a","c" and ?,? for two changed columns.
                            colNames += (colNames == "") ? h : "," + h;
                            colValues += (colValues == "") ? "?" : ",?";
                        }
                    }

                    // With no changed column nothing is inserted and the row stays new.
                    if (! colNames.equals("")) {
                                            stat = conn.prepareStatement("insert into \"" + tableName.replace(".","\".\"") + "\"(" + colNames + ") values (" + colValues + ");");
                        int jj = 1;

                        // Parameters are bound in the same column order as the names above,
                        // counting from 1.
                        for (int j = 0; j < row.size(); j++)
                            if (! eql(oldRow.get(j),row.get(j)))
                                                    putWithCharset(stat,jj++,row.get(j));
                        stat.executeUpdate();

                        // After the insert the snapshot matches, so the row no longer shows as
                        // changed; its rowid stays null until the table is reloaded.
                        for (int j = 0; j < row.size(); j++)
                            oldRow.set(j,row.get(j));
                    }
                }
                else
                {

        // Update in database:

                    for (int j = 0; j < row.size(); j++) {
                        // Each changed column gets its own UPDATE keyed on the row's rowid.
                        String newData = row.get(j);

                        // Update any changed values

                        if (! eql(oldRow.get(j),newData)) {
                                            // If one UPDATE fails, columns written before it are
                                            // already in the database and their snapshots updated,
                                            // while later columns keep their changed mark.
                                            stat = conn.prepareStatement("update \"" + tableName.replace(".","\".\"") + "\" set \"" + heading.get(j) + "\" = ? where _rowid_ = " + rowid.get(i) + ";");
                                            putWithCharset(stat,1,row.get(j));
                            stat.executeUpdate();
                            oldRow.set(j,newData);
                            // Closed after each column because a new statement is prepared for the
                            // next changed column; the finally below closes the last one again.
                            stat.close();
                        }
                    }
                }
            }
            catch (SQLException ex) {
                ex.printStackTrace();
                // The error is printed and reported through the result; the snapshot for unwritten
                // columns is left as it was.
                written = false;
            }
            finally {
                try {
                    if (stat != null)
                        stat.close();
                }
                catch (SQLException closeex) {
                    closeex.printStackTrace();
                }
            }

            // Repaints the row so cells that were written lose their changed color.
            tableModel.fireTableRowsUpdated(i,i);
            return written;
        }
    }    // End of Table JFrame class

    /**
     * Shows the table window titled tableName: an open one is restored from minimized, otherwise a
     * new one is built and loaded. Callers pass the database-qualified name, which becomes the
     * window title.
     */
    void showTable(String tableName)
    {
        Iterator<JFrame> iterator = dependents.iterator();
        Table frame;

        while (true) {
            // The whole dependents list was scanned without a match, so a new table window is
            // created.
            if (! iterator.hasNext()) {     // Not open yet, so make a new window.
                frame = new Table(tableName);
                frame.pack();
                frame.setVisible(true);
                break;
            }

            JFrame jf = iterator.next();

            if (jf.getTitle().equals(tableName)) {  // Already open, so restore it.
                // The window found by title is used as a Table.
                frame = (Table)jf;
                frame.setExtendedState(Frame.NORMAL);
                break;
            }
        }

        frame.setVisible(true);
    }

//======================================================================
// ======================================================================
// The pattern to search with.
// ======================================================================
// ======================================================================

    class FindReplace extends JFrame {

        static final long serialVersionUID = 42;  // suppress Java warning

        /**
         * The text area of the edit window being searched; all actions work on it directly.
         */
        JTextArea textArea;
        JPanel statusLine = new JPanel(new BorderLayout());
        JLabel status = new JLabel("Status area");
        JTextArea findField = new UndoableTextArea(4,15);
        JTextArea replaceField = new UndoableTextArea(4,15);

        /**
         * Builds a find and replace window placed to the right of editWindow. ignoreCase sets the
         * checkbox, which each Find reads at the time it runs.
         */
        FindReplace(final EditWindow editWindow,boolean ignoreCase)
        {
            textArea = editWindow.textArea;
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            Rectangle r = editWindow.getBounds();
            setLocation(r.x+r.width,r.y);
            setTitle("Find - Replace");

        // Line 1

            JPanel args2 = new JPanel(); // Flow layout
            JPanel btns1 = new JPanel(new GridLayout(2,1));
            // Read on every search, so toggling it takes effect without reopening the window.
            final JCheckBox checkBox = new JCheckBox("Ignore Case",ignoreCase);

            btns1.add(new JButton("Find:")
            {
                static final long serialVersionUID = 42;  // suppress Java warning
                {addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        status.setText("");
                        String text = textArea.getText();
                        String find = findField.getText();
                        // The search starts at the end of the current selection, so pressing Find
                        // again moves to the next match.
                        int end = textArea.getSelectionEnd();
                        int location = findIgnoreCase(checkBox.isSelected(),text,find,end);

                        if (location < 0) {
                            status.setText("not found");
                            // Clearing the selection to the start makes the next Find begin at the
                            // top of the text.
                            textArea.select(0,0);
                        }
                        else {
                            textArea.select(location,location+find.length());
                            // The edit window comes to the front so its selection is visible.
                            editWindow.toFront();
                        }
                    }});}});

            btns1.add(new JButton("Find Funny")
            {static final long serialVersionUID = 42;  // suppress Java warning
            {addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    status.setText("");
                    String text = textArea.getText();
                    int end = textArea.getSelectionEnd();

                    // Searches from the selection end for the next character that is not a newline
                    // and lies outside the printable range space to tilde, and selects it.
                    // Example: a tab is found and reported as "Hex Character = 9".
                    for (int i = end; i < text.length(); i++) {
                        char c = text.charAt(i);

                        if (c != '\n' && (c < ' ' || c > '~')) {
                            status.setText("Hex Character = " + Integer.toHexString(c));
                            textArea.select(i,i+1);
                            editWindow.toFront();
                            return;
                        }
                    }

                    status.setText("not found");
                    textArea.select(0,0);
                }});}});

            args2.add(btns1);

            JScrollPane findScrollPane = new JScrollPane(findField);
            args2.add(findScrollPane);
            args2.add(new JLabel("      "));

            JPanel btns2 = new JPanel(new GridLayout(2,1));

            btns2.add(new JButton("Replace:")
            {static final long serialVersionUID = 42;  // suppress Java warning
            {addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    status.setText("");
                    String replace = replaceField.getText();
                    // With nothing selected the text is inserted at the caret.
                    textArea.replaceSelection(replace);
                    int end = textArea.getSelectionEnd();
                    // Selects the inserted text, so the user sees what was replaced.
                    textArea.select(end-replace.length(),end);
                }});}});

            args2.add(btns2);
            // Replaces the selection, then searches from the end of the inserted text, so the
            // replacement itself is not found again.
            btns2.add(new JButton("Replace/Find:")
            {static final long serialVersionUID = 42;  // suppress Java warning
            {addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    status.setText("");
            // Replace 
                    String replace = replaceField.getText();
                    textArea.replaceSelection(replace);
                    int end = textArea.getSelectionEnd();
                    textArea.select(end-replace.length(),end);
            // Find
                    String text = textArea.getText();
                    String find = findField.getText();
                    int location = findIgnoreCase(checkBox.isSelected(),text,find,end);

                    if (location < 0) {
                        status.setText("not found");
                        textArea.select(0,0);
                    }
                    else {
                        textArea.select(location,location+find.length());
                        editWindow.toFront();
                    }
                }});}});

            args2.add(btns2);

            JScrollPane replaceScrollPane = new JScrollPane(replaceField);
            args2.add(replaceScrollPane);
            getContentPane().add(args2,BorderLayout.CENTER);

        // Line 2 - Status and options.

            statusLine.add(status,BorderLayout.CENTER);
            statusLine.add(checkBox,BorderLayout.EAST);
            getContentPane().add(statusLine,BorderLayout.SOUTH);
        }
    }

//======================================================================
// ======================================================================
// The pattern to search for.
// ======================================================================
// ======================================================================

    class Search extends JFrame {

        static final long serialVersionUID = 42;  // suppress Java warning

        /**
         * The table window whose data is searched.
         */
        Table table;
        /**
         * Shows the table name; made read-only below and filled in by the opener.
         */
        JTextField tableField = new JTextField(10);
        /**
         * Column names of the table; the opener may preselect one.
         */
        DefaultComboBoxModel<String> model = new DefaultComboBoxModel<String>();
        JComboBox<String> columnField = new JComboBox<String>(model);
        JCheckBox checkBox = new JCheckBox("Ignore Case",true);             // Ignore case flag
        JTextArea findField = new UndoableTextArea(4,15);
        JTextArea replaceField = new UndoableTextArea(4,15);
        JPanel statusLine = new JPanel(new BorderLayout());
        JLabel status = new JLabel("Status area");

        /**
         * Builds a search over one column of table's grid; rows are searched from the one after
         * the selected row, and a match opens that cell's edit window with a Find - Replace window
         * preloaded with the same texts.
         */
        Search(Table table) {

            this.table = table;
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            setTitle("Searching table: " + table.getTitle());

            JPanel args1 = new JPanel(); // Flow layout

            args1.add(new JLabel("Table:"));
            args1.add(tableField);
            tableField.setEditable(false);
            args1.add(new JLabel("    Column:"));
            args1.add(columnField);

            // The combo box lists the heading as it is now; columns are chosen by name and mapped
            // back to a model index at search time.
            for (int i = 0; i < table.heading.size(); i++)
                model.addElement(table.heading.get(i));

            args1.add(checkBox);
            getContentPane().add(args1,BorderLayout.NORTH);

        // Line 1

            JPanel args2 = new JPanel();
            JPanel btns1 = new JPanel(new GridLayout(2,1));

            btns1.add(new JButton("Find:")
            {
                static final long serialVersionUID = 42;  // suppress Java warning

                {addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        Table table = Search.this.table;
                        status.setText("");
                        String find = findField.getText();
                        String replace = replaceField.getText();
                        // The chosen name is looked up again in the heading; -1 means nothing
                        // usable is selected.
                        int column = table.heading.indexOf(columnField.getSelectedItem());

                        if (column < 0 || column >= table.heading.size()) {
                            status.setText("Illegal column specification");
                            return;
                        }

                        boolean ignoreCase = checkBox.isSelected();
                        // Starting after the selected row continues from the last match, since
                        // opening the edit window selects its cell; with no selection
                        // getSelectedRow gives -1, so the search starts at row 0.
                        int row = table.table.getSelectedRow() + 1;

                        for (; row < table.data.size(); row++) {
                            String value = table.data.get(row).get(column);
                            // NULL cells never match, since the search returns -1 for a null text.
                            if (findIgnoreCase(ignoreCase,value,find,0) >= 0) {
                        // Found cell, so bring up edit window for it.

                                int col = table.table.convertColumnIndexToView(column);
                                // The edit window opens just below this Search window.
                                Rectangle r = Search.this.getBounds();

                                EditWindow editWindow = table.makeCellEditWindow(table,row,col,r);
                                // The Find - Replace window belongs to the edit window and closes
                                // with it; it starts with this window's find and replace texts and
                                // case setting.
                                FindReplace findReplace = new FindReplace(editWindow,ignoreCase);
                                editWindow.dependents.add(findReplace);
                                findReplace.findField.setText(find);
                                findReplace.replaceField.setText(replace);
                                findReplace.pack();
                                findReplace.setVisible(true);

                                return;
                            }
                        }

                        // Not found in any row.

                        status.setText("not found");
                        // Clearing the selection makes the next search start again at the first
                        // row.
                        table.table.clearSelection();
                    }});}});

            // Like Find, but matches the first cell in the column holding a character outside the
            // printable range, other than newline, and shows its code in hex.
            btns1.add(new JButton("Find Funny")
            {static final long serialVersionUID = 42;  // suppress Java warning
            {addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    Table table = Search.this.table;
                    status.setText("");
                    String find = findField.getText();
                    String replace = replaceField.getText();
                    int column = table.heading.indexOf(columnField.getSelectedItem());

                    if (column < 0 || column >= table.heading.size()) {
                        status.setText("Illegal column specification");
                        return;
                    }

                    int row = table.table.getSelectedRow() + 1;

                    for (; row < table.data.size(); row++) {
                        int location = -1;
                        String value = table.data.get(row).get(column);
                        if (value != null) for (int i = 0; i < value.length(); i++) {
                            char c = value.charAt(i);
                            if (c != '\n' && (c < ' ' || c > '~')) {
                                status.setText("Hex Character = " + Integer.toHexString(c));
                                // Any found position marks the row as a match; the exact position
                                // is found again in the edit window's own Find Funny.
                                location = 0;
                                break;
                            }
                        }
                        if (location >= 0) {
                        // Found cell, so bring up edit window for it.

                            int col = table.table.convertColumnIndexToView(column);
                            Rectangle r = Search.this.getBounds();
                            EditWindow editWindow = table.makeCellEditWindow(table,row,col,r);
                            FindReplace findReplace = new FindReplace(editWindow,true);
                            editWindow.dependents.add(findReplace);
                            findReplace.findField.setText(find);
                            findReplace.replaceField.setText(replace);
                            findReplace.pack();
                            findReplace.setVisible(true);
                            return;
                        }
                    }

                    status.setText("not found");
                    table.table.clearSelection();
                }});}});

            args2.add(btns1);

            JScrollPane findScrollPane = new JScrollPane(findField);
            args2.add(findScrollPane);
            args2.add(new JLabel("      "));

            JPanel btns2 = new JPanel(new GridLayout(2,1));

            // Replaces the replace text with the hex code of each character, separated by |, e.g.
            // "AB" becomes "41|42".
            btns2.add(new JButton("To Hex:")
            {static final long serialVersionUID = 42;  // suppress Java warning
            {addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    String replace = replaceField.getText();
                    StringBuilder hex = new StringBuilder();

                    for (int i = 0; i < replace.length(); i++) {
                        if (hex.length() != 0)
                            hex.append('|');

                        hex.append(Integer.toHexString(replace.charAt(i)));
                    }

                    replaceField.setText(hex.toString());
                }});}});

            args2.add(btns2);

            btns2.add(new JButton("From Hex:")
            {static final long serialVersionUID = 42;  // suppress Java warning
            {addActionListener(new ActionListener() {
                // Turns hex text back into characters: each run of hex digits is one character
                // code and any other character ends a run and is dropped, e.g. "41|42" gives "AB".
                // The value is cast to char, so only its low 16 bits are kept.
                public void actionPerformed(ActionEvent e) {
                    String replace = replaceField.getText();
                    StringBuilder hex = new StringBuilder();
                    int charValue = 0;
                    boolean haveValue = false;

                    for (int i = 0; i < replace.length(); i++) {
                        char c = replace.charAt(i);

                        // Each hex digit shifts the value one digit left and adds the new digit.
                        if (c >= '0' && c <= '9') {
                            haveValue = true;
                            charValue = 16*charValue + c - '0';
                        }
                        else if (c >= 'A' && c <= 'F') {
                            haveValue = true;
                            charValue = 16*charValue + c - 'A' + 10;
                        }
                        else if (c >= 'a' && c <= 'f') {
                            haveValue = true;
                            charValue = 16*charValue + c - 'a' + 10;
                        }
                        else if (haveValue) {
                            // A non-hex character after digits ends one value; non-hex characters
                            // with no digits before them are skipped.
                            hex.append((char)charValue);
                            charValue = 0;
                            haveValue = false;
                        }
                    }

                    // A run reaching the end of the text has no character after it to end it, so
                    // it is emitted here.
                    if (haveValue) {
                        hex.append((char)charValue);
                        haveValue = false;
                    }

                    replaceField.setText(hex.toString());
                }});}});

            args2.add(btns2);

            JScrollPane replaceScrollPane = new JScrollPane(replaceField);
            args2.add(replaceScrollPane);
            getContentPane().add(args2,BorderLayout.CENTER);

            statusLine.add(status,BorderLayout.CENTER);
            statusLine.add(checkBox,BorderLayout.EAST);
            getContentPane().add(statusLine,BorderLayout.SOUTH);
        }
    }

//======================================================================
// ======================================================================
// Undo and redo features
// ======================================================================
// ======================================================================

    class UndoableTextArea extends JTextArea {

        static final long serialVersionUID = 42;  // suppress Java warning

        /**
         * Every constructor below wires the same undo support: a manager records each edit of the
         * document, and the platform's menu shortcut key with Z undoes and with Y redoes while the
         * area has focus.
         */
        UndoableTextArea() {

            super();
            final UndoManager undoManager = new UndoManager();
            // A negative limit leaves the number of kept edits unbounded, so undo can go back to
            // the initial text.
            undoManager.setLimit(-1);
            Document doc = getDocument();

            // Every edit reported by the document is recorded, including text set by program code
            // after construction.
            doc.addUndoableEditListener(new UndoableEditListener() {
                @Override
                public void undoableEditHappened(UndoableEditEvent e) {undoManager.addEdit(e.getEdit());}});

            InputMap im = getInputMap(JComponent.WHEN_FOCUSED);
            ActionMap am = getActionMap();
            Toolkit toolkit = Toolkit.getDefaultToolkit();

            // The bindings are added to this component's own input map, so they apply only while
            // this text area has the focus.
            im.put(KeyStroke.getKeyStroke(KeyEvent.VK_Z,toolkit.getMenuShortcutKeyMask()),"Undo");
            im.put(KeyStroke.getKeyStroke(KeyEvent.VK_Y,toolkit.getMenuShortcutKeyMask()),"Redo");

            // canUndo is checked first, so pressing the key with nothing left to undo does
            // nothing.
            am.put("Undo", new AbstractAction()
            {
                static final long serialVersionUID = 42;  // suppress Java warning

                @Override
                public void actionPerformed(ActionEvent e)
                {try {if (undoManager.canUndo()) undoManager.undo();}
                   catch (CannotUndoException exp) {exp.printStackTrace();}}});

            am.put("Redo", new AbstractAction()
            {
                static final long serialVersionUID = 42;  // suppress Java warning

                @Override
                public void actionPerformed(ActionEvent e)
                {try {if (undoManager.canRedo()) undoManager.redo();}
                   catch (CannotUndoException exp) {exp.printStackTrace();}}});
        }

        /**
         * The listener is attached to the supplied document, so edits made to it through any
         * component are recorded by this manager.
         */
        UndoableTextArea(Document doc) {

            super(doc);
            final UndoManager undoManager = new UndoManager();
            undoManager.setLimit(-1);
            Document doc1 = getDocument();

            doc1.addUndoableEditListener(new UndoableEditListener() {
                @Override
                public void undoableEditHappened(UndoableEditEvent e) {undoManager.addEdit(e.getEdit());}});

            InputMap im = getInputMap(JComponent.WHEN_FOCUSED);
            ActionMap am = getActionMap();
            Toolkit toolkit = Toolkit.getDefaultToolkit();

            im.put(KeyStroke.getKeyStroke(KeyEvent.VK_Z,toolkit.getMenuShortcutKeyMask()),"Undo");
            im.put(KeyStroke.getKeyStroke(KeyEvent.VK_Y,toolkit.getMenuShortcutKeyMask()),"Redo");

            am.put("Undo", new AbstractAction()
            {
                static final long serialVersionUID = 42;  // suppress Java warning

                @Override
                public void actionPerformed(ActionEvent e)
                {try {if (undoManager.canUndo()) undoManager.undo();}
                   catch (CannotUndoException exp) {exp.printStackTrace();}}});

            am.put("Redo", new AbstractAction()
            {
                static final long serialVersionUID = 42;  // suppress Java warning

                @Override
                public void actionPerformed(ActionEvent e)
                {try {if (undoManager.canRedo()) undoManager.redo();}
                   catch (CannotUndoException exp) {exp.printStackTrace();}}});
        }

        /**
         * Variant taking a document, initial text and size; the undo wiring is attached after the
         * text is set.
         */
        UndoableTextArea(Document doc,String text,int rows,int columns) {

            super(doc,text,rows,columns);
            final UndoManager undoManager = new UndoManager();
            undoManager.setLimit(-1);
            Document doc1 = getDocument();

            doc1.addUndoableEditListener(new UndoableEditListener() {
                @Override
                public void undoableEditHappened(UndoableEditEvent e) {undoManager.addEdit(e.getEdit());}});

            InputMap im = getInputMap(JComponent.WHEN_FOCUSED);
            ActionMap am = getActionMap();
            Toolkit toolkit = Toolkit.getDefaultToolkit();

            im.put(KeyStroke.getKeyStroke(KeyEvent.VK_Z,toolkit.getMenuShortcutKeyMask()),"Undo");
            im.put(KeyStroke.getKeyStroke(KeyEvent.VK_Y,toolkit.getMenuShortcutKeyMask()),"Redo");

            am.put("Undo", new AbstractAction()
            {
                static final long serialVersionUID = 42;  // suppress Java warning

                @Override
                public void actionPerformed(ActionEvent e)
                {try {if (undoManager.canUndo()) undoManager.undo();}
                   catch (CannotUndoException exp) {exp.printStackTrace();}}});

            am.put("Redo", new AbstractAction()
            {
                static final long serialVersionUID = 42;  // suppress Java warning

                @Override
                public void actionPerformed(ActionEvent e)
                {try {if (undoManager.canRedo()) undoManager.redo();}
                   catch (CannotUndoException exp) {exp.printStackTrace();}}});
        }

        /**
         * Variant with a size in rows and columns, used by the find and replace fields.
         */
        UndoableTextArea(int rows,int columns) {

            super(rows,columns);
            final UndoManager undoManager = new UndoManager();
            undoManager.setLimit(-1);
            Document doc = getDocument();

            doc.addUndoableEditListener(new UndoableEditListener() {
                @Override
                public void undoableEditHappened(UndoableEditEvent e) {undoManager.addEdit(e.getEdit());}});

            InputMap im = getInputMap(JComponent.WHEN_FOCUSED);
            ActionMap am = getActionMap();
            Toolkit toolkit = Toolkit.getDefaultToolkit();

            im.put(KeyStroke.getKeyStroke(KeyEvent.VK_Z,toolkit.getMenuShortcutKeyMask()),"Undo");
            im.put(KeyStroke.getKeyStroke(KeyEvent.VK_Y,toolkit.getMenuShortcutKeyMask()),"Redo");

            am.put("Undo", new AbstractAction()
            {
                static final long serialVersionUID = 42;  // suppress Java warning

                @Override
                public void actionPerformed(ActionEvent e)
                {try {if (undoManager.canUndo()) undoManager.undo();}
                   catch (CannotUndoException exp) {exp.printStackTrace();}}});

            am.put("Redo", new AbstractAction()
            {
                static final long serialVersionUID = 42;  // suppress Java warning

                @Override
                public void actionPerformed(ActionEvent e)
                {try {if (undoManager.canRedo()) undoManager.redo();}
                   catch (CannotUndoException exp) {exp.printStackTrace();}}});
        }

        /**
         * Variant with initial text; that text is set before the listener is added, so it is not
         * an undoable edit.
         */
        UndoableTextArea(String text) {

            super(text);
            final UndoManager undoManager = new UndoManager();
            undoManager.setLimit(-1);
            Document doc = getDocument();

            doc.addUndoableEditListener(new UndoableEditListener() {
                @Override
                public void undoableEditHappened(UndoableEditEvent e) {undoManager.addEdit(e.getEdit());}});

            InputMap im = getInputMap(JComponent.WHEN_FOCUSED);
            ActionMap am = getActionMap();
            Toolkit toolkit = Toolkit.getDefaultToolkit();

            im.put(KeyStroke.getKeyStroke(KeyEvent.VK_Z,toolkit.getMenuShortcutKeyMask()),"Undo");
            im.put(KeyStroke.getKeyStroke(KeyEvent.VK_Y,toolkit.getMenuShortcutKeyMask()),"Redo");

            am.put("Undo", new AbstractAction()
            {
                static final long serialVersionUID = 42;  // suppress Java warning

                @Override
                public void actionPerformed(ActionEvent e)
                {try {if (undoManager.canUndo()) undoManager.undo();}
                   catch (CannotUndoException exp) {exp.printStackTrace();}}});

            am.put("Redo", new AbstractAction()
            {
                static final long serialVersionUID = 42;  // suppress Java warning

                @Override
                public void actionPerformed(ActionEvent e)
                {try {if (undoManager.canRedo()) undoManager.redo();}
                   catch (CannotUndoException exp) {exp.printStackTrace();}}});
        }

        /**
         * Variant with initial text and size; as above, the initial text cannot be undone.
         */
        UndoableTextArea(String text,int rows,int columns) {

            super(text,rows,columns);
            final UndoManager undoManager = new UndoManager();
            undoManager.setLimit(-1);
            Document doc = getDocument();

            doc.addUndoableEditListener(new UndoableEditListener() {
                @Override
                public void undoableEditHappened(UndoableEditEvent e) {undoManager.addEdit(e.getEdit());}});

            InputMap im = getInputMap(JComponent.WHEN_FOCUSED);
            ActionMap am = getActionMap();
            Toolkit toolkit = Toolkit.getDefaultToolkit();

            im.put(KeyStroke.getKeyStroke(KeyEvent.VK_Z,toolkit.getMenuShortcutKeyMask()),"Undo");
            im.put(KeyStroke.getKeyStroke(KeyEvent.VK_Y,toolkit.getMenuShortcutKeyMask()),"Redo");

            am.put("Undo", new AbstractAction()
            {
                static final long serialVersionUID = 42;  // suppress Java warning

                @Override
                public void actionPerformed(ActionEvent e)
                {try {if (undoManager.canUndo()) undoManager.undo();}
                   catch (CannotUndoException exp) {exp.printStackTrace();}}});

            am.put("Redo", new AbstractAction()
            {
                static final long serialVersionUID = 42;  // suppress Java warning

                @Override
                public void actionPerformed(ActionEvent e)
                {try {if (undoManager.canRedo()) undoManager.redo();}
                   catch (CannotUndoException exp) {exp.printStackTrace();}}});
        }
    }

//======================================================================
// ======================================================================
// Library routines
// ======================================================================
// ======================================================================

    static abstract class RowProc {
        /**
         * Called once per result row with the column values as decoded strings, in column order.
         */
        abstract void doRow(ArrayList<String> row);
    }
    
    /**
     * Runs query on a new statement and hands each result row to rowProc. A statement that returns
     * an update count instead of rows is reported and skipped; an SQL error is printed, not
     * thrown, so the caller simply gets no further rows.
     */
    void queryTable(String query,final RowProc rowProc)
    {
        Statement stat = null;

        try {
            stat = conn.createStatement();
            stat.execute(query);
            // An update count of -1 means the statement produced a result set, which is the only
            // case read below.
            int count = stat.getUpdateCount();

            if (count >= 0) {
                System.err.println("No table result");
                System.err.println(query);
                return;
            }

            ResultSet rs = stat.getResultSet();
            ResultSetMetaData md = rs.getMetaData();
            int tablecolumns = md.getColumnCount();

            while (rs.next()) {
                ArrayList<String> data = new ArrayList<String>();

                for (int i = 1; i <= tablecolumns; i++)
                    data.add(getWithCharset(rs,i));

                // rowProc may itself run queryTable while this result set is still open, which
                // runSchemaDumpQuery does for each table.
                rowProc.doRow(data);
            }
        }
        catch (SQLException e) {
            System.err.println("SQL problem in queryTable function:");
            System.err.println(query);
            e.printStackTrace();
        }
        finally {
            try {
                if (stat != null)
                    stat.close();
            }
            catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes every row of a one-column query as one SQL statement, followed by a semicolon and
     * newline; the query is expected to produce statement text.
     */
    void runTableDumpQuery(final OutputStream out,String query) {

        queryTable(query,new RowProc() {
            void doRow(ArrayList<String> row) {
                try {
                    // More than one column is reported, and only the first is written.
                    if (row.size() != 1)
                        System.err.println("### error number of columns in runTableDumpQuery");

                    String s = row.get(0);

                    if (s == null)
                        out.write("null".getBytes(fileCharset));
                    else
                        out.write(s.getBytes(fileCharset));

                    if (s.indexOf("--") >= 0)
                        out.write("\n;\n".getBytes(fileCharset));    // Keep a "--" comment from hiding the semicolon.
                    else
                        out.write(";\n".getBytes(fileCharset));
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }});
    }

    /**
     * For each row (name, type, sql) of a schema query, writes the statement that recreates the
     * object, then for tables the INSERT statements for their rows. sqlite_sequence rows are
     * cleared first and sqlite_stat tables trigger an ANALYZE, while other sqlite_ objects and
     * virtual tables are left out.
     */
    void runSchemaDumpQuery(final OutputStream out,String query) {

        queryTable(query,new RowProc() {
            void doRow(ArrayList<String> row) {
                try {
                    String table = row.get(0);
                    String type = row.get(1);
                    String sql = row.get(2);

                    // Internal tables are checked by name: sqlite_sequence, then sqlite_stat
                    // followed by one character (12 characters in all), then any other name
                    // starting with sqlite_.
                    if ("sqlite_sequence".equals(table))
                        out.write("DELETE FROM sqlite_sequence;\n".getBytes(fileCharset));
                    else if (table.length() == 12 && table.substring(0,11).equals("sqlite_stat"))
                        out.write("ANALYZE sqlite_master;\n".getBytes(fileCharset));
                    else if (table.length() >= 7 && table.substring(0,7).equals("sqlite_"))
                        return;
                    else if (sql != null && sql.length() >= 20 && sql.substring(0,20).equals("CREATE VIRTUAL TABLE"))
                        return;
                    else
                        out.write((sql + ";\n").getBytes(fileCharset));

                    // Only tables get row data; views and other object types have only their
                    // statement written.
                    if (type.equals("table")) {
                    // StringBuilder forms string of column names quoted.
                        StringBuilder names = new StringBuilder();

                        queryTable("PRAGMA table_info(" + escapeString(table,'"') + ");",
                        new RowProc() {
                            void doRow(ArrayList<String> row)
                            {
                                // The pieces are joined with ||','|| so that, inside the query,
                                // the quoted values are concatenated with commas between them.
                                if (names.length() != 0)
                                    names.append("||','||");

                                // quote() makes SQLite write each value as an SQL literal, so
                                // text, numbers, blobs and NULL all replay as written.
                                names.append("quote(");
                                names.append(escapeString(row.get(1),'"'));
                                names.append(")");
                            }
                        });

                        // Builds a query whose rows are ready INSERT statements, one per table
                        // row, carrying each value in its quote() form.
                        String query = "SELECT 'INSERT INTO ' || " + escapeString(table,'"') + " || ' VALUES(' || " + 
                                       names + "|| ')' FROM  " + escapeString(table,'"');
                        
                        runTableDumpQuery(out,query);
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The file used by Read and Write Database, replaced by the last file chosen there.
     */
    File backupFile = new File(".","database.txt");  // current working directory
    
    /**
     * Writes the database as an SQL script: foreign keys off and a transaction around everything,
     * then tables with their rows, then sqlite_sequence, then indexes, triggers and views.
     * Creating triggers and indexes after the inserts means replaying the script does not fire
     * triggers on the restored rows.
     */
    void dumpDatabase(OutputStream out)
    {
        try {
            // Replay does not check foreign keys while tables are refilled in name order.
            out.write("PRAGMA foreign_keys=OFF;\n".getBytes(fileCharset));
            // The whole replay runs as one transaction, closed by the COMMIT at the end.
            out.write("BEGIN TRANSACTION;\n".getBytes(fileCharset));

            // Save the schema

            runSchemaDumpQuery(out,"SELECT name, type, sql FROM sqlite_master " + 
            "WHERE sql NOT NULL AND type=='table' AND name!='sqlite_sequence'");

            // Save sqlite_sequence values after the autoincrement tables.

            runSchemaDumpQuery(out,"SELECT name, type, sql FROM sqlite_master " +
            "WHERE name=='sqlite_sequence'");

            // Some of the remaining objects.

            runTableDumpQuery(out,"SELECT sql FROM sqlite_master WHERE sql NOT NULL AND " +
            "type IN ('index','trigger','view')");

            out.write("COMMIT;\n".getBytes(fileCharset));
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

//======================================================================
// ======================================================================
// SQL Command execution routines
// ======================================================================
// ======================================================================

    static boolean IdChar(char c) {
        // True for ASCII letters, digits and underscore, the characters that make up words for the
        // statement splitter.
        if ('A' <= c && c <= 'Z')
            return true;

        if ('a' <= c && c <= 'z')
            return true;

        if ('0' <= c && c <= '9')
            return true;

        if (c == '_')
            return true;

        return false;
    }

    /**
     * Counts newlines before charPos, so the first line is 0; Read Database uses it to report
     * where a failing statement lies.
     */
    static int lineNumber(String s,int charPos) {
        int count = 0;

        for (int i = 0; i < charPos; i++)
            if (s.charAt(i) == '\n')
                count++;

        return count;
    }

    /**
     * Case-insensitive test whether query occurs in s exactly at position; false when s is null or
     * query would run past the end.
     */
    static boolean stringCompare(String s,int position,String query) {
        if (s == null)
            return false;

        int sLength = s.length();
        int qLength = query.length();

        if (position + qLength > sLength)
            return false;

        return s.substring(position,position+qLength).compareToIgnoreCase(query) == 0;
    }

    // State transitions indexed by [state][token]; state 1 ends a complete statement.

    final static int trans[][] = {
        {1, 0, 2, 3, 4, 2, 2, 2},
        {1, 1, 2, 3, 4, 2, 2, 2},
        {1, 2, 2, 2, 2, 2, 2, 2},
        {1, 3, 3, 2, 4, 2, 2, 2},
        {1, 4, 2, 2, 2, 4, 5, 2},
        {6, 5, 5, 5, 5, 5, 5, 5},
        {6, 6, 5, 5, 5, 5, 5, 7},
        {1, 7, 5, 5, 5, 5, 5, 5},
    };

    /**
     * Returns the index just after the semicolon that ends the statement beginning at start, or
     * the length of s when no such end follows. Each character or word becomes a token, and trans
     * moves through states so that a CREATE [TEMP] TRIGGER body, which holds its own semicolons,
     * ends only at a semicolon after END.
     */
    int getEndOfSqlStatement(String s,int start)
    {
    // Token values

        final int tkSEMI       = 0;
        final int tkWS         = 1;
        final int tkOTHER      = 2;
        final int tkEXPLAIN    = 3;
        final int tkCREATE     = 4;
        final int tkTEMP       = 5;
        final int tkTRIGGER    = 6;
        final int tkEND        = 7;

        // Example of the state walk: "CREATE TRIGGER t AFTER INSERT ON x BEGIN UPDATE y SET n=1;
        // END; SELECT 1;" goes CREATE to state 4, TRIGGER to 5, the inner semicolon to 6, END to
        // 7, and the next semicolon to 1, so the result is just after "END;".
        int sLength = s.length();
        int p;
        int state;
        int token;

    	// Calculate the token sequence

        for (p = start, state = 0; state != 1 && p < sLength; state = trans[state][token],p++)
        {
            // After a token is classified p points at its last character; the loop's own p++ moves
            // past it, and it stops once state 1 is reached, leaving p just after the semicolon.
            switch (s.charAt(p)) {
            case ' ' :
            case '\t':
            case '\f':
            case '\n':
            case '\r': token = tkWS; break;

            // A quoted run is skipped to its closing quote, so semicolons inside strings or quoted
            // names do not end the statement. A doubled quote such as 'it''s' ends one run and
            // starts the next at once, so it still scans as text.
            case '`' :      // Grave accent style keywords `identifiers`
            case '\'':      // single and
            case '"' :      // double quoted values.
            {
                char c = s.charAt(p);

                p++;
                for (; p < sLength && s.charAt(p) != c; p++);

                token = tkOTHER;
                break;
            }

            // A minus not followed by another minus is an ordinary token; two minus signs start a
            // comment that runs to the end of the line.
            case '-' :      // Skip SQL style comment
                if (p + 1 < sLength && s.charAt(p+1) != '-') {
                    token = tkOTHER;
                    break;
                }

                // p stops on the newline, which is consumed as part of the comment token.
                for (; p < sLength && s.charAt(p) != '\n'; p++);
                token = tkWS;
                break;

            // A slash followed by a star starts a comment that runs to the closing star and slash;
            // otherwise the slash is an ordinary token.
            case '/' :      // Skip C style comment
                if (p + 1 < sLength && s.charAt(p+1) == '*')
                {
                    p += 2;

                    for (; p < sLength && !stringCompare(s,p,"*/"); p++);

                    // p moves onto the closing slash, which the loop's p++ then steps over.
                    if (p < sLength) p++;

                    token = tkWS;
                    break;
                }
                
                token = tkOTHER;
                break;

            // The only token that can finish a statement, and only from a state where trans gives
            // 1.
            case ';' : token = tkSEMI; break;

            // A bracketed name is skipped to the closing bracket, like a quoted one.
            case '[' :      // Microsoft-style keywords [identifiers]
                p++;
                for (; p < sLength && s.charAt(p) != ']'; p++);
                token = tkOTHER;
                break;

            default  :
                if (IdChar(s.charAt(p))) {
                    int nId;

                    // The whole word is scanned first, so keywords match only as complete words:
                    // "created" is 7 long and stays an ordinary token.
                    for (nId = 1; p + nId < sLength && IdChar(s.charAt(p+nId)); nId++);

                    switch (s.charAt(p)) {

                    case 'C' :
                    case 'c' :
                        if (nId == 6 && stringCompare(s,p,"create"))
                            token = tkCREATE;
                        else
                            token = tkOTHER;
                        break;

                    case 'E' :
                    case 'e' :
                        if (nId == 3 && stringCompare(s,p,"end"))
                            token = tkEND;
                        else if (nId == 7 && stringCompare(s,p,"explain"))
                            token = tkEXPLAIN;
                        else
                            token = tkOTHER;
                        break;

                    case 'T' :
                    case 't' :
                        if (nId == 7 && stringCompare(s,p,"trigger"))
                            token = tkTRIGGER;
                        else if (nId == 4 && stringCompare(s,p,"temp"))
                            token = tkTEMP;
                        else if (nId == 9 && stringCompare(s,p,"temporary"))
                            token = tkTEMP;
                        else
                            token = tkOTHER;
                        break;

                    default  :
                        token = tkOTHER;
                        break;
                    }

                    // p moves to the last character of the word, leaving the final step to the
                    // loop's p++.
                    p += nId - 1;
                }
                else
                    token = tkOTHER;

                break;
            }
        }

        // A quote, bracket or comment that runs to the end of s leaves p one past the end.
        return Math.min(p,sLength);
    }

    /**
     * Opens a command window holding contents, registered with this main window. Its buttons run
     * the selection or whole text, select the next statement, reflow, print, and read or write the
     * text as a file.
     */
    void makeCommandWindow(String title,String contents)
    {
        final EditWindow commandWindow = new EditWindow(title,contents,this);
        dependents.add(commandWindow);

        final JTextArea textArea = commandWindow.textArea;
        JPanel inner = new JPanel(new BorderLayout());  // Column layout

        JPanel btns = new JPanel(new GridLayout(4,1));  // Button grid

        final JLabel status = new JLabel("(status line)");
        
        btns.add(new JButton("Execute Selection")
        {static final long serialVersionUID = 42;  // suppress Java warning
        {addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Statement stat = null;
                
                try {
                    // With nothing selected, the entire text is passed to one execute call.
                    String s = textArea.getSelectedText();   
                    if (s == null)          // use entire text area if nothing selected
                        s = textArea.getText();

                    stat = conn.createStatement();
                    stat.execute(s);                        // execute the statement in query.
                    int count = stat.getUpdateCount();

                    // An update count of 0 or more means the statement changed rows; otherwise a
                    // result set, if any, opens in a result window.
                    if (count >= 0)
                        status.setText("Update count = " + count);
                    else {
                        ResultSet rs = stat.getResultSet();

                        if (rs != null) {
                            status.setText("Result Set Generated");
                            // The result window reads all rows in its constructor, before the
                            // finally below closes the statement.
                            JFrame frame = new Table(rs,"SQL Command Result");
                            frame.pack();
                            frame.setVisible(true);
                        }
                    }
                }
                catch (SQLException ex) {
                    // Errors are shown in the status line instead of being printed.
                    status.setText(ex.toString());
                }
                finally {
                    try {
                        if (stat != null)
                            stat.close();
                    }
                    catch (SQLException closeex) {
                        closeex.printStackTrace();
                    }
                }

                textArea.grabFocus();
            }});}});
        
        btns.add(new JButton("Select Next Command")
        {static final long serialVersionUID = 42;  // suppress Java warning
        {addActionListener(new ActionListener() {
            // Selects from the end of the current selection to the end of the next statement, so
            // repeated clicks with Execute Selection in between run a script one statement at a
            // time; leading whitespace and comments are part of the selection.
            public void actionPerformed(ActionEvent e) {
                String s = textArea.getText();
                int end = textArea.getSelectionEnd();
                int statementEnd = getEndOfSqlStatement(s,end);
                textArea.select(end,statementEnd);
                Caret caret = textArea.getCaret();  // Make sure caret is visible; other windows may be stealing focus.
                caret.setVisible(true);
                caret.setSelectionVisible(true);

            }});}});
        
        btns.add(new JButton("Break Lines in Selection")
        {static final long serialVersionUID = 42;  // suppress Java warning
        {addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {commandWindow.breakLines(70);}});}});
        
        btns.add(new JButton("Print")
        {static final long serialVersionUID = 42;  // suppress Java warning
        {addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {commandWindow.print("Command Window");}});}});
        
        btns.add(new JButton("Read File")
        {static final long serialVersionUID = 42;  // suppress Java warning
        {addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // A file chosen here also becomes editFile and sets the directory for the next
                // file dialog.
                File file = chooseFile("Read",new String[][]{{"*.txt","txt"}});
                if (file != null) {
                    editFile = file;
                    String d = file.getParent();
                    if (d != null)
                        currentDirectory = d;
                    // A file that cannot be read gives null and leaves the text unchanged.
                    String s = readFileIntoString(file);
                    if (s != null) {
                        textArea.setText(s);
                        textArea.setCaretPosition(0);
                        textArea.grabFocus();
                        commandWindow.setTitle("SQL Command Window - " + file);
                    }
                }

                textArea.setCaretPosition(0);       // Hack to force scroll to beginning.
                textArea.grabFocus();
            }});}});
        
        btns.add(new JButton("Write File")
        {static final long serialVersionUID = 42;  // suppress Java warning
        {addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Writes the whole text, encoded with fileCharset, replacing the chosen file's
                // contents.
                File file = chooseFile("Write",new String[][]{{"*.txt","txt"}});
                if (file != null) {
                    editFile = file;
                    String d = file.getParent();
                    if (d != null)
                        currentDirectory = d;
                    OutputStream out = null;
                    
                    try {
                        out = new FileOutputStream(editFile);
                        out.write(textArea.getText().getBytes(fileCharset));
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    finally {
                        close(out);
                    }
                }

                textArea.grabFocus();
            }});}});

        inner.add(btns,BorderLayout.NORTH);
        inner.add(status,BorderLayout.SOUTH);
        commandWindow.getContentPane().add(inner,BorderLayout.SOUTH);
        commandWindow.setLocationByPlatform(true);
        commandWindow.pack();
        commandWindow.setVisible(true);
    }
    
    /**
     * The last file read or written from a command window.
     */
    File editFile = new File(".","temp.txt");
    
//======================================================================
// ======================================================================
// The main Database viewer and editor
// ======================================================================
// ======================================================================

    static String currentDirectory = ".";       // Current working directory

    /**
     * Entries shown in the list, in the same order, so a list index is also an index into this
     * list; rebuilt by initList.
     */
    ArrayList<DatabaseTableEntry> tables;

    JList<Object> list;     // List of tables in database
    boolean hidden;         // Flag to show hidden SQLite tables.

    /**
     * Shows a file dialog starting in currentDirectory with approve as button text, and returns
     * the chosen file or null on cancel. Each filter is {description, extension...}, e.g.
     * {"*.txt", "txt"} shows "*.txt" and matches files ending in .txt.
     */
    static File chooseFile(String approve,String[]... filters) {

        JFileChooser fc = new JFileChooser(currentDirectory);
        // Hidden files are listed too.
        fc.setFileHidingEnabled(false);
        fc.setApproveButtonText(approve);

        for (String[] filter : filters) {
            // Everything after the first element of a filter is an extension.
            String[] extensions = Arrays.copyOfRange(filter,1,filter.length);
            fc.addChoosableFileFilter(new FileNameExtensionFilter(filter[0],extensions));
        }

    // Show file dialog

        File file;
        int status = fc.showDialog(null,approve);

        if (status == JFileChooser.APPROVE_OPTION)
            file = fc.getSelectedFile();
        else
            file = null;

        // The chosen file's folder becomes the start folder of the next dialog.
        if (file != null) {
            String d = file.getParent();
            if (d != null)
                currentDirectory = d;
        }

        return file;
    }

    /**
     * One table or view in one attached database. Entries sort by table name, then database name,
     * and ambiguous is set on both entries whenever two names tie during the sort, so the list
     * shows db.name only for names found in more than one database.
     */
    static class DatabaseTableEntry implements Comparable<DatabaseTableEntry> {

        String dbName;
        String tableName;
        String type;
        boolean ambiguous = false;

        DatabaseTableEntry(String dbName,String tableName,String type) {
            this.dbName = dbName;
            this.tableName = tableName;
            this.type = type;
        }

        public int compareTo(DatabaseTableEntry other)
        {
            int c = tableName.compareTo(other.tableName);
            if (c != 0)
                return c;

            // Setting the flag inside compareTo means it takes effect through Collections.sort in
            // initList; a sorted list has entries with the same name next to each other, and such
            // neighbours have been compared directly.
            other.ambiguous = ambiguous = true;
            c = dbName.compareTo(other.dbName);

            return c;
        }

        /**
         * db.table form, used as showTable's title and split on the dot to build the quoted table
         * reference.
         */
        String fullName()
        {
            return dbName+'.'+tableName;
        }
        
        public String toString()
        {
            if (! ambiguous)
                return tableName;

            return dbName+'.'+tableName;
        }
    }
    
    /**
     * Opens a database in a new main window, asking for the file when db is null. Each call makes
     * its own connection, so two windows on the same file do not share state; a failed connection
     * is only printed.
     */
    static
    void makeTableList(String db) {
        
        if (db == null) {  
            File file = chooseFile("Open",new String[][]{{"*.db *.sqlite","db","sqlite"}});
            if (file == null)
                return;
            db = file.getPath();
        }

        if (db == null)
            return;

        Connection conn;

        try {
            // The SQLite JDBC URL form: the path follows the jdbc:sqlite: prefix.
            conn = DriverManager.getConnection("jdbc:sqlite:" + db);
            DatabaseEditor frame = new DatabaseEditor(conn,db,false);
            frame.pack();
            frame.setVisible(true);
        }
        catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the main window for conn: the table list, the click handlers on it, and the button
     * column. hidden selects whether sqlite_ internal tables are listed.
     */
    DatabaseEditor(final Connection conn,final String db,final boolean hidden)
    {
        this.hidden = hidden;
        this.conn = conn;

        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                DatabaseEditor.this.dispose();
            }
            // All dependents are disposed before the connection closes, so no window keeps working
            // on a closed connection.
            public void windowClosed(WindowEvent e) {
                for (JFrame d : dependents)
                    d.dispose();
                try {conn.close();}
                catch (SQLException ex) {
                    System.err.println("Exception on closing top window");
                    ex.printStackTrace();
                }}});

    // Initialize tool dimensions

        setLocationByPlatform(true);
        setTitle(db);

        // The list is built from tables, so it must be filled first.
        initList(hidden);

        list = new JList<Object>(tables.toArray())
        {
            static final long serialVersionUID = 42;  // suppress Java warning

            @Override
            public String getToolTipText(MouseEvent e)
            {
                // The tooltip always shows the database-qualified name, even when the list shows
                // the bare name.
                int index = locationToIndex(e.getPoint());
                if (index > -1)
                {
                    DatabaseTableEntry item = (DatabaseTableEntry)getModel().getElementAt(index);
                    return item.dbName + '.' + item.tableName;
                }

                return null;
            }
        };

        list.setCellRenderer(new DefaultListCellRenderer()
        {
            static final long serialVersionUID = 42;  // suppress Java warning
            @Override
            public Component getListCellRendererComponent(JList<?> list,Object value,int index,boolean isSelected,boolean cellHasFocus)
            {
                DatabaseTableEntry entry = (DatabaseTableEntry)value;
                JLabel label = new JLabel(entry.toString());
                label.setOpaque(true);
                // Views are drawn on a light yellow background so they stand apart from tables.
                if (entry.type.equals("view"))
                    label.setBackground(new Color(0xFFFFC0));

                return label;
            }
        });

        JScrollPane scrollPane = new JScrollPane(list);
        scrollPane.setPreferredSize(new Dimension(200,600));
        getContentPane().add(scrollPane);

    // Table and View Inspector (click on table).

        list.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // A left click opens or raises the table window for the entry's qualified name.
                if (e.getButton() == MouseEvent.BUTTON1) {
                    int i = list.locationToIndex(e.getPoint());
                    if (i >= 0)
                        showTable(tables.get(i).fullName());    // Throw up SQL data table window.
                }
                else if (e.getButton() == MouseEvent.BUTTON3) {
                    // A right click always opens a new table window together with a Search window
                    // for it, using the name as displayed, which is the bare table name unless it
                    // is ambiguous.
                    int i = list.locationToIndex(e.getPoint());
                    if (i >= 0) {
                        String tableName = tables.get(i).toString();
                        Table table = new Table(tableName);
                        table.pack();
                        table.setVisible(true);
                        Search search = new Search(table);
                        table.dependents.add(search);
                        Rectangle r = table.getBounds();
                        search.setLocation(r.x+r.width,r.y);
                        search.tableField.setText(tableName);
                        search.pack();
                        search.setVisible(true);
                    }
                }}});

    // Buttons and action handlers.

        JPanel buttons = new JPanel(new GridLayout(0,1));

        buttons.add(new JButton("Refresh")
        {
            static final long serialVersionUID = 42;  // suppress Java warning
            {
                addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // Rereads the catalog, keeping the current hidden setting.
                        initList(DatabaseEditor.this.hidden);
                        list.setListData(tables.toArray());
                    }
                });
            }
        });
        
        buttons.add(new JButton("Show Hidden Tables")
        {
            static final long serialVersionUID = 42;  // suppress Java warning
            {
                addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // Flips between listing and hiding the internal tables and renames the
                        // button to the action it will take next.
                        DatabaseEditor.this.hidden = ! DatabaseEditor.this.hidden;
                        setText(DatabaseEditor.this.hidden ? "Hide Hidden Tables" : "Show Hidden Tables");
                        initList(DatabaseEditor.this.hidden);
                        list.setListData(tables.toArray());
                    }
                });
            }
        });
        
        buttons.add(new JButton("Tables")
        {
            static final long serialVersionUID = 42;  // suppress Java warning
    
            {
                addActionListener(new ActionListener() {
        
                public void actionPerformed(ActionEvent e) {
                    Statement stat = null;
        
                    try {
                        // Shows the catalog rows of all tables and views in a result window.
                        String s =
                        "select name, sql from sqlite_master where type = 'table' or type = 'view' " +
            			"order by name";
        
                        stat = conn.createStatement();
                        stat.execute(s);
                        stat.getUpdateCount();
                        ResultSet rs = stat.getResultSet();
        
                        if (rs != null) {
                            JFrame frame = new Table(rs,"Tables and Views");
                            frame.pack();
                            frame.setVisible(true);
                        }
                    }
                    catch (SQLException ex) {System.err.println("view Tables and Views failed");}
                    finally {
                        try {if (stat != null) stat.close();}
                        catch (SQLException closeex) {closeex.printStackTrace();}
                    }
                }});}});
        
        buttons.add(new JButton("Triggers and Indexes")
        {
            static final long serialVersionUID = 42;  // suppress Java warning
    
            {
                addActionListener(new ActionListener() {
        
                public void actionPerformed(ActionEvent e) {
                    Statement stat = null;
        
                    try {
                        // Shows the catalog rows of all triggers and indexes, grouped by table.
                        String s =
                        "select tbl_name, name, sql from sqlite_master where type = 'trigger' or type = 'index' " +
            			"order by tbl_name,name";
        
                        stat = conn.createStatement();
                        stat.execute(s);
                        stat.getUpdateCount();
                        ResultSet rs = stat.getResultSet();
        
                        if (rs != null) {
                            JFrame frame = new Table(rs,"Triggers");
                            frame.pack();
                            frame.setVisible(true);
                        }
                    }
                    catch (SQLException ex) {System.err.println("view Triggers failed");}
                    finally {
                        try {if (stat != null) stat.close();}
                        catch (SQLException closeex) {closeex.printStackTrace();}
                    }
                }});}});
        
        buttons.add(new JButton("Open Command Window")
        {
            static final long serialVersionUID = 42;  // suppress Java warning
            {addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {makeCommandWindow("SQL Command Window","");}});}});
        
        buttons.add(new JButton("Open Database")
        {
            static final long serialVersionUID = 42;  // suppress Java warning
            {addActionListener(new ActionListener() {
                // Opens another database in its own window with its own connection.
                public void actionPerformed(ActionEvent e) {makeTableList(null);}});}});        
        
        buttons.add(new JButton("Read Database")
        {
            static final long serialVersionUID = 42;  // suppress Java warning
            {addActionListener(new ActionListener() {
                // Replays a script file statement by statement, split with getEndOfSqlStatement;
                // statements returning rows open result windows. It stops at the first failing
                // statement and prints its line range and text; statements before it stay
                // executed.
                public void actionPerformed(ActionEvent e) {
                    File file = chooseFile("Read");
                    if (file != null) {
                        backupFile = file;
                        String d = file.getParent();
                        if (d != null)
                            currentDirectory = d;
                        String fileString = readFileIntoString(backupFile);

                        if (fileString != null) {
                            int start = 0, end = 0;
                            Statement stat = null;

                            try {
                                do {
                                    // start always lies just after the previous statement's
                                    // semicolon, so each piece holds one statement with any
                                    // whitespace and comments in front of it.
                                    end = getEndOfSqlStatement(fileString,start);

                                    stat = conn.createStatement();
                                    stat.execute(fileString.substring(start,end));	    // execute the statement
                                    int count = stat.getUpdateCount();

                                    // Only statements without an update count can have a result
                                    // set to show.
                                    if (count < 0) {
                                        ResultSet rs = stat.getResultSet();

                                        if (rs != null) {
                                            JFrame frame = new Table(rs,"SQL Command Result");
                                            frame.pack();
                                            frame.setVisible(true);
                                        }
                                    }

                                    stat.close();
                                    // The loop stops when fewer than four characters are left
                                    // after the last statement, so a trailing newline after the
                                    // final semicolon is not run as an empty statement.
                                    start = end;
                                } while (start + 3 < fileString.length());

                                System.out.println("Done!");
                            }
                            catch (SQLException ex) {
                                // Line numbers count from 0, as lineNumber counts the newlines
                                // before the offset.
                                int startLine = lineNumber(fileString,start);
                                int endLine = lineNumber(fileString,end);
                                System.err.println("error at lines " + startLine + " to " + endLine + ".");
                                System.err.println(fileString.substring(start,end));
                                System.err.println(ex.getMessage());
                            }
                            finally {
                                try {
                                    if (stat != null)
                                        stat.close();
                                }
                                catch (SQLException closeex) {
                                    closeex.printStackTrace();
                                }
                            }
                        }
                    }
                }});}});        
        
        buttons.add(new JButton("Write Database")
        {
            static final long serialVersionUID = 42;  // suppress Java warning
            {addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Dumps the whole database as an SQL script into the chosen file, replacing
                    // its contents.
                    File file = chooseFile("Write");
                    if (file != null) {
                        backupFile = file;
                        String d = file.getParent();
                        if (d != null)
                            currentDirectory = d;
                        OutputStream out = null;
                        
                        try {
                            out = new FileOutputStream(backupFile);
                            dumpDatabase(out);
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                        }
                        finally {
                            close(out);
                        }
                    }
                }});}});        
        
        getContentPane().add(buttons,BorderLayout.SOUTH);
    }

    /**
     * Rebuilds tables from each attached database's schema table, keeping tables and views. When
     * hidden is set, each schema table is also listed and names starting with sqlite_ are kept;
     * otherwise those names are left out. The result is sorted, which also marks ambiguous names.
     */
    void initList(boolean hidden)
    {
        tables = new ArrayList<DatabaseTableEntry>();
        Statement dbstat = null;
        Statement stat = null;

        try {
            dbstat = conn.createStatement();
            ResultSet dbrs = dbstat.executeQuery("pragma database_list;");
            dbrs.getMetaData();

            while (dbrs.next()) {
                String database = dbrs.getString(2);
                // The temp database keeps its schema in sqlite_temp_master, every other database
                // in sqlite_master.
                String master = database.equals("temp") ? "sqlite_temp_master" : "sqlite_master";

                // With hidden set, the schema table itself is listed so it can be opened like a
                // table.
                if (hidden)
                    tables.add(new DatabaseTableEntry(database,master,"table"));

                stat = conn.createStatement();
                ResultSet rs = stat.executeQuery("select * from \"" + database+"\".\""+master+"\";");
                rs.getMetaData();

                while (rs.next()) {
                    // Schema rows start with type and then name, so columns 1 and 2 give the kind
                    // and the table name.
                    String type = rs.getString(1);
                    if (! type.equals("table") && ! type.equals("view"))
                        continue;

                    String tableName = rs.getString(2);

                    // indexOf equal to 0 means the name starts with sqlite_.
                    if (! hidden && tableName.indexOf("sqlite_") == 0)
                        continue;

                    tables.add(new DatabaseTableEntry(database,tableName,type));
                }

                stat.close();
            }

            dbstat.close();

            // Sorting orders by table name, then database, and sets ambiguous on entries whose
            // names tie.
            Collections.sort(tables);
        }
        catch (SQLException ex) {
            System.err.println("Editor initialization failed for " + ex);
            ex.printStackTrace();
        }
        finally {
            try {
                if (stat != null)
                    stat.close();
                if (dbstat != null)
                    dbstat.close();
            }
            catch (SQLException closeex) {
                closeex.printStackTrace();
            }
        }
    }

    /**
     * Entry point: loads the SQLite JDBC driver, reads up to three arguments (database file,
     * database charset, file charset) and opens the first window on the Swing event thread. An
     * unknown charset name prints the available ones and exits before any window opens.
     */
    public static void main(String[] args)
    {
        // A missing driver is only printed; the later connection attempt then fails and is printed
        // too.
        try {Class.forName("org.sqlite.JDBC");}
        catch (ClassNotFoundException ex) {ex.printStackTrace();}

	// More than three arguments print the usage line and stop.
	if (args.length > 3) {
            System.err.println("Usage: java DatabaseEditor <dbname> [<dbCharset> [<File System charset]]");
            return;
        }

        if (args.length > 2) {
            // Charset names are looked up as keys of the available charsets map; a name not found
            // there gives null.
            fileCharset = Charset.availableCharsets().get(args[2]);
            if (fileCharset == null) {
                System.err.println("Unknown charset: " + args[2]);
                System.err.println();
                System.err.println("Available charsets are: " + Charset.availableCharsets().keySet());
                System.err.println();
                System.err.println("Default charset is: " + Charset.defaultCharset());
            	return;
            }
        }

	    if (args.length > 1) {
            dbCharset = Charset.availableCharsets().get(args[1]);
            if (dbCharset == null) {
                System.err.println("Unknown charset: " + args[1]);
                System.err.println();
                System.err.println("Available charsets are: " + Charset.availableCharsets().keySet());
                System.err.println();
                System.err.println("Default charset is: " + Charset.defaultCharset());
            	return;
            }
    	}
      
        // Without a database argument makeTableList asks for a file with the file dialog.
        final String db = (args.length > 0) ? args[0] : null;

        // Window creation runs on the Swing event thread, where all later window code runs too.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {makeTableList(db);}});
    }
}
