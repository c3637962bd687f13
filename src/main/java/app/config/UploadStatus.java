/*
 * Five field-less constants reporting an upload outcome, one being NoError.
 */
package app.config;

public enum UploadStatus {
    UnknownURL,
    InvalidURL,
    NoError,
    NoInternet,
    NoUploadRecord
}
