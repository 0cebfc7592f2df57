/*
 * Defines an abstract read-only collection whose overridden mutators throw
 * UnsupportedOperationException, plus a growable array builder for filling one. Subclasses supply
 * iteratorImpl, contains and isPartialView. The iterator, copyInto, toArray and asImmutableList
 * methods read elements through iteratorImpl, and toArray may instead copy a range of
 * internalArray when a subclass exposes one. The Builder keeps elements in the first size slots of
 * contents. Its appendUnchecked and addAll call ensureCapacity before writing, so a contents array
 * flagged by forceCopy is cloned before it changes. BuilderBase.expandCapacity computes the grown
 * length.
 */
package v2;

import com.google.errorprone.annotations.DoNotMock;
import e2.CompareUtils;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

@DoNotMock("Use ImmutableList.of or another implementation")
public abstract class ConsentScripts<E extends Object>
    extends AbstractCollection<E> implements Serializable {

    public abstract ElementIterator<E> iteratorImpl();

    @Override
    public abstract boolean contains(Object object);

    public abstract boolean isPartialView();

    @Override
    public Iterator<E> iterator() {
        return iteratorImpl();
    }

    public abstract static class Builder<E> extends BuilderBase<E> {

        /**
         * Backing array; only the first {@code size} entries are in use.
         */
        public Object[] contents;

        /**
         * Indicates whether the {@code contents} array has to be copied before it is written to again.
         */
        public boolean forceCopy;

        /**
         * The number of used elements in {@code contents}.
         */
        public int size;

        /**
         * Creates a new builder with room for four elements.
         */
        public Builder() {
            super();
            CompareUtils.checkCapacity(4, "initialCapacity");
            this.contents = new Object[4];
            this.size = 0;
        }

        public final void appendUnchecked(Object element) {
            // Calling getClass throws NullPointerException for a null element before anything is
            // stored, so size is left unchanged.
            element.getClass();
            // Growing to size + 1 also clones contents when forceCopy is set, so a shared array is
            // never written in place.
            ensureCapacity(this.size + 1);
            this.contents[this.size++] = element;
        }

        public void append(final Object obj) {
            appendUnchecked(obj);
        }

        public final Builder addAll(Iterable iterable) {
            if (iterable instanceof Collection) {
                Collection<?> collectionObject = (Collection<?>) iterable;
                // Room for the whole collection is reserved once up front; for example, size 3
                // plus 10 incoming elements asks for capacity 13.
                this.ensureCapacity(this.size + collectionObject.size());
                if (collectionObject instanceof ConsentScripts) {
                    ConsentScripts<?> elementsImmutableConsentScriptsObject = (ConsentScripts<?>) collectionObject;
                    // copyInto writes the elements starting at index size and returns the index
                    // after the last one written, which becomes the new size.
                    this.size = elementsImmutableConsentScriptsObject.copyInto(this.size, this.contents);
                    return this;
                }
            }
            // Any other iterable goes through the subclass's add, one element at a time.
            for (Object obj : iterable) {
                add((E) obj);
            }
            return this;
        }

        public void addAllImmutable(final ScheduleGraphMapper<E> mapper) {
            addAll(mapper);
        }

        /**
         * Expands the internal array of the Builder to accommodate additional elements without needing
         * to repeatedly reallocate arrays, and copies it if it is still shared.
         *
         * @param capacity new minimum capacity.
         */
        public final void ensureCapacity(final int capacity) {
            // Growth takes precedence over the forceCopy clone, because the array made by
            // Arrays.copyOf is already unshared; that is why forceCopy is cleared in both
            // branches. For example, length 4 with capacity 5 grows to expandCapacity(4, 5) = 7.
            if (this.contents.length < capacity) {
                this.contents = Arrays.copyOf(this.contents, BuilderBase.expandCapacity(this.contents.length, capacity));
                this.forceCopy = false;
            } else if (this.forceCopy) {
                this.contents = this.contents.clone();
                this.forceCopy = false;
            }
        }
    }

    @DoNotMock
    public abstract static class BuilderBase<E> {
        public static int expandCapacity(int oldCapacity, int minCapacity) {
            if (minCapacity < 0) {
                // overflow
                throw new AssertionError("cannot store more than MAX_VALUE elements");
            }
            // careful of overflow!
            int newCapacity = oldCapacity + (oldCapacity >> 1) + 1;
            // The default grows by half plus one, so 4 becomes 7. If that still falls short, the
            // next power of two at or above minCapacity is used: old 4 with min 20 gives
            // highestOneBit(19) << 1 = 32.
            if (newCapacity < minCapacity) {
                newCapacity = Integer.highestOneBit(minCapacity - 1) << 1;
            }
            // Both computations can wrap negative for very large inputs, and minCapacity is
            // nonnegative at this point, so clamping to Integer.MAX_VALUE still meets it.
            if (newCapacity < 0) {
                newCapacity = Integer.MAX_VALUE; // guaranteed to be >= newCapacity
            }
            return newCapacity;
        }

        public abstract BuilderBase<E> add(E element);
    }

    @Override
    @Deprecated
    public final boolean add(E e) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public final boolean addAll(Collection<? extends E> newElements) {
        throw new UnsupportedOperationException();
    }

    /**
     * Writes the elements from iteratorImpl into dst starting at offset and returns the next free
     * index. dst must have room, or an ArrayIndexOutOfBoundsException is thrown.
     */
    public int copyInto(int offset, Object[] dst) {
        Iterator<E> it = iteratorImpl();
        while (it.hasNext()) {
            dst[offset++] = it.next();
        }
        return offset;
    }

    @Override
    @Deprecated
    public final void clear() {
        throw new UnsupportedOperationException();
    }

    /**
     * A null result means no backing array is exposed, so toArray falls back to copyInto.
     * Subclasses that return an array must also override internalArrayStart and internalArrayEnd,
     * which throw here.
     */
    public Object[] internalArray() {
        return null;
    }

    public int internalArrayEnd() {
        throw new UnsupportedOperationException();
    }

    public int internalArrayStart() {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public final boolean remove(Object object) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public final boolean removeAll(Collection<?> oldElements) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public final boolean retainAll(Collection<?> elementsToKeep) {
        throw new UnsupportedOperationException();
    }

    public static final Object[] EMPTY_ARRAY = new Object[0];
    
    @Override
    public final Object[] toArray() {
        // For an empty collection the shared EMPTY_ARRAY itself is returned. Otherwise a new
        // exact-size array is made.
        return toArray(EMPTY_ARRAY);
    }

    @Override
    public final <T> T[] toArray(T[] other) {
        // Rejects a null argument with NullPointerException.
        other.getClass();
        int size = size();
        // An array that is too small is replaced, either by a typed copy of the internal range
        // when one exists or by a new array of the same component type and exact size.
        if (other.length < size) {
            Object[] internal = internalArray();
            if (internal != null) {
                return Arrays.copyOfRange(internal, internalArrayStart(),
                    internalArrayEnd(), (Class<? extends T[]>) other.getClass());
            }
            other = (T[]) Array.newInstance(other.getClass().getComponentType(), size);
        } else if (other.length > size) {
            // Nulls the slot just after the last element; for example, size 2 copied into length 5
            // clears only index 2.
            other[size] = null;
        }
        copyInto(0, other);
        return other;
    }

    public ScheduleGraphMapper<E> asImmutableList() {
        // Empty collections share the EMPTY instance instead of building a new list.
        if (isEmpty()) {
            return (ScheduleGraphMapper<E>) EmptyScheduleGraphMapper.EMPTY;
        }
        Object[] elements = toArray(EMPTY_ARRAY);
        return ScheduleGraphMapper.fromArray(elements.length, elements);
    }
}
