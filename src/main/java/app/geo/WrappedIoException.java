/*
 * Unchecked wrapper carrying an IOException; `lastCause` starts equal to `cause` but can be
 * reassigned later.
 */
package app.geo;

import java.io.IOException;

public final class WrappedIoException extends RuntimeException {
   public final IOException cause;
   public IOException lastCause;

   public WrappedIoException(IOException iOException) {
      super(iOException);
      this.cause = iOException;
      lastCause = iOException;
   }
}
