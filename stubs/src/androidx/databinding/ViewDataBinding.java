package androidx.databinding;

import android.view.View;

/**
 * Stand-in for the data binding runtime's ViewDataBinding (androidx.databinding:databinding-runtime
 * is not served): the base of the generated binding classes.
 */
public abstract class ViewDataBinding {
    private final View root;

    protected ViewDataBinding(View root) {
        this.root = root;
    }

    public View getRoot() {
        return root;
    }

    /** Applies the layout's binding expressions now instead of at the next frame. */
    public void executePendingBindings() {
        executeBindings();
    }

    protected abstract void executeBindings();
}
