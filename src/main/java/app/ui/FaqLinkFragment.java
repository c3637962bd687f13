/*
 * Presents six buttons that each open a fixed web address in another app. All buttons share
 * linkClickListener, which tells them apart by view id and hands the address to openUrl, which
 * fires an ACTION_VIEW intent. Apart from onCreateView, the lifecycle overrides add nothing beyond
 * the superclass.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.cyrobex.ifora.R;

public class FaqLinkFragment extends Fragment {

    public Button faqButton1;
    public Button faqButton2;
    public Button faqButton3;
    public Button faqButton4;
    public Button faqButton5;
    public Button faqButton6;


    /**
     * Left empty and without a super call; the buttons are already wired in onCreateView, which
     * runs before this.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    @Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(activity, attrs, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.faq_link_url_page, container, false);

        // Each id must exist in faq_link_url_page; a missing one yields null, and the
        // setOnClickListener call below then throws NullPointerException.
        faqButton1 = (Button) view.findViewById(R.id.btnFaqUrl_1);
        faqButton2 = (Button) view.findViewById(R.id.btnFaqUrl_2);
        faqButton3 = (Button) view.findViewById(R.id.btnFaqUrl_3);
        faqButton4 = (Button) view.findViewById(R.id.btnFaqUrl_4);
        faqButton5 = (Button) view.findViewById(R.id.btnFaqUrl_5);
        faqButton6 = (Button) view.findViewById(R.id.btnFaqUrl_6);

        faqButton1.setOnClickListener(linkClickListener);
        faqButton2.setOnClickListener(linkClickListener);
        faqButton3.setOnClickListener(linkClickListener);
        faqButton4.setOnClickListener(linkClickListener);
        faqButton5.setOnClickListener(linkClickListener);
        faqButton6.setOnClickListener(linkClickListener);


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public View.OnClickListener linkClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dispatches on the clicked view's id; unlisted ids fall to default and do
                    // nothing, so a new button needs both a case here and a listener assignment in
                    // onCreateView.
                    switch (v.getId()) {
                        case R.id.btnFaqUrl_1:
                            openUrl("http://vendor.example/");
                            break;
                        case R.id.btnFaqUrl_2:
                            openUrl("https://www.youtube.com/user/examplevendor");
                            break;
                        case R.id.btnFaqUrl_3:
                            openUrl("https://www.facebook.com/examplevendor");
                            break;
                        case R.id.btnFaqUrl_4:
                            openUrl("https://twitter.com/examplevendor");
                            break;
                        case R.id.btnFaqUrl_5:
                            openUrl("https://www.linkedin.com/company/examplevendor");
                            break;
                        case R.id.btnFaqUrl_6:
                            openUrl("https://store.vendor.example/");
                            break;
                        default:
                            break;
                    }
                }
            };

    /**
     * Parses the address into the intent's data and lets the system choose an app that handles it;
     * startActivity needs the fragment to be attached.
     */
    public void openUrl(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);

    }
}
