/* Stand-in for Fast Android Networking's error (see AndroidNetworking): a failed request's body. */
package com.androidnetworking.error;

public class ANError extends Exception {
    private final String errorBody;

    /**
     * Keeps only the body, while the library's ANError also holds an error code and detail.
     */
    public ANError(String errorBody) {
        super(errorBody);
        this.errorBody = errorBody;
    }

    public String getErrorBody() {
        return errorBody;
    }
}
