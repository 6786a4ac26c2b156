/*
 * JSON body with one public final field, serialized under the name failoverUrl.
 */
package com.talnolio.ls.dto.json;

public class FailoverUrlResponse {

    public final String failoverUrl;

    public FailoverUrlResponse(String failoverUrl) {
        this.failoverUrl = failoverUrl;
    }
}
