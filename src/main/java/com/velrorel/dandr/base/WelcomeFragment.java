/*
 * Shows the welcome screen, with a greeting, two text lines, and sign-up and login buttons that
 * each push their fragment onto the activity's current tab. The first time this instance builds
 * its view, the texts fade in at staggered start offsets. showAnimation then turns false, so later
 * rebuilds of the view show the texts at once. Fonts and gravity come from the activity's st
 * field.
 */
package com.velrorel.dandr.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.TextView;

import com.velrorel.dandr.R;
import com.velrorel.dandr.login.AppTabLoginFragment;
import com.velrorel.dandr.signup.AppTabSignUpFragment;

public class WelcomeFragment extends BaseFragment {
	View view;
	MainActivity mActivity;
	/**
	 * True only until the first onCreateView finishes.
	 */
	boolean showAnimation = true;
	
	@Override
	public void onCreate(Bundle saved) {
	    super.onCreate(saved);
        setHasOptionsMenu(false);
	    
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
	        ViewGroup container, Bundle savedInstanceState) {
	    view = inflater.inflate(R.layout.welcome_fragment_layout, container, false);
		// The host must be MainActivity, and its action bar title is reset on each view creation.
		mActivity = (MainActivity)getActivity();
	    mActivity.actionBar.setTitle(getString(R.string.app_name));
		
		
	    TextView helloTextView = (TextView) view.findViewById(R.id.helloTextView);
	    helloTextView.setTypeface(mActivity.st.thinType);
	    helloTextView.setGravity(mActivity.st.systemDefaultGravity);
	    // The greeting fades in from 500 ms to 1000 ms after the view starts.
	    if(showAnimation) {
		    Animation helloTextViewFadeInAnimation = new AlphaAnimation(0, 1);
		    helloTextViewFadeInAnimation.setStartOffset(500);
		    helloTextViewFadeInAnimation.setDuration(500);
		    helloTextView.startAnimation(helloTextViewFadeInAnimation);
	    }
	    
	    TextView welcomeTextView1 = (TextView) view.findViewById(R.id.welcomeTextView1);
	    welcomeTextView1.setTypeface(mActivity.st.thinType);
	    welcomeTextView1.setGravity(mActivity.st.systemDefaultGravity);
	    if(showAnimation) {
		    Animation welcomeTextView1FadeInAnimation = new AlphaAnimation(0, 1);
		    // Both welcome lines share a 1000 ms offset, so they fade in together from 1000 ms to
		    // 1500 ms, after the greeting.
		    welcomeTextView1FadeInAnimation.setStartOffset(1000);
		    welcomeTextView1FadeInAnimation.setDuration(500);
		    welcomeTextView1.startAnimation(welcomeTextView1FadeInAnimation);
	    }
	    
	    TextView welcomeTextView2 = (TextView) view.findViewById(R.id.welcomeTextView2);
	    welcomeTextView2.setTypeface(mActivity.st.thinType);
	    welcomeTextView2.setGravity(mActivity.st.systemDefaultGravity);
	    if(showAnimation) {
		    Animation welcomeTextView2FadeInAnimation = new AlphaAnimation(0, 1);
		    welcomeTextView2FadeInAnimation.setStartOffset(1000);
		    welcomeTextView2FadeInAnimation.setDuration(500);
		    welcomeTextView2.startAnimation(welcomeTextView2FadeInAnimation);
	    }
	    
		 Button signUpButton = (Button) view.findViewById(R.id.signUpButton);
		 signUpButton.setTypeface(mActivity.st.thinType);
		 // An alpha of 255 draws the button background fully opaque.
		 signUpButton.getBackground().setAlpha(255);
		 signUpButton.setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View view) {
				 AppTabSignUpFragment signUpFragment = new AppTabSignUpFragment();
				 // mCurrentTab is read at click time, so the fragment goes onto whichever tab is
				 // current then.
				 mActivity.pushFragments(mActivity.mCurrentTab, signUpFragment, true);
			 }
		 });

		 Button loginButton = (Button) view.findViewById(R.id.loginButton);
		 loginButton.setTypeface(mActivity.st.thinType);
		 loginButton.getBackground().setAlpha(255);
		 loginButton.setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View view) {
				 AppTabLoginFragment loginFragment = new AppTabLoginFragment();
				 mActivity.pushFragments(mActivity.mCurrentTab, loginFragment, true);
			 }
		 });

		 // Cleared only after all three animations have been started, so every later view creation
		 // skips them.
		 showAnimation = false;		 

	    
		return view;

	}
}
