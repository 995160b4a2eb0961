package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.ShareContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Facebook SDK's ShareDialog (the SDK is a stand-in here, design.md): there is no
 * Facebook to post to, so it keeps the content it is asked to show, in order, for a run or a test
 * to read back.
 */
public class ShareDialog {

    public enum Mode { AUTOMATIC, NATIVE, WEB, FEED }

    public static final List<ShareContent> shown = Collections.synchronizedList(new ArrayList<>());

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * The mode is ignored, and nothing is shown; every call is only recorded.
     */
    public void show(ShareContent content, Mode mode) {
        shown.add(content);
    }
}
