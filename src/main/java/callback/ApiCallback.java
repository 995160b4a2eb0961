/*
 * Adapts Retrofit's Callback to onSuccess and onError. Retrofit calls onResponse for every HTTP
 * response, error codes included, so onSuccess must check response.isSuccessful().
 */
package callback;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** A Retrofit callback under the app's names: every response goes to onSuccess, every failure to onError. */
public abstract class ApiCallback<T> implements Callback<T> {

    public abstract void onSuccess(Call<T> call, Response<T> response);

    public abstract void onError(Call<T> call, Throwable t);

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        onSuccess(call, response);
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        onError(call, t);
    }
}
