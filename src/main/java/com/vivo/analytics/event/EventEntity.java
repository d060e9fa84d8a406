/*
 * Holds one analytics event row as a pooled, reusable object and maps it to and from the columns
 * event_id, data, parent_id, data_type, origin_type, created_at, data_size, marks and pt_v.
 * Callers take an instance with obtain, fill it through the setters or readFromCursor, and hand it
 * back with recycle. The privacy type and index live in two fields but are stored as one pt_v
 * value that PrivacyHelper packs and splits. Equality rests on the row id alone.
 */
package com.vivo.analytics.event;

import android.content.ContentValues;
import android.database.Cursor;

import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.core.utils.ObjectPool;
import com.vivo.analytics.database.DbEntity;
import com.vivo.analytics.database.Recyclable;

public final class EventEntity
		extends ObjectPool.PooledObject<EventEntity>
		implements DbEntity, Recyclable, EventDbHelper.EventColumns {

	/**
	 * Row id from the _id column. reset sets it to -1, and ImmFailedCache.cacheFailedEvents skips
	 * any entity whose id is below zero.
	 */
	private int id;
	private String eventId;
	private String data;
	private int parentId;
	private int dataType;
	private int originType;
	private long time;
	private int dataSize;
	private int marks;
	private int ptType;
	private int ptIndex;

	public static final int TYPE_EVENT = 1;
	public static final int TYPE_MARK = 2;

	/**
	 * Shared pool behind obtain and recycle; its factory builds a new EventEntity whenever the
	 * pool asks for one.
	 */
	private static final ObjectPool<EventEntity> POOL = new ObjectPool<>(8, "EventEntity", new ObjectPool.Factory<EventEntity>() {

		@Override
		public EventEntity create() {
			return new EventEntity();
		}
	});

	public static void setPoolSize(int size) {
		POOL.trim(size);
	}

	public static void clearPool(){
		POOL.clear();
	}

	public static EventEntity obtain() {
		return POOL.acquire();
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	protected void reset() {
		id = -1;
		eventId = null;
		data = null;
		parentId = -1;
		dataType = -1;
		originType = -1;
		time = 0;
		dataSize = 0;
		marks = 0;
		ptType = 0;
		ptIndex = 0;
	}

	public String getData() {
		return data;
	}

	public int getDataType() {
		return dataType;
	}

	public String getEventId() {
		return eventId;
	}

	@Override
	public boolean equals(Object obj) {
		// Two entities match when their ids match, whatever their other fields hold. Two reset
		// entities, both with id -1, therefore compare equal.
		return (obj instanceof EventEntity) && id == ((EventEntity) obj).getId();
	}

	public int getMarks() {
		return marks;
	}

	public int getOriginType() {
		return originType;
	}

	public int getParentId() {
		return parentId;
	}

	public int getPtIndex() {
		return ptIndex;
	}

	public int getPtType() {
		return ptType;
	}

	public int getDataSize() {
		return dataSize;
	}

	public long getTime() {
		return time;
	}

	public void recycle() {
		POOL.release(this);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("EventEntity:");
		sb.append("[").append("id:").append(id).append("]");
		sb.append("[").append("eventId:").append(eventId).append("]");
		sb.append("[").append("dataType:").append(dataType).append("]");
		sb.append("[").append("originType:").append(originType).append("]");
		sb.append("[").append("parentId:").append(parentId).append("]");
		sb.append("[").append("time:").append(time).append("]");
		sb.append("[").append("size:").append(dataSize).append("]");
		// The payload is printed only when Logger.VERBOSE is set, and a dash otherwise. marks is
		// printed in hex, so marks 10 shows as identifiers:0xa.
		sb.append("[").append("data:").append((Logger.VERBOSE) ? data : "-").append("]");
		sb.append("[").append("identifiers:0x").append(Integer.toHexString(marks)).append("]");
		sb.append("[").append("ptType:").append(ptType).append("]");
		sb.append("[").append("ptIndex:").append(ptIndex).append("]");
		return  sb.toString();
	}

	/**
	 * Private, so outside code sets the index together with the type through setPt.
	 */
	private void setPtIndex(int ptIndex) {
		this.ptIndex = ptIndex;
	}

	@Override
	public void setId(int id) {
		this.id = id;
	}

	public void setMarks(int marks) {
		this.marks = marks;
	}

	public void setOriginType(int originType) {
		this.originType = originType;
	}

	public void setParentId(int parentId) {
		this.parentId = parentId;
	}

	public void setPtType(int type) {
		ptType = type;
	}

	public void setDataSize(int size) {
		dataSize = size;
	}

	public int getPtValue() {
		return PrivacyHelper.toValue(ptType, ptIndex);
	}

	public void setData(String data) {
		this.data = data;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public void setPt(int type, int index) {
		this.ptType = type;
		this.ptIndex = index;
	}

	@Override
	public ContentValues toContentValues(ContentValues cv) {
		// A caller's ContentValues is filled and returned when one is given, so one instance can
		// serve many rows; _id is never put here.
		if (cv == null) {
			cv = new ContentValues();
		}
		cv.put("event_id", getEventId());
		cv.put("data", getData());
		cv.put("parent_id", getParentId());
		cv.put("data_type", getDataType());
		cv.put("origin_type", getOriginType());
		cv.put("created_at", getTime());
		cv.put("data_size", getDataSize());
		cv.put("marks", getMarks());
		// readFromCursor splits this packed value back into type and index with
		// PrivacyHelper.getType and getIndex.
		cv.put("pt_v", getPtValue());

		return cv;
	}

	public void setEventId(String eventId) {
		this.eventId = eventId;
	}

	public void setDataType(int dataType) {
		this.dataType = dataType;
	}

	@Override
	public boolean readFromCursor(Cursor c) {
		// Reads the cursor's current row, so the caller must have moved the cursor onto a row
		// first. A null or closed cursor changes no field and returns false.
		if (null != c && !c.isClosed()) {
			setId(c.getInt(c.getColumnIndex("_id")));
			setEventId(c.getString(c.getColumnIndex("event_id")));
			setData(c.getString(c.getColumnIndex("data")));
			setParentId(c.getInt(c.getColumnIndex("parent_id")));
			setDataType(c.getInt(c.getColumnIndex("data_type")));
			setOriginType(c.getInt(c.getColumnIndex("origin_type")));
			setTime(c.getLong(c.getColumnIndex("created_at")));
			setDataSize(c.getInt(c.getColumnIndex("data_size")));
			setMarks(c.getInt(c.getColumnIndex("marks")));

			int ptValue = c.getInt(c.getColumnIndex("pt_v"));
			setPtType(PrivacyHelper.getType(ptValue));
			setPtIndex(PrivacyHelper.getIndex(ptValue));

			return true;
		}

		return false;
	}
}
