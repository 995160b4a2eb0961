/*
 * Gives tab fragments a network check that answers false when the fragment has no context, without
 * consulting the network.
 */
package app.discover;

import android.content.Context;

import androidx.fragment.app.Fragment;

import connectivity.NetworkChecker;

/** The base of the home screen's tab fragments. */
public abstract class BaseFragment extends Fragment {

    public boolean isNetworkAvailable() {
        Context context = getContext();
        return context != null && new NetworkChecker(context).isConnected();
    }
}
