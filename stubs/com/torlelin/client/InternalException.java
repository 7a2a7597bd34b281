package com.torlelin.client;

/**
 * Stand-in for the device-automation client's error, written from the library's calls: thrown
 * as new InternalException(cause, message, type), unchecked. Nothing reads the type.
 */
public class InternalException extends RuntimeException {

    public InternalException(Throwable cause, String message, String type) {
        super(message, cause);
    }
}
