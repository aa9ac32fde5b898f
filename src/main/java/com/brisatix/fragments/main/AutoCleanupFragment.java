/*
 * Lets the user pick one cleanup rule for a podcaster's downloaded episodes and applies it after a
 * confirmation dialog. setData must supply the podcaster and the recent-episode list before Delete
 * is confirmed. The row click handlers keep at most one of the six toggles checked. deleteBtn
 * reads which toggle is on and either deletes listened files or keeps the newest 1, 2, 3, 5 or 10
 * files. Confirming the dialog, or pressing back, closes the screen through
 * MainActivity.hideWholeViewFragment.
 */
package com.brisatix.fragments.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.brisatix.R;
import com.brisatix.activities.MainActivity;
import com.brisatix.base.BaseFragment;
import com.brisatix.objects.FeedObject;
import com.brisatix.objects.MemberObject;
import com.brisatix.utilities.helpers.FileDownloaderHelper;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_auto_cleanup)
public class AutoCleanupFragment extends BaseFragment {

    @ViewById
    protected RelativeLayout all;

    @ViewById
    protected ToggleButton  allCheckBox;

    @ViewById
    protected ImageView     backBtn;

    @ViewById
    protected Button        deleteBtn;

    @ViewById
    protected RelativeLayout keep10Newest;

    @ViewById
    protected ToggleButton  keep10NewestCheckBox;

    @ViewById
    protected RelativeLayout  keep2Newest;

    @ViewById
    protected ToggleButton    keep2NewestCheckBox;

    @ViewById
    protected RelativeLayout keep3Newest;

    @ViewById
    protected ToggleButton    keep3NewestCheckBox;

    @ViewById
    protected RelativeLayout keep5Newest;

    @ViewById
    protected ToggleButton    keep5NewestCheckBox;

    @ViewById
    protected RelativeLayout keepNewest;

    @ViewById
    protected ToggleButton    keepNewestCheckBox;

    /**
     * Supplied by setData; its id selects whose files the cleanup touches.
     */
    private MemberObject      podcaster           = null;

    /**
     * Recent episodes handed to keepNewest. While this is null, confirming the dialog deletes
     * nothing and only closes the screen; onDestroyView resets it to null.
     */
    private List<FeedObject>  latestTenEpisodes    = null;

    @AfterViews
    protected void init() {
        // The title view is looked up by id in the inflated layout rather than bound as a field,
        // so this must run only after the view exists.
        TextView title = (TextView) getView().findViewById(R.id.title);
        title.setText(R.string.auto_cleanup_label);
    }

    @Click
    protected void all() {
        // The state is read before clearCheck so that the tap flips just this option. With keep3
        // checked, tapping its row leaves every toggle off; with keep3 checked, tapping the all
        // row leaves only all checked. The other row handlers follow the same pattern.
        boolean value = !allCheckBox.isChecked();
        clearCheck();
        allCheckBox.setChecked(value);
    }

    @Click
    protected void keepNewest() {
        boolean value = !keepNewestCheckBox.isChecked();
        clearCheck();
        keepNewestCheckBox.setChecked(value);
    }

    @Click
    protected void keep2Newest() {
        boolean value = !keep2NewestCheckBox.isChecked();
        clearCheck();
        keep2NewestCheckBox.setChecked(value);
    }

    @Click
    protected void keep3Newest() {
        boolean value = !keep3NewestCheckBox.isChecked();
        clearCheck();
        keep3NewestCheckBox.setChecked(value);
    }

    @Click
    protected void keep5Newest() {
        boolean value = !keep5NewestCheckBox.isChecked();
        clearCheck();
        keep5NewestCheckBox.setChecked(value);
    }

    @Click
    protected void keep10Newest() {
        boolean value = !keep10NewestCheckBox.isChecked();
        clearCheck();
        keep10NewestCheckBox.setChecked(value);
    }

    /**
     * Unchecks all six toggles. The row handlers call it so the toggles act like a radio group
     * that also allows none to be selected.
     */
    private void clearCheck() {
        allCheckBox.setChecked(false);
        keepNewestCheckBox.setChecked(false);
        keep2NewestCheckBox.setChecked(false);
        keep3NewestCheckBox.setChecked(false);
        keep5NewestCheckBox.setChecked(false);
        keep10NewestCheckBox.setChecked(false);
    }

