/*
 * Records the enabled state, visibility, text and checked state of chosen dialog views, then
 * writes them back later. The list that backupViewDataFromDialog returns is the input for
 * restoreViewDataToDialog, and both find views by resource id in the dialog given.
 */
package kr.co.callalin.toy.android.ui.util;

import android.app.Dialog;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.callalin.core.log.ToyLog;

import java.util.ArrayList;
import java.util.List;

public class NXPUIBackupUtil {
    /**
     * One view's recorded state, matched by resourceId; text stays null for non-TextViews and
     * isChecked stays false for non-CompoundButtons.
     */
    public static class ViewData {
        int resourceId;
        boolean enabled;
        int visibility;
        CharSequence text;
        boolean isChecked;
    }

    public static List<ViewData> backupViewDataFromDialog(Dialog dialog, List<Integer> resourceIdList) {
        List<ViewData> list = new ArrayList<>();

        // A null dialog or id list gives an empty list rather than an error.
        if (dialog == null || resourceIdList == null) {
            return list;
        }

        for (Integer id : resourceIdList) {
            View v = dialog.findViewById(id);

            if (v == null) {
                ToyLog.d("In getViewDataFromDialog, resourceId [" + id + "]  not found");
                continue;
            }

            ViewData viewData = new ViewData();
            viewData.resourceId = id;

            viewData.enabled = v.isEnabled();
            viewData.visibility = v.getVisibility();

            // A CompoundButton is also a TextView, so a checkbox keeps both its text and its
            // checked state.
            if (v instanceof TextView) {
                viewData.text = ((TextView) v).getText();
            }

            if (v instanceof CompoundButton) {
                viewData.isChecked = ((CompoundButton) v).isChecked();
            }

            list.add(viewData);
        }

        return list;
    }

    public static void restoreViewDataToDialog(Dialog dialog, List<ViewData> list) {
        if (dialog == null || list == null) {
            return;
        }

        for (ViewData data : list) {
            View v = dialog.findViewById(data.resourceId);

            // An id missing at restore time is logged and skipped, leaving later entries
            // unaffected.
            if (v == null) {
                ToyLog.d("In restoreViewDataToDialog, resourceId [" + data.resourceId + "]  not found");
                continue;
            }

            v.setEnabled(data.enabled);
            v.setVisibility(data.visibility);

            if (v instanceof TextView) {
                ((TextView) v).setText(data.text);
            }

            if (v instanceof CompoundButton) {
                ((CompoundButton) v).setChecked(data.isChecked);
            }
        }
    }
}
