/*
 * Serves as a connectivity callback for two kinds of target, picked by mode. In mode 0 the target
 * is MainActivity; availability posts MainTask code 2 and loss posts code 3 through runOnUiThread,
 * because these callbacks do not arrive on the main thread. In mode 1 the target is a
 * NetworkStateTracker24; capability changes and loss pass it a new state through its setState
 * method.
 */
package app.update;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import cn.ixlevik.app.MainActivity;

import androidx.work.Logger;
import androidx.work.impl.constraints.NetworkState;
import androidx.work.impl.constraints.trackers.NetworkStateTracker24;

public final class NetworkMonitor extends ConnectivityManager.NetworkCallback {
    public final int mode;
    public final Object target;

    public NetworkMonitor(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void onAvailable(Network network) {
        switch (this.mode) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.target;
                mainActivity.runOnUiThread(new MainTask(mainActivity, 2));
                break;
            default:
                super.onAvailable(network);
                break;
        }
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        switch (this.mode) {
            case 1:
                Logger.get().debug(Logger.tagWithPrefix("NetworkStateTracker"), "Network capabilities changed: " + networkCapabilities);
                NetworkStateTracker24 tracker = (NetworkStateTracker24) this.target;
                // On SDK 28 and later the state is built from four capabilities: internet,
                // validated, the negation of not-metered, and not-roaming. Earlier
                // versions fall back to the tracker's own reading of the active network.
                tracker.setState(Build.VERSION.SDK_INT >= 28 ? new NetworkState(networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET), networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED), !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED), networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)) : tracker.readSystemState());
                break;
            default:
                super.onCapabilitiesChanged(network, networkCapabilities);
                break;
        }
    }

    @Override
    public final void onLost(Network network) {
        switch (this.mode) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.target;
                mainActivity.runOnUiThread(new MainTask(mainActivity, 3));
                break;
            default:
                Logger.get().debug(Logger.tagWithPrefix("NetworkStateTracker"), "Network connection lost");
                NetworkStateTracker24 tracker = (NetworkStateTracker24) this.target;
                // Every mode other than 0 reaches this branch, and the target is cast to
                // NetworkStateTracker24.
                tracker.setState(tracker.readSystemState());
                break;
        }
    }
}
