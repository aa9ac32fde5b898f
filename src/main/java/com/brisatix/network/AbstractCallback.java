/*
 * Lets Retrofit callers override only success or failure, because both callback methods default to
 * doing nothing.
 */
package com.brisatix.network;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Retrofit callback with empty default implementations
 */
public abstract class AbstractCallback<T> implements Callback<T> {

    public void success(T t, Response response) {

    }


    public void failure(RetrofitError error) {

    }

}
