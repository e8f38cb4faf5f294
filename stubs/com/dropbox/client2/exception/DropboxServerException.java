/* Part of the Dropbox replacement in stubs/ (see DropboxAPI): a refused request. */
package com.dropbox.client2.exception;

public class DropboxServerException extends DropboxException {

    public final Error body;

    public DropboxServerException(String userError) {
        super(userError);
        body = new Error(userError);
    }

    public static class Error {
        public final String userError;

        Error(String userError) {
            this.userError = userError;
        }
    }
}
