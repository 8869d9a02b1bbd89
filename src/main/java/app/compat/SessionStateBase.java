/*
 * Adds no members to CompatUtil; it only provides a separately named type.
 */
package app.compat;

import app.compat2.CompatUtil;

public abstract class SessionStateBase extends CompatUtil {
}
