package app.serialization;

import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.Serializable;

/**
 * Abstract base with a single default implementation.
 */
public abstract class ScalarDeserializer extends SerializerProvider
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
