/*
 * A small close button for a tab header that removes its tab when clicked and paints its own cross
 * instead of using an icon. It installs BasicButtonUI and overrides updateUI to do nothing, so
 * look-and-feel changes keep that plain UI. It also adds the shared mouse listener kept on
 * TabHeader.
 */
package com.brarovia.sqlshark.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.plaf.basic.BasicButtonUI;

import org.jdesktop.swingx.JXButton;

@SuppressWarnings("serial")
final class TabCloseButton extends JXButton implements ActionListener {

    private TabHeader tab;
    
    public TabCloseButton(final TabHeader tabHeader) {
        super();
        this.tab = tabHeader;
        setPreferredSize(new Dimension(17, 17));
        setUI(new BasicButtonUI());
        setContentAreaFilled(false);
        setFocusable(false);
        setBorder(BorderFactory.createEtchedBorder());
        setBorderPainted(false);
        addMouseListener(TabHeader.closeListener);
        setRolloverEnabled(true);
        addActionListener(this);
    }
    
    @Override
    public final void actionPerformed(ActionEvent e) {
        // Looks the tab up by its header component at click time, because tab indices shift as
        // other tabs close; -1 means the header is no longer in the pane.
        int i = tab.tabbedPane.indexOfTabComponent(tab);
        if (i != -1) {
            tab.tabbedPane.remove(i);
        }
    }
    
    @Override
    public final void updateUI() {}
    
    @Override
    protected final void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D)g;
        Stroke oldStroke = g2.getStroke();
        g2.setStroke(new BasicStroke(2.0f));
        if (isEnabled()) {
            g.setColor(Color.BLACK);
            if (getModel().isRollover()) {
                g.setColor(new Color(0xFB950B));
            }
        } else {
            g.setColor(Color.LIGHT_GRAY);
        }
        // At the 17 by 17 size, the lines run from (5,5) to (11,11) and from (11,5) to (5,11),
        // forming a cross.
        int offset = 5;
        g.drawLine(offset, offset, getWidth() - offset - 1, getHeight() -
                offset - 1);
        g.drawLine(getWidth() - offset - 1, offset, offset, getHeight() -
                offset - 1);
        // Restores the incoming stroke so painting that follows on the same Graphics, such as the
        // border, keeps its own line width.
        g2.setStroke(oldStroke);
    }

}
