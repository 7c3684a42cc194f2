/*
 * Exports the selected result tab to a file the user picks, either as tab-delimited text or as a
 * landscape PDF. It asks for a target, confirms any overwrite, and then walks the selected tab's
 * component tree to reach the console message lines and the result JTable. Both formats write the
 * console lines first, then the column names and cells taken from the table model, so view column
 * order does not change the output. Errors while writing are logged and shown in an error dialog
 * instead of being thrown.
 */
package com.brarovia.sqlshark.ui;

import com.lowagie.text.Cell;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.jdesktop.swingx.JXPanel;

@SuppressWarnings("serial")
final class SaveResultsAction extends AbstractAction {
    
    /**
     * Its selected component must be a JSplitPane laid out as described at the component walk
     * below.
     */
    private JTabbedPane resultTabs;
    private MainFrame frame;
    
    SaveResultsAction(MainFrame frame, String label, Icon icon, JTabbedPane resultTabs) {
        super(label, icon);
        this.frame = frame;
        this.resultTabs = resultTabs;
    }
    
    @Override
    public final void actionPerformed(ActionEvent e) {
        String fileName = null;
        JFileChooser saveFile = new JFileChooser();
        // The format is chosen by looking for "PDF" in the active filter's description, so these
        // descriptions are part of the logic. A filter whose description lacks it, such as the
        // all-files one, saves as text.
        FileNameExtensionFilter pdfFilter = new FileNameExtensionFilter("Portable Document Format (PDF)", "PDF");
        FileNameExtensionFilter txtFilter = new FileNameExtensionFilter("Tab Delimited Text (txt)", "txt");
        saveFile.addChoosableFileFilter(pdfFilter);
        saveFile.addChoosableFileFilter(txtFilter);
        saveFile.setMultiSelectionEnabled(false);
        int result;
        result = saveFile.showSaveDialog(frame);
        if (result == JFileChooser.APPROVE_OPTION) {
            try {
                // The canonical path is resolved once and used as the target name. An extension
                // may be appended to it below, so the check is made on the name with it.
                fileName = saveFile.getSelectedFile().getCanonicalPath();
                String extension = saveFile.getFileFilter().getDescription().indexOf("PDF") != -1 ? ".pdf" : ".txt";
                // Example: typing report with the PDF filter checks report.pdf, while typing
                // Report.PDF checks that name unchanged, since the comparison ignores case.
                File targetFile = new File(fileName.toUpperCase().endsWith(extension.toUpperCase()) ? fileName : fileName + extension);
                if (targetFile.exists()) {
                    // Any answer other than Yes, including closing the prompt, cancels the save.
                    if (JOptionPane.showConfirmDialog(frame, SSUILabels.label16, SSUILabels.label17, JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                        return;  
                    }
                }
            } catch (IOException e1) {
               e1.printStackTrace();
            }
            // Expected layout: the split pane's top is a scroll pane around the result JTable. Its
            // bottom is a tabbed pane whose first tab scrolls a JXPanel with a SessionSummaryPanel
            // as its first child. Any other structure fails here with ClassCastException, outside
            // the save's error handling.
            JSplitPane selectedTab = (JSplitPane) resultTabs.getSelectedComponent();
            JTabbedPane resultsPanel = (JTabbedPane) selectedTab.getBottomComponent();
            JScrollPane consoleScrollPane = (JScrollPane) resultsPanel.getComponentAt(0);
            // A scroll pane's first child is its viewport, and the viewport's view is the scrolled
            // panel itself.
            JXPanel messagePane = (JXPanel) ((JViewport) consoleScrollPane.getComponent(0)).getView();
            SessionSummaryPanel msgs = (SessionSummaryPanel) messagePane.getComponent(0);
            String consoleOutputLines [] = msgs.getLines(); 
            JScrollPane resultScrollPane = (JScrollPane) selectedTab.getTopComponent(); 
            JViewport view = (JViewport) resultScrollPane.getComponent(0);
            JTable resultTable = (JTable) view.getView();
            FileFilter filter = saveFile.getFileFilter();
            // Uses the same filter test as the extension chosen above, so the format matches the
            // name that was checked for overwriting.
            int fType = 0; // 0 = txt, 1 = PDF
            if (filter.getDescription().indexOf("PDF") != -1) {
                fType = 1;
            } else {
                fType = 0;
            }
            // do the actual save operation on the file
            switch (fType) {
                case 0:
                    // Appends the same extension that the overwrite check used, so the file
                    // written is the one the user agreed to replace.
                    if (!fileName.toUpperCase().endsWith(".TXT")) {
                        fileName += ".txt";
                    }
                    PrintWriter outStream = null;
                    try {
                        // Autoflush is on, so each println pushes output to the file as it is
                        // written.
                        outStream = new PrintWriter(new FileOutputStream(fileName), true);
                        // Layout: a blank line, then each console line indented by a tab and
                        // followed by a blank line, then three blank lines, then the header row
                        // and the data rows.
                        outStream.println();
                        for (int lineCount=0; lineCount < consoleOutputLines.length; lineCount++) {
                            outStream.println("\t" + consoleOutputLines[lineCount]);
                            outStream.println();
                        }
                        outStream.println();
                        outStream.println();
                        outStream.println();
                        for (int i = 0; i < resultTable.getModel().getColumnCount(); i++) {
                            // Every cell is written as a tab, the quoted text and a tab, so
                            // adjacent cells are two tabs apart: columns A and B give a tab, "A",
                            // two tabs, "B" and a tab.
                            outStream.print("\t" + "\"" + resultTable.getModel().getColumnName(i) + "\"" + "\t");
                        }
                        outStream.println();
                        for (int row = 0; row < resultTable.getModel().getRowCount(); row++) {
                            for (int col = 0; col < resultTable.getModel().getColumnCount(); col++) {
                                // Model values are cast to String; a value of another type raises
                                // ClassCastException, which ends in the error dialog below.
                                String cellValue = (String) resultTable.getModel().getValueAt(row, col);
                                // Null cells are written as empty quotes.
                                if (cellValue == null) {
                                    cellValue = "";
                                }
                                outStream.print("\t" + "\"" + cellValue + "\"" + "\t");
                            }
                            outStream.println();
                        }
                        outStream.close();
                        // PrintWriter keeps write errors to itself until asked.
                        if (outStream.checkError()) {
                            throw new IOException("Could not write " + fileName);
                        }
                    } catch (Exception ex) {
                        // The writer may already be closed after a failed checkError; closing a
                        // PrintWriter again has no effect.
                        if (outStream != null) {
                            outStream.close();
                        }
                        // Failures are logged at INFO and shown to the user.
                        Logger.getLogger("com.brarovia.sqlshark").log(Level.INFO, "Error occured during Saving file as TXT", ex);
                        JOptionPane.showMessageDialog(frame, SSUILabels.label58, SSUILabels.dlg_critical, JOptionPane.ERROR_MESSAGE);
                    }
                break;
                case 1:
                    if (!fileName.toUpperCase().endsWith(".PDF")) {
                        fileName += ".pdf";
                    }
                    // Rotated A4 gives a landscape page for wide result tables.
                    Document document = new Document(PageSize.A4.rotate());
                    PdfWriter docWriter;
                    try {
                        // Binds the writer to the document so every later add goes to fileName;
                        // PageModeUseOutlines asks viewers to open with the outline panel showing.
                        docWriter = PdfWriter.getInstance(document, new FileOutputStream(fileName));
                        docWriter.setViewerPreferences(PdfWriter.PageModeUseOutlines);
                        document.addCreationDate();
                        document.addCreator("sqlShark Console");
                        document.addAuthor("sqlShark Console");
                        document.open();
                        // The logo is read from the resources icons folder under frame.derbyHome;
                        // if it is missing, the exception ends the export through the catch below.
                        Image img = Image.getInstance(frame.derbyHome + File.separator + "resources" + File.separator + "icons" + File.separator +  "sqlsharklogo2.gif");
                        document.add(img);
                        // Six empty phrases, each followed by a newline, add vertical space
                        // between the logo and the console block.
                        document.add(new Phrase(new Chunk("", new Font(Font.HELVETICA, 12, Font.NORMAL))));
                        document.add(Chunk.NEWLINE);
                        document.add(new Phrase(new Chunk("", new Font(Font.HELVETICA, 12, Font.NORMAL))));
                        document.add(Chunk.NEWLINE);
                        document.add(new Phrase(new Chunk("", new Font(Font.HELVETICA, 12, Font.NORMAL))));
                        document.add(Chunk.NEWLINE);
                        document.add(new Phrase(new Chunk("", new Font(Font.HELVETICA, 12, Font.NORMAL))));
                        document.add(Chunk.NEWLINE);
                        document.add(new Phrase(new Chunk("", new Font(Font.HELVETICA, 12, Font.NORMAL))));
                        document.add(Chunk.NEWLINE);
                        document.add(new Phrase(new Chunk("", new Font(Font.HELVETICA, 12, Font.NORMAL))));
                        document.add(Chunk.NEWLINE);
                        // Console lines go into one centered paragraph, each followed by a
                        // newline, in the same order as in the text export.
                        Paragraph cons = new Paragraph();
                        for (int lineCount=0; lineCount < consoleOutputLines.length; lineCount++) {
                            cons.add(new Phrase(new Chunk(consoleOutputLines[lineCount], new Font(Font.HELVETICA, 12, Font.NORMAL))));
                            cons.add(Chunk.NEWLINE);
                        }
                        cons.setAlignment(Element.ALIGN_CENTER);
                        document.add(cons);
                        if (frame.application.connection.isTrial()) {
                            // add watermark text in header and footer
                            Chunk c = new Chunk("sqlShark " + SSUILabels.label15 + " - ", new Font(Font.HELVETICA, 12, Font.NORMAL, Color.RED));
                            document.setHeader(new HeaderFooter(new Phrase(c), new Phrase("")));
                            document.setFooter(new HeaderFooter(new Phrase(c), new Phrase("")));
                        }
                        document.newPage();
                        // Sized to the model's column and row counts; setWidth(100) means the
                        // table spans the full page width, as a percentage.
                        com.lowagie.text.Table table = new com.lowagie.text.Table(resultTable.getModel().getColumnCount(), resultTable.getModel().getRowCount());
                        table.setWidth(100);
                        table.setBorderWidth(0.5f);
                        table.setPadding(5);
                        table.setAlignment(Element.ALIGN_LEFT);
                        for (int i = 0; i < resultTable.getModel().getColumnCount(); i++) {
                            Cell cell = new Cell(new Chunk(resultTable.getModel().getColumnName(i), new Font(Font.HELVETICA, 6, Font.NORMAL)));
                            cell.setColspan(1);
                            cell.setBackgroundColor(new Color(235, 235, 235));
                            cell.setHeader(true);
                            table.addCell(cell);
                        }
                        // Cells added before endHeaders form the header row, which the library
                        // repeats at the top of each page the table spans.
                        table.endHeaders();
                        for (int row = 0; row < resultTable.getModel().getRowCount(); row++) {
                            for (int col = 0; col < resultTable.getModel().getColumnCount(); col++) {
                                String cellValue = (String) resultTable.getModel().getValueAt(row, col);
                                if (cellValue == null) {
                                    cellValue = "";
                                }
                                Cell cell = new Cell(new Chunk(cellValue, new Font(Font.HELVETICA, 6, Font.NORMAL)));
                                table.addCell(cell);
                            }
                        }
                        document.add(table);
                    } catch (Exception ex) {
                        Logger.getLogger("com.brarovia.sqlshark").log(Level.INFO, "Error occured during Saving file as PDF", ex);
                        JOptionPane.showMessageDialog(frame, SSUILabels.label58, SSUILabels.dlg_critical, JOptionPane.ERROR_MESSAGE);
                    }
                    // Runs whether or not the try succeeded; for an opened document, this finishes
                    // the PDF.
                    document.close();
                break;
            }
        }
    }

}
