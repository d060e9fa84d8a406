/*
 * Moshi factory that wraps every unannotated type other than primitives and String in an adapter.
 * Whenever the next token opens a JSON object, that adapter reads through
 * JsonReaderSkipNullValuesWrapper instead of the raw reader. Writing goes straight to the next
 * adapter.
 */
package adapter;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonReaderSkipNullValuesWrapper;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Set;

public class NullSafeAdapterFactory implements JsonAdapter.Factory {
    @Override
    public JsonAdapter<?> create(final Type type, Set<? extends Annotation> annotations, final Moshi moshi) {
        final JsonAdapter<Object> delegate = moshi.nextAdapter(this, type, annotations);
        // Annotated requests return null, so Moshi keeps searching the other factories.
        if (!annotations.isEmpty()) {
            return null;
        }

        // Primitives and String get the plain delegate; boxed types such as Integer are not
        // listed, so they get the wrapping adapter.
        if (type == boolean.class || type == byte.class || type == char.class
                || type == double.class || type == float.class || type == int.class
                || type == long.class || type == short.class || type == String.class){
            return delegate;
        }

        return new JsonAdapter<Object>() {
            @Override
            public Object fromJson(JsonReader reader) throws IOException {
                // peek does not consume the token, so the delegate still sees the opening brace.
                if (reader.peek() == JsonReader.Token.BEGIN_OBJECT) {
                    return delegate.fromJson(new JsonReaderSkipNullValuesWrapper(reader));
                } else {
                    return delegate.fromJson(reader);
                }
            }
            @Override
            public void toJson(JsonWriter writer, Object value) throws IOException {
                delegate.toJson(writer, value);
            }
        };
    }
}
