/*
 * Keeps EventSegments in two separate sorted queues, named ascending and descending, each ordered
 * by lastId through EventSegment.compareTo. Segments enter descending through addDescending and
 * leave its low end through pollFirst. The ascending queue takes addAscending, answers peekLast
 * from its high end and drops entries through removeSegment. containsEntity searches both.
 */
package com.vivo.analytics.event;

import java.util.Comparator;
import java.util.Iterator;
import java.util.PriorityQueue;

final class SegmentQueue {

	/**
	 * Holds every element in two heaps, one in natural order and one reversed, so either end can
	 * be peeked directly. Polling one end removes the same element from the other heap by equals,
	 * which takes a linear scan.
	 */
	private static class SortedQueue<T extends Comparable<T>> {

		private final PriorityQueue<T> ascendingQueue;
		private final PriorityQueue<T> descendingQueue;

		public SortedQueue() {
			ascendingQueue = new PriorityQueue<T>();
			descendingQueue = new PriorityQueue<T>(11, new Comparator<T>() {
				@Override
				public int compare(T lhs, T rhs) {
					return rhs != null ? rhs.compareTo(lhs) : -1;
				}
			});
		}

		public boolean add(T object) {
			return ascendingQueue.offer(object) && descendingQueue.offer(object);
		}

		public T peekLast() {
			return descendingQueue.peek();
		}

		public T peekFirst() {
			return ascendingQueue.peek();
		}

		public T pollLast() {
			T first =  descendingQueue.poll();
			if (first != null) {
				ascendingQueue.remove(first);
			}
			return first;
		}

		public T pollFirst() {
			T last = ascendingQueue.poll();
			if (last != null) {
				descendingQueue.remove(last);
			}
			return last;
		}

		public int size() {
			return ascendingQueue.size();
		}

		public Iterator<T> iterator() {
			// PriorityQueue iteration follows the heap layout, not sorted order.
			return ascendingQueue.iterator();
		}

		public boolean remove(T object) {
			boolean result = ascendingQueue.remove(object);
			// The reversed heap is touched only when the natural one held the element.
			result = result && descendingQueue.remove(object);
			return result;
		}
	}

	private final SortedQueue<EventSegment> ascending;
	private final SortedQueue<EventSegment> descending;

	public SegmentQueue() {
		ascending = new SortedQueue<>();
		descending = new SortedQueue<>();
	}

	public boolean addDescending(EventSegment es) {
		return descending.add(es);
	}

	public EventSegment pollFirst() {
		return descending.size() > 0 ? descending.pollFirst() : null;
	}

	public boolean removeSegment(EventSegment es) {
		return es != null && ascending.remove(es);
	}

	public EventSegment peekLast() {
		return ascending != null && ascending.size() > 0 ? ascending.peekLast() : null;
	}

	public boolean addAscending(EventSegment es) {
		return ascending.add(es);
	}

	// True when either queue holds a segment whose session equals the entity.
	public boolean containsEntity(EventEntity entity) {
		return containsEntityIn(descending, entity) || containsEntityIn(ascending, entity);
	}

	private boolean containsEntityIn(SortedQueue<EventSegment> queue, EventEntity entity) {
		if (entity == null || queue == null || queue.size() <= 0) {
			return false;
		}
		Iterator<EventSegment> itr = queue.iterator();
		while (itr.hasNext()) {
			EventSegment es = itr.next();
			// EventEntity.equals compares ids, so a session is found by its id alone.
			if (entity.equals(es.session)) {
				return true;
			}
		}
		return false;
	}
}
