/*
 * Wraps another JsonReader and forwards every call to it, except that selectName hides object
 * members whose value is JSON null. When a known name is matched and a null follows, selectName
 * consumes the null itself and returns -1 as if the name were unknown. It also arms two one-shot
 * flags, so a caller that follows -1 with skipName and skipValue does not consume the next member.
 * endObject clears both flags so they never outlive the object they were set in.
 */
package com.squareup.moshi;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import okio.BufferedSource;

public class JsonReaderSkipNullValuesWrapper extends JsonReader {
    private JsonReader mWrapped;

    /**
     * Set only by selectName. Cleared by the first matching skip call or by endObject.
     */
    private AtomicBoolean mIgnoreSkipName = new AtomicBoolean(false);
    private AtomicBoolean mIgnoreSkipValue = new AtomicBoolean(false);

    public JsonReaderSkipNullValuesWrapper(JsonReader reader) {
        mWrapped = reader;
    }

    @Override
    public void beginArray() throws IOException {
        mWrapped.beginArray();
    }

    @Override
    public void beginObject() throws IOException {
        mWrapped.beginObject();
    }

    @Override
    public void close() throws IOException {
        mWrapped.close();
    }

    @Override
    public void endArray() throws IOException {
        mWrapped.endArray();
    }

    @Override
    public void endObject() throws IOException {
        mWrapped.endObject();
        // Resetting here stops a flag left armed inside this object from swallowing a skip in a
        // later object.
        mIgnoreSkipName.compareAndSet(true, false);
        mIgnoreSkipValue.compareAndSet(true, false);
    }

    @Override
    public boolean hasNext() throws IOException {
        return mWrapped.hasNext();
    }

    @Override
    public boolean nextBoolean() throws IOException {
        return mWrapped.nextBoolean();
    }

    @Override
    public double nextDouble() throws IOException {
        return mWrapped.nextDouble();
    }

    @Override
    public int nextInt() throws IOException {
        return mWrapped.nextInt();
    }

    @Override
    public long nextLong() throws IOException {
        return mWrapped.nextLong();
    }

    @Override
    public String nextName() throws IOException {
        return mWrapped.nextName();
    }

    @Override
    public <T> T nextNull() throws IOException {
        return mWrapped.nextNull();
    }

    @Override
    public BufferedSource nextSource() throws IOException {
        return mWrapped.nextSource();
    }

    @Override
    public String nextString() throws IOException {
        return mWrapped.nextString();
    }

    @Override
    public JsonReader.Token peek() throws IOException {
        return mWrapped.peek();
    }

    @Override
    public JsonReader peekJson() {
        return mWrapped.peekJson();
    }

    @Override
    public void promoteNameToValue() throws IOException {
        mWrapped.promoteNameToValue();
    }

    @Override
    public int selectName(JsonReader.Options options) throws IOException {
        // Example: for {"a":null,"b":1} with options ["a","b"], "a" gives 0 and a NULL token
        // follows, so the null is skipped and -1 returned. The next call sees "b" and returns 1
        // normally.
        int result = mWrapped.selectName(options);
        // A negative result means no match, so no flags are set and a caller's skips reach the
        // wrapped reader as usual.
        if (result >= 0) {
            if (mWrapped.peek() == JsonReader.Token.NULL) {
                mWrapped.skipValue();
                mIgnoreSkipName.set(true);
                mIgnoreSkipValue.set(true);
                return -1;
            }
        }
        return result;
    }

    @Override
    public int selectString(JsonReader.Options options) throws IOException {
        return mWrapped.selectString(options);
    }

    @Override
    public void skipName() throws IOException {
        // compareAndSet(true, false) tests and clears in one step, so one skipName is suppressed
        // per hidden null. The name itself was already consumed by selectName.
        if (!mIgnoreSkipName.compareAndSet(true, false)) {
            mWrapped.skipName();
        }
    }

    @Override
    public void skipValue() throws IOException {
        if (!mIgnoreSkipValue.compareAndSet(true, false)) {
            mWrapped.skipValue();
        }
    }
}
