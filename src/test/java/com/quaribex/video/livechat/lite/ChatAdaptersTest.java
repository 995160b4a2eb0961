/*
 * Tests two chat list adapters by hosting them in a RecyclerView inside a plain activity and
 * forcing layout at a fixed 480 by 2000 pixels, so every row is bound without scrolling. The media
 * adapter gets image, video, file and audio messages and must choose a row per type and tag each
 * row with its message. The user list adapter groups users under first-letter sticky headers and
 * is driven through its add, update, move and remove calls, and rows() turns the laid-out list
 * into a string of names with a bar after any row whose separator shows.
 */
package com.quaribex.video.livechat.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.adapters.SharedMediaAdapter;
import app.ui.adapters.UserListAdapter;

import com.cometchat.pro.models.Attachment;
import com.cometchat.pro.models.BaseMessage;
import com.cometchat.pro.models.MediaMessage;
import com.cometchat.pro.models.User;
import com.cometchat.pro.uikit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import fonts.FontManager;
import stickyheader.StickyHeaderAdapter;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ChatAdaptersTest {
    private static final StubServer server = Stub.server();

    /**
     * The bytes decoded from this constant are written to a cache file so the image rows have a
     * local file URL to load.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

    /**
     * JUnit makes a new instance per test, so each test gets its own activity and list.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final RecyclerView list = new RecyclerView(activity);

    private RecyclerView show(RecyclerView.Adapter<?> adapter) {
        list.setLayoutManager(new LinearLayoutManager(activity));
        // Without an item animator, changes are applied on the next layout pass instead of over
        // animation frames that would leave rows mid-change.
        list.setItemAnimator(null);
        list.setAdapter(adapter);
        activity.setContentView(list);
        return relayout();
    }

    /**
     * Rows are created only by measure and layout; with no real window the test runs both by hand
     * at exactly 480 by 2000, tall enough for every row used here.
     */
    private RecyclerView relayout() {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    private static MediaMessage media(String type, String url, String name, String ext) {
        Attachment attachment = new Attachment();
        attachment.setFileUrl(url);
        attachment.setFileName(name);
        attachment.setFileExtension(ext);
        // Every message goes to u2 with receiver type user; only the type and the attachment
        // differ.
        MediaMessage message = new MediaMessage("u2", null, type, "user");
        message.setAttachment(attachment);
        return message;
    }

    private static User user(String uid, String name) {
        return new User(uid, name);
    }

    @Test
    public void mediaListShowsImageVideoAndFileRowsTaggedWithTheirMessage() throws Exception {
        File png = new File(activity.getCacheDir(), "pic.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            out.write(Base64.getDecoder().decode(PNG));
        }
        // The cache file's file: URI serves as the URL for every attachment.
        String url = png.toURI().toString();
        BaseMessage image = media("image", url, "pic.png", "png");
        BaseMessage video = media("video", url, "clip.mp4", "mp4");
        List<BaseMessage> messages = new ArrayList<>(Arrays.asList(image, video));
        SharedMediaAdapter adapter = new SharedMediaAdapter(activity, messages);
        messages.clear(); // the adapter keeps its own copy
        // If the adapter shared the cleared list, it would show no rows, not the four counted
        // below.
        show(adapter);
        // Appended items appear only after another layout; the audio message gets a row with a
        // fileName_tv, as the assertion below reads.
        adapter.appendItems(Arrays.asList(media("file", url, "report.pdf", "pdf"), media("audio", url, "hi.m4a", "m4a")));
        relayout();

        assertEquals(4, list.getChildCount());
        assertEquals("hi.m4a", ((TextView) list.getChildAt(3).findViewById(R.id.fileName_tv)).getText().toString());
        ImageView imageView = list.getChildAt(0).findViewById(R.id.imageView);
        ImageView thumb = list.getChildAt(1).findViewById(R.id.video_img);
        View fileRow = list.getChildAt(2);
        assertEquals("report.pdf", ((TextView) fileRow.findViewById(R.id.fileName_tv)).getText().toString());
        assertEquals("pdf", ((TextView) fileRow.findViewById(R.id.extension_tv)).getText().toString());
        // Each row carries its message under the baseMessage tag key, the same object that was
        // passed in.
        assertSame(image, list.getChildAt(0).getTag(R.string.baseMessage));
        assertSame(video, list.getChildAt(1).getTag(R.string.baseMessage));
        assertEquals("file", ((BaseMessage) fileRow.getTag(R.string.baseMessage)).getType());
        // Images load asynchronously, so the test polls until both drawables are set.
        UiWait.waitFor(() -> imageView.getDrawable() != null && thumb.getDrawable() != null);
        assertNotNull(imageView.getDrawable());
        assertNotNull(thumb.getDrawable());
    }

    /**
     * Builds, for example, "Anna andy| Bob|": each name, then a bar if the separator under it
     * shows or a space if not, with trim dropping the trailing space.
     */
    private String rows() {
        relayout();
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            names.append(((TextView) row.findViewById(R.id.txt_user_name)).getText());
            names.append(row.findViewById(R.id.tvSeprator).getVisibility() == View.VISIBLE ? "| " : " ");
        }
        return names.toString().trim();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void userListShowsNamesUnderLetterHeadersWithSeparatorsAfterEachGroup() {
        User anna = user("1", "Anna");
        anna.setAvatar("file:///nowhere.png");
        List<User> users = new ArrayList<>(Arrays.asList(anna, user("2", "andy"), user("3", "Bob")));
        UserListAdapter adapter = new UserListAdapter(activity, users);
        show(adapter);

        // Anna and andy share one group despite case, so the separator shows only after andy, the
        // group's last row, and after Bob.
        assertEquals("Anna andy| Bob|", rows());
        TextView name = list.getChildAt(1).findViewById(R.id.txt_user_name);
        assertSame(FontManager.getInstance(activity).getTypeface("Roboto-Medium.ttf"), name.getTypeface());
        assertSame(users.get(1), list.getChildAt(1).getTag(R.string.user));
        // Only the first user has an avatar URL; the third row has none, and its avatar view gets
        // the primary colour as background.
        View avatar = list.getChildAt(2).findViewById(R.id.av_user);
        assertEquals(activity.getColor(R.color.colorPrimary), ((ColorDrawable) avatar.getBackground()).getColor());

        // Header ids are the upper-case first letter as a char, so andy still gives 'A'.
        assertEquals('A', adapter.getHeaderId(0));
        assertEquals('A', adapter.getHeaderId(1));
        assertEquals('B', adapter.getHeaderId(2));
        // The header is bound for position 1 with id 'A' yet shows lower-case "a".
        RecyclerView.ViewHolder header = adapter.onCreateHeaderViewHolder(list);
        ((StickyHeaderAdapter) adapter).onBindHeaderViewHolder(header, 1, 'A');
        assertEquals("a", ((TextView) header.itemView.findViewById(R.id.text_char)).getText().toString());
        // This adapter works on the caller's list: the user added here is seen by getHeaderId at
        // once, and an empty name gives the header '#'.
        users.add(user("4", ""));
        assertEquals('#', adapter.getHeaderId(3));
        // The rows need notifyDataSetChanged; the empty and null names show as blank rows in one
        // group with the separator only after the second, which gives the two spaces after Bob's
        // bar.
        users.add(user("5", null));
        users.add(user("6", "Cy"));
        adapter.notifyDataSetChanged();
        assertEquals("Anna andy| Bob|  | Cy|", rows());
    }

    @Test
    public void userListCallsAddUpdateMoveAndRemoveRows() {
        UserListAdapter adapter = new UserListAdapter(activity);
        adapter.setUsers(new ArrayList<>(Arrays.asList(user("1", "Anna"), user("2", "Bob"))));
        show(adapter);
        // Users are matched by uid: Carl's new uid is appended, while uid 1 again replaces Anna's
        // name with Ann in place.
        adapter.addOrUpdateUser(user("3", "Carl"));
        adapter.addOrUpdateUser(user("1", "Ann"));
        assertEquals("Ann| Bob| Carl|", rows());

        // After the insert the order is Abe, Ann, Bob, Carl; moving Carl's uid to index 2 puts him
        // before Bob.
        adapter.insertUser(0, user("4", "Abe"));
        adapter.moveUser(2, user("3", "Carl"));
        assertEquals("Abe Ann| Carl| Bob|", rows());

        // Bob's uid 2 is updated in place to Bea and Dan is appended; Abe is removed by uid, index
        // 9 is out of range and changes nothing, and index 0 drops Ann, leaving Carl, Bea and Dan.
        adapter.updateUsers(Arrays.asList(user("2", "Bea"), user("5", "Dan")));
        adapter.removeUser(user("4", "Abe"));
        adapter.removeUserAt(9);
        adapter.removeUserAt(0);
        assertEquals("Carl| Bea| Dan|", rows());

        adapter.clearUsers();
        assertEquals("", rows());
    }
}
