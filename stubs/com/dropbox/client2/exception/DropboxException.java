/* Part of the Dropbox replacement in stubs/ (see DropboxAPI): the base of its errors. */
package com.dropbox.client2.exception;

public class DropboxException extends Exception {
    public DropboxException(String message) {
        super(message);
    }
}
