package cn.zalleno.mapsdk.internal;

/**
 * Marks ClickActionHandler's page-view constructor (type 8) apart from its general one; it
 * carries nothing.
 */
public final class PageOptions {
}
