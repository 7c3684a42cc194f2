/*
 * Tab header showing a title label and a close button side by side, left-aligned with no gaps,
 * each built with a reference to this header.
 */
package com.brarovia.sqlshark.ui;

import java.awt.FlowLayout;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;

import org.jdesktop.swingx.JXPanel;

/**
 * 
 * Tab header
 * 
 */
final class TabHeader extends JXPanel {
	final JTabbedPane tabbedPane;
	final JButton closeButton;	
	/**
	 * One hover listener instance is shared by every header.
	 */
	static final MouseListener closeListener = new ButtonHoverListener();
	
    public TabHeader(JTabbedPane tabbedPane) {
        super(new FlowLayout(FlowLayout.LEFT, 0, 0));
        
        // Checked before the title label and close button are built, since both reach the pane.
        if (tabbedPane == null) {
            throw new NullPointerException("TabbedPane is null");
        }
        this.tabbedPane = tabbedPane;
        setOpaque(false);
        
        JLabel label = new TabTitleLabel(this, tabbedPane);
        add(label);
        label.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
        closeButton = new TabCloseButton(this);
        add(closeButton);
        setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));
    }
}
