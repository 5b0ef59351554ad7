/*
 * Replacement for the snackprogressbar library (not served here): the message and progress of a
 * bar shown by SnackProgressBarManager on a Material Snackbar.
 */
package com.tingyik90.snackprogressbar;

import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

public class SnackProgressBar {

    // 100 is a bar without progress, 200 a horizontal progress bar, anything else a circular one.
    final int type;
    String message;
    boolean indeterminate;
    boolean showProgressPercentage;
    boolean allowUserInput;
    boolean swipeToDismiss;
    int progressMax = 100;
    int progress;

    // Set while the bar is shown, so later changes reach the screen.
    Snackbar snackbar;
    ProgressBar progressView;
    TextView percentView;

    public SnackProgressBar(int type, String message) {
        this.type = type;
        this.message = message;
    }

    public SnackProgressBar setIsIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
        update();
        return this;
    }

    public SnackProgressBar setMessage(String message) {
        this.message = message;
        update();
        return this;
    }

    public SnackProgressBar setShowProgressPercentage(boolean showProgressPercentage) {
        this.showProgressPercentage = showProgressPercentage;
        update();
        return this;
    }

    public SnackProgressBar setAllowUserInput(boolean allowUserInput) {
        this.allowUserInput = allowUserInput;
        return this;
    }

    public SnackProgressBar setProgressMax(int progressMax) {
        this.progressMax = progressMax;
        update();
        return this;
    }

    public SnackProgressBar setSwipeToDismiss(boolean swipeToDismiss) {
        this.swipeToDismiss = swipeToDismiss;
        return this;
    }

    void update() {
        if (snackbar == null)
            return;
        snackbar.setText(message);
        if (progressView != null) {
            progressView.setIndeterminate(indeterminate);
            progressView.setMax(progressMax);
            progressView.setProgress(progress);
        }
        if (percentView != null)
            percentView.setText(showProgressPercentage && !indeterminate && progressMax > 0 ? progress * 100 / progressMax + "%" : "");
    }
}
