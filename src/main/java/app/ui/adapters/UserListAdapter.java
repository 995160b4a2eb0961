/*
 * Shows users in a RecyclerView with sticky letter headers. getHeaderId reduces each row to the
 * upper-cased first character of the name, or '#', the sticky header adapter groups rows by that
 * id, and onBindViewHolder uses the same id to show a separator only at the last row of each
 * group. No method here sorts, so the groups follow the order callers supply. The mutating methods
 * edit the users list and then send the matching RecyclerView notification, using User.equals to
 * find existing entries.
 */
package app.ui.adapters;

import stickyheader.StickyHeaderAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.cometchat.pro.models.User;
import com.cometchat.pro.uikit.R;
import com.cometchat.pro.uikit.databinding.UserListRowBinding;

import java.util.ArrayList;
import java.util.List;

import fonts.FontManager;

public class UserListAdapter extends RecyclerView.Adapter<UserListAdapter.UserViewHolder> implements StickyHeaderAdapter<UserListAdapter.HeaderViewHolder> {
    /**
     * The two-argument constructor and setUsers keep the caller's list object itself, so later
     * changes through either reference are shared; the context-only constructor starts from this
     * empty list.
     */
    private List<User> users = new ArrayList<>();
    private Context context;
    private FontManager fontManager;


    public UserListAdapter(Context context, List<User> users) {
        this.users = users;
        this.context = context;
        fontManager = FontManager.getInstance(context);
    }

    public UserListAdapter(Context context) {

        this.context = context;
        fontManager = FontManager.getInstance(context);
    }

    @Override
    public long getHeaderId(int position) {
        // The char is widened to a long id: "alice" gives 'A', code 65, and a null or empty name
        // gives '#', code 35, so all nameless users share one group.
        User user = users.get(position);
        char headerId;
        if (user.getName() != null && !user.getName().isEmpty())
            headerId = user.getName().substring(0, 1).toUpperCase().toCharArray()[0];
        else
            headerId = '#';
        return headerId;
    }

    /**
     * The index must lie from 0 to the current size, otherwise List.add throws
     * IndexOutOfBoundsException.
     */
    public void insertUser(int index, User user) {
        users.add(index, user);
        notifyItemInserted(index);
    }

    public void addOrUpdateUser(User user) {
        upsertUser(user);

    }

    public void clearUsers() {
        users.clear();
        notifyDataSetChanged();
    }


    class HeaderViewHolder extends RecyclerView.ViewHolder {

        private TextView letterText;

        HeaderViewHolder(View itemView) {
            super(itemView);
            letterText = itemView.findViewById(R.id.text_char);
        }
    }

    @Override
    public void onBindHeaderViewHolder(HeaderViewHolder holder, int position, long headerId) {
        // The label is the first character of the row at this position, without upper-casing, so a
        // group whose id comes from "bob" shows "b".
        User user = users.get(position);
        char letter;
        if (user.getName() != null && !user.getName().isEmpty())
            letter = user.getName().substring(0, 1).toCharArray()[0];
        else
            letter = '#';
        holder.letterText.setText(String.valueOf(letter));
    }

    @Override
    public HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cc_initial_header, parent, false);
        return new HeaderViewHolder(view);
    }

    class UserViewHolder extends RecyclerView.ViewHolder {
        UserListRowBinding binding;

        UserViewHolder(UserListRowBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        UserListRowBinding binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), R.layout.user_list_row, parent, false);
        return new UserViewHolder(binding);
    }

    @Override
    public void onBindViewHolder(UserViewHolder holder, int position) {
        User model = users.get(position);
        // The last row has no next user, so its separator is always shown.
        User nextUser = (position + 1 < users.size()) ? users.get(position + 1) : null;
        if (nextUser != null) {
            char headerLetter = (char) getHeaderId(position);
            char nextHeaderLetter = (char) getHeaderId(position + 1);
            // Compares the header letters, so names with no first letter group under '#' as in the
            // headers. The separator is hidden inside a letter group and shown only at the group's
            // last row.
            if (headerLetter == nextHeaderLetter)
                holder.binding.tvSeprator.setVisibility(View.GONE);
            else
                holder.binding.tvSeprator.setVisibility(View.VISIBLE);
        } else {
            holder.binding.tvSeprator.setVisibility(View.VISIBLE);

        }

        holder.binding.txtUserName.setText(model.getName());
        holder.binding.executePendingBindings();
        holder.binding.avUser.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
        holder.binding.getRoot().setTag(R.string.user, model);
        holder.binding.txtUserName.setTypeface(fontManager.getTypeface("Roboto-Medium.ttf"));

        // A non-empty avatar URL is preferred; otherwise initials are drawn from the name.
        if (model.getAvatar() != null && !model.getAvatar().isEmpty())
            holder.binding.avUser.setAvatar(model.getAvatar());
        else
            holder.binding.avUser.setInitials(model.getName());
    }


    @Override
    public int getItemCount() {
        return users.size();
    }

    /**
     * An index outside the list is ignored with no notification.
     */
    public void removeUserAt(int index) {
        if (index >= 0 && index < users.size()) {
            users.remove(index);
            notifyItemRemoved(index);
        }
    }

    /**
     * The index is taken before removal so the notification names the old position; remove drops
     * the first entry equal to the user, and an absent user leaves the list untouched.
     */
    public void removeUser(User user) {
        if (users.contains(user)) {
            int index = users.indexOf(user);
            users.remove(user);
            notifyItemRemoved(index);
        }
    }


    public void setUsers(List<User> userList) {
        users = userList;
        notifyDataSetChanged();
    }

    /**
     * Each incoming user replaces an equal entry in place or is appended: with [A, B] and input
     * [B2, C], where B2 equals B, the result is [A, B2, C]. A single full refresh follows the
     * whole loop.
     */
    public void updateUsers(List<User> newUsers) {
        for (int i = 0; i < newUsers.size(); i++) {
            if (users.contains(newUsers.get(i))) {
                int index = users.indexOf(newUsers.get(i));
                users.remove(index);
                users.add(index, newUsers.get(i));
            } else {
                users.add(newUsers.get(i));
            }
        }
        notifyDataSetChanged();
    }

    /**
     * The index counts positions after the user is removed: moveUser(0, C) on [A, B, C] gives [C,
     * A, B]. A user not in the list is not inserted.
     */
    public void moveUser(int index, User user) {
        if (users.contains(user)) {
            users.remove(user);
            users.add(index, user);
            notifyDataSetChanged();
        }
    }

    /**
     * A matching user is replaced at the same index and only that row rebinds; otherwise the user
     * is appended and getItemCount() - 1 is its new last position.
     */
    public void upsertUser(User user) {
        if (users.contains(user)) {
            int index = users.indexOf(user);
            users.remove(index);
            users.add(index, user);
            notifyItemChanged(index);
        } else {
            users.add(user);
            notifyItemInserted(getItemCount() - 1);
        }
    }
}
