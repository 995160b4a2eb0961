/*
 * Subclasses implement only onSuccess and onError. onResponse wraps a non-2xx reply in retrofit2's
 * HttpException, so onError receives the status and the error body through one Throwable, on the
 * same path as network failures.
 */
package helpers;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** A Retrofit callback split into success (a 2xx reply) and error (any other reply, or no reply). */
public abstract class ApiCallback<T> implements Callback<T> {
    public abstract void onSuccess(Call<T> call, Response<T> response);

    public abstract void onError(Call<T> call, Throwable t);

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (response.isSuccessful()) {
            onSuccess(call, response);
        } else {
            onError(call, new retrofit2.HttpException(response));
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        onError(call, t);
    }
}
