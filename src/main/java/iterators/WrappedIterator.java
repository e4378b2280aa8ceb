/*
 * Adapts a plain Iterator to RichIterator by forwarding hasNext, next and remove to one delegate
 * fixed at construction. iterator() returns that same delegate, so iterating the wrapper as an
 * Iterable and calling next on it move the same cursor, and a second pass sees no elements.
 */
package iterators;

import java.util.Iterator;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import com.helger.commons.ValueEnforcer;
import com.helger.commons.collection.CollectionHelper;
import com.helger.commons.string.ToStringGenerator;

public class WrappedIterator<ELEMENTTYPE> implements RichIterator<ELEMENTTYPE> {

   private final Iterator<ELEMENTTYPE> delegate;

   /**
    * Wraps an EmptyIterator created with a raw type, which is why unchecked warnings are
    * suppressed.
    */
   @SuppressWarnings("unchecked")
   private static final WrappedIterator<Object> EMPTY = new WrappedIterator<>(new EmptyIterator());

   public WrappedIterator(
         Iterable<ELEMENTTYPE> iterable) {
      this(iterable.iterator());
   }

   /**
    * ValueEnforcer.notNull rejects a null iterator here, so delegate is non-null for the object's
    * whole life.
    */
   public WrappedIterator(Iterator<ELEMENTTYPE> iterator) {
      delegate = ValueEnforcer.notNull(
            iterator, "Iterator");
   }

   @Override
   public void findAllMapped(Predicate predicate, Function func, Consumer consumer) {
      // Passes this wrapper as the Iterable, so the search walks the delegate's remaining
      // elements.
      CollectionHelper.findAllMapped(
            this, predicate, func, consumer);
   }

   @Override
   public final boolean hasNext() {
      return delegate.hasNext();
   }

   @Override
   public final Iterator<ELEMENTTYPE> iterator() {
      return delegate;
   }

   @Override
   public final ELEMENTTYPE next() {
      return delegate.next();
   }

   @Override
   public final void remove() {
      delegate.remove();
   }

   @Override
   public String toString() {
      return new ToStringGenerator(this)
            .append("iter", delegate)
            .getToString();
   }
}
