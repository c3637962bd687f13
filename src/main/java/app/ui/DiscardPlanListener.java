/*
 * Cancels a category change in NewPlanFragment2 by checking the previously selected category again
 * and restoring its icons and settings layout.
 */
package app.ui;

import android.content.DialogInterface;

/**
 * Dialog listener that restores the previously selected category.
 */
public class DiscardPlanListener implements DialogInterface.OnClickListener {
    /**
     * NewPlanFragment2 as owner.
     */
    public final NewPlanFragment2 owner;

    public DiscardPlanListener(NewPlanFragment2 callerObject) {
        this.owner = callerObject;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The change listener is detached while the group is re-checked, so the restore does not
        // start another change. It is reattached at the end.
        owner.categoryGroup.setOnCheckedChangeListener(null);
        owner.setCategoryIcons(owner.categoryGroup.getCheckedRadioButtonId(), owner.selectedCategoryId);
        owner.categoryGroup.check(owner.selectedCategoryId);
        owner.showSettingLayout(owner.selectedCategoryId);
        owner.categoryGroup.setOnCheckedChangeListener(owner.categoryChangeListener);
    }
}
