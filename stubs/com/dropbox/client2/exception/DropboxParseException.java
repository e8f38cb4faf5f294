/* Part of the Dropbox replacement in stubs/ (see DropboxAPI). */
package com.dropbox.client2.exception;

public class DropboxParseException extends DropboxException {
    public DropboxParseException(String message) {
        super(message);
    }
}
