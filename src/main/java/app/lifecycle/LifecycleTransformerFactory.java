/*
 * Declares a factory method that produces a lifecycle transformer for any element type.
 */
package app.lifecycle;

import javax.annotation.CheckReturnValue;
import javax.annotation.Nonnull;

public interface LifecycleTransformerFactory<E> {
  @CheckReturnValue
  @Nonnull <T> LifecycleTransformer<T> createTransformer();
}
