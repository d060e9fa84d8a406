package com.vivo.analytics.data.dispatch.convert;

import com.vivo.analytics.convert.Converter;
import com.vivo.analytics.convert.EventConverter;

/**
 * The converter of an event type for a protocol version; this SDK speaks protocol 1.
 */
public final class ConverterFactory {
    private ConverterFactory() {
    }

    public static Converter create(int protocol, int eventType) {
        // Any other version throws here at creation, instead of producing bodies in a format the
        // server does not expect.
        if (protocol != 1) {
            throw new IllegalArgumentException("unsupported protocol " + protocol);
        }
        return new EventConverter(eventType);
    }
}
