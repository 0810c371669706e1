package ru.novosoft.mdf.ext;

/**
 * Stand-in for the host's scope of a temporary repository state, for try-with-resources: closing
 * it restores the previous state. Closing throws no checked exception.
 */
public interface MDFAutoCloseable extends AutoCloseable {

  @Override
  void close();
}
