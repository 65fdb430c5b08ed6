package org.selnolin.poultrymgr.api.model;

/**
 * Body of a failed portal request, e.g. {"message": "Backup not found"}.
 */
public class ApiErrorMessage {

    private String message;

    public String getMessage() {
        return message;
    }
}
