/*
 * Contract for a switchable payload codec with a numeric id that encodes and decodes byte arrays
 * and reports which major and feature versions it supports.
 */
package com.vivo.analytics.http;

import com.vivo.analytics.core.exception.UnsupportedException;

import java.io.IOException;

public interface PayloadCodec {

    int getCodecId();

    byte[] encode(byte[] raw) throws UnsupportedException;

    byte[] decode(byte[] raw) throws IOException;

    boolean isEnabled();

    boolean isVersionSupported(int major, int feature);

}
