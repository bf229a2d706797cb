/*
 * Serializable holder for a server reply with a message text, a status flag and the two booleans
 * isSeal and isUploadLeaseContract, each read and written through final accessors.
 */
package com.veltalia.online.ui.model;

import java.io.Serializable;

public class ApiResponse implements Serializable {
    private String message;
    public final String getMessage() {
        return message;
    }

    public final void setMessage(String message) {
        this.message = message;
    }
    private boolean status;

    public final boolean getStatus() {
        return status;
    }

    public final void setStatus(boolean status) {
        this.status = status;
    }
    private boolean isSeal;
    private boolean isUploadLeaseContract;

    public final boolean isSeal() {
        return isSeal;
    }

    public final void setSeal(boolean seal) {
        isSeal = seal;
    }

    public final boolean isUploadLeaseContract() {
        return isUploadLeaseContract;
    }

    public final void setUploadLeaseContract(boolean uploadLeaseContract) {
        isUploadLeaseContract = uploadLeaseContract;
    }

    /**
     * The message starts as an empty string, so getMessage returns "" until set; the booleans
     * start false.
     */
    public ApiResponse() {
        message = "";
    }
}
