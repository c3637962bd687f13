/*
 * Shows a getting-started help screen with up to six topic buttons, a picture for the chosen topic
 * and a spinner that picks a meter variant. Each topic's button and icon go through one shared
 * click listener. That listener highlights the button, copies its text to the header and sets the
 * picture, and for some topics the spinner position stored in meterType decides which picture.
 * Tapping the picture builds a page location, appends a topic- and meter-specific path and opens
 * it in a FaqWebFragment dialog. The base is a local folder under external storage or, if that is
 * missing and a network is up, a remote base. A spinner change re-clicks the highlighted button so
 * its picture follows the new meter, and a result from the dialog re-selects the current topic in
 * full.
 */
package app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.date.UiUtils;
import network.NetworkUtils;

import com.cyrobex.ifora.R;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Locale;

/**
 * The view fields are filled once by initializeViews. selectedButton, selectedItemId and meterType
 * are the selection state shared by the spinner listener, the item listener and onActivityResult.
 */
public class GettingStartedFragment extends Fragment {
    public ImageButton backButton,helpButton;
    public TextView selectedItemText;
    public ImageView bodyImage,icon1,icon2,icon3,icon4,icon5,icon6;
    public Button item1Button,item2Button,item3Button,item4Button,item5Button,item6Button;
    public Spinner meterSpinner;
    public RelativeLayout rootLayout;
    public View filterView;
    /**
     * Currently highlighted topic button. It is null until the first item click in onCreateView,
     * and the spinner listener and onActivityResult both call methods on it.
     */
    public Button selectedButton;
    /**
     * Layout id of the selected topic's button. While it matches the clicked topic, the highlight
     * and header steps are skipped, so only items 1, 2, 3 and 6 still refresh their picture.
     * onActivityResult sets it to -1 to force the full path.
     */
    public int selectedItemId;
    /**
     * Spinner position of the chosen meter, -1 until the spinner reports a selection. The image
     * helpers map 0, 1 and 2 to meter-specific pictures and every other value to a generic one;
     * the URL builder treats -1 as its own case.
     */
    public int meterType=-1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false, because the fragment framework adds the returned view
        // to the container itself.
        View view = inflater.inflate(R.layout.faq_getting_started, container, false);
        initializeViews(view);
        setupMeterSpinner();

        setClickListeners();

        // Simulated click on the first topic, so it starts highlighted with its picture; with
        // meterType still -1 that picture is getting_strat_5. It must come after initializeViews
        // and sets selectedButton before anything else reads it.
        itemClickListener.onClick(item1Button);

