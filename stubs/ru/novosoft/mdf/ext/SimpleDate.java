package ru.novosoft.mdf.ext;

import java.util.Date;

/**
 * Stand-in for the host's date value of date attributes: a plain {@link Date} (milliseconds since
 * the epoch), ordered and compared as such.
 */
public class SimpleDate extends Date {

  private static final long serialVersionUID = 1L;

  public SimpleDate(long time) {
    super(time);
  }
}
