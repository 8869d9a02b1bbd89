/*
 * Names three recovery choices: none, retry a closure, or inspect events.
 */
package cn.zalleno.mapsdk.internal;

public enum RecoveryAction {
    NONE,
    RETRY_CLOSURE,
    INSPECT_EVENTS;
}
