/*
 * Holds one operation's outcome in final fields and carries it across a Parcel. writeToParcel and
 * the Parcel constructor must keep the same field order, or every value after the first mismatch
 * is read into the wrong field.
 */
package com.vivo.seckeysdk.platform.utils;

import android.os.Parcel;
import android.os.Parcelable;

public class VivoSecurityKeyResult implements Parcelable {
    public final int resultCode;
    public final byte[] operateData;
    public final int keyVersion;
    public final String uniqueId;
    public final byte[] publicKeyHash;
    public final int needUpdateKey;

    /**
     * Used for failures with no payload: keyVersion and needUpdateKey are -1 and the arrays and
     * uniqueId are null.
     */
    public VivoSecurityKeyResult(int resultCode) {
        this.resultCode = resultCode;
        this.operateData = null;
        this.keyVersion = -1;
        this.uniqueId = null;
        this.publicKeyHash = null;
        this.needUpdateKey = -1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // A null parcel is skipped silently, and nothing is written.
        if (out != null) {
            out.writeInt(this.resultCode);
            out.writeByteArray(this.operateData);
            out.writeInt(this.keyVersion);
            out.writeString(this.uniqueId);
            out.writeByteArray(this.publicKeyHash);
            out.writeInt(this.needUpdateKey);
        }
    }

    /**
     * Rebuilds instances through the protected Parcel constructor, which reads fields in the order
     * writeToParcel wrote them.
     */
    public static final Creator<VivoSecurityKeyResult> CREATOR = new Creator() {
        @Override
        public VivoSecurityKeyResult createFromParcel(Parcel in) {
            return new VivoSecurityKeyResult(in);
        }

        @Override
        public VivoSecurityKeyResult[] newArray(int size) {
            return new VivoSecurityKeyResult[size];
        }
    };

    public VivoSecurityKeyResult(int resultCode, byte[] operateData, int keyVersion, String uniqueId
        , byte[] publicKeyHash, int needUpdateKey) {
        this.resultCode = resultCode;
        this.operateData = operateData;
        this.keyVersion = keyVersion;
        this.uniqueId = uniqueId;
        this.publicKeyHash = publicKeyHash;
        this.needUpdateKey = needUpdateKey;
    }

    protected VivoSecurityKeyResult(Parcel in) {
        this.resultCode = in.readInt();
        // writeByteArray records a null array, so createByteArray gives back null for it rather
        // than an empty array.
        this.operateData = in.createByteArray();
        this.keyVersion = in.readInt();
        this.uniqueId = in.readString();
        this.publicKeyHash = in.createByteArray();
        this.needUpdateKey = in.readInt();
    }
}
