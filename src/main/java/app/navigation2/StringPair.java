/*
 * Immutable holder for a name string and an address string.
 */
package app.navigation2;

public final class StringPair {
  public final String name;
  public final String address;

  public StringPair(String name, String address) {
    this.name = name;
    this.address = address;
  }
}
