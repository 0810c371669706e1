/*
 * An immutable three-value holder, equal and hashed by all three values; two null values count as
 * equal.
 */
package aquintos.utilities.collections;

import java.util.Objects;

/**
 * Stand-in for the host's triple: three values, equal by all three.
 */
public class Triple<T, U, V> {

  private final T _value1;

  private final U _value2;

  private final V _value3;

  public Triple(T value1, U value2, V value3) {
    _value1 = value1;
    _value2 = value2;
    _value3 = value3;
  }

  public T getValue1() {
    return _value1;
  }

  public U getValue2() {
    return _value2;
  }

  public V getValue3() {
    return _value3;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof Triple)) {
      return false;
    }
    Triple<?, ?, ?> other = (Triple<?, ?, ?>) obj;
    return Objects.equals(_value1, other._value1) && Objects.equals(_value2, other._value2)
        && Objects.equals(_value3, other._value3);
  }

  @Override
  public int hashCode() {
    return Objects.hash(_value1, _value2, _value3);
  }

  @Override
  public String toString() {
    return "(" + _value1 + ", " + _value2 + ", " + _value3 + ")";
  }
}
