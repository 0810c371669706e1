package aquintos.utilities.collections;

/**
 * Stand-in for the host's reference holder: a mutable box for one value, e.g. a counter changed in
 * a lambda.
 */
public class Ref<T> {

  private T _value;

  public Ref(T value) {
    _value = value;
  }

  public T getValue() {
    return _value;
  }

  public void setValue(T value) {
    _value = value;
  }

  @Override
  public String toString() {
    return String.valueOf(_value);
  }
}
