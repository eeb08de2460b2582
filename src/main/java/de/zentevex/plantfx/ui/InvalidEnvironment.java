/*
 * An unchecked exception that carries a fixed copy of an environment validator's problems.
 */
package de.zentevex.plantfx.ui;

import de.zentevex.plantfx.env.Problem;

import java.util.List;

/**
 * A landscape whose environment block did not validate; carries the validator's problems.
 */
public final class InvalidEnvironment extends RuntimeException {
  private static final long serialVersionUID = 1L;

  private final transient List<Problem> problems;

  public InvalidEnvironment(List<Problem> problems) {
    // Uses the first problem's text as the message, or a generic one when the list is empty.
    super(problems.isEmpty() ? "invalid environment" : problems.get(0).toString());
    this.problems = List.copyOf(problems);
  }

  /** The validator's problems. */
  public List<Problem> problems() {
    return problems;
  }
}
