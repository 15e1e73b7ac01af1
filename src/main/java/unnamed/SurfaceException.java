/*
 * Render failure tied to a surface, which records the surface's identity hash and validity; a null
 * surface counts as valid, with hash 0.
 */
package unnamed;

import android.view.Surface;

public class SurfaceException extends RenderException {
  public final int surfaceHash;
  public final boolean surfaceValid;

  public SurfaceException(Throwable cause, RenderContext2 renderContext, Surface surface) {
    super(cause, renderContext);
    this.surfaceHash = System.identityHashCode(surface);
    this.surfaceValid = surface == null || surface.isValid();
  }
}
