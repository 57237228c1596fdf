/*
 * Fragment for the About screen. It shows the developer line, the version name and links for
 * rating, contacting the vendor and social pages. It also opens contributions and legal notices as
 * asset-backed web dialogs and hides the upgrade button for pro users. onCreate captures the
 * hosting activity as mContext before onCreateView runs, so initView and the click listeners can
 * use it. onActivityCreated then sets the action bar title and fixes RTL layout once the view
 * exists.
 */
package com.privenex.hibernatos.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.privenex.hibernatos.App;
import com.privenex.hibernatos.R;
import com.privenex.hibernatos.pro.ProHelper;
import com.privenex.taflib.helpers.AppHelper;
import com.privenex.taflib.helpers.FeedbackHelper;
import com.privenex.taflib.helpers.IntentHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.MarketHelper;
import com.privenex.taflib.helpers.ResHelper;
import com.privenex.taflib.helpers.ViewHelper;
import com.privenex.taflib.ui.windows.WebDialog;

public class AboutFragment extends Fragment {
		public static String TAG = AboutFragment.class.getSimpleName();
		/**
		 * Hosting activity, captured in onCreate and used for resources, helpers and dialogs for
		 * the fragment's lifetime.
		 */
		private Context mContext;
		Button mUpgradeBtn;
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.uiAbout_windowTitle));
		
			// onActivityCreated runs after onCreateView, so getView() already returns the inflated
			// layout here.
			ViewHelper.fixViewGroupRtl(mContext, getView());
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			LogHelper.log(TAG, "onCreate");

			// This is set before onCreateView, which relies on it through initView.
			mContext = getActivity();
			init();
		}
		
		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			super.onCreateOptionsMenu(menu, inflater);
			// Clearing removes the items contributed by the activity or other fragments, so the
			// About screen shows an empty menu. This callback only fires because init enables
			// setHasOptionsMenu.
			menu.clear();
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			// attachToRoot is false because the fragment manager adds the returned view to the
			// container itself.
			View v = inflater.inflate(R.layout.fragment_about, container, false);
			
			initView(v);
			
			return v;
		}

		
	
		
		private void init() {
			
			setHasOptionsMenu(true);
			
		}
		
		
		private void initView(View v) {

			TextView tvAppTitle = (TextView) v.findViewById(R.id.app_title);
			Button btnRate = (Button) v.findViewById(R.id.rate);
			Button btnContactUs = (Button) v.findViewById(R.id.contact_us);
			Button btnLegalNotices = (Button) v.findViewById(R.id.show_legal_notices);
			
			TextView tvVersionName = (TextView) v.findViewById(R.id.tv_version);

			ImageView socialFacebook = (ImageView) v.findViewById(R.id.social_facebook);
			ImageView socialGPlus = (ImageView) v.findViewById(R.id.social_gplus);
			ImageView socialTwitter = (ImageView) v.findViewById(R.id.social_twitter);

			mUpgradeBtn = (Button) v.findViewById(R.id.upgrade);
			TextView tvDeveloper = (TextView) v.findViewById(R.id.developer);
			
			Button btnContributions = (Button) v.findViewById(R.id.show_contributions);


			// The privacy settings button stays in the layout but is always hidden.
			setupPrivacySetting(v);
			
			btnContributions.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					showContributions();
				}
			});
			
			String developer ="Example Developer";
			// The developer name is substituted into the formatted string resource.
			tvDeveloper.setText(mContext.getResources().getString(R.string.uiAbout_developedBy, developer));

			// Non-breaking spaces pad the version line, and a second line follows after the
			// newline.
			tvVersionName.setText("\u00a0\u00a0 \u00a0 \u00a0 \u00a0 \u00a0 \u00a0 \u00a0 "+"v" + AppHelper.getVersionName(mContext)+"\n\u2728 Release by Sample Packager \u2728" );

			
			// Pro users see no upgrade button. Non-pro users keep it visible, but no click handler
			// is attached here.
			if(App.isPro()) {
				mUpgradeBtn.setVisibility(View.GONE);
			}
			
			socialFacebook.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					IntentHelper.openURL(mContext,"social-one.example/example-vendor");
				}
			});
			
			socialGPlus.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					IntentHelper.openURL(mContext,"social-two.example/example-vendor");
				}
			});
			
			socialTwitter.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					IntentHelper.openURL(mContext,"social-three.example/example-vendor");
				}
			});
			
			btnRate.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					MarketHelper.showProductPage(mContext);
				}
			});
			
			btnContactUs.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// The feedback email uses the vendor address and the current app title, which
					// may differ between pro and free builds.
					FeedbackHelper.showSendEmailView(mContext, App.VENDOR_EMAIL, ProHelper.getAppTitle(mContext));
				}
			});
			
			btnLegalNotices.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					showLegalNotices();
				}
			});
			
		}
		
	
		private void setupPrivacySetting(View v) {
			Button btnPrivacySettings = (Button) v.findViewById(R.id.gdpr);

			btnPrivacySettings.setVisibility(View.GONE);
		}

		/**
		 * Both dialog methods load an HTML file from the app's assets into a titled WebDialog.
		 */
		private void showContributions() {
			String title = ResHelper.getResString(mContext, R.string.uiAbout_action_contributions);
			WebDialog webDialog = new WebDialog(mContext, title,"contributions.html", WebDialog.SRC_TYPE_ASSET);

			
			// A click can arrive after the fragment has detached, so the dialog is only shown
			// while an activity is attached.
			if(getActivity() != null) {
				webDialog.show(getFragmentManager());
			}
		}

		private void showLegalNotices() {
			String title = ResHelper.getResString(mContext, R.string.uiAbout_action_legalNotices);
			WebDialog webDialog = new WebDialog(mContext, title,"licenses.html", WebDialog.SRC_TYPE_ASSET);
			
			if(getActivity() != null) {
				webDialog.show(getFragmentManager());
			}
			
		}
		
		
}
