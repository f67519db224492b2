/*
 * Holds a listener list, an owner, and a kind tag showing which constructor built it. A
 * MainActivity owner gives kind 0 with enabled true, and an E_2 owner gives kind 1 with enabled
 * false.
 */
package app.update;

import androidx.fragment.app.E_2;

import cn.ixlevik.app.MainActivity;

import java.util.concurrent.CopyOnWriteArrayList;

public final class ListenerRegistry {
    public u1.g_2 callback;
    public int kind;
    public Object owner;
    public boolean enabled;
    /**
     * CopyOnWriteArrayList lets the list be iterated while listeners are added or removed, without
     * ConcurrentModificationException.
     */
    public final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList();

    public ListenerRegistry(boolean enabled) {
        this.enabled = enabled;
    }

    public ListenerRegistry(MainActivity mainActivity) {
        this(true);
        this.kind = 0;
        this.owner = mainActivity;
    }

    public ListenerRegistry(E_2 fragmentOwner) {
        this(false);
        this.kind = 1;
        this.owner = fragmentOwner;
    }
}
