package com.lorlalia.httprr;

import lombok.Data;

/**
 * Gson target for the server's answer to rr: the result r, or the exception that the server threw.
 */
@Data
public class CommonResult {
    private String r;
    private ExceptionInfo exception;

    @Data
    public static class ExceptionInfo {
        private String message;
    }
}
