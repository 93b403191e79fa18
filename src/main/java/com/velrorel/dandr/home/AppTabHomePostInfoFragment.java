/*
 * Shows one post with its images, price, counts and comments, and lets a logged-in user like,
 * comment on and share it. Data comes from the per-post caches in mActivity.st, keyed by post id.
 * onCreateView draws from those caches when it can. Otherwise it starts GetPostInfo, which
 * rewrites the caches from the server and then calls setPostInfo to rebuild the screen. Swipe
 * refresh, a like (PostLike) and a sent comment (CommentAdd) each end in another GetPostInfo run.
 */
package com.velrorel.dandr.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.velrorel.dandr.R;
import com.velrorel.dandr.base.BaseFragment;
import com.velrorel.dandr.base.HttpClient;
import com.velrorel.dandr.base.MainActivity;
import com.velrorel.dandr.profile.AppTabProfileFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppTabHomePostInfoFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
	
	/**
	 * Set in onCreateView. Its st object holds the caches, server settings, fonts and alignment
	 * constants used throughout.
	 */
	MainActivity mActivity;
	/**
	 * Root of the inflated layout; setPostInfo finds every widget it fills inside this view.
	 */
	View view;
	
	/**
	 * Created by setPostInfo only for a logged-in user; PostLike swaps its icon after the server
	 * answers.
	 */
	ImageButton likeBtn;
	/**
	 * Like likeBtn, exists only after setPostInfo ran for a logged-in user; CommentAdd reads and
	 * clears it, and onPause uses it to hide the keyboard.
	 */
	EditText newCommentText;
	
	/**
	 * Set from arguments in onCreateView, then overwritten by setPostInfo from the post map; every
	 * request and cache lookup is keyed by it.
	 */
	String postId;
	String title;
	String descr;
	String numOfComments;
	String numOfLikes;
	String posted;
	String price;
	/**
	 * These copies of the post map are compared as strings: isLiked and sale against "1", price
	 * against "0".
	 */
	String isLiked;
	String sale;
	
	/**
	 * Null means nothing to draw; setPostInfo then leaves the screen as it is.
	 */
	HashMap<String, String> postHashMap;
	/**
	 * Replaced by the cached list in setPostInfo and by a new list in GetPostInfo, so the initial
	 * empty list is only a placeholder.
	 */
	public ArrayList<HashMap<String, String>> commentsArrayList = new ArrayList<HashMap<String, String>>();
	
	/**
	 * Snapshot of the comment box, taken on the UI thread before CommentAdd's background work
	 * reads it; put back into the box if sending fails.
	 */
	String commentText = "";
	
	/**
	 * Holds the first image's file name, and only while still empty, so later redraws keep the
	 * first one found; shareItem builds its download URL from it.
	 */
	String imageFileName = "";
	
	SwipeRefreshLayout swipeLayout;

	/**
	 * Runs on the thread pool executor so the reload is not queued behind other tasks on
	 * AsyncTask's default serial executor.
	 */
	@Override
	public void onRefresh() {
		new GetPostInfo().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setHasOptionsMenu(false);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		view = inflater.inflate(R.layout.app_tab_home_postinfo_fragment_layout, container, false);
		
        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
		        android.R.color.holo_green_light,
		        android.R.color.holo_orange_light,
		        android.R.color.holo_red_light);
        
		mActivity = (MainActivity) getActivity();
		
		Bundle args = getArguments();
		if (args != null) {
            postId = args.getString("postId");
        }
		
		// Used only while refreshPosts is clear; a set flag forces a server load even when the
		// post is cached.
		postHashMap = mActivity.st.postsHashMap.get(postId);//get post data from cache if possible
		
		if (postHashMap!=null && !mActivity.st.refreshPosts ) {
			setPostInfo();
			return view;
		}
		else {
			//refresh info from server
			mActivity.st.refreshPosts = false;
			new GetPostInfo().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		
		return view;
	}
	
	/**
	 * Rebuilds the whole screen from postHashMap and the media and comment caches for the same
	 * post id. Each dynamic container is emptied first, so repeated calls after refreshes do not
	 * stack duplicate views. It is called from onCreateView on a cache hit and from GetPostInfo
	 * after every response.
	 */
	public void setPostInfo() {
		
		if (postHashMap!=null) {
					
			postId = postHashMap.get("postId");
			title = postHashMap.get("title");
			mActivity.actionBar.setTitle(title);
			descr = postHashMap.get("descr");
			numOfComments = postHashMap.get("numOfComments");
			numOfLikes = postHashMap.get("numOfLikes");
			posted = postHashMap.get("posted");
			price = postHashMap.get("price");
			isLiked = postHashMap.get("isLiked");
			sale = postHashMap.get("sale");
			
			TextView postedTextView = (TextView) view.findViewById(R.id.postedTextView);
			postedTextView.setGravity(mActivity.st.systemDefaultGravity);
			postedTextView.setText(posted);
			postedTextView.setTypeface(mActivity.st.thinType);
			
			ViewGroup postImageViewContainer = (ViewGroup) view.findViewById(R.id.postImageViewContainer);
			postImageViewContainer.removeAllViews();
			
			// The media list must already be cached for this post id, as GetPostInfo stores it
			// alongside the post map.
			ArrayList<HashMap<String, String>> mediaArrayList = mActivity.st.mediaHashMap.get(postId);
			
			
			RelativeLayout.LayoutParams imParams;
			
			View child;
			ImageView imageView;
			
			// Counts every media entry (1, 2, 3...) and becomes the id of each image view, so the
			// next image can be placed BELOW it; non-image entries still advance the count.
			int mediaId = 0;
			
			for (HashMap<String, String> mediaHashMap : mediaArrayList) {

				mediaId++;
				
				String type = mediaHashMap.get("type");
				String dominantColor = mediaHashMap.get("dominantColor");
				// Only entries of type "image" produce a view; other types are skipped.
				if (type.equals("image")) {
					
					String fileName = mediaHashMap.get("fileName");
					if (imageFileName.equals("")) {
						imageFileName = fileName;
					}

					imParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					imParams.setMargins(0, 10, 0, 0);
					child = null;
					// Leaves child pointing at the last view added so far, or null when the
					// container is empty. Example: after images with ids 1 and 2, the third image
					// gets BELOW 2.
					for (int i = 0; i < postImageViewContainer.getChildCount(); i++) {
					    child = postImageViewContainer.getChildAt(i);
					}
					if (child!=null) {
						imParams.addRule(RelativeLayout.BELOW, child.getId());//which means that the current childView will be under the previous one that we created
					}
					imageView =  new ImageView(mActivity);
					// The dominant color fills the square until the real image arrives.
					imageView.setBackgroundColor(Color.parseColor(dominantColor));
					imageView.setId(mediaId);
					imageView.setLayoutParams(imParams);
					// Width and minimum height both equal the screen width, giving a square;
					// CENTER_CROP fills it without distortion.
					imageView.getLayoutParams().width = mActivity.st.screenWidth;
					imageView.setMinimumHeight(mActivity.st.screenWidth);//square
					imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					postImageViewContainer.addView(imageView);
					
					String url = mActivity.st.mediaPath+fileName;
					ImageLoader imageLoader = ImageLoader.getInstance();
					// Default loader options; the image loads asynchronously into the view.
					imageLoader.displayImage(url, imageView);
				}
				
			}
			
			if (sale.equals("1")) {
				// Added without a BELOW rule, so it sits at the container's top with a 40 pixel
				// margin, over the first image, spanning half the screen width.
				TextView saleTextView = new TextView(mActivity);
				RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				p.setMargins(0, 40, 0, 0);
				saleTextView.setLayoutParams(p);
				saleTextView.getLayoutParams().width = mActivity.st.screenWidth/2;
				saleTextView.setTextSize(24);
				saleTextView.setGravity(Gravity.CENTER);
				saleTextView.setText(getString(R.string.sale));
				saleTextView.setTypeface(mActivity.st.thinType);
				saleTextView.setTextColor(Color.parseColor("#FFFFFF"));
				saleTextView.setBackgroundColor(Color.parseColor("#CCC30207"));
				postImageViewContainer.addView(saleTextView);
			}
			
			TextView titleTextView = (TextView) view.findViewById(R.id.titleTextView);
			titleTextView.setGravity(mActivity.st.systemDefaultGravity);
			titleTextView.setText(title);
			titleTextView.setTypeface(mActivity.st.thinType);
			
			TextView priceTextView = (TextView) view.findViewById(R.id.priceTextView);
			priceTextView.setGravity(mActivity.st.systemDefaultGravity);
			// A price of "0" is shown as empty text.
			if (price.equals("0")) {
				priceTextView.setText("");
			}
			else {
				priceTextView.setText(price);
			}
			priceTextView.setTypeface(mActivity.st.normalType);
			
			TextView descrTextView = (TextView) view.findViewById(R.id.descrTextView);
			descrTextView.setGravity(mActivity.st.systemDefaultGravity);
			descrTextView.setText(descr);
			descrTextView.setTypeface(mActivity.st.thinType);
			
			TextView commentsAndLikesTextView = (TextView) view.findViewById(R.id.commentsAndLikesTextView);
			commentsAndLikesTextView.setGravity(mActivity.st.systemDefaultGravity);
			// Example: numOfComments "3" and numOfLikes "5" give "3 <comments>     5 <likes>",
			// using the localized strings.
			commentsAndLikesTextView.setText(numOfComments+" "+getString(R.string.comments)+"     "+numOfLikes+" "+getString(R.string.likes));
			commentsAndLikesTextView.setTypeface(mActivity.st.normalType);
			
			// Like, comment, share and the comment box exist only for a logged-in user, so likeBtn
			// and newCommentText stay null otherwise.
			if (mActivity.st.isLoggedIn) {
				
				ViewGroup postButtonsView = (ViewGroup) view.findViewById(R.id.postButtonsView);
				postButtonsView.removeAllViews();
				
				likeBtn = new ImageButton(mActivity);
				// The comment button is placed RIGHT_OF id 1 and the share button RIGHT_OF id 2,
				// so these two ids must stay in step with those rules.
				likeBtn.setId(1);
				Drawable icon;
				if (isLiked.equals("1")) {
					icon = mActivity.getResources().getDrawable(R.drawable.ic_favorite_red_36dp);
				}
				else {
					icon = mActivity.getResources().getDrawable(R.drawable.ic_favorite_outline_black_36dp);
				}
				likeBtn.setImageDrawable(icon);
				likeBtn.setBackgroundColor(Color.TRANSPARENT);
				likeBtn.setLayoutParams(new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT,  RelativeLayout.LayoutParams.WRAP_CONTENT));
				RelativeLayout.LayoutParams likeBtnParams = (RelativeLayout.LayoutParams) likeBtn.getLayoutParams();
				likeBtnParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				likeBtn.setLayoutParams(likeBtnParams);
				likeBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Offline clicks do nothing. execute() uses AsyncTask's serial executor,
						// unlike the other tasks here.
						if (mActivity.st.isNetworkAvailable()) {
							new PostLike().execute();
				     	}
					}
				});
				postButtonsView.addView(likeBtn);
				
				ImageButton commentBtn = new ImageButton(mActivity);
				commentBtn.setId(2);
				icon = mActivity.getResources().getDrawable(R.drawable.ic_comment_outline_black_36dp);
				commentBtn.setImageDrawable(icon);
				commentBtn.setBackgroundColor(Color.TRANSPARENT);
				commentBtn.setLayoutParams(new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT,  RelativeLayout.LayoutParams.WRAP_CONTENT));
				RelativeLayout.LayoutParams commentBtnParams = (RelativeLayout.LayoutParams) commentBtn.getLayoutParams();
				commentBtnParams.addRule(RelativeLayout.RIGHT_OF, 1);
				commentBtnParams.setMargins(10, 0, 0, 0);
				commentBtn.setLayoutParams(commentBtnParams);
				commentBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// newCommentText is assigned further down in this same block, before any
						// click can arrive.
						newCommentText.requestFocus();
					}
				});
				postButtonsView.addView(commentBtn);
				
				ImageButton shareBtn = new ImageButton(mActivity);
				icon = mActivity.getResources().getDrawable(R.drawable.ic_share_black_36dp);
				shareBtn.setImageDrawable(icon);
				shareBtn.setBackgroundColor(Color.TRANSPARENT);
				shareBtn.setLayoutParams(new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT,  RelativeLayout.LayoutParams.WRAP_CONTENT));
				RelativeLayout.LayoutParams shareBtnParams = (RelativeLayout.LayoutParams) shareBtn.getLayoutParams();
				shareBtnParams.addRule(RelativeLayout.RIGHT_OF, 2);
				shareBtnParams.setMargins(10, 0, 0, 0);
				shareBtn.setLayoutParams(shareBtnParams);
				shareBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {//share the image and some texts
						shareItem();
					}
				});
				postButtonsView.addView(shareBtn);
				
				ViewGroup newCommentView = (ViewGroup) view.findViewById(R.id.newCommentView);
				newCommentView.removeAllViews();
				View newCommentLayoutView = LayoutInflater.from(mActivity).inflate(R.layout.new_comment_layout, null);
				
				imageView = (ImageView) newCommentLayoutView.findViewById(R.id.imageView);
				
				// Avatars are fetched as <avatarsPath><userId>.jpg.
				String url = mActivity.st.avatarsPath+mActivity.st.loggedUserId+".jpg";
				DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.displayer(new RoundedBitmapDisplayer((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics())))
				.imageScaleType(ImageScaleType.EXACTLY)
				.build();
				ImageLoader imageLoader = ImageLoader.getInstance();
				imageLoader.displayImage(url, imageView, options);
				
				ViewGroup imageViewContainer = (ViewGroup) newCommentLayoutView.findViewById(R.id.imageViewContainer);
				RelativeLayout.LayoutParams imageViewContainerParams = (RelativeLayout.LayoutParams) imageViewContainer.getLayoutParams();
				// systemDefaultAlignParent and systemDefaultAlignOf are rule constants chosen by
				// st, so the avatar and the text box swap sides to follow the system layout
				// direction.
				imageViewContainerParams.addRule(mActivity.st.systemDefaultAlignParent);
				imageViewContainer.setLayoutParams(imageViewContainerParams);
				
				ViewGroup newCommentTextContainer = (ViewGroup) newCommentLayoutView.findViewById(R.id.newCommentTextContainer);
				RelativeLayout.LayoutParams newCommentTextContainerParams = (RelativeLayout.LayoutParams) newCommentTextContainer.getLayoutParams();
				newCommentTextContainerParams.addRule(mActivity.st.systemDefaultAlignOf, R.id.imageViewContainer);
				newCommentTextContainer.setLayoutParams(newCommentTextContainerParams);
				
				newCommentText = (EditText) newCommentLayoutView.findViewById(R.id.newCommentText);
				newCommentText.setGravity(mActivity.st.systemDefaultGravity);
				newCommentText.setTypeface(mActivity.st.thinType);
				
				newCommentText.setImeOptions(EditorInfo.IME_ACTION_DONE);
				newCommentText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				   @Override
				   public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				     boolean handled = false;
				     if (actionId == EditorInfo.IME_ACTION_DONE) {
				    	// Offline, the text stays in the box and nothing is sent.
				    	if (mActivity.st.isNetworkAvailable()) {
				    		new CommentAdd().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				    	}
				        handled = true;
				     }
				     return handled;
				   }
				});
				
				newCommentView.addView(newCommentLayoutView);
			}
			
			ViewGroup commentsView = (ViewGroup) view.findViewById(R.id.commentsView);
			
			// Shares the cached list object rather than copying it.
			commentsArrayList = mActivity.st.commentsHashMap.get(postId);
			commentsView.removeAllViews();
			for (HashMap<String, String> commentHashMap : commentsArrayList) {
				
				String commentId = commentHashMap.get("commentId");
				String commentUserId = commentHashMap.get("commentUserId");
				String commentUsername = commentHashMap.get("commentUsername");
				String comment = commentHashMap.get("comment");
				String date = commentHashMap.get("date");
				
				// The container is passed in before the new view is added, so createCommentView
				// can place it below the current last comment.
				commentsView.addView(createCommentView(commentsView, commentId, commentUserId, commentUsername, comment, date));
				
			}
			
		}
		
	}
	
	/**
	 * loadImageSync returns only once the bitmap is available, from cache or by download. The
	 * image is then saved as a JPEG file so it can be attached to a send intent together with the
	 * title and description.
	 */
	private void shareItem() {
	    
        String url = mActivity.st.mediaPath+imageFileName;
        ImageLoader imageLoader = ImageLoader.getInstance();
        Bitmap b = imageLoader.loadImageSync(url);
        // Without the image (not loaded and its download failed) there is nothing to share.
        if (b == null) {
            return;
        }
        
        File sdImageMainDirectory = null;
        try {
            // mkdirs returns false when the folder already exists; that result is ignored and the
            // write goes ahead.
            File root = new File(Environment.getExternalStorageDirectory()
                    + File.separator + "Brand Gallery" + File.separator);
            root.mkdirs();
            // A millisecond timestamp in the name keeps each shared copy a separate file.
            String fname = "img_"+System.currentTimeMillis() + ".jpg";
            sdImageMainDirectory = new File(root, fname);
            Uri outputFileUri = Uri.fromFile(sdImageMainDirectory);
            FileOutputStream out = new FileOutputStream(sdImageMainDirectory);
            b.compress(Bitmap.CompressFormat.JPEG, 95, out);
            // The stream is closed before the intent is built, so the receiving app reads a
            // complete file.
            out.close();
            
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, outputFileUri);
            // Title and description on separate lines, followed by a fixed site address.
            shareIntent.putExtra(Intent.EXTRA_TEXT, title+"\n"+descr+"\nhttp://brand-gallery.example/");
            shareIntent.setType("image/jpeg");
            // A chooser lets the user pick the receiving app each time.
            startActivity(Intent.createChooser(shareIntent,getResources().getText(R.string.ShareItem)));
        } catch (IOException e) {
            e.printStackTrace();
        }
	}

	/**
	 * The clicked view's tag holds the user id set in createCommentView; it is passed to a new
	 * profile fragment pushed onto the current tab's stack.
	 */
	public void showUserProfileView(View view) {
	    
	    AppTabProfileFragment profileFragment = new AppTabProfileFragment();
	    Bundle args = new Bundle();
        String userId = view.getTag().toString();
	    args.putString("userId", userId);
	    profileFragment.setArguments(args);
	    mActivity.pushFragments(mActivity.mCurrentTab, profileFragment, true);
	}

    /**
     * Builds one comment row but does not add it; the caller adds it to commentsView. Inflating
     * without a parent drops the XML root's layout params. The first row therefore gets the
     * container's default params from addView, and later rows get WRAP_CONTENT params with a BELOW
     * rule.
     */
    public View createCommentView(ViewGroup commentsView, String commentId, String userId, String username, String comment, String date) {
		
		View commentView = LayoutInflater.from(mActivity).inflate(R.layout.comment_layout, null);
		
		ViewGroup imageViewContainer = (ViewGroup) commentView.findViewById(R.id.imageViewContainer);
		RelativeLayout.LayoutParams imageViewContainerParams = (RelativeLayout.LayoutParams) imageViewContainer.getLayoutParams();
		imageViewContainerParams.addRule(mActivity.st.systemDefaultAlignParent);
		imageViewContainer.setLayoutParams(imageViewContainerParams);
		
		ViewGroup commentContainer = (ViewGroup) commentView.findViewById(R.id.commentContainer);
		RelativeLayout.LayoutParams commentContainerParams = (RelativeLayout.LayoutParams) commentContainer.getLayoutParams();
		commentContainerParams.addRule(mActivity.st.systemDefaultAlignOf, R.id.imageViewContainer);
		commentContainer.setLayoutParams(commentContainerParams);
		
		// The numeric comment id becomes the view id that the next row's BELOW rule points at.
		// Example: rows 17 then 23 make row 23 sit BELOW 17.
		commentView.setId(Integer.parseInt(commentId));
		
		ImageView imageView = (ImageView) commentView.findViewById(R.id.imageView);
        // Both the avatar and the username carry the user id as their tag, so either opens the
        // same profile.
        imageView.setTag(userId);
        imageView.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            showUserProfileView(v);
	        }
	    });
		
		String url = mActivity.st.avatarsPath+userId+".jpg";
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.displayer(new RoundedBitmapDisplayer((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics())))
		.imageScaleType(ImageScaleType.EXACTLY)
		.build();
		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.displayImage(url, imageView, options);
		
		TextView usernameTextView = (TextView) commentView.findViewById(R.id.usernameTextView);
		usernameTextView.setGravity(mActivity.st.systemDefaultGravity);
		usernameTextView.setTypeface(mActivity.st.normalType);
		usernameTextView.setText(username);
        usernameTextView.setTag(userId);
		usernameTextView.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            showUserProfileView(v);
	        }
	    });
		
		TextView commentTextView = (TextView) commentView.findViewById(R.id.commentTextView);
		commentTextView.setGravity(mActivity.st.systemDefaultGravity);
		commentTextView.setText(comment);
		commentTextView.setTypeface(mActivity.st.thinType);
		
		TextView dateTextView = (TextView) commentView.findViewById(R.id.dateTextView);
		dateTextView.setGravity(mActivity.st.systemDefaultGravity);
		dateTextView.setText(date);
		dateTextView.setTypeface(mActivity.st.thinType);
		
		View child = null;
		// Leaves child as the last row already in the container, or null for the first comment.
		for (int i = 0; i < commentsView.getChildCount(); i++) {
		    child = commentsView.getChildAt(i);
		}
		if (child!=null) {
			RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT); 
			p.addRule(RelativeLayout.BELOW, child.getId());//which means that the current childView will be under the previous one that we created
			commentView.setLayoutParams(p);
		}
		
		return commentView;
	}
    
    @Override
    public void onPause() {
        super.onPause();
        if (swipeLayout!=null) {
        	// Stops the spinner so it is not left running while the fragment is paused.
        	swipeLayout.setRefreshing(false);
            swipeLayout.destroyDrawingCache();
            swipeLayout.clearAnimation();
        }
        if (newCommentText!=null) {
            //hide the keyboard if it is visible
    		InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
    		// A no-op if the keyboard is already hidden.
    		imm.hideSoftInputFromWindow(newCommentText.getWindowToken(), 0);
        }
    }
	
	//sends the new comment to the server
	private class CommentAdd extends AsyncTask<Void, Void, Void> {

		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
		 * write visible on the UI thread.
		 */
		boolean failed = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Read and cleared on the UI thread, since the EditText must not be touched from
			// doInBackground.
			commentText = newCommentText.getText().toString();
			newCommentText.setText("");
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("comment", commentText));
			nameValuePairs.add(new BasicNameValuePair("postId", postId));
			nameValuePairs.add(new BasicNameValuePair("authToken", mActivity.st.authToken));
			
			String url = mActivity.st.serverHost+"/commentAdd.php";
			HttpClient hc = new HttpClient();
			try {
				// A failure is logged and noted. onPostExecute then puts the comment back instead of
				// reloading the post.
				hc.makeServiceCall(url, HttpClient.POST, nameValuePairs);
			} catch (Exception e1) {
				e1.printStackTrace();
				failed = true;
			}
			
			return null;
			
		}

		@Override
		protected void onPostExecute(Void result) {
			// Skips all UI work if the fragment was detached while the request ran.
			if (AppTabHomePostInfoFragment.this.isAdded()) {
				// A reload rebuilds the comment box, so it would empty the comment put back.
				if (failed) {
					newCommentText.setText(commentText);
				}
				else {
					new GetPostInfo().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		}
		
	}
	
	//toggles the like of the post on the server
	private class PostLike extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... arg0) {
			
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("postId",String.valueOf(postId)));
			nameValuePairs.add(new BasicNameValuePair("authToken", mActivity.st.authToken));
			
			String url = mActivity.st.serverHost+"/postLike.php";
			HttpClient hc = new HttpClient();
			String response = null;
			try {
				// On failure the response stays null.
				response = hc.makeServiceCall(url, HttpClient.POST, nameValuePairs);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			
			return response;
			
		}

		@Override
		protected void onPostExecute(String result) {
			if (AppTabHomePostInfoFragment.this.isAdded()) {
				
				Drawable icon = null;
				// Any other result, including null, leaves icon null and clears the button image.
				// The reload then rebuilds the button from isLiked when the user is logged in.
				if ("add".equals(result)) {
					icon = mActivity.getResources().getDrawable(R.drawable.ic_favorite_red_36dp);
				}
				else if ("remove".equals(result)) {
					icon = mActivity.getResources().getDrawable(R.drawable.ic_favorite_outline_black_36dp);
				}
				
				likeBtn.setImageDrawable(icon);
				
				new GetPostInfo().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
		
	}
	
	//loads the post, its media and comments from the server
	private class GetPostInfo extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
			
			// Queued with post so the spinner is set after the swipe layout has been attached and
			// laid out.
			swipeLayout.post(new Runnable() {
	            @Override
	            public void run() {
	                swipeLayout.setRefreshing(true);
	            }
	        });
			
		}

		@Override
		protected String doInBackground(String... arg0) {
			
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("postId",postId));
			nameValuePairs.add(new BasicNameValuePair("authToken", mActivity.st.authToken));
			// Language is sent so the server can choose localized text.
			nameValuePairs.add(new BasicNameValuePair("lang", mActivity.st.systemLanguage));
			
			String url = mActivity.st.serverHost+"/getPosts.php";
			HttpClient hc = new HttpClient();
			String jsonStr = null;
			try {
				jsonStr = hc.makeServiceCall(url, HttpClient.POST, nameValuePairs);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			
			return jsonStr;
			
		}

		@Override
		protected void onPostExecute(String result) {//after we get the response

			if (AppTabHomePostInfoFragment.this.isAdded()) {
				// A null result (request failed) keeps postHashMap as it was, so setPostInfo
				// redraws the previous data.
				if (result!=null) {
					
					// A new map, so the cache entry for this post is replaced instead of changed
					// in place.
					postHashMap = new HashMap<String, String>();
					
					try {
						
						JSONObject jsonObj = new JSONObject(result);
						
						JSONArray posts = jsonObj.getJSONArray("posts");
						
						if (posts.length() > 0) {
							
							for (int i = 0; i < posts.length(); i++) {
		
								JSONObject postObj = posts.getJSONObject(i);
								
								// These locals shadow the fragment fields of the same names; the
								// fields change only when setPostInfo copies them from the map.
								String postId = postObj.getString("postId");
								String title = postObj.getString("title");
								String descr = postObj.getString("descr");
								String numOfComments = postObj.getString("numOfComments");
								String numOfLikes = postObj.getString("numOfLikes");
								String posted = postObj.getString("posted");
								String price = postObj.getString("price");
								String isLiked = postObj.getString("isLiked");
								String sale = postObj.getString("sale");
								
								postHashMap.put("postId", postId);
								postHashMap.put("title", title);
								postHashMap.put("descr", descr);
								postHashMap.put("numOfComments", numOfComments);
								postHashMap.put("numOfLikes", numOfLikes);
								postHashMap.put("posted", posted);
								postHashMap.put("price", price);
								postHashMap.put("isLiked", isLiked);
								postHashMap.put("sale", sale);
								
								// The map is cached before the media and comments are parsed, so a
								// JSON error further on leaves it stored.
								mActivity.st.postsHashMap.put(postId, postHashMap);
								
								ArrayList<HashMap<String, String>> mediaArrayList = new ArrayList<HashMap<String, String>>();
								
								JSONArray media = postObj.getJSONArray("media");
								
								for (int m = 0; m < media.length(); m++) {
			
									JSONObject mediaObj = media.getJSONObject(m);
									
									String type = mediaObj.getString("type");
									String fileName = mediaObj.getString("fileName");
									String dominantColor = mediaObj.getString("dominantColor");
									
									HashMap<String, String> mediaHashMap = new HashMap<String, String>();
									mediaHashMap.put("type", type);
									mediaHashMap.put("fileName", fileName);
									mediaHashMap.put("dominantColor", dominantColor);
									
									mediaArrayList.add(mediaHashMap);
								}
								
								mActivity.st.mediaHashMap.put(postId, mediaArrayList);
								
								// Reassigns the fragment's list field, which is then stored as the
								// cached comment list.
								commentsArrayList = new ArrayList<HashMap<String, String>>();
								
								JSONArray comments = postObj.getJSONArray("comments");
								
								for (int c = 0; c < comments.length(); c++) {
			
									JSONObject commentObj = comments.getJSONObject(c);
									
									String commentId = commentObj.getString("commentId");
									String commentUserId = commentObj.getString("commentUserId");
									String commentUsername = commentObj.getString("commentUsername");
									String comment = commentObj.getString("comment");
									String date = commentObj.getString("date");
									
									HashMap<String, String> commentHashMap = new HashMap<String, String>();
									commentHashMap.put("commentId", commentId);
									commentHashMap.put("commentUserId", commentUserId);
									commentHashMap.put("commentUsername", commentUsername);
									commentHashMap.put("comment", comment);
									commentHashMap.put("date", date);
									
									commentsArrayList.add(commentHashMap);
									
								}
								//in case a new comment was added - refresh comments hashmap
								mActivity.st.commentsHashMap.put(postId, commentsArrayList);
								
							}
							
						}
						else {
							//the post was deleted, return to previous fragment, delete the post from the hashmaps and set the refreshPosts flag
							//so get latest posts data
							mActivity.st.commentsHashMap.remove(postId);
							// Here postId is the fragment field, since no local shadows it in this
							// branch.
							mActivity.st.postsHashMap.remove(postId);
							mActivity.st.refreshPosts = true;
							
							postHashMap = null;
							// Leaves this screen; the setPostInfo call below draws nothing because
							// postHashMap is null.
							mActivity.popFragments();
						}
						
					} catch (JSONException e) {
						// On a parse error, any maps already filled before the error remain in the
						// caches. The screen keeps what it shows, as setPostInfo then draws nothing.
						e.printStackTrace();
						postHashMap = null;
					}
					
				}
				
				// Runs after every response, including a failed request or a deleted post, to
				// rebuild the screen from the current state.
				setPostInfo();
				
				// Stops the spinner started in onPreExecute; a detached fragment skips this along
				// with everything else.
				swipeLayout.setRefreshing(false);
			}
			
		}
		
	}
	
}
