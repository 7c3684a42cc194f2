/*
 * Builds a modal licensing dialog in one of two layouts. One is a page that chooses between a
 * trial and an entered key; the other is an activation page that shows a generated activation code
 * as a link, with a text area for the response. Each show method adds panels to the content pane
 * and returns only after the dialog is closed, so each instance serves one page. Callers then read
 * the confirmed flag and the keyArea text. The button panel is built before the license-state
 * checks so that submitButton exists when they disable it.
 */
package com.brarovia.sqlshark.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.KeyEvent;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.border.EtchedBorder;

import org.jdesktop.swingx.JXPanel;

@SuppressWarnings("serial")
final class LicenseDialog extends JDialog {

    final SSApplication app;
    private JButton submitButton = null;
    /**
     * Shared by both pages; after the choice page closes, the caller reads the typed key from
     * here.
     */
    final JTextArea keyArea = new JTextArea();
    /**
     * Starts false and is read by the caller once setVisible returns; nothing in this class sets
     * it.
     */
    boolean confirmed = false;
    
    public LicenseDialog(final Frame parent, final SSApplication app) {
        super(parent, true); // Set modal to true to block the user until this dialog has been dismissed.
        this.app = app;
    }

    private void setupFrame() {
        setResizable(false);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setTitle(SSUILabels.action_lic2);
    }
    
    final boolean showLicenseChoice() {
        setupFrame();
        JXPanel p = new JXPanel();
        p.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), SSUILabels.label26));
        getContentPane().add(p, BorderLayout.NORTH);
        getContentPane().add(createButtonPanel(false, null), BorderLayout.SOUTH);
        p.setLayout(new GridBagLayout());
        GridRowConstraints c = new GridRowConstraints();
        JRadioButton trial = new JRadioButton(SSUILabels.label44, true);
        JRadioButton key = new JRadioButton(SSUILabels.label45);
        p.add(trial, c);
        p.add(key, c.nextRow());
        keyArea.setPreferredSize(new Dimension(300,100));
        keyArea.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
        keyArea.setEditable(true);
        keyArea.setEnabled(true);
        keyArea.setLineWrap(true);
        p.add(keyArea, c.nextRow().copyWithWeightX());
        ButtonGroup bg = new ButtonGroup();
        bg.add(trial);
        bg.add(key);
        pack();
        setLocationRelativeTo(getParent());
        // Preselection by license state: an unregistered user may pick either option but starts on
        // the key, and a trial user cannot ask for another trial. Any other state is a full
        // license, so every input and the submit button are disabled, leaving only Cancel or
        // Escape.
        if (app.connection.isUnregistered()) {
            trial.setEnabled(true);
            bg.clearSelection();
            key.setSelected(true);
        } else if (app.connection.isTrial()) {
            trial.setEnabled(false);
            bg.clearSelection();
            key.setSelected(true);
        } else if (!app.connection.isUnregistered()) {
            submitButton.setEnabled(false);
            bg.clearSelection();
            trial.setEnabled(false);
            key.setEnabled(false);
            keyArea.setEnabled(false);
            keyArea.setEditable(false);
        }
        setVisible(true);
        // Read after the modal dialog closes, so it reflects the final pick; because the key
        // option is preselected, this is true only if the user chose the trial button.
        return trial.isSelected();
    }
    
    final void showActivation(final String authcode, final boolean trial) {
        setupFrame();
        final JRadioButton key = new JRadioButton(SSUILabels.label46, true);
        JXPanel p = new JXPanel();
        p.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), SSUILabels.label26));
        getContentPane().add(p, BorderLayout.NORTH);
        getContentPane().add(createButtonPanel(true, key), BorderLayout.SOUTH);
        p.setLayout(new GridBagLayout());
        GridRowConstraints c = new GridRowConstraints();
        JRadioButton mail = new JRadioButton(SSUILabels.label47);
        p.add(key, c);
        p.add(mail, c.nextRow());
        ButtonGroup bg = new ButtonGroup();
        bg.add(key);
        bg.add(mail);
        // The activation code is derived in two steps on the connection, from the auth code (null
        // for a trial request) and the trial flag.
        final String prestart = app.connection.prepareActivation(authcode);
        final String act = app.connection.buildActivationCode(prestart, trial);
        String afteract = act;
        try {
            // Only the link copy is URL-encoded; if encoding fails, the raw code stays in the
            // link, and the copy listener gets the unencoded code either way.
            afteract = URLEncoder.encode(afteract, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.getLogger("com.brarovia.sqlshark").log(Level.SEVERE, "URL encoding for activation code failed", e);
        }
        final JEditorPane mailPane = new JEditorPane("text/html", 
                SSUILabels.label28 + "https://activation.example/verify.php?inbox=y&actkey=" + afteract + "'>" + SSUILabels.label29 
                    + SSUILabels.label30 + SSUILabels.dlg_submit + "'.");
        // Together with the font taken from a plain JLabel, this makes the HTML text render in the
        // same font as ordinary labels.
        mailPane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        final JLabel l = new JLabel("Nothing");
        mailPane.setFont(l.getFont());
        mailPane.setEditable(false);
        mailPane.setOpaque(false);
        mailPane.addHyperlinkListener(new HyperlinkCopyListener(this, mailPane, act));
        p.add(mailPane, c.nextRow());
        keyArea.setPreferredSize(new Dimension(300,100));
        keyArea.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
        keyArea.setEditable(true);
        keyArea.setEnabled(true);
        keyArea.setLineWrap(true);
        p.add(keyArea, c.nextRow().copyWithWeightX());
        pack();
        setLocationRelativeTo(getParent());
        setVisible(true);
    }
    
    /**
     * activationShowing picks the button caption and tells OkActionListener which page it serves;
     * key is the activation page's radio button, and it is null on the choice page.
     */
    private JXPanel createButtonPanel(final boolean activationShowing, final JRadioButton key) {
        JXPanel p = new JXPanel(new FlowLayout(FlowLayout.CENTER));
        if (!activationShowing) {
            submitButton = new JButton(SSUILabels.dlg_nextpage);
        } else {
            submitButton = new JButton(SSUILabels.dlg_submit);
        }
        p.add(submitButton);
        submitButton.addActionListener(new OkActionListener(this, activationShowing, key));
        JButton cancelButton = new JButton(SSUILabels.dlg_cancel);
        p.add(cancelButton);
        cancelButton.addActionListener(new CancelActionListener(this));
        return p;
    }
    
    @Override
    protected final JRootPane createRootPane() {
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        JRootPane rootPane = new JRootPane();
        rootPane.registerKeyboardAction(new CloseActionListener(this), stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        return rootPane;
    }
    
}
