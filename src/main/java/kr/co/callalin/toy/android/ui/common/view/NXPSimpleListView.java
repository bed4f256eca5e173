/*
 * Titled list screen whose only addition to the title bar view is handing an adapter to the list
 * in its layout, which then draws its rows from that adapter.
 */
package kr.co.callalin.toy.android.ui.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.callalin.npaccount.R;

/**
 * A titled list (layout nxp_simple_list_view).
 */
public class NXPSimpleListView extends NXPTitleBarView {

    public NXPSimpleListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListAdapter(ListAdapter adapter) {
        ((ListView) findViewById(R.id.list)).setAdapter(adapter);
    }
}
