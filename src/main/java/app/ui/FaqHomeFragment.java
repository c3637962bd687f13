/*
 * Shows the FAQ home menu of five tappable tiles. Each tap either pushes a new screen onto the
 * parent fragment's child stack or, for the links tile outside the US, opens a web page in a
 * browser. onCreateView binds the tiles and gives all of them one shared listener, and onResume
 * then hides or shows tiles and swaps the medication icon by language and locale. The listener
 * first gates taps on network availability, then picks the target fragment and its back-stack tag,
 * and ends with one fade transaction.
 */
package app.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.cyrobex.ifora.R;

import java.util.Locale;

import network.NetworkUtils;
import app.faq.AppState;

public class FaqHomeFragment extends BaseWebFragment {
		
	// FAQ Buttons
	public RelativeLayout gettingStartLayout, linksLayout,medicationLayout, diabetes101Layout,tutorialLayout;
	public ImageView medicationIcon;
					
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.faq_home, container, false);
		
		gettingStartLayout = (RelativeLayout) view.findViewById(R.id.gettingStart_background);
		linksLayout = (RelativeLayout) view.findViewById(R.id.links_background);
		medicationLayout  = (RelativeLayout) view.findViewById(R.id.medication_background);
		diabetes101Layout  = (RelativeLayout) view.findViewById(R.id.diabetes_101_background);
		tutorialLayout = (RelativeLayout) view.findViewById(R.id.tutorial_background);
		
		medicationIcon = (ImageView) view.findViewById(R.id.img_icon_medication);
		TextView medicationTitle = (TextView) view.findViewById(R.id.medication_title);
		TextView diabetes101Title = (TextView) view.findViewById(R.id.diabetes_101_title);
		TextView gettingStartTitle = (TextView) view.findViewById(R.id.gettingStart_title);
		TextView tutorialTitle = (TextView) view.findViewById(R.id.tutorial_title);
		TextView linksTitle = (TextView) view.findViewById(R.id.links_title);
		// Every tile shares one listener, which tells the tiles apart by view id, so a new tile
		// needs a case in both switches of clickListener.
		gettingStartLayout.setOnClickListener(clickListener);
		linksLayout.setOnClickListener(clickListener);
		medicationLayout.setOnClickListener(clickListener);
		diabetes101Layout.setOnClickListener(clickListener);
		tutorialLayout.setOnClickListener(clickListener);
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Language comes from the resources configuration here, while the checks below use the
		// inherited locale field. Both "he" and "iw" are tested because Java can report Hebrew
		// under either code.
		Configuration con = getResources().getConfiguration();
		// Italy, Hebrew, Greek not show Diabetes 101 & Medication
		if (con.locale.getLanguage().equals(Locale.ITALY.getLanguage())
				|| con.locale.getLanguage().equals("he")
				|| con.locale.getLanguage().equals("iw")
				|| con.locale.getLanguage().equals("el")) {
			diabetes101Layout.setVisibility(View.GONE);
			medicationLayout.setVisibility(View.GONE);
		}else{
			diabetes101Layout.setVisibility(View.VISIBLE);
			medicationLayout.setVisibility(View.VISIBLE);
		}
		
		// For French the medication tile shows the tutorial icon, which matches the click path,
		// where medication opens a TutorialFragment in French.
		if(locale.getLanguage().equals("fr")){
			medicationIcon.setImageResource(R.drawable.faq_icons_tutorial);
		}else{
			medicationIcon.setImageResource(R.drawable.faq_icons_medication);
		}
		
		// Runs after the language block, so for Locale.US the medication tile ends up hidden even
		// though it was just set VISIBLE.
		if(locale.equals(Locale.US)){
			medicationLayout.setVisibility(View.GONE);
		}
	}
		
	
	public OnClickListener clickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// NO BG click for some Item 
			if (v.getId() != gettingStartLayout.getId() && !NetworkUtils.isNetworkAvailable(getActivity())) {
				switch(v.getId()){
					case (R.id.medication_background):
						if(AppState.isSecondaryReady()){
							break;
						}else{
							showAlertDialog();
							return;
						}
					case (R.id.diabetes_101_background):
						if(AppState.isPrimaryReady()){
							break;
						}else{
							showAlertDialog();
							return;
						}
					default:
						showAlertDialog();
						return;
				}
			}
			
			// fragment stays null for the links tile, so the shared transaction at the end is
			// skipped and that case does its own navigation or intent.
			Fragment fragment = null;
			String tag = "";
				switch (v.getId()) {
				case (R.id.img_body_gettingStart): // Fall Through
				case (R.id.gettingStart_background):
					fragment = new GettingStartedFragment();
					tag = "FRAGMENT_FAQ_GETTINGSTARTED";
					break;
				case (R.id.tutorial_background):
					// Both languages use the same tag; only French passes true to newInstance.
					if (locale.getLanguage().equals("fr")) {
						tag = "FRAGMENT_FAQ_TUTORIAL";
						fragment = TutorialFragment.newInstance(true);
					} else {
						fragment = TutorialFragment.newInstance(false);
						tag = "FRAGMENT_FAQ_TUTORIAL";
					}
					break;
				case (R.id.diabetes_101_background):
					tag = "FRAGMENT_FAQ_DIABETES_101";
					fragment = new FaqListFragment();
					break;
				case (R.id.medication_background):
					String lan = locale.getLanguage();
					if (lan.equals("fr")) {
						fragment = TutorialFragment.newInstance(false);
					} else {
						fragment = new MedicationFaqFragment();
					}
					tag = "FRAGMENT_FAQ_MEDICATION";
					break;
					// Desired Behavior: US -> FAQ Link Web page | Else -> Web Browser
				case (R.id.links_background):
					// A US country pushes the in-app link page with the same fade and back-stack
					// handling as the shared transaction, under the tag faq_link_url_page.
					if (locale.getCountry().equals("US")){
						FaqLinkFragment faq = new FaqLinkFragment();
						tag = "faq_link_url_page";
						FragmentTransaction ft = getParentFragment().getChildFragmentManager().beginTransaction();
						ft.replace(R.id.fragment_stack, faq, tag);
						// Start Change Transition Animation
						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						// End Change Transition Animation
						ft.addToBackStack(null);
						ft.commit();
					} else {	
						// Other countries get the default site and Canada gets its own site. For
						// en_ZA the method returns before the intent is started, so the tap does
						// nothing.
						Intent intent = new Intent(Intent.ACTION_VIEW);			
						String webUrl = "http://www.health-meter-ch.example";
						if (locale.getCountry().equals("US")) {
							webUrl = "http://www.health-meter.example";
						}
						if (locale.getCountry().equals("CA")) {
							webUrl = "http://www.health-meter-ca.example/";
						}
						if (locale.toString().equals("en_ZA")) {
							return;
						}
						intent.setData(Uri.parse(webUrl));
						startActivity(intent);
					}
				}
			// Replaces the parent's fragment_stack content and adds the change to the back stack,
			// so Back returns to this menu; getParentFragment() must not be null here.
			if (fragment != null) {
				FragmentTransaction ft = getParentFragment().getChildFragmentManager().beginTransaction();
				ft.replace(R.id.fragment_stack, fragment, tag);
				// Start Change Transition Animation
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				// End Change Transition Animation
				ft.addToBackStack(null);
				ft.commit();
			}
		}
	};
	
	@Override
	public void onPause(){
		super.onPause();
		// Closes any progress indicator of the base class so that one left open does not outlive
		// this screen.
		dismissProgress();
	}

}
