package vi.mdf.nodsl.modeling.internal.localization;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import vi.mdf.nodsl.modeling.datatypes.IMDFLocalized;

/**
 * Stand-in for the host's base of the localized values: an immutable map from locale to value.
 * Two localized values are equal when they are of the same class and hold the same map.
 */
public abstract class AbstractMDFLocalized<T> implements IMDFLocalized<T> {

  private final Map<Locale, T> _values;

  protected AbstractMDFLocalized(Map<Locale, ? extends T> values) {
    _values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
  }

  /** The values by locale (unmodifiable). */
  protected Map<Locale, T> getValues() {
    return _values;
  }

  /** A copy of the values with the given locale's value set. */
  protected Map<Locale, T> valuesPlus(Locale locale, T value) {
    Map<Locale, T> values = new LinkedHashMap<>(_values);
    values.put(locale, value);
    return values;
  }

  @Override
  public Set<Locale> containedLocales() {
    return _values.keySet();
  }

  @Override
  public T getValue(Locale locale) {
    return _values.get(locale);
  }

  @Override
  public String toString(Locale locale) {
    T value = _values.get(locale);
    return value == null ? null : value.toString();
  }

  @Override
  public boolean equals(Object obj) {
    return obj != null && obj.getClass() == getClass()
        && _values.equals(((AbstractMDFLocalized<?>) obj)._values);
  }

  @Override
  public int hashCode() {
    return _values.hashCode();
  }

  @Override
  public String toString() {
    return _values.toString();
  }
}
