/*
 * Holds two version ids and an XML payload for a validation response, with a hand-built JSON-style
 * toString.
 */
package com.wellerix.cpx.server.api.responses;

public class ValidateResponse {
    /**
     * Boxed Long, so either id may be null.
     */
    private Long currentVersionId;
    private Long newVersionId;

    private String xml;

    public ValidateResponse(Long currentVersionId, Long newVersionId, String xmlPayload) {

        this.currentVersionId = currentVersionId;
        this.newVersionId = newVersionId;
        this.xml = xmlPayload;
    }

    public Long getCurrentVersionId() {
        return currentVersionId;
    }

    public void setCurrentVersionId(Long currentVersionId) {
        this.currentVersionId = currentVersionId;
    }

    public Long getNewVersionId() {
        return newVersionId;
    }

    public void setNewVersionId(Long newVersionId) {
        this.newVersionId = newVersionId;
    }

    public String getXml() {
        return xml;
    }

    public void setXml(String xmlPayload) {
        this.xml = xmlPayload;
    }

    @Override
    public String toString() {
        // Values are concatenated directly: a null id prints as null, and the XML text goes
        // between quotes as is.
        return "{\"currentVersionId\":" + this.currentVersionId + "," +
               "\"newVersionId\":" + this.newVersionId + "," +
               "\"xml\":\"" + this.xml + "\"" +
               "}";
    }
}
