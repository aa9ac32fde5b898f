package com.brisatix.network;

import android.app.Activity;
import android.app.AlertDialog;

import com.google.gson.Gson;
import com.brisatix.R;
import com.brisatix.activities.MainActivity;
import com.brisatix.base.BaseActivity;
import com.brisatix.objects.MemberObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Callback that unwraps the common server response and dispatches it to the typed handlers
 */
public abstract class MyCallback<T> extends AbstractCallback<SuccessResponse.SuccessRequestResponse> {

    /**
     * May be null, in which case no error dialog or activity notification is shown.
     */
    private Activity context;

    public MyCallback(Activity activity) {
        this.context = activity;
    }

    /**
     * Holds the member sent with the last successful response, or null if none has been received
     * yet.
     */
    public MemberObject me = null;

    /**
     * Implementation of common behavior for different API calls:
     * <li>1. Preparing response object from received
     * <li>2. Firing right callback
     * <li>3. Calling custom behavior for certain errors
     * @param successResponse API call object
     * @param response        common for all APIs
     */
    @Override
    public void success(SuccessResponse.SuccessRequestResponse successResponse, Response response) {
        // A false status means the server reports a business-level error, not a network failure.
        if (successResponse.status) {
            // The member is stored and sent to MainActivity before onSuccess runs, so the handler
            // already sees the new details.
            if (successResponse.me != null) {
                me = successResponse.me;
                if (context != null && context instanceof MainActivity) {
                    ((MainActivity) context).onDetailsFetched(successResponse.me, null, false);
                }
            }
            // The payload is parsed into the type carried by the response and cast to T, so a type
            // mismatch or bad JSON lands in the catch.
            try {
                //noinspection unchecked
                onSuccess((T) (new Gson().fromJson(successResponse.data, successResponse.type)), false);
            } catch (Exception e) {
                e.printStackTrace();
                // Null marks a parsing or handler failure rather than a network one; the return
                // value is ignored here.
                onUnknownError(null);
            }
        } else {
            // Server errors never reach onUnknownError or onSuccess.
            onError(new ErrorResponse(successResponse.errors));
        }
    }

    /**
     * Callback must be fired if API call was successful without server error and any other common
     * errors
     */
    public abstract void onSuccess(T t, boolean fromCache);

    /**
     * Handle custom error for certain API call
     * @return false if this error should be processed in common way
     */
    public abstract boolean onUnknownError(RetrofitError retrofitError);

    /**
     * Common behavior for API network error. Passes the error to the activity if it was not handled
     * by {@link #onUnknownError(RetrofitError)}
     * @param retrofitError retrofit object - point of failure (network, business-logic or parsing)
     */
    @Override
    public void failure(RetrofitError retrofitError) {
        // Returning true means the subclass handled the error and the activity is not notified.
        if (onUnknownError(retrofitError)) {
            return;
        }
        // Only BaseActivity hosts get the common handling; any other activity ignores the error.
        if (context != null && context instanceof BaseActivity) {
            ((BaseActivity) context).onRetrofitError(retrofitError);
        }
    }

    /**
     * Common behavior of error returned by server. Shows information dialog inside passed activity
     * @param errorResponse errors object returned by server
     */
    public void onError(ErrorResponse errorResponse) {
        // Without an activity there is nowhere to show the dialog, so the error is dropped.
        if (context != null) {
            AlertDialog.Builder b = new AlertDialog.Builder(context);
            b.setPositiveButton("OK", null);
            b.setTitle(context.getString(R.string.SERVER_ERROR_TITLE));
            // Each error value gets its own line, in map key order; the message is empty if the
            // map is empty.
            String er = "";
            for (String key : errorResponse.errors.keySet()) {
                er += errorResponse.errors.get(key) + "\n";
            }
            b.setMessage(er);
            b.show();
        }
    }

}
