/*
 * Posted to the splash text view in MainActivity.onCreate; kind 1 puts the splash text in it.
 */
package tasks;

import android.widget.TextView;

import cn.ixlevik.app.MainActivity;
import cn.ixlevik.app.R;

public final class PostedRunnable implements Runnable {
    public final int kind;
    public final TextView view;
    public final MainActivity activity;

    public PostedRunnable(int kind, TextView view, MainActivity activity) {
        this.kind = kind;
        this.view = view;
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (kind == 1) {
            view.setText(activity.getString(R.string.splash_text));
        }
    }
}
