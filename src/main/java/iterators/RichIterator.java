/*
 * Type that is both an Iterator and an ICommonsIterable.
 */
package iterators;

import java.util.Iterator;

import com.helger.commons.collection.impl.ICommonsIterable;

public interface RichIterator<ELEMENTTYPE> extends ICommonsIterable<ELEMENTTYPE>, Iterator<ELEMENTTYPE> {

}
