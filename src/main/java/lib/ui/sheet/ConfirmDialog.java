/*
 * Wraps a MaterialDialog.Builder. createBuilder pairs a new ConfirmDialog with its inner Builder,
 * whose setters write into that dialog's builder and listener fields, and show() displays the
 * dialog. The item callback reads the listener only when an item is tapped, so setListener may
 * come before or after setOtherButtonTitles.
 */
package lib.ui.sheet;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * A sheet of option buttons above a cancel button. The listener hears which option was picked, by
 * its index in setOtherButtonTitles.
 */
public class ConfirmDialog {

    public interface ConfirmDialogListener {
        void onDialogButton(ConfirmDialog dialog, int which);

        void onCheckChanged(ConfirmDialog dialog, boolean isChecked);
    }

    private final MaterialDialog.Builder builder;
    private ConfirmDialogListener listener;

    private ConfirmDialog(Context context) {
        builder = new MaterialDialog.Builder(context);
    }

    public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
        // Each call makes a new outer instance, and the inner Builder is bound to it, so its
        // setters and show() act on that one dialog.
        return new ConfirmDialog(context).new Builder();
    }

    public class Builder {
        public Builder setCancelButtonTitle(String title) {
            builder.negativeText(title);
            return this;
        }

        public Builder setOtherButtonTitles(String... titles) {
            // The cast works because a String[] is a CharSequence[]. Position is the tapped
            // title's index, and a tap with no listener set is dropped.
            builder.items((CharSequence[]) titles).itemsCallback((dialog, itemView, position, text) -> {
                if (listener != null) {
                    listener.onDialogButton(ConfirmDialog.this, position);
                }
            });
            return this;
        }

        public Builder setCancelableOnTouchOutside(boolean cancelable) {
            builder.canceledOnTouchOutside(cancelable);
            return this;
        }

        public Builder setListener(ConfirmDialogListener dialogListener) {
            listener = dialogListener;
            return this;
        }

        public ConfirmDialog show() {
            builder.show();
            return ConfirmDialog.this;
        }
    }
}
