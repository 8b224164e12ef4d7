/*
 * A blocking wait dialog. show() puts the message in the fragment's arguments and adds the
 * fragment without a container, and onCreateDialog builds a spinner beside the message text. The
 * caller keeps the returned fragment and dismisses it when the work ends.
 */
package cn.lantavex.bu4g;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import cn.lantavex.bu4g.utils.CommonUtils;

/**
 * A non-cancelable "please wait" dialog with a message, shown while a request runs.
 */
public class ProgressFragment extends DialogFragment {
    private static final String ARG_MESSAGE = "message";

    /**
     * Shown with a state-loss-tolerant commit, so a request may start at any point of the
     * activity's life.
     */
    public static ProgressFragment show(FragmentActivity activity, String message) {
        ProgressFragment fragment = new ProgressFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        fragment.setArguments(args);
        // Back and taps outside cannot close it, so only the caller's dismiss removes it.
        fragment.setCancelable(false);
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "progress")
                .commitAllowingStateLoss();
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(requireContext());
        // 20 dp in pixels for this screen's density pads the layout and separates the text from
        // the spinner.
        int padding = CommonUtils.dp2px(20, requireContext());
        layout.setPadding(padding, padding, padding, padding);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.addView(new ProgressBar(requireContext()));
        TextView text = new TextView(requireContext());
        text.setPadding(padding, 0, 0, 0);
        text.setText(requireArguments().getString(ARG_MESSAGE));
        layout.addView(text);
        Dialog dialog = new Dialog(requireContext(), R.style.NoTitleDialog);
        dialog.setContentView(layout);
        return dialog;
    }
}