        return view;
    }

    /**
     * The setup code guards icon6, item6Button, meterSpinner and filterView against null, but uses
     * the other looked-up views without a check.
     */
    private void initializeViews(View view) {
        backButton = view.findViewById(R.id.btn_back);
        helpButton = view.findViewById(R.id.btn_help);
        selectedItemText = view.findViewById(R.id.tv_selected_item);
        bodyImage = view.findViewById(R.id.img_body_gettingStart);
        icon1 = view.findViewById(R.id.img_icon_item1);
        item1Button = view.findViewById(R.id.tv_item1);
        icon2 = view.findViewById(R.id.img_icon_item2);
        item2Button = view.findViewById(R.id.tv_item2);
        icon3 = view.findViewById(R.id.img_icon_item3);
        item3Button = view.findViewById(R.id.tv_item3);
        icon4 = view.findViewById(R.id.img_icon_item4);
        item4Button = view.findViewById(R.id.tv_item4);
        icon5 = view.findViewById(R.id.img_icon_item5);
        item5Button = view.findViewById(R.id.tv_item5);
        item6Button = view.findViewById(R.id.tv_item6);
        icon6 = view.findViewById(R.id.img_icon_item6);
        meterSpinner = view.findViewById(R.id.spinnerFAQChoiceMeter);
        filterView = view.findViewById(R.id.viewFilther);
        rootLayout = view.findViewById(R.id.root_layout);
    }

    private void setupMeterSpinner() {
        if (meterSpinner != null) {
            // Entries come from the faq_choice_meter array, and the same myspinner layout serves
            // the closed view and the drop-down rows. The position of the chosen entry becomes
            // meterType.
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(meterSpinner.getContext(), R.array.faq_choice_meter, R.layout.myspinner);
            adapter.setDropDownViewResource(R.layout.myspinner);
            meterSpinner.setAdapter(adapter);
        }
    }

    /**
     * Each icon and its button share itemClickListener, which switches on the clicked view's id,
     * so the pair acts as one topic. The picture, root layout and overlay go through the same
     * listener.
     */
    private void setClickListeners() {
        backButton.setOnClickListener(backClickListener);
        helpButton.setOnClickListener(helpClickListener);
        bodyImage.setOnClickListener(itemClickListener);
        icon1.setOnClickListener(itemClickListener);
        item1Button.setOnClickListener(itemClickListener);
        icon2.setOnClickListener(itemClickListener);
        item2Button.setOnClickListener(itemClickListener);
        icon3.setOnClickListener(itemClickListener);
        item3Button.setOnClickListener(itemClickListener);
        icon4.setOnClickListener(itemClickListener);
        item4Button.setOnClickListener(itemClickListener);
        icon5.setOnClickListener(itemClickListener);
        item5Button.setOnClickListener(itemClickListener);
        // The sixth topic is wired only when both of its views exist in the layout.
        if(icon6!=null&&item6Button!=null) {
            icon6.setOnClickListener(itemClickListener);
            item6Button.setOnClickListener(itemClickListener);
        }
        rootLayout.setOnClickListener(itemClickListener);
        if (filterView != null) {
            filterView.setOnClickListener(itemClickListener);
            filterView.setOnTouchListener(new PanelShowTouchListener(GettingStartedFragment.this));
        }
        if (meterSpinner != null) {
            meterSpinner.setOnItemSelectedListener(new SpinnerSelectionListener());
            meterSpinner.setOnItemLongClickListener(new SpinnerLongClickListener());
            meterSpinner.setOnTouchListener(new PanelShowTouchListener2(GettingStartedFragment.this));
        }
    }
    /**
     * Meter Spinner Selected Listener
     */
    public class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
        /**
         * Stores the new position as meterType, refreshes the highlighted topic's picture and
         * hides the overlay. It then shows or hides the sixth topic and sets the first topic's
         * text to match the meter.
         */
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The reset below makes every layout report the shown meter again, and the texts set
            // here ask for a layout: a repeat of the shown meter only hides the overlay.
            if (position == meterType) {
                if (filterView != null)
                    filterView.setVisibility(View.INVISIBLE);
                return;
            }
            meterType = position;
            // selectedItemId still equals this button's id, so the click skips the highlight step
            // and only picks the picture again. Example: with item 2 highlighted and position 2,
            // getMeterImage2 returns faq_3_data_importble_4124b. Items 4 and 5 keep their fixed
            // pictures.
            selectedButton.performClick();
            if (filterView != null)
                filterView.setVisibility(View.INVISIBLE);
            //Hack to set selected item position to default value
            try{
                // Sets AdapterView's private mOldSelectedPosition to INVALID_POSITION by
                // reflection, so the widget sees the next pick as a change and calls
                // onItemSelected even for the same entry. If lookup or access throws, the
                // exception is printed and the method carries on.
                Field field = AdapterView.class.getDeclaredField("mOldSelectedPosition");
                Field mDesiredFocusableState = AdapterView.class.getDeclaredField("mDesiredFocusableState");
                mDesiredFocusableState.setAccessible(true);
                field.setAccessible(true);
                field.setInt(meterSpinner, AdapterView.INVALID_POSITION);
            }catch (Exception e){
                e.printStackTrace();
            }
            // Position 1 shows the sixth topic and renames the first one. Unlike the else branch,
            // the header is not set directly here; a TitleCopyRunnable is posted to run 500 ms
            // later on a Handler bound to the current thread's looper.
            if (meterType==(1)){
                item6Button.setVisibility(View.VISIBLE);
                icon6.setVisibility(View.VISIBLE);
                item1Button.setText(R.string.pair_phone_with_bt_with_test_results);
                new Handler().postDelayed(new TitleCopyRunnable(GettingStartedFragment.this),500);
            } else {
                if (icon6 != null && item6Button != null) {
                    item6Button.setVisibility(View.GONE);
                    icon6.setVisibility(View.GONE);
                }
                item1Button.setText(R.string.pair_phone_with_bt);
                selectedItemText.setText(R.string.pair_phone_with_bt);
            }
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            if (filterView != null)
                filterView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Meter Spinner Long Click Listener Implementation
     */
    public class SpinnerLongClickListener implements AdapterView.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Returning false leaves the long press unconsumed, so default handling goes on.
            return false;
        }
    }

    /**
     * Back Button Click Listener
     */
    public View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Pops the parent fragment's child back stack, so this fragment has to be hosted as a
            // child of another fragment.
            getParentFragment().getChildFragmentManager().popBackStack();
        }
    };
    /**
     * Help Button Click Listener
     */
    public View.OnClickListener helpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Opens the help dialog with the help_get_start layout on the activity's fragment
            // manager, under the tag FRAGMENT_HELP_DIALOG.
            HelpDialogFragment.newInstance(R.layout.help_get_start).show(getActivity().getSupportFragmentManager(), "FRAGMENT_HELP_DIALOG");
        }
    };
    /**
     * All items click listener
     */
    public View.OnClickListener itemClickListener = new View.OnClickListener() {
        // For a newly chosen topic, the topic cases copy its text to the header, mark its button
        // pressed, record its id and give the previous button its normal background. Items 1, 2, 3
        // and 6 then set the picture on every click.
        @Override
        public void onClick(View view) {
            String url = "";
            String urlSuffix = "";
            int id = view.getId();
            switch (id) {
                case R.id.img_icon_item1:
                case R.id.tv_item1:
                    if (selectedItemId != R.id.tv_item1) {
                        if (selectedItemText != null) {
                            selectedItemText.setText(item1Button.getText());
                        }
                        item1Button.setBackgroundResource(R.drawable.faq_information_box_pressed);
                        selectedItemId = R.id.tv_item1;
                        if (selectedButton != null) {
                            // The id check stops the new button's pressed background being undone
                            // when it is also the previous one. That happens after
                            // onActivityResult clears selectedItemId but leaves selectedButton in
                            // place.
                            if (selectedButton.getId() != item1Button.getId()) {
                                selectedButton.setBackgroundResource(R.drawable.faq_information_box);
                            }
                        }
                        selectedButton = item1Button;
                    }
                    // Runs even on a repeat click so a meter change shows up. For example,
                    // meterType -1 gives getting_strat_5 and 0 gives
                    // faq_2_bluetooth_pairing_ble4124b.
                    bodyImage.setImageResource(getMeterImage1(GettingStartedFragment.this, meterType));
                    break;
                case R.id.img_icon_item2:
                case R.id.tv_item2:
                    if (selectedItemId != R.id.tv_item2) {
                        selectedItemText.setText(item2Button.getText());
                        item2Button.setBackgroundResource(R.drawable.faq_information_box_pressed);
                        selectedItemId = R.id.tv_item2;
                        if (selectedButton != null) {
                            if (selectedButton.getId() != item2Button.getId()) {
                                selectedButton.setBackgroundResource(R.drawable.faq_information_box);
                            }
                        }
                        selectedButton = item2Button;
                    }
                    bodyImage.setImageResource(getMeterImage2(meterType));
                    break;
                case R.id.img_icon_item3:
                case R.id.tv_item3:
                    if (selectedItemId != R.id.tv_item3) {
                        selectedItemText.setText(item3Button.getText());
                        item3Button.setBackgroundResource(R.drawable.faq_information_box_pressed);
                        selectedItemId = R.id.tv_item3;
                        if (selectedButton != null) {
                            if (selectedButton.getId() != item3Button.getId()) {
                                selectedButton.setBackgroundResource(R.drawable.faq_information_box);
                            }
                        }
                        selectedButton = item3Button;
                    }
                    bodyImage.setImageResource(getMeterImage(meterType));
                    break;
                case R.id.img_icon_item4:
                case R.id.tv_item4:
                    if (selectedItemId != R.id.tv_item4) {
                        selectedItemText.setText(item4Button.getText());
                        item4Button.setBackgroundResource(R.drawable.faq_information_box_pressed);
                        // Items 4 and 5 set a fixed picture only inside the change check, so a
                        // repeat click or a meter change leaves it as it is.
                        bodyImage.setImageResource(R.drawable.getting_strat_2);
                        selectedItemId = R.id.tv_item4;
                        if (selectedButton != null) {
                            if (selectedButton.getId() != item4Button.getId()) {
                                selectedButton.setBackgroundResource(R.drawable.faq_information_box);
                            }
                        }
                        selectedButton = item4Button;
                    }
                    break;
                case R.id.img_icon_item5:
                case R.id.tv_item5:
                    if (selectedItemId != R.id.tv_item5) {
                        selectedItemText.setText(item5Button.getText());
                        item5Button.setBackgroundResource(R.drawable.faq_information_box_pressed);
                        bodyImage.setImageResource(R.drawable.getting_strat_1);
                        selectedItemId = R.id.tv_item5;
                        if (selectedButton != null) {
                            if (selectedButton.getId() != item5Button.getId()) {
                                selectedButton.setBackgroundResource(R.drawable.faq_information_box);
                            }
                        }
                        selectedButton = item5Button;
                    }
                    break;
                case R.id.img_icon_item6:
                case R.id.tv_item6:
                    if (selectedItemId != R.id.tv_item6) {
                        if (selectedItemText != null) {
                            selectedItemText.setText(item6Button.getText());
                        }
                        item6Button.setBackgroundResource(R.drawable.faq_information_box_pressed);
                        selectedItemId = R.id.tv_item6;
                        if (selectedButton != null) {
                            if (selectedButton.getId() != item6Button.getId()) {
                                selectedButton.setBackgroundResource(R.drawable.faq_information_box);
                            }
                        }
                        selectedButton = item6Button;
                    }
                    bodyImage.setImageResource(getMeterImage1(GettingStartedFragment.this, meterType));
                    break;
                case R.id.img_body_gettingStart:
                    int meterType1 = meterType;
                    // bluetoothMeter is true only while no meter has been chosen (meterType -1).
                    // That case adds a generic suffix, while positions 0 to 2 append a
                    // meter-specific path straight onto url.
                    boolean bluetoothMeter = false;
                    if (meterType1 == -1) {
                        bluetoothMeter = true;
                    }
                    File root = Environment.getExternalStorageDirectory();
                    String appName1 = "."+getActivity().getApplicationContext().getString(R.string.app_name);
                    boolean isLocalFAQPath = false;
                    File file = new File(root.getPath() + "/" + appName1 + "/en/gettingstarted");
                    if (file.exists()) {
                        String faqPath = "file:///";
                        faqPath += root.getPath() + "/" + appName1 + "/en/gettingstarted/";
                        url = faqPath;
                        isLocalFAQPath = true;
                    }
                    if (!isLocalFAQPath) {
                        // Without a network, a message dialog is shown and the break leaves the
                        // outer switch, so no page opens.
                        if (NetworkUtils.isNetworkAvailable(getActivity())) {
                            ;
                        } else {
                            UiUtils.showMessageDialogRes(getActivity(), R.string.confirm, R.string.connet_to_internet, false, new DialogDismissListener(GettingStartedFragment.this));
                            break;
                        }
                        // Remote base used when there is no local copy.
                        url = "http://www.faq-content.example/app/content/faq_v2/en/gettingstarted/";
                    }
                    // Appends the per-topic path. Example: item 2 selected, meterType 0 and no
                    // local folder gives the remote base plus
                    // 7_Data_Import_4283B/3_Data_Import_4283B.html. Items 4 and 5 use one suffix
                    // for all meters, and for items 1, 2, 3 and 6 a meterType above 2 appends
                    // nothing.
                    switch (selectedItemId) {
                        case R.id.tv_item1:
                            if (bluetoothMeter) {
                                urlSuffix = "5_pairing_a_bluetooth_meter_to_your_mobile_diamond_mini/5_pairing_a_bluetooth_meter_to_your_mobile_diamond_mini.html";
                            }
                            if (meterType1 == 0) {
                                url += "6_Bluetooth_Pairing_BLE_4124B/2_Bluetooth_Pairing_ BLE-4124B.html";
                            }
                            if (meterType1 == 1) {
                                url += "6_Bluetooth_Pairing_4283B/diamond_mini_With_test_result_in_the_memory.html";
                            }
                            if (meterType1 == 2) {
                                url += "6_Bluetooth_Pairing_Voice_4282B/2_Bluetooth_Pairing_ Voice-4282B.html";
                            }
                            break;
                        case R.id.tv_item6:
                            if (bluetoothMeter) {
                                urlSuffix = "5_pairing_a_bluetooth_meter_to_your_mobile_diamond_mini/5_pairing_a_bluetooth_meter_to_your_mobile_diamond_mini.html";
                            }
                            if (meterType1 == 0) {
                                url += "6_Bluetooth_Pairing_BLE_4124B/2_Bluetooth_Pairing_ BLE-4124B.html";
                            }
                            if (meterType1 == 1) {
                                url += "6_Bluetooth_Pairing_4283B_WithoutResult/diamond_mini_Without_test_result_in_the_memory.html";
                            }
                            if (meterType1 == 2) {
                                url += "6_Bluetooth_Pairing_Voice_4282B/2_Bluetooth_Pairing_ Voice-4282B.html";
                            }
                            break;
                        case R.id.tv_item2:
                            if (bluetoothMeter) {
                                urlSuffix = "4_importing_data_from_a_meter_via_bluetooth_mini/4_importing_data_from_a_meter_via_bluetooth.html";
                            }
                            if (meterType1 == 0) {
                                url += "7_Data_Import_4283B/3_Data_Import_4283B.html";
                            }
                            if (meterType1 == 1) {
                                url += "4_importing_data_from_a_meter_via_bluetooth_mini/4_importing_data_from_a_meter_via_bluetooth.html";
                            }
                            if (meterType1 == 2) {
                                url += "7_Data_ImportVoice_4282B/3_Data_ImportVoice-4282B.html";
                            }
                            break;
                        case R.id.tv_item3:
                            if (bluetoothMeter) {
                                urlSuffix = "3_performing_a_blood_glucose_test_for_android/3_performing_a_blood_glucose_test_for_android.html";
                            }
                            if (meterType1 == 0) {
                                url += "8_instructions_BLE_4124B/1_instructions_ BLE-4124B.html";
                            }
                            if (meterType1 == 1) {
                                url += "8_instructions_4283B/3_Data_ImportBLE_4124B.html";
                            }
                            if (meterType1 == 2) {
                                url += "8_instructions_Voice_4282B/1_instructions_ Voice-4282B.html";
                            }
                            break;
                        case R.id.tv_item4:
                            urlSuffix = "2_performing_a_control_solution_test_for_android/2_performing_a_control_solution_test_for_android.html";
                            break;
                        case R.id.tv_item5:
                            urlSuffix = "1_setting_a_lancing_device_20180301/1_setting_a_lancing_device.html";
                            break;
                    }
                    // urlSuffix is set only for meterType -1 or for items 4 and 5, so a suffix and
                    // a meter path are never both appended.
                    if (!TextUtils.isEmpty(urlSuffix)) {
                        url += urlSuffix;
                    }
                    if (!TextUtils.isEmpty(url)) {
                        // The finished location reaches the dialog as the string argument under
                        // the key URL.
                        FaqWebFragment faqWebFragment = new FaqWebFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("URL", url);
                        faqWebFragment.setArguments(bundle);
                        // This fragment is the dialog's target with request code 1. When the dialog
                        // returns, onActivityResult restores the current item.
                        faqWebFragment.setTargetFragment(GettingStartedFragment.this, 1);
                        // Shown on this fragment's own manager from getFragmentManager, not on the
                        // activity's manager that the help dialog uses.
                        faqWebFragment.show(GettingStartedFragment.this.getFragmentManager(), "FRAGMENT_FAQ_DIALOG");

                        // The dialog is closed right after showing whenever the lowercased URL
                        // contains https. Locale.US keeps the lowercasing independent of the
                        // device language.
                        if (url.toLowerCase(Locale.US).contains("https")) {
                            faqWebFragment.dismiss();
                        }
                    }
                    break;
                // Background clicks are consumed with no effect, and an overlay click hides the
                // overlay.
                case R.id.root_layout:
                    break;
                case R.id.viewFilther:
                    filterView.setVisibility(View.INVISIBLE);
                    break;
                // Shows the overlay when a view carrying the spinner's id is passed to this
                // listener.
                case R.id.spinnerFAQChoiceMeter:
                    filterView.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Picture for item 3, chosen by meterType; any value other than 0 to 2, including the initial
     * -1, gives getting_strat_3.
     */
    private int getMeterImage(int meterTypeId){
        if (meterTypeId == (0)) {
            return R.drawable.faq_1_instructions_ble4124b;
        }
        if (meterTypeId == (1)) {
            return R.drawable.faq_1_instructions_mini;
        }
        if (meterTypeId == 2) {
            return R.drawable.faq_1_instructions_voice4282b;
        }
        return R.drawable.getting_strat_3;
    }

    /**
     * Picture for items 1 and 6; for -1 or any value above 2 it falls back to getting_strat_5.
     */
    public static int getMeterImage1(GettingStartedFragment fragment, int meterTypeId){
        if (meterTypeId == (0)) {
            return R.drawable.faq_2_bluetooth_pairing_ble4124b;
        }
        if (meterTypeId == (1)) {
            return R.drawable.faq_2_bluetooth_pairing_mini;
        }
        if (meterTypeId == 2) {
            return R.drawable.faq_2_bluetooth_pairing_voice4282b;
        }
        return R.drawable.getting_strat_5;
    }

    /**
     * Picture for item 2; for -1 or any position above 2 it falls back to getting_strat_4_mini.
     */
    private int getMeterImage2(int meterTypeId){
        if (meterTypeId == (0)) {
            return R.drawable.faq_3_data_import_4283b;
        }
        if (meterTypeId == (1)) {
            return R.drawable.faq_3_data_import_mini;
        }
        if (meterTypeId == 2) {
            return R.drawable.faq_3_data_importble_4124b;
        }
        return R.drawable.getting_strat_4_mini;
    }
    /**
     * All view setup is done in onCreateView, so this override adds nothing.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    }
    /**
     * Reached when the FaqWebFragment dialog delivers a result to its target. requestCode and
     * resultCode are not checked, so any result refreshes the screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Clearing selectedItemId makes the re-click take the full change path, restoring the
        // current topic's header text, pressed background and picture. This relies on
        // selectedButton having been set by the first click in onCreateView.
        selectedItemId = -1;
        itemClickListener.onClick(selectedButton);
    }

    @Override
    public void onPause() {
        // Hides the overlay so it is no longer showing when the fragment comes back to the front.
        super.onPause();
        if (filterView != null)
            filterView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only defers to the base class; nothing is saved to or read from the Bundle, so selection
        // state lives only in the fields.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        // onStart and onResume add nothing beyond the base class behaviour.
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