    @Click
    protected void deleteBtn() {
        // With no toggle checked the button does nothing. Otherwise a confirmation dialog opens,
        // and the toggles are read again when Yes is pressed.
        if (allCheckBox.isChecked() || keepNewestCheckBox.isChecked() || keep2NewestCheckBox.isChecked() || keep3NewestCheckBox.isChecked() || keep5NewestCheckBox.isChecked() || keep10NewestCheckBox.isChecked()) {
            new AlertDialog.Builder(getActivity()).setTitle("Delete All?")
                                                  .setMessage("Are you sure you want to delete all podcasts? This action cannot be undone.")
                                                  .setNegativeButton("Cancel", null)
                                                  .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                                      public void onClick(DialogInterface dialog, int which) {
                                                          if (latestTenEpisodes != null) {
                                                              // Copied so that keepNewest works on its own list
                                                              // rather than on the one held in the field.
                                                              List<FeedObject> cpy = new ArrayList<>(latestTenEpisodes);

                                                              // At most one toggle can be checked, so the first
                                                              // matching branch decides. The all option removes
                                                              // the podcaster's listened files; the others keep
                                                              // the given count of newest files, for example keep5
                                                              // passes 5.
                                                              if (allCheckBox.isChecked()) {
                                                                  FileDownloaderHelper.getInstance().deleteListenedFiles(podcaster.getId());
                                                              } else if (keepNewestCheckBox.isChecked()) {
                                                                  FileDownloaderHelper.getInstance().keepNewest(podcaster.getId(), 1, cpy);
                                                              } else if (keep2NewestCheckBox.isChecked()) {
                                                                  FileDownloaderHelper.getInstance().keepNewest(podcaster.getId(), 2, cpy);
                                                              } else if (keep3NewestCheckBox.isChecked()) {
                                                                  FileDownloaderHelper.getInstance().keepNewest(podcaster.getId(), 3, cpy);
                                                              } else if (keep5NewestCheckBox.isChecked()) {
                                                                  FileDownloaderHelper.getInstance().keepNewest(podcaster.getId(), 5, cpy);
                                                              } else if (keep10NewestCheckBox.isChecked()) {
                                                                  FileDownloaderHelper.getInstance().keepNewest(podcaster.getId(), 10, cpy);
                                                              }
                                                          }
                                                          dialog.dismiss();

                                                          // Calls this fragment's own onBackPressed, which
                                                          // hides the screen through MainActivity.
                                                          onBackPressed();
                                                      }
                                                  })
                                                  .show();
        }
    }

    @Click
    protected void backBtn() {
        // Routes through the activity's back handling instead of closing the screen directly.
        getActivity().onBackPressed();
    }

    @Override
    public String getFragmentTag() {
        return "autoCleanup";
    }

    @Override
    public void onFragmentSelected() {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The episode list is dropped along with the view, so a recreated view needs setData again
        // before cleanup can delete anything.
        latestTenEpisodes = null;
    }

    @Override
    public boolean onBackPressed() {
        ((MainActivity) getActivity()).hideWholeViewFragment();

        // Returning true reports the back press as handled by this fragment.
        return true;
    }

    @Override
    public boolean playerFooterShouldBeVisible() {
        // The player footer stays hidden while this screen is shown.
        return false;
    }

    /**
     * Returns the first direct child of the group that is a CheckBox, or null if there is none;
     * nested children are not searched.
     */
    private CheckBox getCheckboxFromView(ViewGroup viewGroup) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            if (viewGroup.getChildAt(i) instanceof CheckBox) {
                return (CheckBox) viewGroup.getChildAt(i);
            }
        }

        return null;
    }

    /**
     * Stores both values for the deletion in deleteBtn; call this before the user can confirm.
     */
    public void setData(MemberObject podcaster, List<FeedObject> latestTenEpisodes) {
        this.latestTenEpisodes = latestTenEpisodes;
        this.podcaster = podcaster;
    }
}
