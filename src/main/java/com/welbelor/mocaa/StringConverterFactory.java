// Retrofit converters for String request and response bodies as plain text.
package com.welbelor.mocaa;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class StringConverterFactory extends Converter.Factory {
    /**
     * One delegate built once and reused for every String body in both directions.
     */
    private final Converter.Factory scalars = ScalarsConverterFactory.create();

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // Matches only the exact String.class, so other types, even ones the delegate could
        // handle, get null, which makes Retrofit try the next registered factory.
        return type == String.class ? scalars.responseBodyConverter(type, annotations, retrofit) : null;
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
        // Same rule for request bodies: only String parameters are encoded as plain text here.
        return type == String.class ? scalars.requestBodyConverter(type, parameterAnnotations, methodAnnotations, retrofit) : null;
    }
}
