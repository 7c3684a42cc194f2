/*
 * Builds an activation request from machine and user details, encrypts it with a bundled RSA
 * public key, and checks the reply. collectData must run first to fill licenseData, and
 * getActivationCode encrypts that data. activate sends the code on an ActivationTask thread, then
 * passes the reply to processLicenseKey. That method accepts the reply only when its last field
 * equals the MD5 of the same licenseData. activationFailed and activationKey are package fields
 * that ActivationTask writes from its own thread.
 */
package com.brarovia.sqlshark.framework;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

/**
 * manages all activation and license validation activities for a licensed product
 */
final class LicenseManager {
    /**
     * Bytes gathered by collectData; null until then, and getActivationCode throws
     * IllegalStateException while it is null.
     */
    private byte[] licenseData = null;
    /**
     * X.509-encoded RSA public key, used both to encrypt outgoing codes and to decrypt keys and
     * replies.
     */
    private final byte[] publicKey;
    private final String defaultKey;
    boolean activationFailed = false;
    String activationKey = null;
    
    /**
     * @param publicKey the public key used to decrypt the license keys
     * @param defaultKey a key used when no license key is given
     */
    LicenseManager(byte[] publicKey, String defaultKey) {
        this.publicKey = publicKey;
        this.defaultKey = defaultKey;
    }
       
    /**
     * Joins the fields with single '@' bytes in a fixed order: product name, install flag, license
     * or default key, local IP, user name, home, country, OS name, MAC addresses, then 16 random
     * bytes. Because of the random bytes, each call yields different data. The MAC entries are
     * written back to back with no separator. Bytes are written only in the final loop, so an
     * exception before it leaves licenseData as an empty array.
     */
    final void collectData(String licKey, boolean lastInstalled) {
        List macAddrList = NetworkInterface.listMacAddresses();
        List contents = new ArrayList();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try {
            contents.add("sqlShark".getBytes("US-ASCII"));
            addSeparator(contents);
            contents.add((lastInstalled==true) ? "1".getBytes() : "0".getBytes());
            addSeparator(contents);
            if (licKey==null) {
                contents.add(defaultKey.getBytes());
            } else {
                contents.add(licKey.getBytes());
            }
            addSeparator(contents);
            contents.add(InetAddress.getLocalHost().getHostAddress().getBytes("US-ASCII"));
            addSeparator(contents);
            contents.add(System.getProperty("user.name").getBytes());
            addSeparator(contents);
            contents.add(System.getProperty("user.home").getBytes());
            addSeparator(contents);
            contents.add(System.getProperty("user.country").getBytes());
            addSeparator(contents);
            contents.add(System.getProperty("os.name").getBytes());
            addSeparator(contents);
            contents.addAll(macAddrList);
            addSeparator(contents);
            byte[] u = new byte[16];
            SecureRandom sr = new SecureRandom();
            sr.nextBytes(u);
            contents.add(u);
            for (int i=0;i<contents.size();i++) {
                b.write((byte[])contents.get(i));
            }
        } catch (Exception e) {
            //do nothing
        }
        licenseData = b.toByteArray();
    }
    
