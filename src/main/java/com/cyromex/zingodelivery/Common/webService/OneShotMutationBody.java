/*
 * Wraps a request body and marks it one-shot, so OkHttp never writes it a second time (no silent
 * resend of a mutation after a retry or redirect). Type, length and content are the wrapped
 * body's.
 */
package com.cyromex.zingodelivery.Common.webService;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

public final class OneShotMutationBody extends RequestBody {
    private final RequestBody delegate;

    public OneShotMutationBody(RequestBody delegate) {
        this.delegate = delegate;
    }

    @Override
    public MediaType contentType() {
        return delegate.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return delegate.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        delegate.writeTo(sink);
    }

    @Override
    public boolean isOneShot() {
        return true;
    }
}
