package kr.co.callalin.toy.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.callalin.npaccount.R;

/**
 * The DialogFragment that every SDK dialog extends. The dialog is made first, with the theme that
 * newInstance put in the arguments under "android:theme"; createView runs after it, so a dialog can
 * set its content on getDialog() there and return getView() (null then), or return a view that
 * becomes the content.
 */
public abstract class NPDialogBase extends DialogFragment {

    protected Context applicationContext;

    public static int getToyDefaultTheme(Activity activity) {
        // The same theme whatever the activity.
        return R.style.NPToyDialogTheme;
    }

    public abstract View createView();

    public void showDialog(Activity activity, String tag) {
        // tag is the fragment's tag; each dialog passes its own TAG.
        show(activity.getFragmentManager(), tag);
    }

    /**
     * The dialog's back key comes here; by default it dismisses.
     */
    public void onBackPressed() {
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken at creation, so managers that keep a context get the application's, not the
        // activity.
        applicationContext = getActivity().getApplicationContext();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments must be set, as each newInstance does; without the theme key the default theme
        // is used.
        return new Dialog(getActivity(), getArguments().getInt("android:theme", getToyDefaultTheme(getActivity()))) {
            @Override
            public void onBackPressed() {
                // The back key goes to the fragment, so a subclass overrides onBackPressed there.
                NPDialogBase.this.onBackPressed();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView();
    }
}
