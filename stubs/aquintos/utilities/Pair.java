/*
 * A mutable two-value holder whose hash code follows its values, so changing a value after hashing
 * it makes later lookups miss.
 */
package aquintos.utilities;

import java.util.Objects;

/**
 * Stand-in for the host's pair: two mutable values, equal by both values.
 */
public class Pair<T, U> {

  private T _value1;

  private U _value2;

  public Pair(T value1, U value2) {
    _value1 = value1;
    _value2 = value2;
  }

  public T getValue1() {
    return _value1;
  }

  public void setValue1(T value1) {
    _value1 = value1;
  }

  public U getValue2() {
    return _value2;
  }

  public void setValue2(U value2) {
    _value2 = value2;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof Pair)) {
      return false;
    }
    Pair<?, ?> other = (Pair<?, ?>) obj;
    return Objects.equals(_value1, other._value1) && Objects.equals(_value2, other._value2);
  }

  @Override
  public int hashCode() {
    return Objects.hash(_value1, _value2);
  }

  @Override
  public String toString() {
    return "(" + _value1 + ", " + _value2 + ")";
  }
}
