/*
 * An IOException subtype that adds nothing beyond its default constructor.
 */
package cn.zalleno.mapsdk.internal;

import java.io.IOException;

public final class OpusIOException extends IOException {
}
