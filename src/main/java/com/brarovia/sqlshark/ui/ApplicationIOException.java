/*
 * IOException that can carry a cause while taking only a message.
 */
package com.brarovia.sqlshark.ui;

import java.io.IOException;

final class ApplicationIOException extends IOException {

	public ApplicationIOException(String message,Throwable cause ) {

		super(message);
		// The message-only super constructor leaves the cause unset, so initCause is allowed here
		// once.
		this.initCause(cause);

	}

	public ApplicationIOException(String message) {
		super(message);
	}

}
