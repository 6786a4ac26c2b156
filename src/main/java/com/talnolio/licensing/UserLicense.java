package com.talnolio.licensing;

import java.io.Serializable;

/**
 * A license file's content: the serialized data map and its signature.
 */
public class UserLicense implements Serializable {

    private byte[] license;
    private byte[] signature;

    public byte[] getLicense() {
        return license;
    }

    public void setLicense(byte[] license) {
        this.license = license;
    }

    public byte[] getSignature() {
        return signature;
    }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }
}
