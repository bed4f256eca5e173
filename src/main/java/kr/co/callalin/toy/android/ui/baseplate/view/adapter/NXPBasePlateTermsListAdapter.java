/*
 * Adapts a list of terms to rows of the platform's one-line list item, using list positions as
 * item ids. getView reuses a passed-in row when given one and sets a fresh click listener on it
 * each time. A reused row therefore reports the term of its current position. The listener is read
 * when a row is tapped and may be unset.
 */
package kr.co.callalin.toy.android.ui.baseplate.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.callalin.core.session.model.NXToyTerm;

import java.util.List;

import kr.co.callalin.mdev.android.view.listener.NXClickListener;

/**
 * One row per term, showing its title; a tap hands the term to the listener.
 */
public class NXPBasePlateTermsListAdapter extends BaseAdapter {

    public interface TermsItemClickListener {
        void onClickTerms(NXToyTerm term);
    }

    private final Context context;
    /**
     * Held by reference, so count and rows reflect whatever the list holds when the list view
     * asks.
     */
    private final List<NXToyTerm> termsList;
    private TermsItemClickListener listener;

    public NXPBasePlateTermsListAdapter(Context context, List<NXToyTerm> termsList) {
        this.context = context;
        this.termsList = termsList;
    }

    public void setOnTermsItemClickListener(TermsItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return termsList.size();
    }

    @Override
    public NXToyTerm getItem(int position) {
        return termsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast to TextView relies on simple_list_item_1 being a single TextView.
        TextView row = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false));
        final NXToyTerm term = getItem(position);
        row.setText(term.title);
        // The listener is replaced on every bind, so a reused row does not keep the term it showed
        // before.
        row.setOnClickListener(new NXClickListener() {
            @Override
            protected void onSwallowClick(View v) {
                if (listener != null) {
                    listener.onClickTerms(term);
                }
            }
        });
        return row;
    }
}
