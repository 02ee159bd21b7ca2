package app.structure;

import java.util.AbstractList;
import java.util.NoSuchElementException;

/**
 * Instances of this class implement a not resizable list as a circular buffer.
 * Specifying the capacity of the buffer at construction time means storage
 * is allocated for the buffer even though no elements have been added to be stored.
 * The {@link #clear()} method will empty the list and create the underlying array again.
 * This class either can be used as queue or stack because it has also
 * {@link #firstElement()} and {@link #lastElement()}.
 * This class is thread safe.
 */
public class SimpleCircularList<E> extends AbstractList<E> {

	/**
	 * head is the array slot of list position 0; once the buffer is full, each add overwrites the
	 * slot at head.
	 */
	private int head;

	/**
	 * tail is the slot the next add writes to; it equals head both when the list is empty and when
	 * it is full.
	 */
	private int tail;

	private int size;

	private int capacity;

	private Object[] elements;

	/**
	 * Create an instance with the specified capcity.
	 * @param capacity
	 * @throws IllegalArgumentException if capacity is negative or zero.
	 */
	public SimpleCircularList(int capacity) {
		if (capacity <= 0) {
			throw new IllegalArgumentException();
		}

		this.capacity = capacity;
		elements = new Object[capacity];

		size = 0;
		head = 0;
		tail = 0;
	}

	/**
	 * Puts this value at the end of list (after the last element).
	 * {@inheritDoc}
	 */
	@Override
	public synchronized boolean add(E e) {
		// A non-empty list with head equal to tail is full, so the oldest element is dropped by
		// moving head forward before tail's slot is overwritten.
		if (size != 0 && head == tail) {
			head = (head + 1) % capacity;
		}
		elements[tail] = e;
		tail = (tail + 1) % capacity;
		// size is capped at capacity. For example, the sixth add to a capacity-5 list keeps size
		// at 5 and moves head to 1.
		size = ++size >= capacity ? capacity : size;

		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void clear() {
		elements = new Object[capacity];
		size = 0;
		head = 0;
		tail = 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized boolean contains(Object o) {
		if (indexOf(o) >= 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	@Override
	public synchronized  E get(int index) {
		if (index < 0 || index >= size) {
			throw new ArrayIndexOutOfBoundsException();
		}

		// Logical positions map onto slots relative to head. With capacity 5 and head 3, position
		// 4 is slot (4+3)%5 = 2.
		index = (index + head) % capacity;

		return (E) elements[index];
	}

	/**
	 * Returns the first element of this list without removing it.
	 * @return the first element of this list
	 * @throws NoSuchElementException if this list is empty
	 */
	public synchronized E firstElement() {
		if(size == 0) throw new NoSuchElementException();
		return get(0);
	}

	/**
	 * Returns the last element of this list without removing it..
	 * @return the last element of this list
	 * @throws NoSuchElementException if this list is empty
	 */
	public synchronized E lastElement() {
		if(size == 0) throw new NoSuchElementException();
		return get(size - 1);
	}

	/**
	 * This list is checked from the first element to the last and the position of the first element
	 * which match the specified element is returned.
	 * {@inheritDoc}
	 */
	@Override
	public synchronized int indexOf(Object o) {
		// A null argument is rejected here, so contains and remove(Object) also throw on null.
		if (o == null) {
			throw new NullPointerException();
		}

		int counter;

		int searchIndex;

		for (counter = 0; counter < size; counter++) {
			searchIndex = (counter + head) % capacity;
			if (o.equals(elements[searchIndex])) {
				return counter;
			}
		}

		return -1;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized boolean isEmpty() {
		if (size == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * {@inheritDoc}
	 * @param o the element with the first occurrence in this list is removed
	 * @return true if the specified element was removed
	 */
	@Override
	public synchronized boolean remove(Object o) {
		int index = indexOf(o);

		if (index < 0) {
			return false;
		}

		remove(index);

		return true;
	}

	/**
	 * Removed the element that is in the specified position.
	 * And move all elements at the index from (index+1) to size back.
	 * {@inheritDoc}
	 */
	@Override
	public synchronized E remove(int index) {
		if (index < 0 || index >= size) {
			throw new ArrayIndexOutOfBoundsException();
		}

		// limit counts the element being removed plus every element after it; each of them is
		// shifted one slot toward head.
		int limit = size - index;

		index = (index + head) % capacity;

		Object o = elements[index];

		for (int counter = 0; counter < limit; ++counter) {
			int slot = (index + counter) % capacity;
			int nextSlot = (slot + 1) % capacity;
			elements[slot] = elements[nextSlot];
		}
		// tail steps back one slot and wraps from 0 to capacity-1, because the shift above left
		// one slot unused at the end.
		tail--;
		if (tail < 0) tail = capacity - 1;
		--size;

		@SuppressWarnings("unchecked")
		E r = (E) o;

		return r;
	}

	/**
	 * Change the old object at the position specified by the index with the new object.
	 * {@inheritDoc}
	 */
	@Override
	public synchronized E set(int index, E element) {
		if (index < 0 || index >= size) {
			throw new ArrayIndexOutOfBoundsException();
		}

		// The old value is read through get before index is reused as an array slot.
		E e = get(index);

		index = (index + head) % capacity;

		elements[index] = element;

		return e;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized int size() {
		return size;
	}

}
