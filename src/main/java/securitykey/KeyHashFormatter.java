package securitykey;

/** Lower-case hex text of a key hash; "" for none. */
public final class KeyHashFormatter {
    private KeyHashFormatter() {
    }

    public static String format(byte[] hash) {
        StringBuilder sb = new StringBuilder();
        // Both null and empty give "". For example, {0x0a, 0xff} gives "0aff".
        if (hash != null) {
            for (byte b : hash) {
                sb.append(String.format("%02x", b & 0xff));
            }
        }
        return sb.toString();
    }
}
