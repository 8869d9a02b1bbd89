/*
 * Empty marker interface with no members; implementing it adds no behaviour.
 */
package cn.zalleno.mapsdk.internal;

public interface MarkerInterface {}
