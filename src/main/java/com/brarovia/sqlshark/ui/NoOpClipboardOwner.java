/*
 * Clipboard owner whose lostOwnership does nothing; its constructor ignores the listener passed
 * in.
 */
package com.brarovia.sqlshark.ui;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;

final class NoOpClipboardOwner implements ClipboardOwner {

    NoOpClipboardOwner(HyperlinkCopyListener listener) {
    }

    public final void lostOwnership(Clipboard theClipboard, Transferable theContents) {
    }
}
