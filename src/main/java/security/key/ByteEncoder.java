package security.key;

import android.content.Context;
import android.content.pm.Signature;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Byte and text helpers of the key SDK: digests, Base64 text, the key-value options text, and the
 * facts the native library asks for (where it is loaded from, the APK's certificates).
 */
public final class ByteEncoder {
    private ByteEncoder() {
    }

    public static void reportLoadError(String message) {
        SecurityLog.error("SecurityKey", "load libvivoseckey.so failed: " + message);
    }

    /** The folders native libraries are loaded from. */
    public static String[] findSoPaths() {
        // An unset or empty property gives a one-element array holding "".
        return System.getProperty("java.library.path", "").split(File.pathSeparator);
    }

    public static String sha256(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            // read gives -1 at the end of the stream. 0 only comes back for an empty buffer.
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                digest.update(buffer, 0, n);
            }
            return hex(digest.digest());
        } catch (IOException | NoSuchAlgorithmException e) {
            SecurityLog.error("SecurityKey", "Error: " + e.getMessage(), e);
            // Any read or digest failure gives "" and never throws. Callers must treat "" as no
            // hash.
            return "";
        }
    }

    public static String sha256(byte[] data) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException e) {
            SecurityLog.error("SecurityKey", "Error: " + e.getMessage(), e);
            return "";
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Two lower-case hex digits per byte, so SHA-256's 32 bytes give 64 characters.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /** The certificates the APK's manifest entry is signed with; null for an unsigned APK. */
    public static Signature[] collectSignatures(String apkPath) throws IOException, CertificateEncodingException {
        // This JarFile constructor verifies signatures, which getCertificates depends on.
        try (JarFile jar = new JarFile(apkPath)) {
            JarEntry entry = jar.getJarEntry("AndroidManifest.xml");
            if (entry == null) {
                // An APK without a manifest entry also gives null.
                return null;
            }
            try (InputStream in = jar.getInputStream(entry)) {
                // The certificates are known only once the entry has been read to its end.
                while (in.read(new byte[8192]) > 0) {
                }
            }
            Certificate[] certs = entry.getCertificates();
            if (certs == null) {
                return null;
            }
            Signature[] signatures = new Signature[certs.length];
            for (int i = 0; i < certs.length; i++) {
                // There is one Signature per certificate, in the order getCertificates returns
                // them.
                signatures[i] = new Signature(certs[i].getEncoded());
            }
            return signatures;
        }
    }

    /** The lines of this process's memory map that map the given library. */
    public static String readSubstrateEntry(Context context, String soPath) throws IOException {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/maps"))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                // The path must end the line. A bare file name matches the library in any folder.
                if (line.endsWith(soPath)) {
                    sb.append(line).append('\n');
                }
            }
        }
        // The result is "" when no line maps the library.
        return sb.toString();
    }

    /** Report payloads are sent as they are. */
    public static byte[] transform(byte[] data) {
        return data;
    }

    public static String encode(byte[] data) {
        // NO_WRAP keeps the text on one line.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /** {"key":value}, the options text of the platform cipher. */
    public static String formatKeyValue(String key, int value) {
        try {
            // A key that JSONObject refuses gives "{}".
            return new JSONObject().put(key, value).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    /** Whether any network interface other than loopback is up. */
    public static boolean isNetworkAvailable(String region) {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Any interface that is up and not loopback counts, whether or not it reaches a
                // network.
                if (ni.isUp() && !ni.isLoopback()) {
                    return true;
                }
            }
        } catch (Exception e) {
            SecurityLog.error("SecurityKey", "Error: " + e.getMessage(), e);
        }
        return false;
    }
}
