/*
 * Dialog that shows a titled list of terms and opens the detail for a tapped item through
 * NXPTermsManager, using only the term's ID. The title and theme travel in the fragment arguments
 * set by newInstance. The list itself is held in a field set through setTermsList, which must be
 * called before createView builds the adapter. The close button dismisses the dialog.
 */
package kr.co.callalin.toy.android.ui.baseplate;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.callalin.core.session.model.NXToyTerm;
import com.callalin.npaccount.R;

import java.util.ArrayList;
import java.util.List;

import kr.co.callalin.mdev.android.view.listener.NXClickListener;
import kr.co.callalin.npaccount.terms.NXPTermsManager;
import kr.co.callalin.toy.android.ui.NPDialogBase;
import kr.co.callalin.toy.android.ui.baseplate.view.adapter.NXPBasePlateTermsListAdapter;
import kr.co.callalin.toy.android.ui.common.view.NXPSimpleListView;

public class NPTermsListDialog extends NPDialogBase implements NXPBasePlateTermsListAdapter.TermsItemClickListener {

	public static final String TAG = "NPTermsListDialog";
	public static final String KEY_TITLE = "title";

	private List<NXToyTerm> termsList;
	private String title;

	/**
	 * Only the theme and title go into the arguments; the terms list does not and must be supplied
	 * separately through setTermsList.
	 */
	public static NPTermsListDialog newInstance(Activity activity, String title) {
		int theme = getToyDefaultTheme(activity);

		NPTermsListDialog dialog = new NPTermsListDialog();

		Bundle args = new Bundle();
		args.putInt("android:theme", theme);

		args.putString(KEY_TITLE, title);
		dialog.setArguments(args);

		return dialog;
	}

	@Override
	public View createView() {
		final NXPSimpleListView listView = (NXPSimpleListView) View.inflate(applicationContext, R.layout.nxp_simple_list_view, null);
		title = getArguments().getString(KEY_TITLE);
		listView.setTitle(title);
		listView.setOnCloseButtonClickListener(new NXClickListener() {
			@Override
			protected void onSwallowClick(View v) {
				dismiss();
			}
		});
		// Receives whatever setTermsList last stored, which is still null if setTermsList was
		// never called.
		NXPBasePlateTermsListAdapter adapter = new NXPBasePlateTermsListAdapter(getActivity(),termsList);
		adapter.setOnTermsItemClickListener(this);
		listView.setListAdapter(adapter);

		return listView;
	}

	@Override
	public void onClickTerms(NXToyTerm term) {
        NXPTermsManager.getInstance().showTermsDetail(getActivity(), term.termID);
	}

	/**
	 * Stores the caller's list by reference and replaces null with an empty list, so the adapter
	 * is given a non-null list whenever this ran first.
	 */
	public void setTermsList(List<NXToyTerm> termsList){
		if(termsList != null) {
			this.termsList = termsList;
		} else {
			this.termsList = new ArrayList<NXToyTerm>();
		}
	}
}
