package com.cometchat.pro.uikit.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.cometchat.pro.uikit.Avatar;
import com.cometchat.pro.uikit.R;

/**
 * Stand-in for the binding class that data binding generates for the CometChat UI kit's
 * user_list_row layout (not served): one field per view with an id.
 */
public class UserListRowBinding extends ViewDataBinding {
    public final Avatar avUser;
    public final TextView txtUserName;
    public final View tvSeprator;

    private UserListRowBinding(View root) {
        super(root);
        avUser = root.findViewById(R.id.av_user);
        txtUserName = root.findViewById(R.id.txt_user_name);
        tvSeprator = root.findViewById(R.id.tvSeprator);
    }

    public static UserListRowBinding bind(View root) {
        return new UserListRowBinding(root);
    }

    @Override
    protected void executeBindings() {
        // The layout has no binding expressions.
    }
}
