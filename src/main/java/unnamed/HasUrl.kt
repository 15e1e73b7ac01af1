/*
 * Lets a type expose an optional Ktor Url, which callers must null-check.
 */
package unnamed

import io.ktor.http.Url

public interface HasUrl {
    public val url: Url?
}
