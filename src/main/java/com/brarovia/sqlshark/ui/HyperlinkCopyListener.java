/*
 * Responds to an activated link in the license pane by copying the text given at construction, not
 * the link address, to the system clipboard and then opening the link's URL in a browser. Events
 * are ignored when the pane is disabled or the link has no URL.
 */
package com.brarovia.sqlshark.ui;

import com.centerkey.utils.BareBonesBrowserLaunch;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;

import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

final class HyperlinkCopyListener implements HyperlinkListener {

	private String text;
	private JEditorPane editorPane;
	
	HyperlinkCopyListener(LicenseDialog dialog, JEditorPane editorPane, String text) {
		this.editorPane = editorPane;
		this.text = text;
	}

	public final void hyperlinkUpdate(HyperlinkEvent e) {
		if (HyperlinkEvent.EventType.ACTIVATED.equals(e.getEventType())) {
			if (!editorPane.isEnabled()) {
				return;
			}
			
            if (e.getURL() != null) {
            	// copy to clipboard
            	StringSelection contents = new StringSelection(text);
        		Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
        		// The clipboard gets a no-op owner, so losing clipboard ownership triggers no
        		// action.
        		clip.setContents(contents, new NoOpClipboardOwner(this));
        		// open the link
            	BareBonesBrowserLaunch.openURL(e.getURL().toString());
            }
        }
	}
}
