/*
 * Gson target for replies whose payload is one string field named data.
 */
package com.lorlalia.httprr;

import lombok.Data;

@Data
public class JsonData {
    private String data;
}
