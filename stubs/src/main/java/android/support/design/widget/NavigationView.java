// Stand-in for the Android design support library (android.support.design.widget.NavigationView): the app:headerLayout
// view above one tappable row per item of the app:menu menu.
package android.support.design.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

public class NavigationView extends FrameLayout {
    public interface OnNavigationItemSelectedListener {
        boolean onNavigationItemSelected(@NonNull MenuItem item);
    }

    private static final String APP_NS = "http://schemas.android.com/apk/res-auto";

    private final LinearLayout mList;
    private final ArrayList<View> mHeaders = new ArrayList<View>();
    private OnNavigationItemSelectedListener mListener;

    public NavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.WHITE);
        setClickable(true);
        ScrollView scroll = new ScrollView(context);
        mList = new LinearLayout(context);
        mList.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(mList, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        int headerRes = attrs.getAttributeResourceValue(APP_NS, "headerLayout", 0);
        int menuRes = attrs.getAttributeResourceValue(APP_NS, "menu", 0);
        if (headerRes != 0) {
            View header = LayoutInflater.from(context).inflate(headerRes, mList, false);
            mHeaders.add(header);
            mList.addView(header);
        }
        if (menuRes != 0) {
            Menu menu = new PopupMenu(context, this).getMenu();
            new MenuInflater(context).inflate(menuRes, menu);
            addItems(menu);
        }
    }

    public View getHeaderView(int index) {
        // With no header at that index this throws IndexOutOfBoundsException; the design library
        // returns null instead.
        return mHeaders.get(index);
    }

    public void setNavigationItemSelectedListener(OnNavigationItemSelectedListener listener) {
        mListener = listener;
    }

    private void addItems(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            TextView row = new TextView(getContext());
            row.setText(item.getTitle());
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinHeight(dp(48));
            row.setPadding(dp(16), dp(8), dp(16), dp(8));
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            mList.addView(row);
            row.setId(item.getItemId());
            row.setTextColor(0xDE000000);
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        // The listener's boolean result is ignored, so no row is ever marked
                        // checked. In the design library, a true result checks a checkable item.
                        mListener.onNavigationItemSelected(item);
                    }
                }
            });
        }
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
