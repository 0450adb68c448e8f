/*
 * Base class for fragments hosted in ContainActivity, supplying a one-button message dialog and a
 * loading dialog that subclasses open and close around network calls. showLoading stores its
 * dialog in a field, so cancelLoading must come after showLoading and dismisses only the most
 * recent loading dialog.
 */
package move.moveplus.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import move.moveplus.R;
import move.moveplus.activity.ContainActivity;

public class BaseFragment extends Fragment {
    ContainActivity mActivity;
    Dialog loading;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast assumes the host activity is a ContainActivity, so any other host throws
        // ClassCastException here.
        mActivity = (ContainActivity) getActivity();
    }

    public void showDialog(String status) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_dialog_confirm);
        Button btClose = (Button) dialog.findViewById(R.id.bt_close_dialog);
        TextView tvStatus = (TextView) dialog.findViewById(R.id.tv_status_dialog);
        tvStatus.setText(status);
        btClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public void showLoading() {
        loading = new Dialog(getActivity());
        loading.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loading.setContentView(R.layout.layout_dialog_loading);
        // Touches outside the dialog leave it showing, so it stays up until cancelLoading
        // dismisses it.
        loading.setCanceledOnTouchOutside(false);
        loading.show();
    }

    public void cancelLoading() {
        loading.dismiss();
    }
}
