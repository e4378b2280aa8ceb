package app.serialization;

import fb.u_2;

import java.io.Serializable;

/**
 * Abstract base with a single default implementation.
 */
public abstract class ScalarDeserializer extends u_2
    implements Serializable
{

  /**
   * Protected so only subclasses such as Default can instantiate it.
   */
  protected ScalarDeserializer() { }

  /**
   * Default implementation.
   */
  public final static class Default extends ScalarDeserializer
  { }
  
}
