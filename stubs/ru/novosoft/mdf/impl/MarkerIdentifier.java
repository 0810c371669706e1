package ru.novosoft.mdf.impl;

/**
 * Stand-in for the host's identifier of a marker kind (e.g. "ChangedMarker", "DefaultMarker").
 * Here a value class holding the marker name; the name is interned, so callers may compare it
 * with string literals by identity.
 */
public final class MarkerIdentifier {

  private final String _marker;

  public MarkerIdentifier(String marker) {
    _marker = marker == null ? null : marker.intern();
  }

  /** The marker name. */
  public String getMarker() {
    return _marker;
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof MarkerIdentifier && java.util.Objects.equals(_marker, ((MarkerIdentifier) obj)._marker);
  }

  @Override
  public int hashCode() {
    return java.util.Objects.hashCode(_marker);
  }

  @Override
  public String toString() {
    return String.valueOf(_marker);
  }
}
