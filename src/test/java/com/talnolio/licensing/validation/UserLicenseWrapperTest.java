/*
 * Builds license files by serializing a data map with Java serialization and storing it as a
 * UserLicense's license bytes. Those bytes are signed with SHA1withRSA, and the UserLicense is
 * serialized again for loading. wrap offers this as an unchecked helper, which
 * LicenseValidatorTest imports. The tests load licenses from bytes and files, write them back, and
 * check selfVerify against KEYS.
 */
package com.talnolio.licensing.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talnolio.licensing.LicenseFileException;
import com.talnolio.licensing.UserLicense;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * License files: a serialized UserLicense whose license bytes hold a serialized data map, signed
 * here with a key pair of the test's own.
 */
public class UserLicenseWrapperTest {

    /**
     * Generated once when the class loads, so every license in a run is signed with the same pair
     * and checked with KEYS.getPublic().
     */
    static final KeyPair KEYS = keyPair();

    static KeyPair keyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            // Made unchecked so the generator can serve as a static field initializer.
            throw new IllegalStateException(e);
        }
    }

    static byte[] serialize(Object object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(object);
        // close flushes the object stream's buffer, and reading the bytes before it could give a
        // truncated stream.
        out.close();
        return bytes.toByteArray();
    }

    /**
     * A license holding the data (key, value, key, value, ...), signed with KEYS.
     */
    static UserLicense license(String... data) throws Exception {
        HashMap<String, Object> map = new HashMap<>();
        // Arguments are read in pairs: an odd count throws ArrayIndexOutOfBoundsException on the
        // missing value, and a repeated key keeps its last value.
        for (int i = 0; i < data.length; i += 2) map.put(data[i], data[i + 1]);
        UserLicense license = new UserLicense();
        license.setLicense(serialize(map));
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(KEYS.getPrivate());
        // The signature covers the serialized map bytes, not the UserLicense object.
        signature.update(license.getLicense());
        license.setSignature(signature.sign());
        return license;
    }

    static UserLicenseWrapper wrap(String... data) {
        try {
            return new UserLicenseWrapper(license(data));
        } catch (Exception e) {
            // Checked failures become unchecked so validators can be built inline in assertions.
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void loadsFromBytesAndFilesAndWritesBack() throws Exception {
        // loadInstance takes the bytes of a serialized UserLicense, not the inner map.
        UserLicenseWrapper fromBytes = UserLicenseWrapper.loadInstance(serialize(license("uid", "42", "enterprise", "true")));
        assertEquals("42", fromBytes.getData("uid"));
        assertEquals(2, fromBytes.getDataMap().size());

        File file = File.createTempFile("license", ".lic");
        try {
            // toBytes writes a form that loadInstance(File) reads back to an equal data map.
            FileUtils.writeByteArrayToFile(file, fromBytes.toBytes());
            assertEquals(fromBytes.getDataMap(), UserLicenseWrapper.loadInstance(file).getDataMap());
            FileUtils.write(file, "not a license", "UTF-8");
            UserLicenseWrapper.loadInstance(file);
            // fail throws an AssertionError, which the catch below does not take, so the test
            // fails if the text file loads.
            fail("a text file is no license");
        } catch (LicenseFileException expected) {
            assertEquals("Problem accessing license file", expected.getMessage());
        } finally {
            file.delete();
        }
    }

    @Test
    public void selfVerifyChecksTheSignature() throws Exception {
        UserLicense license = license("uid", "42");
        assertTrue(new UserLicenseWrapper(license).selfVerify(KEYS.getPublic()));
        UserLicense changed = license("uid", "43");
        // The old signature on a different map, "43" instead of "42", must not verify.
        changed.setSignature(license.getSignature());
        assertFalse(new UserLicenseWrapper(changed).selfVerify(KEYS.getPublic()));
    }
}
