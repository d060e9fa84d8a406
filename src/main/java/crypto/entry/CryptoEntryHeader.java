/*
 * Read-only header view: each getter forwards to the wrapped entry, so it reports the entry's
 * values at the moment of the call.
 */
package crypto.entry;

public final class CryptoEntryHeader implements CryptoHeader2 {
  private CryptoEntry2 entry;

  public CryptoEntryHeader(CryptoEntry2 entry) {
    this.entry = entry;
  }

  @Override
  public final int getEncryptType() {
    return entry.getEncryptType();
  }

  @Override
  public final String getKeyToken() {
    return entry.getKeyToken();
  }

  @Override
  public final int getKeyVersion() {
    return entry.getKeyVersion();
  }
}
