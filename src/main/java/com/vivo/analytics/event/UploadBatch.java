/*
 * Plain holder for one upload: two EventEntity lists (entities and mergeEntities), a list of
 * Event, the HttpResponse state and a tag. The fields are package-private, so code in this package
 * can also read and assign them directly instead of through the setters.
 */
package com.vivo.analytics.event;

import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.http.HttpResponse;

import java.util.List;

public class UploadBatch {

    /**
     * Null until setState is called or the field is assigned.
     */
    HttpResponse state;

    List<EventEntity> mergeEntities;

    List<EventEntity> entities;

    List<Event> events;

    String tag;

    public String getTag() {
        return tag;
    }

    public List<EventEntity> getEntities() {
        return entities;
    }

    public List<EventEntity> getMergeEntities() {
        return mergeEntities;
    }

    public List<Event> getEvents() {
        return events;
    }

    public HttpResponse getState() {
        return state;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setMergeEntities(List<EventEntity> mergeEntities) {
        this.mergeEntities = mergeEntities;
    }

    public void setEvents(List<Event> events) {
        this.events = events;
    }

    public void setEntities(List<EventEntity> entities) {
        this.entities = entities;
    }

    public void setState(HttpResponse state) {
        this.state = state;
    }
}
