package com.vivo.analytics.trace;

import com.vivo.analytics.ApiMarker;
import com.vivo.analytics.core.event.Event;

import java.util.Map;

/**
 * An event of a user's path through pages. Source 2 marks a jump to another page. Unless its
 * pierce is intercepted, the pierce params cached for the appId are added to it.
 */
@ApiMarker
public class TraceEvent extends Event {
    /**
     * Any other source value counts as not a jump.
     */
    public static final int SOURCE_JUMP = 2;

    private final int source;
    /**
     * False by default, so pierce params are added unless a caller sets it.
     */
    private boolean interceptPierce;

    public TraceEvent(String eventId, int source, Map<String, String> params) {
        super(eventId, params, EVENT_TYPE_TRACE);
        this.source = source;
    }

    public int getSource() {
        return source;
    }

    public boolean isJump() {
        return source == SOURCE_JUMP;
    }

    public boolean isInterceptPierce() {
        return interceptPierce;
    }

    public void setInterceptPierce(boolean interceptPierce) {
        this.interceptPierce = interceptPierce;
    }
}
