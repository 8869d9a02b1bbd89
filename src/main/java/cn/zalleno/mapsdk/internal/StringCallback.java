/*
 * Receives one string result through onResult.
 */
package cn.zalleno.mapsdk.internal;

public interface StringCallback {
    void onResult(String value);
}
