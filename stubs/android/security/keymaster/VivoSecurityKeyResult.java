package android.security.keymaster;

/**
 * Stand-in for the system key service's result type (part of the vendor system, not present
 * here): only the fields the SDK reads. Nothing creates one, since the service itself is absent.
 */
public class VivoSecurityKeyResult {
    public int resultCode;
    public byte[] operateData;
    public int keyVersion;
    public String uniqueId;
    public byte[] publicKeyHash;
    public int needUpdateKey;
}
