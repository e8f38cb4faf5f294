/* Part of the Dropbox replacement in stubs/ (see DropboxAPI). */
package com.dropbox.client2.exception;

public class DropboxPartialFileException extends DropboxException {
    public DropboxPartialFileException(String message) {
        super(message);
    }
}
