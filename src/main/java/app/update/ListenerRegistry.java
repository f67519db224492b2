/*
 * The back callback, with an owner and a kind tag showing which constructor built it. A
 * MainActivity owner gives kind 0 with enabled true, and a FragmentManager owner gives kind 1 with
 * enabled false. Its enabled flag and its cancellables are the OnBackPressedCallback's own state.
 */
package app.update;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.FragmentManager;

import cn.ixlevik.app.MainActivity;

public final class ListenerRegistry extends OnBackPressedCallback {
    public int kind;
    public Object owner;

    public ListenerRegistry(boolean enabled) {
        super(enabled);
    }

    public ListenerRegistry(MainActivity mainActivity) {
        this(true);
        this.kind = 0;
        this.owner = mainActivity;
    }

    public ListenerRegistry(FragmentManager fragmentOwner) {
        this(false);
        this.kind = 1;
        this.owner = fragmentOwner;
    }

    /**
     * Kind 0 goes back in the WebView's history where it can; otherwise this callback steps aside
     * and back leaves the activity as it normally does.
     */
    @Override
    public void handleOnBackPressed() {
        if (kind != 0) {
            ((FragmentManager) owner).popBackStackImmediate();
            return;
        }
        MainActivity mainActivity = (MainActivity) owner;
        if (mainActivity.webView.canGoBack()) {
            mainActivity.webView.goBack();
            return;
        }
        setEnabled(false);
        mainActivity.getOnBackPressedDispatcher().onBackPressed();
    }
}
