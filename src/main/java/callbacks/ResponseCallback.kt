package callbacks

import retrofit2.Callback

/** A Retrofit callback that subclasses complete with onResponse and onFailure. */
abstract class ResponseCallback<T> : Callback<T>
