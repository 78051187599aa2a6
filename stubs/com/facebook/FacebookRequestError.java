// Stand-in for the Facebook SDK's FacebookRequestError: the error of a Graph request.
package com.facebook;

public final class FacebookRequestError {
    public enum Category { OTHER, TRANSIENT, LOGIN_RECOVERABLE }

    private final int errorCode;
    private final String errorMessage;
    private final Category category;

    public FacebookRequestError(int errorCode, String errorMessage, Category category) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.category = category;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Category getCategory() {
        return category;
    }

    @Override
    public String toString() {
        // Omits the HTTP status, subcode and type that the SDK's string shows.
        return "{FacebookRequestError: errorCode: " + errorCode + ", errorMessage: " + errorMessage + "}";
    }
}
