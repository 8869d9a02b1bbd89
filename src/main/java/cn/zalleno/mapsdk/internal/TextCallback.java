/*
 * Receives one text value through onText.
 */
package cn.zalleno.mapsdk.internal;

public interface TextCallback {
    void onText(String value);
}
