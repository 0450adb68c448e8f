/*
 * Shipper's order history with three tabs: cancelled, in progress and finished. Each tab press
 * marks its button as selected and puts a fresh DetailHistoryShipperFragment into
 * container_history_shipper, passing the tab through its "status" argument. The first display
 * waits for onActivityCreated and uses the remembered tab, which is in progress by default.
 */
package move.moveplus.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import move.moveplus.R;

public class HistoryShipperFragment extends Fragment {
    Button btCancel, btDoing, btDone;
    // 0 = cancelled, 1 = in progress, 2 = finished (DetailHistoryShipperFragment's `status`)
    int tab = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        View v = inflater.inflate(R.layout.fragment_history_shipper, container, false);
        btCancel = (Button) v.findViewById(R.id.bt_tab_cancel);
        btDoing = (Button) v.findViewById(R.id.bt_tab_doing);
        btDone = (Button) v.findViewById(R.id.bt_tab_done);

        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(0);
            }
        });
        btDoing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(1);
            }
        });
        btDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(2);
            }
        });
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The view is in the activity now, so the activity's manager finds container_history_shipper
        showTab(tab);
    }

    private void showTab(int status) {
        // Remembering the tab lets a later onActivityCreated show the same tab again after the
        // view is rebuilt.
        tab = status;
        btCancel.setSelected(status == 0);
        btDoing.setSelected(status == 1);
        btDone.setSelected(status == 2);
        Bundle bundle = new Bundle();
        bundle.putInt("status", status);
        DetailHistoryShipperFragment frag = new DetailHistoryShipperFragment();
        frag.setArguments(bundle);
        // Each call replaces the previous detail fragment without adding a back-stack entry; for
        // example, pressing cancelled and then finished leaves only the status 2 fragment.
        getFragmentManager().beginTransaction().replace(R.id.container_history_shipper, frag).commit();
    }
}
