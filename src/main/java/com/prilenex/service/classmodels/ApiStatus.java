package com.prilenex.service.classmodels;

/**
 * Names the sync server request in flight.
 */
public class ApiStatus {
    public final String resType;

    public ApiStatus(String resType) {
        this.resType = resType;
    }
}
