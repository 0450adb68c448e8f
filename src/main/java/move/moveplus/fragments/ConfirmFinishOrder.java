/*
 * Asks for an order code and compares it with the stored orderCode when the confirm button is
 * tapped. On a mismatch it opens a one-button dialog with a fixed error message, and on a match
 * nothing further happens here. initialize binds the views and prepares a loading dialog in the
 * dialog field without showing it.
 */
package move.moveplus.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import move.moveplus.R;

public class ConfirmFinishOrder extends Fragment {
    Button btConfirm;
    FragmentManager fm;
    Dialog dialog;
    Button btCancel;
    EditText etOrderCode;
    /**
     * Starts empty, so an empty input matches and any non-empty input counts as a mismatch unless
     * this value is changed.
     */
    String orderCode = "";
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_log_in, container, false);

        initialize(v);

        btConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The comparison is exact and case-sensitive, so leading or trailing spaces in the
                // input make it fail.
                if (!orderCode.equals(etOrderCode.getText().toString())) {
                    showDialogFailed();
                }
            }
        });



        return v;
    }

    private void showDialogFailed() {
        // This local dialog shadows the dialog field, which this method leaves untouched.
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_dialog_confirm);
        Button btClose = (Button) dialog.findViewById(R.id.bt_close_dialog);
        TextView tvStatus = (TextView) dialog.findViewById(R.id.tv_status_dialog);
        tvStatus.setText("Sai mã xác nhận giao hàng!");
        btClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void initialize(View v) {
        btConfirm = (Button) v.findViewById(R.id.log_in_button);
        btCancel = (Button) v.findViewById(R.id.bt_cancel);
        etOrderCode = (EditText) v.findViewById(R.id.et_order_code);
        fm = getActivity().getSupportFragmentManager();
        dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_dialog_loading);
        dialog.setCanceledOnTouchOutside(false);
    }
}
