package ru.novosoft.mdf.impl;

import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Stand-in for the host's key of an attribute value: the attribute name and, for a localized
 * value, its locale. Here a value class whose instances are shared: {@link #getOrCreate} returns
 * one instance per name and locale.
 */
public final class AttributeKey {

  private static final ConcurrentMap<AttributeKey, AttributeKey> INSTANCES = new ConcurrentHashMap<>();

  private final String _name;

  private final Locale _locale;

  private AttributeKey(String name, Locale locale) {
    _name = Objects.requireNonNull(name, "name");
    _locale = locale;
  }

  /** The key of the (not localized) attribute with the given name. */
  public static AttributeKey getOrCreate(String name) {
    return getOrCreate(name, null);
  }

  /** The key of the given attribute's value in the given locale (null: not localized). */
  public static AttributeKey getOrCreate(String name, Locale locale) {
    AttributeKey key = new AttributeKey(name, locale);
    AttributeKey existing = INSTANCES.putIfAbsent(key, key);
    return existing != null ? existing : key;
  }

  public String getName() {
    return _name;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof AttributeKey)) {
      return false;
    }
    AttributeKey other = (AttributeKey) obj;
    return _name.equals(other._name) && Objects.equals(_locale, other._locale);
  }

  @Override
  public int hashCode() {
    return Objects.hash(_name, _locale);
  }

  @Override
  public String toString() {
    return _locale == null ? _name : _name + "[" + _locale + "]";
  }
}
