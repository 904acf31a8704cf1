package app.feeditem.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.appyet.data.Module;
import com.donate.funds.search.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Arrays;

/** The layout picker of a feed list: one choice per layout the list knows, the module's own checked. */
public class PlaybackSpeedDialog extends DialogFragment {
    /** The layout names, in the order of array/layout_entries. */
    public static final String[] LAYOUTS = {"LIST", "LIST_RICH", "CARD_FLAT", "CARD_MAGAZINE", "CARD_MAGAZINE_X2",
            "CARD_MAGAZINE_X3", "CARD_MAGAZINE_FLAT", "CARD_MAGAZINE_FLAT_X2", "CARD_MAGAZINE_FLAT_X3", "GRID",
            "GRID_COMPACT", "TILE"};

    public interface OnLayoutSelectedListener {
        void onLayoutSelected(String layout);
    }

    public Long moduleId;
    public Module module;
    public OnLayoutSelectedListener listener;
    private DialogInterface.OnDismissListener onDismissListener;

    public static PlaybackSpeedDialog newInstance() {
        return new PlaybackSpeedDialog();
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int checked = module == null ? -1 : Arrays.asList(LAYOUTS).indexOf(module.getLayout());
        return new MaterialAlertDialogBuilder(requireActivity())
                .setTitle(R.string.layout)
                .setSingleChoiceItems(R.array.layout_entries, checked, (dialog, which) -> {
                    listener.onLayoutSelected(LAYOUTS[which]);
                    dismiss();
                })
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onDismissListener != null)
            onDismissListener.onDismiss(dialog);
    }
}
