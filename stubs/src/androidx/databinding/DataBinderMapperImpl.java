package androidx.databinding;

import android.view.View;

import com.cometchat.pro.uikit.databinding.UserListRowBinding;

/**
 * Stand-in for the layout-to-binding table that data binding generates at build time: one entry
 * for each binding layout in the build.
 */
class DataBinderMapperImpl {

    static ViewDataBinding getDataBinder(View root, int layoutId) {
        if (layoutId == com.cometchat.pro.uikit.R.layout.user_list_row) {
            return UserListRowBinding.bind(root);
        }
        return null;
    }
}
