/*
 * Accepts the category currently checked in NewPlanFragment2's radio group. It becomes the
 * selected category, its settings layout is shown, and plan is rebuilt from originalPlan through
 * copyPlanForDisplay.
 */
package app.ui;

import android.content.DialogInterface;

/**
 * Dialog listener that applies the checked category.
 */
public class SavePlanListener implements DialogInterface.OnClickListener {
    /**
     * NewPlanFragment2 as owner.
     */
    public final NewPlanFragment2 owner;

    public SavePlanListener(NewPlanFragment2 callerObject) {
        owner = callerObject;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.selectedCategoryId = owner.categoryGroup.getCheckedRadioButtonId();
        owner.showSettingLayout(owner.selectedCategoryId);
        owner.plan = owner.copyPlanForDisplay(owner.originalPlan);
    }
}
