/*
 * Holds process-wide app state in one lazily created instance: login details, server paths, lists
 * filled from replies, the drawer list with its adapter and header, screen size and fonts.
 * Creating it initialises the shared ImageLoader with memory and unlimited disk caching, and reads
 * the display size and two asset fonts. The other methods post to the server through HttpClient,
 * refresh drawer rows and the drawer header, check connectivity and clear login state on logout,
 * all working on these shared fields.
 */
package com.velrorel.dandr.base;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.velrorel.dandr.R;
import com.velrorel.dandr.adapters.DrawerListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Singleton {
	public ArrayList<HashMap<String,String>> categoriesArrayList = new ArrayList<HashMap<String,String>>();
	public ArrayList<HashMap<String,String>> moreinfosectionsArrayList = new ArrayList<HashMap<String,String>>();
	public HashMap<String,HashMap<String,String>> usersHashMap = new HashMap<String,HashMap<String,String>>();
	public HashMap<String,HashMap<String,String>> postsHashMap = new HashMap<String,HashMap<String,String>>();
	public HashMap<String,ArrayList<HashMap<String,String>>> commentsHashMap = new HashMap<String,ArrayList<HashMap<String,String>>>();
	public HashMap<String,ArrayList<HashMap<String,String>>> mediaHashMap = new HashMap<String,ArrayList<HashMap<String,String>>>();

	/**
	 * Rows shown by mDrawerListAdapter, each keyed "title", "image" and "counter". The adapter and
	 * header are not set here and must be assigned before updateDrawerCounterIcon or
	 * updateDrawerHeader is called.
	 */
	public ArrayList<HashMap<String,String>> mDrawerListArray = new ArrayList<HashMap<String,String>>();
	public DrawerListAdapter mDrawerListAdapter;
	public View mDrawerListHeader;
	
	private static Singleton mInstance = null;
	/**
	 * Holds the application context passed in by getInstance, used for system services, assets and
	 * toasts.
	 */
	private Context mContext;
	
	public int systemDefaultAlignOf;
	public int systemDefaultAlignParent;
	public int systemDefaultGravity;
	
	public int systemOtherAlignOf;
	public int systemOtherAlignParent;
	public int systemOtherGravity;

	public String systemLanguage;
	public String SENDER_ID;
	public String useThisId;
	public boolean refreshMessages;
	public boolean refreshPosts;
	public boolean refreshSales;
	public boolean refreshProfile;
	

	public String serverHost = "http://api.shop.example";
	public boolean isLoggedIn;
	public String authToken;
	public String loggedUserId;
	public String loggedFullName;
	public String loggedEmail;
	public String loggedUsername;
	/**
	 * Set to "0" or "1"; DrawerListAdapter hides one drawer entry for each of these values, and
	 * logout resets it to "".
	 */
	public String loggedIsRepresentative;
	public String deviceToken;
	public String deviceType;
	public String appVersion;
	public String mediaPath;
	public String avatarsPath;
	public int numOfPostsPerRow;
	public String notificationsWebViewContent;
	
	/**
	 * Size of the default display in pixels, read once when the instance is created.
	 */
	public int screenWidth;
	public int screenHeight;
	

	
	public Typeface thinType;
	public Typeface normalType;



	
	/**
	 * Reached only through getInstance, so its ImageLoader init and font loading run once per
	 * process.
	 */
	private Singleton(Context context) {
		mContext = context;
		SENDER_ID="YOUR_GCM_SENDER_ID";
		useThisId="0";
		refreshMessages = false;
		refreshPosts = false;
		refreshSales = false;
		refreshProfile = false;
		
		isLoggedIn = false;
		authToken = "";
		loggedUserId = "";
		loggedFullName = "";
		loggedEmail = "";
		loggedUsername = "";
		loggedIsRepresentative = "";
		deviceToken = "";
		deviceType = "Android";
		appVersion = "0";
		mediaPath = "";
		avatarsPath = "";
		numOfPostsPerRow = 2;
		notificationsWebViewContent = "";
		

		categoriesArrayList = new ArrayList<>();
		moreinfosectionsArrayList = new ArrayList<>();

		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
			.resetViewBeforeLoading(true)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.build();

		// The disk cache lives in the app's cache directory with no size limit, and cached images
		// reset the view before loading.
		File cacheDir = StorageUtils.getCacheDirectory(context);

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(mContext.getApplicationContext())
				.defaultDisplayImageOptions(defaultOptions)
				.diskCache(new UnlimitedDiscCache(cacheDir))
				.build();

		ImageLoader.getInstance().init(config);
		
		WindowManager mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display mDisplay = mWindowManager.getDefaultDisplay();
		
		Point size = new Point();
		mDisplay.getSize(size);
		
		screenWidth = size.x;
		screenHeight = size.y;

		
		thinType = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto-Light.ttf");
		normalType = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto-Regular.ttf");
		

	}
	
	/**
	 * Creates the instance on first call, keeping the application context so no Activity is held;
	 * the context argument of later calls is ignored.
	 */
	public static Singleton getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new Singleton(context.getApplicationContext());
		}
		return mInstance;
	}
	
	/**
	 * Requests categories for systemLanguage and blocks until makeServiceCall returns. If the call
	 * throws, jsonStr stays null and the list is left untouched.
	 */
	public void getCategories() {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
        nameValuePairs.add(new BasicNameValuePair("lang", systemLanguage));
        
        String url = serverHost + "/getCategories.php";
        
        HttpClient hc = new HttpClient();
        String jsonStr = null;
        try {
            jsonStr = hc.makeServiceCall(url, HttpClient.POST, nameValuePairs);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        if (jsonStr != null) {
        	// filled apart, so that a malformed reply leaves the list as it was
        	ArrayList<HashMap<String,String>> newCategories = new ArrayList<>();
            try {
                JSONObject jsonObj = new JSONObject(jsonStr);
 
                // Getting JSON Array node
                JSONArray categories = jsonObj.getJSONArray("categories");
                for (int i = 0; i < categories.length(); i++) {
                    JSONObject c = categories.getJSONObject(i);
                     
                    String catId        = c.getString("catId");
                    String catTitle     = c.getString("catTitle");
                    String catDescr     = c.getString("catDescr");
                    String catImageName = c.getString("catImageName");
 
                    // tmp hash map for single category
                    HashMap<String, String> category = new HashMap<String, String>();
                     
                    category.put("catId", catId);
                    category.put("catTitle", catTitle);
                    category.put("catDescr", catDescr);
                    category.put("catImageName", catImageName);

                    // adding category to categories array
                    newCategories.add(category);
                }
                // Swapped in only after every entry has parsed, so a reply missing any of the four
                // keys throws JSONException and keeps the old list. For example,
                // {"categories":[{"catId":"3","catTitle":"A","catDescr":"B","catImageName":"c"}]}
                // yields a list of one map.
                categoriesArrayList = newCategories;
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        
	}
	

	/**
	 * Returns the raw reply text as the count, "0" only when makeServiceCall throws; a null reply
	 * returned without throwing comes back as null.
	 */
	public String getNumOfNewMessages() {
		String ret = "0";
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
        nameValuePairs.add(new BasicNameValuePair("authToken", authToken));
        
        String url = serverHost + "/getNumOfNewMessages.php";
        
        HttpClient hc = new HttpClient();
        String jsonStr = null;
        try {
            jsonStr = hc.makeServiceCall(url, HttpClient.POST, nameValuePairs);
            ret = jsonStr;
        } catch (Exception e1) {
            e1.printStackTrace();
        }

		return ret; 
	}
	

	/**
	 * Follows the same return rules as getNumOfNewMessages, against the notifications endpoint.
	 */
	public String getNumOfNewNotifications() {
		String ret = "0";
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
        nameValuePairs.add(new BasicNameValuePair("authToken", authToken));
        
        String url = serverHost + "/getNumOfNewNotifications.php";
        
        HttpClient hc = new HttpClient();
        String jsonStr = null;
        try {
            jsonStr = hc.makeServiceCall(url, HttpClient.POST, nameValuePairs);
            ret = jsonStr;
        } catch (Exception e1) {
            e1.printStackTrace();
        }

		return ret; 
	}

	/**
	 * An index at or past the list size is ignored: with 5 rows, i = 5 does nothing.
	 * notifyDataSetChanged re-runs getView, where an empty counter hides the badge.
	 */
	public void updateDrawerCounterIcon(int i, String counter) {
        if(mDrawerListArray.size() > i) {
	        HashMap<String, String> drawerListItem = mDrawerListArray.get(i);
	        drawerListItem.put("counter", counter);
	        mDrawerListArray.set(i, drawerListItem);
	        mDrawerListAdapter.notifyDataSetChanged();
        }
	}
	
	
	/**
	 * The avatar URL is avatarsPath, then the user id, then ".jpg"; id "42" gives avatarsPath +
	 * "42.jpg". The 50 dp corner radius becomes 100 px on a density-2.0 screen.
	 */
	public void updateDrawerHeader(Activity mActivity) {
		final ImageView imageView = (ImageView) mDrawerListHeader.findViewById(R.id.imageView);

		String url = avatarsPath + loggedUserId + ".jpg";
		DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.displayer(new RoundedBitmapDisplayer((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, mActivity.getResources().getDisplayMetrics())))
			.imageScaleType(ImageScaleType.EXACTLY)
			.build();
		ImageLoader.getInstance().displayImage(url, imageView, options);

		TextView fullNameTextView = (TextView) mDrawerListHeader.findViewById(R.id.fullNameTextView);
		fullNameTextView.setTypeface(thinType);
		fullNameTextView.setText(loggedFullName);


	}


	/**
	 * Reports true only for an active network that is connected; otherwise it queues a long toast
	 * on the main looper and returns false.
	 */
	public boolean isNetworkAvailable() {
		boolean connectionAvailable = false;
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
			connectionAvailable = true;
		}
		
		if(!connectionAvailable) {
			// shown on the main thread, as callers may run on an AsyncTask's thread
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					Toast.makeText(mContext, mContext.getString(R.string.noInternetConnection), Toast.LENGTH_LONG).show();
				}
			});
		}
		
		return connectionAvailable;
	}

	/**
	 * Clears both the saved prefs and the in-memory fields, so neither copy keeps the old login.
	 * The activity is then recreated so its screens are rebuilt with the cleared values.
	 */
	public void globalLogout(Activity mActivity) {
		isLoggedIn = false;
		
		PrefUtils.saveToPrefs(mActivity, "loggedUserId", "");
		PrefUtils.saveToPrefs(mActivity, "loggedFullName", ""); 
		PrefUtils.saveToPrefs(mActivity, "loggedEmail", ""); 
		PrefUtils.saveToPrefs(mActivity, "loggedUsername", ""); 
		PrefUtils.saveToPrefs(mActivity, "loggedIsRepresentative", ""); 
		PrefUtils.saveToPrefs(mActivity, "authToken", ""); 
		PrefUtils.saveToPrefs(mActivity, "deviceToken", ""); 

		authToken = "";
		loggedUserId = "";
		loggedFullName = "";
		loggedEmail = "";
		loggedUsername = "";
		loggedIsRepresentative = "";
		deviceToken = "";

		
		mActivity.recreate();

	}
	
}
