/* Part of the Dropbox replacement in stubs/ (see DropboxAPI). */
package com.dropbox.client2.exception;

public class DropboxIOException extends DropboxException {
    public DropboxIOException(String message) {
        super(message);
    }
}
