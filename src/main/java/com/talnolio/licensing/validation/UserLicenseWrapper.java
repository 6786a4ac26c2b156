/*
 * Wraps a deserialized UserLicense and decodes its payload bytes into a string-keyed map of
 * license fields, which validators read through getData. The loadInstance overloads read a
 * serialized UserLicense from a file or a byte array and all go through the stream version, which
 * turns any failure into LicenseFileException. selfVerify checks a SHA1withRSA signature over the
 * raw payload bytes with a given key, and toBytes serializes the whole license object again.
 */
package com.talnolio.licensing.validation;

import com.talnolio.licensing.LicenseFileException;
import com.talnolio.licensing.UserLicense;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.core.enhancers.PropertiesEnhancer;

@PropertiesEnhancer.GeneratedAccessor
@PropertiesEnhancer.RewrittenAccessor
public class UserLicenseWrapper {

    private static final Logger log = LoggerFactory.getLogger(UserLicenseWrapper.class);

    private final UserLicense license;
    private final Map<String, Object> dataMap;

    public UserLicenseWrapper(UserLicense license) {
        this.license = license;
        // Decoded eagerly, so a corrupt payload makes the constructor throw IllegalStateException
        // rather than failing on later lookups.
        dataMap = readMap(license);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> readMap(UserLicense license) {
        byte[] data = license.getLicense();
        // A null or empty payload gives an immutable empty map, so every getData call then returns
        // null.
        if (data == null || data.length == 0) {
            return Collections.emptyMap();
        }
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(data);
            ObjectInputStream ois = new ObjectInputStream(in);
            return (Map<String, Object>) ois.readObject();
        } catch (Exception e) {
            throw new IllegalStateException("License bytes not available", e);
        }
    }

    public Map<String,Object> getDataMap() {
        return dataMap;
    }

    /**
     * Unchecked cast to whatever type the caller expects; a mismatch shows up as
     * ClassCastException at the call site, and a missing key gives null.
     */
    public <T> T getData(String key) {
        return (T) dataMap.get(key);
    }

    public boolean selfVerify(PublicKey pubKey) {
        try {
            BouncyCastleProvider bcp = new BouncyCastleProvider();
            Signature sig = Signature.getInstance("SHA1withRSA", bcp);
            sig.initVerify(pubKey);
            // The signature covers the payload bytes as stored, not the decoded map.
            sig.update(license.getLicense());
            return sig.verify(license.getSignature());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Verification error", e);
        }
    }

    public byte[] toBytes() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(license);
            oos.close();
        } catch (IOException e) {
            // The error is only logged, and the caller gets whatever bytes were written, possibly
            // none.
            log.debug("Unable to return serialized UserLicense, what?");
        }
        return baos.toByteArray();
    }

    static public UserLicenseWrapper loadInstance(File srcLicenseFile) throws LicenseFileException {
        try {
            // A missing or unreadable file raises an IOException here, which is rethrown as
            // LicenseFileException.
            return loadInstance(new FileInputStream(srcLicenseFile));
        } catch (IOException e) {
            throw new LicenseFileException("Problem accessing license file", e);
        }
    }

    static public UserLicenseWrapper loadInstance(byte[] licenseBytes) throws LicenseFileException {
        return loadInstance(new ByteArrayInputStream(licenseBytes));
    }

    static private UserLicenseWrapper loadInstance(InputStream in) throws LicenseFileException {
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(in);
            // Any failure, including a wrong class in the stream or a corrupt payload rejected by
            // the constructor, is rethrown as LicenseFileException.
            UserLicense license = (UserLicense) ois.readObject();
            return new UserLicenseWrapper(license);
        } catch (Exception e) {
            throw new LicenseFileException("Problem accessing license file", e);
        } finally {
            // Closing the object stream also closes the stream it wraps; closeQuietly ignores null
            // and any close error.
            IOUtils.closeQuietly(ois);
        }
    }

}
