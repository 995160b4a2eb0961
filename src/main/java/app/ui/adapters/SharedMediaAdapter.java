/*
 * Shows a conversation's media messages in a RecyclerView, choosing a row layout per message.
 * getItemViewType maps each message's type string to a number, onCreateViewHolder inflates an
 * image, video or file row for that number, and onBindViewHolder fills it through one of three
 * bind methods that read the message's attachment. Every step indexes the one items list, and each
 * bound row stores its message as a view tag under R.string.baseMessage so code holding the row
 * can recover it.
 */
package app.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cometchat.pro.models.BaseMessage;
import com.cometchat.pro.models.MediaMessage;
import com.cometchat.pro.uikit.R;

import java.util.ArrayList;
import java.util.List;

import fonts.FontManager;

/**
 * Adapter for a grid or list of image, video and file messages; messages of other types, such as
 * audio, show as file rows. It copies incoming messages into its own list, so later changes to the
 * caller's list are not seen.
 */
public class SharedMediaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Filled only through addItems; no method here removes or reorders entries.
     */
    private List<BaseMessage> items = new ArrayList<>();
    private Context context;
    private FontManager fontManager;

    /**
     * Items are added before context is set; binding, the only reader of context, runs after
     * construction. A null list throws NullPointerException from addAll.
     */
    public SharedMediaAdapter(Context context, List<BaseMessage> items) {
        this.addItems(items);
        this.context = context;
        fontManager = FontManager.getInstance(context);
    }

    @Override
    public int getItemViewType(int position) {
        return getMediaType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // The default branch takes the -1 type, so an audio or any other message gets the same
        // file row as a file message.
        switch (viewType) {
            case 1:
                view = inflater.inflate(R.layout.shared_media_image_row, parent, false);
                return new ImageViewHolder(view);
            case 2:
                view = inflater.inflate(R.layout.shared_media_video_row, parent, false);
                return new VideoViewHolder(view);
            case 3:
                view = inflater.inflate(R.layout.shared_media_file_row, parent, false);
                return new FileViewHolder(view);
            default:
                view = inflater.inflate(R.layout.shared_media_file_row, parent, false);
                return new FileViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        BaseMessage baseMessage = items.get(position);
        // Dispatches on the type string rather than on the view type. Each cast holds only while
        // the string-to-number mapping in getMediaType agrees with the holder class created for
        // that number; every type but image and video gets a FileViewHolder there.
        if (baseMessage.getType().equals("image")) {
            bindImageRow((ImageViewHolder) holder, position);
        } else if (!baseMessage.getType().equals("video")) {
            bindFileRow((FileViewHolder) holder, position);
        } else {
            bindVideoRow((VideoViewHolder) holder, position);
        }
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    class ImageViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;

        public ImageViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(com.cometchat.pro.uikit.R.id.imageView);
        }
    }

    /**
     * The cast requires an image-typed entry to be a MediaMessage. Glide loads the attachment URL
     * asynchronously into the view, tied to the adapter's context.
     */
    private void bindImageRow(ImageViewHolder holder, int position) {
        BaseMessage baseMessage = items.get(position);
        MediaMessage message = ((MediaMessage) baseMessage);
        Glide.with(context).load(message.getAttachment().getFileUrl()).into(holder.imageView);
        holder.itemView.setTag(R.string.baseMessage, baseMessage);
    }

    class VideoViewHolder extends RecyclerView.ViewHolder {
        private ImageView videoThumb;

        public VideoViewHolder(View itemView) {
            super(itemView);
            videoThumb = itemView.findViewById(com.cometchat.pro.uikit.R.id.video_img);
        }
    }

    /**
     * The thumbnail view is given the attachment's file URL itself; no separate thumbnail URL is
     * read.
     */
    private void bindVideoRow(VideoViewHolder holder, int position) {
        BaseMessage baseMessage = items.get(position);
        MediaMessage message = ((MediaMessage) baseMessage);
        Glide.with(context).load(message.getAttachment().getFileUrl()).into(holder.videoThumb);
        holder.itemView.setTag(R.string.baseMessage, baseMessage);
    }

    class FileViewHolder extends RecyclerView.ViewHolder {
        private TextView fileNameText;
        private TextView extensionText;

        public FileViewHolder(View itemView) {
            super(itemView);
            fileNameText = itemView.findViewById(com.cometchat.pro.uikit.R.id.fileName_tv);
            extensionText = itemView.findViewById(com.cometchat.pro.uikit.R.id.extension_tv);
        }
    }

    /**
     * Rows reach here for every type but image and video, so each such entry must also be a
     * MediaMessage with an attachment, or the cast or getAttachment call fails.
     */
    private void bindFileRow(FileViewHolder holder, int position) {

        BaseMessage baseMessage = items.get(position);

        MediaMessage message = ((MediaMessage) baseMessage);
        holder.fileNameText.setText(message.getAttachment().getFileName());
        holder.extensionText.setText(message.getAttachment().getFileExtension());

        holder.itemView.setTag(R.string.baseMessage, baseMessage);
    }

    // View types: 1 image, 2 video, 3 file, -1 anything else.
    private int getMediaType(int position) {
        BaseMessage message = items.get(position);
        if (message.getType().equals("image"))
            return 1;
        else if (message.getType().equals("video"))
            return 2;
        else if (message.getType().equals("file"))
            return 3;
        else
            return -1;
    }

    /**
     * Entries are appended as given, with no duplicate check, so a message added twice shows
     * twice; notifyDataSetChanged then rebinds the whole list.
     */
    private void addItems(List<BaseMessage> newItems) {
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    /**
     * Public path for adding more messages after construction, for example a further page, placed
     * after those already shown.
     */
    public void appendItems(List<BaseMessage> messages) {
        addItems(messages);
    }
}
