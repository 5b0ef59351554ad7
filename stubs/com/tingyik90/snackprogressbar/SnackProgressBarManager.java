/*
 * Replacement for the snackprogressbar library (not served here): shows a SnackProgressBar as a
 * Material Snackbar with a progress bar under the message, dismissed when its owner is destroyed.
 */
package com.tingyik90.snackprogressbar;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.snackbar.SnackbarContentLayout;

public class SnackProgressBarManager {

    public static final int LENGTH_INDEFINITE = Snackbar.LENGTH_INDEFINITE;

    private final ViewGroup parentView;
    private int textSize;
    private int messageMaxLines = 2;
    private SnackProgressBar shown;
    private View inputBlocker;

    public SnackProgressBarManager(ViewGroup parentView, LifecycleOwner lifecycleOwner) {
        this.parentView = parentView;
        lifecycleOwner.getLifecycle().addObserver(new LifecycleEventObserver() {
            @Override
            public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
                if (event == Lifecycle.Event.ON_DESTROY)
                    dismiss();
            }
        });
    }

    public SnackProgressBarManager setTextSize(int textSize) {
        this.textSize = textSize;
        return this;
    }

    public SnackProgressBarManager setMessageMaxLines(int messageMaxLines) {
        this.messageMaxLines = messageMaxLines;
        return this;
    }

    public SnackProgressBarManager setProgress(int progress) {
        if (shown != null) {
            shown.progress = progress;
            shown.update();
        }
        return this;
    }

    public SnackProgressBarManager show(SnackProgressBar snackProgressBar, int duration) {
        dismiss();
        Snackbar snackbar = Snackbar.make(parentView, snackProgressBar.message, duration).setTextMaxLines(messageMaxLines);
        ViewGroup snackbarView = (ViewGroup) snackbar.getView();
        SnackbarContentLayout content = (SnackbarContentLayout) snackbarView.getChildAt(0);
        if (textSize > 0)
            content.getMessageView().setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

        if (snackProgressBar.type != 100) {
            ProgressBar progressView = snackProgressBar.type == 200
                    ? new ProgressBar(parentView.getContext(), null, android.R.attr.progressBarStyleHorizontal)
                    : new ProgressBar(parentView.getContext());
            snackbarView.addView(progressView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            TextView percentView = new TextView(parentView.getContext());
            percentView.setTextColor(content.getMessageView().getCurrentTextColor());
            content.addView(percentView, 1);
            snackProgressBar.progressView = progressView;
            snackProgressBar.percentView = percentView;
        }

        if (!snackProgressBar.swipeToDismiss) {
            snackbar.setBehavior(new BaseTransientBottomBar.Behavior() {
                @Override
                public boolean canSwipeDismissView(@NonNull View child) {
                    return false;
                }
            });
        }

        // Without user input allowed, a clickable layer over the parent takes all touches.
        if (!snackProgressBar.allowUserInput) {
            inputBlocker = new View(parentView.getContext());
            inputBlocker.setClickable(true);
            parentView.addView(inputBlocker, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        snackProgressBar.snackbar = snackbar;
        snackProgressBar.update();
        shown = snackProgressBar;
        snackbar.show();
        return this;
    }

    public SnackProgressBarManager dismiss() {
        if (inputBlocker != null) {
            parentView.removeView(inputBlocker);
            inputBlocker = null;
        }
        if (shown != null) {
            shown.snackbar.dismiss();
            shown.snackbar = null;
            shown.progressView = null;
            shown.percentView = null;
            shown = null;
        }
        return this;
    }
}
