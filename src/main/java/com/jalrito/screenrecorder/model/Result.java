/*
 * Outcome holder for an operation. The one-argument constructor marks a success that carries a
 * data payload, and the two-argument one marks a failure that carries a message.
 */
package com.jalrito.screenrecorder.model;

public class Result {

    public static int STATE_LOADING = 2;
    public static int STATE_ERROR = 3;

    private String message;

    public Object getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return success;
    }

    private Object data;
    private boolean success;

    /**
     * A success has a null message, and o itself may be null.
     */
    public Result(Object o) {
        success = true;
        data = o;
        message = null;
    }

    public Result(String message, int state) {
        // A failure always has null data.
        success = false;
        data = null;
        this.message = message;
    }


}
