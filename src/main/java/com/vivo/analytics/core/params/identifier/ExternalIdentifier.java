package com.vivo.analytics.core.params.identifier;

import com.vivo.analytics.ApiMarker;

import java.util.Map;

/**
 * Identifiers the app defines itself; they are uploaded with every report's common data
 * ("ext_com").
 */
@ApiMarker
public interface ExternalIdentifier {
    /**
     * Each entry becomes one key of "ext_com" in a report's common data.
     */
    Map<String, String> getIdentifiers();
}
