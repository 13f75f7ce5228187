/*
 * Request body for rr, which Gson serializes; setP also fills ps with the lines of p.
 */
package com.lorlalia.httprr;

public class CommonParam {

    private String trsCode;
    public String p;
    public String[] ps;

    public String getTrsCode() {
        return trsCode;
    }

    public void setTrsCode(String trsCode) {
        this.trsCode = trsCode;
    }

    public String getP() {
        return p;
    }

    public void setP(String p) {
        this.p = p;
        // A null or empty p leaves ps as it was; "a\nb\n" gives ["a","b"], since split drops
        // trailing empty strings.
        if (p != null && !p.isEmpty()) {
            this.ps = p.split("\n");
        }
    }
}
