/*
 * An iterator over nothing: hasNext is always false and next always throws NoSuchElementException.
 * Equality and hash code use identity, so two instances never compare equal.
 */
package iterators;

import java.io.Serializable;
import java.util.Iterator;
import java.util.NoSuchElementException;

import com.helger.commons.string.ToStringGenerator;

public class EmptyIterator<ELEMENTTYPE> implements Iterator<ELEMENTTYPE>, Serializable {

   @Override
   public boolean equals(Object other) {
      return other == this;
   }

   @Override
   public boolean hasNext() {
      return false;
   }

   @Override
   public int hashCode() {
      return System.identityHashCode(this);
   }

   @Override
   public ELEMENTTYPE next() {
      throw new NoSuchElementException();
   }

   @Override
   public String toString() {
      return new ToStringGenerator(this)
            .getToString();
   }
}
