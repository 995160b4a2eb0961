package com.cometchat.pro.uikit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;

/**
 * Stand-in for the CometChat UI kit's Avatar view (not served): shows the picture at a URL, or the
 * initials of a name drawn over the view's background.
 */
public class Avatar extends AppCompatImageView {
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String initials;

    public Avatar(Context context) {
        this(context, null);
    }

    public Avatar(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setAvatar(String avatarUrl) {
        initials = null;
        Glide.with(getContext()).load(avatarUrl).into(this);
    }

    /** Up to two letters: the first of the first and of the last word of the name. */
    public void setInitials(String name) {
        setImageDrawable(null);
        String[] words = name == null ? new String[0] : name.trim().split("\\s+");
        StringBuilder letters = new StringBuilder();
        if (words.length > 0 && !words[0].isEmpty()) letters.append(words[0].charAt(0));
        if (words.length > 1) letters.append(words[words.length - 1].charAt(0));
        initials = letters.toString().toUpperCase();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (initials != null && getDrawable() == null) {
            textPaint.setTextSize(getHeight() * 0.4f);
            float y = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
            canvas.drawText(initials, getWidth() / 2f, y, textPaint);
        }
    }
}
