package io.agora.rtm;

/** Stand-in for Agora RTM's result callback. */
public interface ResultCallback<T> {
    void onSuccess(T result);

    void onFailure(ErrorInfo errorInfo);
}
