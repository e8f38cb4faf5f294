/* Part of the Dropbox replacement in stubs/ (see DropboxAPI). */
package com.dropbox.client2.exception;

public class DropboxUnlinkedException extends DropboxException {
    public DropboxUnlinkedException(String message) {
        super(message);
    }
}
