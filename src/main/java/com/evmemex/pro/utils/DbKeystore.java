package com.evmemex.pro.utils;

import android.content.Context;

import com.pelviza.dimensions.enterprise.app.Installation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.apache.commons.codec.binary.Base64;

public final class DbKeystore {

    private static final String KEYSTORE_FILENAME = "protalk.ks";
    private static final String DB_KEY_ALIAS = "ProTalkKey";

    static String dbKey = getDbKey();

    private DbKeystore() {
    }

    /**
     * Returns the AES key stored in a keystore, as a Base64 string. The keystore is protected by the
     * installation id and is created on first access. The key is used to encrypt the token database.
     *
     * @return The Base64 encoded key, or null if it cannot be loaded.
     */
    public static synchronized String getDbKey() {
        if (dbKey == null) {
            FileInputStream fis = null;
            try {
                final Context appContext = TalkProUtils.getAppContext();
                final File keystoreFile = new File(appContext.getFilesDir(), KEYSTORE_FILENAME);
                final char[] passwordChars = Installation.getId(appContext).toCharArray();
                if (!keystoreFile.exists()) {
                    initKeystore(keystoreFile, passwordChars);
                }
                final KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
                fis = new FileInputStream(keystoreFile);

                final KeyStore.ProtectionParameter keyPassword = new KeyStore.PasswordProtection(passwordChars);

                ks.load(fis, passwordChars);

                final KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry)ks.getEntry(DB_KEY_ALIAS, keyPassword);

                dbKey =  keyToString(secretKeyEntry.getSecretKey());

            } catch (Throwable e) {
                e.printStackTrace();
                Logger.e("Error loading keystore." + e.getMessage());
            } finally {
                close(fis);
            }
        }
        return dbKey;
    }

    /**
     * Initializes the keystore.
     *
     * @param file     The filesystem location of the keystore.
     * @param password The password of the keystore.
     * @throws Exception If the keystore cannot be initialized.
     */
    private static void initKeystore(final File file, final char[] password) throws Exception {

        final KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        final KeyStore.ProtectionParameter protParam = new KeyStore.PasswordProtection(password);

        FileOutputStream fos = null;

        ks.load(null, password); 

        KeyGenerator kg = KeyGenerator.getInstance("AES");
        SecretKey aesKey = kg.generateKey();
        ks.setEntry(DB_KEY_ALIAS, new KeyStore.SecretKeyEntry(aesKey), protParam);

        try {
            fos = new FileOutputStream(file);
            ks.store(fos, password);
        } finally {
            if (fos != null) {
                fos.close();
            }
        }
    }

    /**
     * Encodes a secret key as a Base64 string.
     * @param secretKey the secret key to be encoded.
     * @return the string representation of secret key.
     */
    private static String keyToString(SecretKey secretKey) {
        byte[] raw = secretKey.getEncoded();
        byte[] encoded = Base64.encodeBase64(raw);
        return new String(encoded);
    }

    /**
     * Closes an InputStream
     *
     * @param stream The stream to be closed.
     */
    private static void close(final InputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
    }
}
