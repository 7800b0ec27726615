/*
 * Shows two tabs, service terms and privacy policy, and loads the matching fixed web page into a
 * single WebView. The screen opens on the terms tab. A tap goes through onClick to
 * showServiceTerms or showPrivacyPolicy, each of which sets isServiceTerms, restyles both tabs and
 * loads its page. The retry listener calls reload, which chooses the URL from isServiceTerms, so a
 * retry reloads whichever tab is selected.
 */
package com.aldanix.nav.feature.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mojoxing.light.R;
import com.aldanix.nav.base.BaseFragment;
import com.aldanix.nav.widget.MyWebView;

/**
 * 隐私政策界面
 */
public class PrivacyPolicyFragment extends BaseFragment implements View.OnClickListener{

    public LinearLayout serviceTermsLayout;
    public LinearLayout privacyPolicyLayout;
    public MyWebView webView;
    public boolean isServiceTerms=true;//true 为服务条款，false 为隐私政策

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_privacy_policy, container, false);
        initView(view);
        // setListeners and showServiceTerms both use the layouts found by initView, so this order
        // is required.
        setListeners();
        showServiceTerms();
        return view;
    }
    public final void initView(View v) {
        serviceTermsLayout = v.findViewById(R.id.ll_service_terms);
        privacyPolicyLayout = v.findViewById(R.id.ll_privacy_policy);
        webView = v.findViewById(R.id.myWebView);
        // A retry reloads the tab that is currently selected, not the page that failed last.
        webView.setOnRetryListener(new MyWebView.OnRetryListener() {
            @Override
            public void onRetry() {
                reload();
            }
        });
    }
    /**
     * Recomputes the URL from isServiceTerms rather than reusing the last loaded one.
     */
    public final void reload() {
        String url = "";
        if(isServiceTerms){
             url = "https://app.example/terms_of_service.html";
        }else{
             url = "https://app.example/privacy_policy.html";
        }
        loadPage(url);

    }
    public final void loadPage(String url) {
        if (webView != null) {
            webView.loadPage(url);
        }
    }
    public final void setListeners() {
        serviceTermsLayout.setOnClickListener(this);
        privacyPolicyLayout.setOnClickListener(this);
    }



    public final void showPrivacyPolicy() {
        isServiceTerms = false;
        // The first child of each tab layout must be a TextView, because the color change below
        // casts it.
        privacyPolicyLayout.setBackgroundResource(R.drawable.bg_menu_sub_select);
        ((TextView) privacyPolicyLayout.getChildAt(0)).setTextColor(Color.parseColor("#1774FF"));
        serviceTermsLayout.setBackgroundResource(R.drawable.bg_menu_sub_normal);
        ((TextView) serviceTermsLayout.getChildAt(0)).setTextColor(Color.parseColor("#383838"));
        loadPage("https://app.example/privacy_policy.html");
    }

    public final void showServiceTerms() {
        isServiceTerms = true;
        serviceTermsLayout.setBackgroundResource(R.drawable.bg_menu_sub_select);
        ((TextView) serviceTermsLayout.getChildAt(0)).setTextColor(Color.parseColor("#1774FF"));
        privacyPolicyLayout.setBackgroundResource(R.drawable.bg_menu_sub_normal);
        ((TextView) privacyPolicyLayout.getChildAt(0)).setTextColor(Color.parseColor("#383838"));
        loadPage("https://app.example/terms_of_service.html");
    }

    @Override
    public void onClick(View v) {
        // Only the two tab ids are handled; clicks from any other view are ignored.
        if(v.getId() == R.id.ll_service_terms){
            showServiceTerms();
        }else if(v.getId() == R.id.ll_privacy_policy){
            showPrivacyPolicy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            webView.pauseWebView();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            webView.resumeWebView();
        }
    }

    @Override
    public void onDestroyView() {
        // Destroys the WebView before super.onDestroyView runs.
        if (webView != null) {
            webView.destroyWebView();
        }
        super.onDestroyView();
    }
}