    private static void addSeparator(List l) {
        byte[] b = new byte[1];
        b[0] = '@';
        l.add(b);
    }    
    /**
     * Splits licenseData into 100-byte pieces and encrypts each with a fresh RSA cipher. The
     * ciphertexts are joined with the ASCII marker "ssMark" and encoded with CodecUtil; for
     * example, 250 bytes give pieces of 100, 100 and 50 with two markers. The do-while runs at
     * least once, so empty data still yields one encrypted block.
     */
    final String getActivationCode() {
        if (licenseData == null) throw new java.lang.IllegalStateException("Data not collected yet");
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            RSAPublicKey p = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey));
            byte[] piece;
            int len = licenseData.length;
            int i=0;
            do {
                if (len > 100) {
                    piece = new byte[100];
                    System.arraycopy(licenseData, i, piece, 0, 100);
                    i+=100;
                    len-=100;
                } else {
                    piece = new byte[len];
                    System.arraycopy(licenseData, i, piece, 0, len);
                    i+=len;
                    len = 0;
                }
                Cipher cipher = Cipher.getInstance("RSA");
                cipher.init(Cipher.ENCRYPT_MODE, p);
                CipherOutputStream cos = new CipherOutputStream(baos, cipher);
                cos.write(piece);
                cos.close();
                if (len != 0) {
                    baos.write("ssMark".getBytes("US-ASCII"));
                }
            } while (len!=0);
                   
        } catch(Exception e) {Logger.getLogger("com.brarovia.sqlshark").log(Level.SEVERE, "getActivationCode Failed ", e);}
        return CodecUtil.encode(baos.toByteArray());
    }    
    final boolean isActivationFailed() {return activationFailed;}
    final String getActivationKey() {return activationKey;}
    /**
     * Decodes the text with CodecUtil, decrypts it with the public key and reads a single chunk of
     * up to 8192 bytes. Any failure, including an empty stream, is logged and returns null.
     */
    final String decryptKey(String licKey) {
        try {
            byte[] pbk = CodecUtil.decode(licKey);
            RSAPublicKey p = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey));
            Cipher cipher = Cipher.getInstance("RSA");
            cipher.init(Cipher.DECRYPT_MODE, p);
            CipherInputStream cis = new CipherInputStream(new ByteArrayInputStream(pbk), cipher);
            byte[] b = new byte[8192];
            int l = cis.read(b);
            String k = new String(b, 0, l);
            return k;
        } catch (Exception e) {
            Logger.getLogger("com.brarovia.sqlshark").log(Level.SEVERE, "Could not decrypt license key while checking for license", e);
            return null;
        }
    }
    /**
     * Works like decryptKey but takes raw bytes, so there is no CodecUtil decode step.
     */
    final String decryptBytes(byte[] licKey) {
        try {
            RSAPublicKey p = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey));
            Cipher cipher = Cipher.getInstance("RSA");
            cipher.init(Cipher.DECRYPT_MODE, p);
            CipherInputStream cis = new CipherInputStream(new ByteArrayInputStream(licKey), cipher);
            byte[] b = new byte[8192];
            int l = cis.read(b);
            String k = new String(b, 0, l);
            return k;
        } catch (Exception e) {
            Logger.getLogger("com.brarovia.sqlshark").log(Level.SEVERE, "Could not decrypt license key while checking for license", e);
            return null;
        }
    } 
    /**
     * Returns the decrypted text only if it starts with sqlSharkServer, splits on "@@@" into
     * exactly five parts, and has a fifth part equal to the hex MD5 of licenseData; it then also
     * stores the encoded key in activationKey. Otherwise it returns null. Because licenseData ends
     * with random bytes, collectData must not run again between sending a code and processing its
     * reply.
     */
    final String processLicenseKey(String key) {
        String returnLicString = null;
        try {
            RSAPublicKey p = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(this.publicKey));
            Cipher cipher = Cipher.getInstance("RSA");
            cipher.init(Cipher.DECRYPT_MODE, p);
            CipherInputStream cis = new CipherInputStream(new ByteArrayInputStream(CodecUtil.decode(key)), cipher);
            byte[] b = new byte[8192];
            int l = cis.read(b);
            String k = new String(b, 0, l);
            boolean licenseOK = false;
            if (k.startsWith("sqlSharkServer")) {
                String keyParts[] = k.split("@@@"); 
                if (keyParts.length==5) {
                    //validate our side of data
                    MessageDigest md = MessageDigest.getInstance("MD5");
                    md.update(licenseData);
                    byte[] digest = md.digest();
                    StringBuffer sb = new StringBuffer();
                    for (byte b2 : digest) {
                        // Masking gives 0..255 and the zero pad keeps two lowercase hex digits per
                        // byte (0x0A becomes "0a"), so the digest string is always 32 characters.
                        int ii = (int) (b2 & 0xff);
                        if (ii<16) {
                            sb.append("0");
                        }
                        sb.append(Integer.toHexString(ii));
                    }
                    String md5eStr1 = sb.toString();
                    licenseOK = md5eStr1.equals(keyParts[4]);
                    if (licenseOK) {
                        returnLicString = k; //overwrite first only if what we said in our request is what we received in the response
                        this.activationKey = key;
                    }
                }
            }

        } catch(Exception e) {
            Logger.getLogger("com.brarovia.sqlshark").log(Level.SEVERE, "processLicenseKey Failed", e);
        }

        return returnLicString;
    }
    /**
     * 
     * @return the result of processLicenseKey upon success, activation code otherwise
     */
    final String activate() {
        // Cleared first so that a failure flag left by an earlier call does not decide this one.
        activationFailed = false;
        String licStr = getActivationCode();
        Thread t = new Thread(new ActivationTask(this, licStr), "sqlSharkActivation");
        t.setDaemon(true);
        t.start();
        try {
            t.join(60000);
            if (activationKey==null) activationFailed = true;
            
        } catch(Exception e) {
            activationFailed = true;
        }
        if (activationFailed) return(licStr);
        return processLicenseKey(activationKey);
    }
}
