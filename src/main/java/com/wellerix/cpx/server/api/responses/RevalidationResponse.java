/*
 * Reports whether a revalidation is required, whether one is running and any error text. Jackson
 * sees the two flags as revalidationRequired and revalidationInProgress and the error text as
 * revalidationError.
 */
package com.wellerix.cpx.server.api.responses;

import com.fasterxml.jackson.annotation.JsonInclude;

public class RevalidationResponse {

    private boolean revalidationRequired;
    private boolean revalidationInProgress;
    private String revalidationError;

    /**
     * Values are stored as given; a null error text is accepted.
     */
    public RevalidationResponse(boolean revalidationRequired, boolean revalidationInProgress, String revalidationError) {
        this.revalidationRequired = revalidationRequired;
        this.revalidationInProgress = revalidationInProgress;
        this.revalidationError = revalidationError;
    }


    public boolean isRevalidationRequired() {
        return revalidationRequired;
    }

    public boolean isRevalidationInProgress() {
        return revalidationInProgress;
    }

    public void setRevalidationInProgress(boolean revalidationInProgress) {
        this.revalidationInProgress = revalidationInProgress;
    }

    public void setRevalidationRequired(boolean revalidationRequired) {
        this.revalidationRequired = revalidationRequired;
    }

    /**
     * A bare JsonInclude means ALWAYS, so the error field is written even when null, overriding
     * any broader non-null setting.
     */
    @JsonInclude()
    public String getRevalidationError() {
        return revalidationError;
    }

    public void setRevalidationError(String revalidationError) {
        this.revalidationError = revalidationError;
    }

    @Override
    public String toString() {
        // Shows the required flag and the error text only.
        return "RevalidationResponse{" +
                "revalidationRequired=" + revalidationRequired +
                ", revalidationError = '" + revalidationError + "' " +
                '}';
    }
}
