/*
 * Inflates title_view into itself and passes the title text, the right image, its visibility and
 * the click listeners straight on to its three child views.
 */
package com.pellarel.perfect.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xc.hdscreen.gen.R;

/**
 * A screen's title row: a back button on the left, the title, an image button on the right.
 */
public class TitleView extends LinearLayout {
    private ImageView left, right;
    private TextView title;

    public TitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With this as the root, the layout's views are attached under this LinearLayout. The
        // lookups below need inflate to run first, or they find nothing.
        inflate(context, R.layout.title_view, this);
        // The generic findViewById casts to the field's type, so title_left and title_right must
        // be ImageViews in the layout.
        left = findViewById(R.id.title_left);
        title = findViewById(R.id.title_text);
        right = findViewById(R.id.title_right);
    }

    /**
     * An int argument always picks this resource overload, so a number meant to be shown as text
     * must go through the String version.
     */
    public void setTitle(int resId) {
        title.setText(resId);
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public void setLeftButtonOnClickListener(OnClickListener listener) {
        left.setOnClickListener(listener);
    }

    public void setRightImg(int resId) {
        right.setImageResource(resId);
    }

    public void setRightOnClickListener(OnClickListener listener) {
        right.setOnClickListener(listener);
    }

    /**
     * Takes View.VISIBLE, View.INVISIBLE or View.GONE.
     */
    public void setRightImgVisibility(int visibility) {
        right.setVisibility(visibility);
    }
}
