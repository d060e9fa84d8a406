/*
 * Groups a session entity with a run of event entities and records the first id, last id and count
 * of that run. obtain fills a pooled segment from the list it is given and keeps that list rather
 * than copying it. recycle returns the segment, and reset then recycles every entity in the list,
 * though not the session.
 */
package com.vivo.analytics.event;

import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.core.utils.ObjectPool;

import java.util.List;

public final class EventSegment extends ObjectPool.PooledObject<EventSegment> implements Comparable<EventSegment> {

	public EventEntity session;
	public List<EventEntity> entities;
	public int count;

	int firstId;
	int lastId;

	boolean deleted;

	private boolean ready = false;

	/**
	 * Ids come from the list's first and last elements. For example, ids 5, 6, 9 give firstId 5,
	 * lastId 9 and count 3. A null or empty list leaves -1, -1 and 0, which isValid rejects.
	 */
	public static EventSegment obtain(EventEntity session, List<EventEntity> entities, boolean deleted) {
		EventSegment es = POOL.acquire();
		es.session = session;
		es.entities = entities;
		es.deleted = deleted;
		int first = -1;
		int last = -1;
		int count = 0;
		if (entities != null) {
			count = entities.size();
			if (count > 0) {
				first = entities.get(0).getId();
				last = entities.get(count - 1).getId();
			}
		}
		es.firstId = first;
		es.lastId = last;
		es.count = count;
		return es;
	}

	public static void setPoolSize(int size) {
		POOL.trim(size);
	}

	public static void clearPool(){
		POOL.clear();
	}

	private static final ObjectPool<EventSegment> POOL = new ObjectPool<>(3, "EventSegment", new ObjectPool.Factory<EventSegment>() {

		@Override
		public EventSegment create() {
			return new EventSegment();
		}
	});

	private EventSegment() {
	}

	@Override
	protected void reset() {
		session = null;
		recycleEntities();

		firstId = -1;
		lastId = -1;
		count = 0;
		deleted = false;
		ready = false;
	}

	/**
	 * The segment owns these entities: each is returned to its pool and the list is emptied, so no
	 * caller may keep using them after the segment is recycled.
	 */
	private void recycleEntities() {
		if (entities == null || entities.size() <= 0) {
			return;
		}

		for (EventEntity ee : entities) {
			ee.recycle();
		}
		entities.clear();
		entities = null;
	}

	boolean isValid() {
		// Valid means a session is set and 0 <= firstId <= lastId.
		return !(session == null || firstId < 0 || lastId < 0 || firstId > lastId);
	}

	boolean hasEntities() {
		return (isValid() && entities != null && entities.size() > 0);
	}

	public boolean getReady() {
		return ready;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

	@Override
	public boolean equals(Object obj) {
	    if (!(obj instanceof EventSegment)) {
            return false;
        }
		EventSegment other = ((EventSegment) obj);

		// Sessions match when both are null, or when other.session.equals(session), which compares
		// ids. count, firstId and lastId must also agree.
		return (((session == null || other.session == null)
				&& (session == other.session))
				|| (other.session != null && other.session.equals(session)))
				&& other.count == this.count
				&& other.firstId == this.firstId
				&& other.lastId == this.lastId;
	}

	public void recycle() {
		POOL.release(this);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("EventSegment:");
		sb.append("[").append("session:").append(session).append("]");
		sb.append("[").append("delete:").append(deleted).append("]");
		sb.append("[").append("firstId:").append(firstId).append("]");
		sb.append("[").append("lastId:").append(lastId).append("]");
		sb.append("[").append("count:").append(count).append("]");
		sb.append("[").append("entities").append((Logger.VERBOSE) ? entities : "-").append("]");

		return sb.toString();
	}

	@Override
	public int compareTo(EventSegment o) {
		// Orders segments by lastId ascending: lastId 9 against 4 yields 5, so the segment ending
		// at 9 sorts after. A null argument yields -1.
		return o != null ? lastId - o.lastId : -1;
	}
}
