/*
 * Runs a two-person chat screen. On resume it reloads the newest cached messages from preferences
 * and starts two repeating CountDownTimers: one polls the server for messages newer than lastMsgId
 * every heartBeat ms, the other fetches the partner's last-seen text once a minute. onPause stops
 * both timers. Messages are kept as string maps in messagesArrayList. updateMessagesInfo derives a
 * parallel messagesInfoArrayList of showDate/showAvatar flags, and MessagesChatAdapter reads that
 * list by position, so the two lists must be rebuilt together whenever messages change.
 * GetMessages appends new messages, MessageAdd posts one and then triggers a poll, and
 * GetEarlierMessages prepends an older page.
 */
package com.velrorel.dandr.messages;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.velrorel.dandr.R;
import com.velrorel.dandr.base.BaseFragment;
import com.velrorel.dandr.base.HttpClient;
import com.velrorel.dandr.base.MainActivity;
import com.velrorel.dandr.base.PrefUtils;
import com.velrorel.dandr.profile.AppTabProfileFragment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppTabMessagesChatFragment extends BaseFragment {
	/**
	 * The list has a header row (the load-earlier button) at list position 0, so adapter index i
	 * is shown at list row i + 1.
	 */
	ListView messagesListView;
	MessagesChatAdapter messagesChatAdapter;
    View headerView;
	Button getEarlierMessagesButton;
	EditText newMessageText;
	Button sendButton;
	View view;
	MainActivity mActivity;
	String userId = "";
	String username = "";
	/**
	 * Id of the newest message held, sent as lastMsgId so each poll asks only for later messages.
	 * It is "0" before anything is loaded and after a delete.
	 */
	String lastMsgId = "0";
	CountDownTimer fetchMessagesTimer;
	CountDownTimer fetchLastSeenTimer;
	/**
	 * Set just before the timer or a send starts a GetMessages poll. Cleared in that poll's
	 * onPostExecute and in onPause, so those two paths never stack polls.
	 */
	boolean isFetching = false;
	/**
	 * Milliseconds between message polls, switched between 3000 and 30000 by GetMessages. A
	 * running timer keeps the interval it was built with, so a change only takes effect after stop
	 * and start.
	 */
	int heartBeat = 3000;
	/**
	 * Number of consecutive polls that returned no messages. Twelve in a row slow polling down;
	 * any non-empty reply resets it to zero.
	 */
	int numOfEmptyResponse = 0;
	/**
	 * Holds the text being sent. MessageAdd copies it from the box on the UI thread so its
	 * background step can read it without touching the view.
	 */
	String messageText = "";
	/**
	 * Timestamp, in seconds, of the message that last showed a date header. updateMessagesInfo
	 * resets it and uses it as its running anchor.
	 */
	int lastTimeStamp = 0;
    /**
     * Own messages never show an avatar, because getView hides the image whenever this is false.
     */
    boolean showMineAvatar = false;
    boolean showSomeoneAvatar = true;
    /**
     * Parallel to messagesArrayList: entry i holds the "showDate" and "showAvatar" flags ("0" or
     * "1") for message i. getView indexes it with the same position.
     */
    public ArrayList<HashMap<String, String>> messagesInfoArrayList = new ArrayList<HashMap<String, String>>();
    ProgressDialog pDialog;
    /**
     * Messages oldest first, each a map with msgId, fromUserId, toUserId, message, recd and
     * timestamp (seconds). The adapter may hold this same list object.
     */
    public ArrayList<HashMap<String, String>> messagesArrayList = new ArrayList<HashMap<String, String>>();

	/**
	 * Rebuilds the screen each time it becomes visible: restores cached messages, points the
	 * adapter at them and restarts polling.
	 */
	public void onResume() {
		super.onResume();
		//----------------------------------------------------------------------
		PrefUtils.saveToPrefs(mActivity,"isChatFragment","1");
		//----------------------------------------------------------------------
		startMessagesTimer();
		startLastSeenTimer();
		//----------------------------------------------------------------------
		messagesArrayList = new ArrayList<HashMap<String, String>>();
		// The cache key pairs the logged user with the partner. Logged user "7" chatting with "12"
		// reads "chatFor7With12", the same key that GetMessages writes and MessageDelete clears.
		String jsonArrayString = PrefUtils.getFromPrefs(mActivity,"chatFor"+ mActivity.st.loggedUserId +"With"+ userId,"");
        // An empty string means nothing is cached, so the list stays empty and lastMsgId keeps its
        // current value.
        if (!jsonArrayString.equals("")) {
            try {
                JSONArray jsonArray = new JSONArray(jsonArrayString);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject c = jsonArray.getJSONObject(i);
                    String msgId = c.getString("msgId");
                    String fromUserId = c.getString("fromUserId");
                    String toUserId = c.getString("toUserId");
                    String message = c.getString("message");
					String recd = c.getString("recd");
                    String timestamp = c.getString("timestamp");
                    //----------------------------------------------------------
					HashMap<String, String> messageHashMap = new HashMap<String, String>();
					messageHashMap.put("msgId", msgId);
					messageHashMap.put("fromUserId", fromUserId);
					messageHashMap.put("toUserId", toUserId);
					messageHashMap.put("message", message);
					messageHashMap.put("recd", recd);
					messageHashMap.put("timestamp", timestamp);
					//----------------------------------------------------------
					this.messagesArrayList.add(messageHashMap);
                }
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        }
		// The adapter is built on messagesArrayList itself, so later clear() calls on the adapter
		// empty that same list object. This is why refreshes copy the messages out first.
		messagesChatAdapter = new MessagesChatAdapter(mActivity, R.layout.chat_listview_item, messagesArrayList);
		messagesListView.setAdapter(messagesChatAdapter);
        // The load-earlier button starts hidden and is shown only for 20 or more cached messages,
        // since a full cache suggests older messages exist on the server.
        this.headerView.findViewById(R.id.button).setVisibility(View.GONE);
        if (messagesArrayList.size() > 0) {
            if (messagesArrayList.size() >= 20) {
                this.headerView.findViewById(R.id.button).setVisibility(View.VISIBLE);
            }
            // Flags must exist for every position before getView runs; drawing happens later on
            // the UI thread, after this call.
            updateMessagesInfo();
            HashMap<String, String> map = messagesArrayList.get(messagesArrayList.size()-1);
            // Resumes polling after the newest cached message, so messages already shown are not
            // fetched again.
            lastMsgId = map.get("msgId");
            scrollMyListViewToBottom();
        }
        //----------------------------------------------------------------------
        getEarlierMessagesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mActivity.st.isNetworkAvailable()) {
                    // Uses the default executor, unlike the pool-executed polls and sends.
                    new GetEarlierMessages().execute();
                }
            }
        });
        //----------------------------------------------------------------------
        sendButton.setEnabled(!newMessageText.getText().toString().equals(""));
        //----------------------------------------------------------------------
        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if ((mActivity.st.isNetworkAvailable())&&(!newMessageText.getText().toString().equals(""))) {
                    // Runs on the thread pool so a send is not queued behind other tasks on the
                    // default executor.
                    new MessageAdd().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
        //----------------------------------------------------------------------
	}
	//==============================================================================
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this flag the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
		// called.
		setHasOptionsMenu(true);
	}
	//==============================================================================
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.messages_chat_fragment_menu, menu);
	}
	//==============================================================================
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
            case R.id.action_options:
                // The popup is anchored to the action bar's own view for the options item, looked
                // up through the activity.
                View menuItemView = mActivity.findViewById(R.id.action_options);
                showPopupMenu(menuItemView);
                handled = true;
                break;
            default:
                // Items other than the options button go to the default handling and its result is
                // returned.
                handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	//==============================================================================
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.app_tab_messages_chat_fragment_layout, container, false);
		mActivity = (MainActivity) getActivity();
		//----------------------------------------------------------------------
		messagesListView = (ListView) view.findViewById(R.id.messagesListView);
		// Padding is given in raw pixels, not dp.
		messagesListView.setPadding(10, 0, 10, 0);
        //----------------------------------------------------------------------
        headerView = mActivity.getLayoutInflater().inflate(R.layout.load_earlier_header, null);
        getEarlierMessagesButton = (Button) headerView.findViewById(R.id.button);
        // Alpha 128 of 255 draws the button background at half opacity.
        getEarlierMessagesButton.getBackground().setAlpha(128);
		sendButton = (Button) view.findViewById(R.id.sendButton);
        // The header must be added before an adapter is set on the list; the first adapter is set
        // in onResume, after this.
        messagesListView.addHeaderView(headerView);
        //----------------------------------------------------------------------
		Bundle args = getArguments();
		if (args != null) {
			// userId names the chat partner and is used in every request and cache key. Without
			// arguments it stays "" and the title is left unchanged.
			userId = args.getString("userId");
			username = args.getString("username");
			mActivity.actionBar.setTitle(username.toUpperCase(Locale.ENGLISH));
		}
		//----------------------------------------------------------------------
		newMessageText = (EditText) view.findViewById(R.id.newMessageText);
        newMessageText.setGravity(mActivity.st.systemDefaultGravity);
        newMessageText.setTypeface(mActivity.st.thinType);
        // Keeps the send button disabled while the box is empty, re-checking on each text change.
        newMessageText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                sendButton.setEnabled(!newMessageText.getText().toString().equals(""));
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void afterTextChanged(Editable s) {}
        });
		//----------------------------------------------------------------------
		return view;
	}
    //==============================================================================
    private void showPopupMenu(View view) {
        // Menu ids 1, 2 and 3 are the values the switch below dispatches on; group 1 and orders 1
        // to 3 fix their display order.
        final PopupMenu popupMenu = new PopupMenu(mActivity, view);
        popupMenu.getMenu().add(1, 1, 1, getString(R.string.deleteConversation));
        popupMenu.getMenu().add(1, 2, 2, getString(R.string.emailConversation));
        popupMenu.getMenu().add(1, 3, 3, getString(R.string.showProfile));
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch(item.getItemId()) {
                    case 1:
                        // Deletes the conversation on the server; MessageDelete then clears the
                        // list, the cache and lastMsgId.
                        new MessageDelete().execute();
						break;
					case 2:
						try {
							// getExternalFilesDir returns null when shared storage is unavailable,
							// and the code then falls back to the external storage root.
							File exportDir = mActivity.getExternalFilesDir(null);
							if (exportDir == null) {
								exportDir = Environment.getExternalStorageDirectory();
							}
							// Replacing the separator keeps a username containing "/" from turning
							// the name into a subdirectory path.
							String fileName = "D and R מותגים Chat: " + username.replace(File.separatorChar, '_') + ".txt";
							File myFile = new File(exportDir, fileName);
							// Removes any earlier export of the same name so the file is written
							// fresh.
							myFile.delete();
							myFile.createNewFile();
							// The export and the email intent happen only if the file now exists.
							if (myFile.exists()) {
								Writer myOutWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(myFile),"UTF-8"));


								// Exports only the messages currently loaded in memory, oldest
								// first.
								for (int i = 0; i < messagesArrayList.size(); i++) {
									HashMap<String, String> map = messagesArrayList.get(i);

									String fromUserId = map.get("fromUserId");
									String message = map.get("message");
									// A message from the logged user is labelled with the own
									// username, anything else with the partner's name.
									String name = (mActivity.st.loggedUserId.equals(fromUserId)) ? mActivity.st.loggedUsername : username;
									// Stored timestamps are in seconds and Date takes
									// milliseconds, so 1500000000 becomes 1500000000000.
									Date timestamp = new Date(Long.parseLong(map.get("timestamp"))*1000L);
									String date = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.ENGLISH).format(timestamp);
									// Each line reads "MM/dd/yyyy HH:mm name: message", ending in
									// a newline.
									myOutWriter.append(date+" "+name+": "+message+"\n");
								}
							    // Flushing and closing before the intent is sent makes sure the
							    // file holds all lines when the email app reads it.
							    myOutWriter.flush();
							    myOutWriter.close();

								Intent emailIntent = new Intent(Intent.ACTION_SEND);
								// The message/rfc822 type limits the chooser to apps that handle
								// email.
								emailIntent.setType("message/rfc822");

								emailIntent.putExtra(Intent.EXTRA_SUBJECT, "D and R מותגים Chat: " + username);
								emailIntent.putExtra(Intent.EXTRA_TEXT, "Chat history is attached as '" + fileName + "' file to this email.");

								// The export is attached as a file URI in EXTRA_STREAM.
								Uri uri = Uri.fromFile(myFile);
								emailIntent.putExtra(Intent.EXTRA_STREAM, uri);

								try {
									// The chooser lets the user pick an email app. If no activity
									// can take the intent, a toast is shown instead.
									startActivity(Intent.createChooser(emailIntent, getString(R.string.emailConversation)));
								} catch (ActivityNotFoundException ex) {
									Toast.makeText(mActivity, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
								}
							}
						} catch (IOException e) {
							// Any failure creating or writing the file is only logged; no email is
							// offered.
							Log.e("///emailConversation///", e.getMessage());
						}
						break;
					case 3:
						// popFragments is called before switching tabs; the profile is then pushed
						// onto whichever tab mCurrentTab names after setCurrentTab(0).
						mActivity.popFragments();

						mActivity.setCurrentTab(0);
						AppTabProfileFragment profileFragment = new AppTabProfileFragment();
						Bundle args = new Bundle();
						// The profile screen receives the chat partner's id.
						args.putString("userId", userId);
						profileFragment.setArguments(args);
						mActivity.pushFragments(mActivity.mCurrentTab, profileFragment, true);
						break;
                }
                // Returns true for every item, so no click falls through to other handlers.
                return true;
            }
        });
        popupMenu.show();
    }
	//==============================================================================
	private void scrollMyListViewToBottom() {
		// Posting defers the scroll until the list has processed the adapter change.
		messagesListView.post(new Runnable() {
			@Override
			public void run() {
				messagesListView.setSelection(messagesChatAdapter.getCount() - 1);
			}
		});
	}
	//==============================================================================
	public void startLastSeenTimer() {
		// A timer is built only when none exists; otherwise the existing one is cancelled and
		// restarted from the beginning.
		if (fetchLastSeenTimer == null) {
			// Long.MAX_VALUE makes the countdown effectively endless, and onTick fires every 60000
			// ms with the first tick right after start. onFinish restarts it in case it ever ends.
			fetchLastSeenTimer = new CountDownTimer(Long.MAX_VALUE, 60000) {
				public void onTick(long millisUntilFinished) {
					// Ticks with no network are skipped and simply wait for the next minute.
					if (mActivity.st.isNetworkAvailable()) {
                        new GetLastSeen().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}
				public void onFinish() {
					start();
				}
			}.start();
		} else {
			fetchLastSeenTimer.cancel();
			fetchLastSeenTimer.start();
		}
	}
	//==============================================================================
	public void stopLastSeenTimer() {
		if (fetchLastSeenTimer != null) {
			fetchLastSeenTimer.cancel();
			// Nulling the field makes the next start build a new timer rather than restart this
			// one.
			fetchLastSeenTimer = null;
		}
	}
	//==============================================================================
	public void startMessagesTimer() {
		// The interval is fixed when the timer is built, so a new heartBeat only applies after
		// stopMessagesTimer has nulled the field.
		if (fetchMessagesTimer == null) {
			fetchMessagesTimer = new CountDownTimer(Long.MAX_VALUE, heartBeat) {
				public void onTick(long millisUntilFinished) {
					// A tick is skipped while a poll is still running, so slow replies never
					// stack.
					if ((mActivity.st.isNetworkAvailable())&&(!isFetching)) {
						isFetching = true;
						new GetMessages().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}
				public void onFinish() {
					start();
				}
			}.start();
		} else {
			// Restarting an existing timer keeps its original interval.
			fetchMessagesTimer.cancel();
			fetchMessagesTimer.start();
		}
	}
	//==============================================================================
	public void stopMessagesTimer() {
		if (fetchMessagesTimer != null) {
			fetchMessagesTimer.cancel();
			// Nulling the field lets startMessagesTimer build a timer with the current heartBeat.
			fetchMessagesTimer = null;
		}
	}
	//==============================================================================
    public void updateMessagesInfo(){
        // A new list is built rather than the old one cleared, and it ends with the same length as
        // messagesArrayList.
        this.messagesInfoArrayList = new ArrayList<HashMap<String, String>>();
        // Each run dates the whole list from its first message.
        lastTimeStamp = 0;
        //------------------------------------------------------------------
        for (int i = 0; i < messagesArrayList.size(); i++) {
            String showDate = "0";
            String showAvatar = "0";
            //--------------------------------------------------------------
            HashMap<String, String> map = messagesArrayList.get(i);
            String fromUserId = map.get("fromUserId");
            //--------------------------------------------------------------
            if (this.messagesArrayList.size() > (i + 1)) {
                HashMap<String, String> nextMap = messagesArrayList.get(i + 1);
                String nextFromUserId = nextMap.get("fromUserId");
                //----------------------------------------------------------
                showAvatar = (fromUserId.equals(nextFromUserId)?"0":"1");
                //----------------------------------------------------------
                if (lastTimeStamp == 0) {
                    showDate = "1";
                    lastTimeStamp = Integer.parseInt(map.get("timestamp"));
                } else {
                    int dt = Integer.parseInt(map.get("timestamp")) - lastTimeStamp;
                    // Differences are taken as absolute values, so out-of-order timestamps also
                    // count as gaps.
                    if (dt < 0) { dt = dt * (-1); }
                    // A gap of 180 seconds or more from the anchor starts a new date group
                    // anchored at this message.
                    if (dt >= 180) {
                        lastTimeStamp = Integer.parseInt(map.get("timestamp"));
                        showDate = "1";
                        showAvatar = (fromUserId.equals(nextFromUserId)?"0":"1");
                    }
                    dt = Integer.parseInt(nextMap.get("timestamp")) - lastTimeStamp;
                    if (dt < 0) { dt = dt * (-1); }
                    // If the next message will start a new date group, this one ends its run and
                    // shows its avatar even when the sender is the same.
                    if (dt >= 180) {
                        showAvatar = "1";
                    }
                }
            } else {
                // The last message always shows its avatar, and shows a date if it is 180 or more
                // seconds from the anchor. With a single message the anchor is 0, so any timestamp
                // of 180 or more shows a date.
                showAvatar = "1";
                //----------------------------------------------------------
                int dt = Integer.parseInt(map.get("timestamp")) - lastTimeStamp;
                if (dt < 0) { dt = dt * (-1); }
                if (dt >= 180) { showDate = "1"; }
            }
            //--------------------------------------------------------------
            HashMap<String, String> messageInfoHashMap = new HashMap<String, String>();
            messageInfoHashMap.put("showDate", showDate);
            messageInfoHashMap.put("showAvatar", showAvatar);
            this.messagesInfoArrayList.add(messageInfoHashMap);
        }
    }
	//==============================================================================
	public String listmap_to_json_string( ArrayList<HashMap<String, String>> list) {
		JSONArray json_arr = new JSONArray();
		for (HashMap<String, String> map : list) {
			JSONObject json_obj = new JSONObject();
			for (Map.Entry<String, String> entry : map.entrySet()){
				String key = entry.getKey();
				Object value = entry.getValue();
				try {
					// An entry that put rejects is logged and skipped, and the rest of the object
					// is kept.
					json_obj.put(key, value);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			json_arr.put(json_obj);
		}
		return json_arr.toString();
	}
	//==============================================================================
	public void onPause() {
		super.onPause();
		//----------------------------------------------------------------------
		PrefUtils.saveToPrefs(mActivity,"isChatFragment","0");
		//----------------------------------------------------------------------
		mActivity.actionBar.setSubtitle(null);
		//----------------------------------------------------------------------
		if (newMessageText != null) {
			// Hides the soft keyboard if the message box exists, using its window token.
			InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(newMessageText.getWindowToken(), 0);
		}
		//----------------------------------------------------------------------
		stopMessagesTimer();
		stopLastSeenTimer();
		//----------------------------------------------------------------------
		isFetching = false;
		//----------------------------------------------------------------------
		new GetNumOfNewMessages().execute();
		//----------------------------------------------------------------------
	}
    //==============================================================================
    public class MessagesChatAdapter extends ArrayAdapter<HashMap<String, String>> {
        ArrayList<HashMap<String, String>> values;
        Context context;
        int layoutResourceId;
        //--------------------------------------------------------------------------
        public MessagesChatAdapter(Context context, int id, ArrayList<HashMap<String, String>> values) {
            super(context, id, values);
            this.context = context;
            // values is the list handed to the ArrayAdapter, so the adapter's clear and addAll
            // change it in place.
            this.values = values;
            this.layoutResourceId = id;
        }
        //--------------------------------------------------------------------------
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Flags come from the fragment's parallel list, so it must hold an entry for every
            // adapter position.
            HashMap<String, String> infoMap = messagesInfoArrayList.get(position);
            String showDate = infoMap.get("showDate");
            String showAvatar = infoMap.get("showAvatar");
            //----------------------------------------------------------------------
            HashMap<String, String> map = values.get(position);
            //----------------------------------------------------------------------
            final String fromUserId = map.get("fromUserId");
            final String message = map.get("message");
            // Seconds are converted to milliseconds for formatting, as in the email export.
            Date timestamp = new Date(Long.parseLong(map.get("timestamp"))*1000L);
            String date = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.ENGLISH).format(timestamp);
            //----------------------------------------------------------------------
            ViewHolder holder = null;
            // New rows are inflated and their child views cached in a ViewHolder; recycled rows
            // reuse the holder from their tag.
            if(convertView == null){
                LayoutInflater inflater = mActivity.getLayoutInflater();
                view = inflater.inflate(this.layoutResourceId, parent, false);
                holder = new ViewHolder();
                holder.rowContainerView = (RelativeLayout) view.findViewById(R.id.rowContainerView);
                holder.containerView = (RelativeLayout) view.findViewById(R.id.containerView);
                holder.dateTextView = (TextView) view.findViewById(R.id.dateTextView);
                holder.messageTextView = (TextView) view.findViewById(R.id.messageTextView);
                holder.imageViewContainer = (RelativeLayout) view.findViewById(R.id.imageViewContainer);
                holder.imageView = (ImageView) view.findViewById(R.id.imageView);
                //------------------------------------------------------------------
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            //--------------------------------------------------------------------------
            String imageUrl = mActivity.st.avatarsPath + fromUserId + ".jpg";
            // resetViewBeforeLoading clears a recycled row's old picture while the new one loads.
            // The corner radius is 40 dp converted to pixels, for example 80 px at density 2.0.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .resetViewBeforeLoading(true)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .displayer(new RoundedBitmapDisplayer((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics())))
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .build();
            // Loads asynchronously into the row's image view, using the memory and disk caches.
            ImageLoader.getInstance().displayImage(imageUrl, holder.imageView, options);
            //----------------------------------------------------------------------
            holder.messageTextView.setText(message);
            holder.messageTextView.setTypeface(mActivity.st.thinType);
            //----------------------------------------------------------------------
            RelativeLayout.LayoutParams dateTextViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            if (showDate.equals("1")) {
                holder.dateTextView.setVisibility(View.VISIBLE);
                // Margins are raw pixels, 5 on each side when the date shows.
                dateTextViewParams.setMargins(5, 5, 5, 5);
                holder.dateTextView.setLayoutParams(dateTextViewParams);
            } else {
                holder.dateTextView.setVisibility(View.GONE);
                dateTextViewParams.setMargins(0, 0, 0, 0);
                holder.dateTextView.setLayoutParams(dateTextViewParams);
                // The height is forced to 0 so a hidden date takes no space even if other layout
                // code still measures it.
                holder.dateTextView.getLayoutParams().height = 0;
            }
            //------------------------------------------------------------------
            holder.imageView.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
            //----------------------------------------------------------------------
            if (fromUserId.equals(mActivity.st.loggedUserId)) {
                // Own messages: with showMineAvatar false the avatar is always hidden and
                // collapsed.
                if (showMineAvatar == false) {
                    holder.imageView.setVisibility(View.GONE);
                    holder.imageView.getLayoutParams().height = 0;
                } else {
                    holder.imageView.setVisibility(View.VISIBLE);
                    // When the flag says no avatar, the image is blanked and collapsed, leaving
                    // the bubble attached to the next one.
                    if (showAvatar.equals("0")) {
                        holder.imageView.setImageResource(android.R.color.transparent);
                        holder.imageView.getLayoutParams().height = 0;
                    }
                }
                //------------------------------------------------------------------
                RelativeLayout.LayoutParams rowContainerViewParams = (RelativeLayout.LayoutParams) holder.rowContainerView.getLayoutParams();
                // addRule with 0 removes a rule. Each side clears the opposite side's rules
                // because a recycled row may have been laid out for the other sender.
                rowContainerViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                rowContainerViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                holder.rowContainerView.setLayoutParams(rowContainerViewParams);
                //------------------------------------------------------------------
                holder.rowContainerView.getLayoutParams().width = mActivity.st.screenWidth - (holder.imageView.getLayoutParams().width * 2);
                //------------------------------------------------------------------
                RelativeLayout.LayoutParams imageViewContainerParams = (RelativeLayout.LayoutParams) holder.imageViewContainer.getLayoutParams();
                imageViewContainerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                imageViewContainerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                imageViewContainerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                // Own avatar sits at the bottom right of the row.
                imageViewContainerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                holder.imageViewContainer.setLayoutParams(imageViewContainerParams);
                //------------------------------------------------------------------
                RelativeLayout.LayoutParams containerViewParams = (RelativeLayout.LayoutParams) holder.containerView.getLayoutParams();
                containerViewParams.addRule(RelativeLayout.RIGHT_OF, 0);
                // The bubble sits to the left of the avatar container.
                containerViewParams.addRule(RelativeLayout.LEFT_OF, R.id.imageViewContainer);
                holder.containerView.setLayoutParams(containerViewParams);
                //------------------------------------------------------------------
                if (showAvatar.equals("0")) {
                    // The "combined" bubble is used mid-run, where the next message continues from
                    // the same sender without an avatar.
                    holder.messageTextView.setBackgroundResource(R.drawable.bubble_blue_combined);
                } else {
                    holder.messageTextView.setBackgroundResource(R.drawable.bubble_blue);
                }
                // White text and links on blue bubbles for own messages.
                holder.messageTextView.setTextColor(Color.parseColor("#FFFFFF"));
                holder.messageTextView.setLinkTextColor(Color.parseColor("#FFFFFF"));
                //------------------------------------------------------------------
                holder.containerView.setGravity(Gravity.RIGHT);
                //------------------------------------------------------------------
            } else {
                // Partner messages: the avatar shows (showSomeoneAvatar is true) unless the flag
                // collapses it.
                if (showSomeoneAvatar == false) {
                    holder.imageView.setVisibility(View.GONE);
                    holder.imageView.getLayoutParams().height = 0;
                } else {
                    holder.imageView.setVisibility(View.VISIBLE);
                    if (showAvatar.equals("0")) {
                        holder.imageView.setImageResource(android.R.color.transparent);
                        holder.imageView.getLayoutParams().height = 0;
                    }
                }
                //------------------------------------------------------------------
                RelativeLayout.LayoutParams rowContainerViewParams = (RelativeLayout.LayoutParams) holder.rowContainerView.getLayoutParams();
                rowContainerViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                rowContainerViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                holder.rowContainerView.setLayoutParams(rowContainerViewParams);
                //------------------------------------------------------------------
                holder.rowContainerView.getLayoutParams().width = mActivity.st.screenWidth - (holder.imageView.getLayoutParams().width * 2);
                //------------------------------------------------------------------
                RelativeLayout.LayoutParams imageViewContainerParams = (RelativeLayout.LayoutParams) holder.imageViewContainer.getLayoutParams();
                imageViewContainerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                imageViewContainerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                imageViewContainerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                // The partner's avatar sits at the top left of the row, the mirror of the
                // own-message layout.
                imageViewContainerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                holder.imageViewContainer.setLayoutParams(imageViewContainerParams);
                //------------------------------------------------------------------
                RelativeLayout.LayoutParams containerViewParams = (RelativeLayout.LayoutParams) holder.containerView.getLayoutParams();
                containerViewParams.addRule(RelativeLayout.LEFT_OF, 0);
                // The bubble sits to the right of the avatar container.
                containerViewParams.addRule(RelativeLayout.RIGHT_OF, R.id.imageViewContainer);
                holder.containerView.setLayoutParams(containerViewParams);
                //------------------------------------------------------------------
                if (showAvatar.equals("0")) {
                    // The same run logic as for own messages, using the gray bubble pair.
                    holder.messageTextView.setBackgroundResource(R.drawable.bubble_gray_combined);
                } else {
                    holder.messageTextView.setBackgroundResource(R.drawable.bubble_gray);
                }
                holder.messageTextView.setTextColor(Color.parseColor("#000000"));
                // Black text with blue links on gray bubbles.
                holder.messageTextView.setLinkTextColor(Color.parseColor("#2EA2FD"));
                //------------------------------------------------------------------
                holder.containerView.setGravity(Gravity.LEFT);
                //------------------------------------------------------------------
            }
            //------------------------------------------------------------------
            holder.dateTextView.setText(date);
            holder.dateTextView.setTypeface(mActivity.st.thinType);
            holder.dateTextView.setGravity(Gravity.CENTER);
            //------------------------------------------------------------------
            return view;
        }
    }
    //==============================================================================
    static class ViewHolder {
        RelativeLayout rowContainerView;
        RelativeLayout containerView;
        TextView dateTextView;
        TextView messageTextView;
        RelativeLayout imageViewContainer;
        ImageView imageView;
    }
    //==============================================================================
    private class MessageDelete extends AsyncTask<Void, Void, Void> {
        //--------------------------------------------------------------------------
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(mActivity);
            pDialog.setMessage(getString(R.string.PleaseWait));
            pDialog.setCancelable(false);
            pDialog.show();
        }
        //--------------------------------------------------------------------------
        protected Void doInBackground(Void... arg0) {
            // The request names the chat partner as tid and carries the auth token.
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("tid",userId));
            nameValuePairs.add(new BasicNameValuePair("authToken",mActivity.st.authToken));
            //----------------------------------------------------------------------
            String url = mActivity.st.serverHost+"/messageDelete.php";
            //----------------------------------------------------------------------
            HttpClient hc = new HttpClient();
            try {
                // The response is ignored and failures are only logged; onPostExecute clears local
                // state either way.
                hc.makeServiceCall(url,HttpClient.POST,nameValuePairs);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            //----------------------------------------------------------------------
            return null;
        }
        //--------------------------------------------------------------------------
        protected void onPostExecute(final Void result) {
            // Only touches views and state if the fragment is still attached.
            if (isAdded()) {
                if (pDialog.isShowing()) {
                    pDialog.dismiss();
                }
                //--------------------------------------------------------------
                mActivity.st.refreshMessages = true;
                //--------------------------------------------------------------
                messagesArrayList = new ArrayList<HashMap<String, String>>();
                updateMessagesInfo();
                lastMsgId = "0";
                // Clearing empties the adapter's own list; the fresh empty messagesArrayList then
                // adds nothing back.
                messagesChatAdapter.clear();
                messagesChatAdapter.addAll(messagesArrayList);
                messagesChatAdapter.notifyDataSetChanged();
				//--------------------------------------------------------------
				new GetMessages().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				//--------------------------------------------------------------
				PrefUtils.saveToPrefs(mActivity,"chatFor"+ mActivity.st.loggedUserId +"With"+ userId,"");
				//--------------------------------------------------------------
            }
        }
    }
    //==============================================================================
    private class GetNumOfNewMessages extends AsyncTask<String, Void, String> {
        //--------------------------------------------------------------------------
        @Override
        protected String doInBackground(String... params) {
            // Delegates the network call to st.getNumOfNewMessages.
            return mActivity.st.getNumOfNewMessages();
        }
        //--------------------------------------------------------------------------
        protected void onPostExecute(final String result) {
            // Updates drawer counter 2 only for a non-null result while logged in.
            if ((result != null)&&(mActivity.st.isLoggedIn)) { mActivity.st.updateDrawerCounterIcon(2,result); }
        }
    }
    //==============================================================================
    // Each sound's player is released once it has played.
    static final MediaPlayer.OnCompletionListener releaseWhenDone = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mp) {
            mp.release();
        }
    };
    //==============================================================================
    private class PlayReceivedMessageSound extends AsyncTask<Void, Void, Void> {
        //--------------------------------------------------------------------------
        protected Void doInBackground(Void... arg0) {
            // create prepares the raw sound on this background thread, start begins playback, and
            // the shared listener releases the player when playback ends.
            MediaPlayer mp = MediaPlayer.create(mActivity,R.raw.receivedmessage);
            mp.setOnCompletionListener(releaseWhenDone);
            mp.start();
            return null;
        }
    }
    //==============================================================================
    private class PlaySentMessageSound extends AsyncTask<Void, Void, Void> {
        //--------------------------------------------------------------------------
        protected Void doInBackground(Void... arg0) {
            // Same as the received sound, with the sent-message resource.
            MediaPlayer mp = MediaPlayer.create(mActivity,R.raw.sentmessage);
            mp.setOnCompletionListener(releaseWhenDone);
            mp.start();
            return null;
        }
    }
    //==============================================================================
	private class GetLastSeen extends AsyncTask<String, Void, String> {
		//--------------------------------------------------------------------------
		@Override
		protected String doInBackground(String... params) {
			// Stays "" if the request throws, so the subtitle is then set to an empty string.
			String rspStr = "";
			//----------------------------------------------------------------------
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("tid",userId));
			nameValuePairs.add(new BasicNameValuePair("lang",mActivity.st.systemLanguage));
			nameValuePairs.add(new BasicNameValuePair("authToken",mActivity.st.authToken));
			//----------------------------------------------------------------------
			String url = mActivity.st.serverHost+"/getUserLastSeen.php";
			HttpClient hc = new HttpClient();
			try {
				rspStr = hc.makeServiceCall(url,HttpClient.POST,nameValuePairs);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			//----------------------------------------------------------------------
			return rspStr;
		}
		//-----------------------------------------------------------------------
		protected void onPostExecute(final String rspStr) {
			// The server's reply text is shown as-is as the action bar subtitle.
			if (isAdded()) { mActivity.actionBar.setSubtitle(rspStr); }
		}
	}
    //==============================================================================
	private class MessageAdd extends AsyncTask<Void, Void, Void> {
		/**
		 * Set only if the request throws; a server-side rejection without an exception is not
		 * detected.
		 */
		boolean failed = false;
		//--------------------------------------------------------------------------
		protected void onPreExecute() {
			super.onPreExecute();
			// Copies the text and clears the box on the UI thread before the background step; the
			// cleared box also disables the send button.
			messageText = newMessageText.getText().toString();
			newMessageText.setText("");
			sendButton.setEnabled(false);
			// The sent sound plays as soon as sending starts, before the outcome is known.
			new PlaySentMessageSound().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		//--------------------------------------------------------------------------
		protected Void doInBackground(Void... arg0) {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
            nameValuePairs.add(new BasicNameValuePair("to",userId));
            nameValuePairs.add(new BasicNameValuePair("message",messageText));
            nameValuePairs.add(new BasicNameValuePair("authToken", mActivity.st.authToken));
            //----------------------------------------------------------------------
            String url = mActivity.st.serverHost+"/messageAdd.php";
            //----------------------------------------------------------------------
            HttpClient hc = new HttpClient();
            try {
                // Only an exception counts as failure; the response body is ignored.
                hc.makeServiceCall(url,HttpClient.POST,nameValuePairs);
            } catch (Exception e1) {
                e1.printStackTrace();
                failed = true;
            }
            //----------------------------------------------------------------------
            return null;
        }
        //--------------------------------------------------------------------------
		protected void onPostExecute(final Void result) {
			if (isAdded()) {
				// A message that could not be sent goes back into the box, to be sent again.
				if (failed) { newMessageText.setText(messageText); }
				// Cleared once the outcome is handled, whether the text went back into the box or
				// not.
				messageText = "";
				// Polls at once if no poll is running; otherwise the running poll or the next tick
				// will pick the message up.
				if ((mActivity.st.isNetworkAvailable())&&(!isFetching)) {
					isFetching = true;
					new GetMessages().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); // automatically refresh the ListView
				}
			}
		}
	}
    //==============================================================================
    private class GetEarlierMessages extends AsyncTask<String, Void, String> {
        //--------------------------------------------------------------------------
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        //--------------------------------------------------------------------------
        @Override
        protected String doInBackground(String... params) {
            // Stays null when no messages are loaded, and onPostExecute then does nothing.
            String jsonStr = null;
            if (messagesArrayList.size() > 0) {
                HashMap<String, String> map = messagesArrayList.get(0);
                // The oldest loaded message's id is sent as firstMsgId in place of lastMsgId.
                String firstMsgId = map.get("msgId");
                //------------------------------------------------------------------
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
                nameValuePairs.add(new BasicNameValuePair("lang", mActivity.st.systemLanguage));
                nameValuePairs.add(new BasicNameValuePair("firstMsgId", firstMsgId));
                nameValuePairs.add(new BasicNameValuePair("tid", userId));
                nameValuePairs.add(new BasicNameValuePair("authToken", mActivity.st.authToken));
                //------------------------------------------------------------------
                String url = mActivity.st.serverHost+"/getMessages.php";
                //------------------------------------------------------------------
                HttpClient hc = new HttpClient();
                try {
                    jsonStr = hc.makeServiceCall(url,HttpClient.POST,nameValuePairs);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            //----------------------------------------------------------------------
            return jsonStr;
        }
        //--------------------------------------------------------------------------
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);
            // A null reply, from an empty list or a failed request, changes nothing.
            if (isAdded() && result != null) {
                try {
                    JSONObject jsonObj = new JSONObject(result);
                    JSONArray messages = jsonObj.getJSONArray("messages");
                    ArrayList<HashMap<String, String>> tmpMessagesArrayList = new ArrayList<HashMap<String, String>>();
                    //----------------------------------------------------------
                    for (int i = 0; i < messages.length(); i++) {
                        JSONObject c = messages.getJSONObject(i);
                        //-------------------------------------------------
                        String msgId = c.getString("msgId");
                        String fromUserId = c.getString("fromUserId");
                        String toUserId = c.getString("toUserId");
                        String message = c.getString("message");
                        String recd = c.getString("recd");
                        String timestamp = c.getString("timestamp");
                        //-------------------------------------------------
                        HashMap<String, String> messageHashMap = new HashMap<String, String>();
                        messageHashMap.put("msgId", msgId);
                        messageHashMap.put("fromUserId", fromUserId);
                        messageHashMap.put("toUserId", toUserId);
                        messageHashMap.put("message", message);
                        messageHashMap.put("recd", recd);
                        messageHashMap.put("timestamp", timestamp);
                        tmpMessagesArrayList.add(messageHashMap);
                    }
                    //----------------------------------------------------------
                    for (int i = 0; i < messagesArrayList.size(); i++) {
                        HashMap<String, String> messageHashMap = messagesArrayList.get(i);
                        tmpMessagesArrayList.add(messageHashMap);
                    }
                    //----------------------------------------------------------
                    messagesArrayList = tmpMessagesArrayList;
                    //----------------------------------------------------------
                    if (messages.length() > 0) { updateMessagesInfo(); }
                    //----------------------------------------------------------
					lastTimeStamp = 0;
                    //----------------------------------------------------------
                    ArrayList<HashMap<String, String>> messagesArrayListTmp = new ArrayList<HashMap<String, String>>();
                    messagesArrayListTmp.addAll(messagesArrayList);
					messagesChatAdapter.clear();
					messagesChatAdapter.addAll(messagesArrayListTmp);
					messagesChatAdapter.notifyDataSetChanged();
                    //----------------------------------------------------------
					messagesListView.setAdapter(messagesChatAdapter);
					// With the header at row 0, setSelection(n) shows the last of the n prepended
					// messages. For n = 20 that is list row 20, adapter index 19, just above the
					// messages seen before.
					messagesListView.setSelection(messages.length());
                    //----------------------------------------------------------
                    if (messages.length() >= 20) {
                        headerView.findViewById(R.id.button).setVisibility(View.VISIBLE);
                    } else {
                        headerView.findViewById(R.id.button).setVisibility(View.GONE);
                    }
                //----------------------------------------------------------
                } catch (final JSONException e) {
                    e.printStackTrace();
                }
            }
            //--------------------------------------------------------------
        }
    }
    //==============================================================================
    private class GetMessages extends AsyncTask<String, Void, String> {
        //--------------------------------------------------------------------------
        @Override
        protected void onPreExecute() {
			super.onPreExecute();
        }
        //--------------------------------------------------------------------------
        @Override
        protected String doInBackground(String... params) {
            // Asks for messages after lastMsgId in the partner's chat.
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
            nameValuePairs.add(new BasicNameValuePair("lang", mActivity.st.systemLanguage));
            nameValuePairs.add(new BasicNameValuePair("lastMsgId", lastMsgId));
            nameValuePairs.add(new BasicNameValuePair("tid", userId));
            nameValuePairs.add(new BasicNameValuePair("authToken", mActivity.st.authToken));
            //----------------------------------------------------------------------
            String url = mActivity.st.serverHost+"/getMessages.php";
            //----------------------------------------------------------------------
            HttpClient hc = new HttpClient();
            // Stays null if the request throws, which onPostExecute skips.
            String jsonStr = null;
            try {
                jsonStr = hc.makeServiceCall(url,HttpClient.POST,nameValuePairs);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            //--------------------------------------------------------------
            return jsonStr;
        }
		//--------------------------------------------------------------------------
		protected void onPostExecute(final String result) {
			if (isAdded()) {
				if (result != null) {
					try {
						JSONObject jsonObj = new JSONObject(result);
						JSONArray messages = jsonObj.getJSONArray("messages");
						//------------------------------------------------------
						if (messages.length() > 0) { numOfEmptyResponse = 0; } else { numOfEmptyResponse = numOfEmptyResponse + 1; }
						//------------------------------------------------------
						for (int i = 0; i < messages.length(); i++) {
							JSONObject c = messages.getJSONObject(i);
							//------------------------------------------
							String msgId = c.getString("msgId");
							String fromUserId = c.getString("fromUserId");
							String toUserId = c.getString("toUserId");
							String message = c.getString("message");
							String recd = c.getString("recd");
							String timestamp = c.getString("timestamp");
							//------------------------------------------
							HashMap<String, String> messageHashMap = new HashMap<String, String>();
							messageHashMap.put("msgId", msgId);
							messageHashMap.put("fromUserId", fromUserId);
							messageHashMap.put("toUserId", toUserId);
							messageHashMap.put("message", message);
							messageHashMap.put("recd", recd);
							messageHashMap.put("timestamp", timestamp);
							//------------------------------------------
							messagesArrayList.add(messageHashMap);
							//------------------------------------------
							lastMsgId = msgId;
							//------------------------------------------
							if (!fromUserId.equals(mActivity.st.loggedUserId)) {
                                new PlayReceivedMessageSound().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
						}
						//------------------------------------------------------
						updateMessagesInfo();
						//------------------------------------------------------
						ArrayList<HashMap<String, String>> tmpArrayList = new ArrayList<HashMap<String, String>>();
						int start = 0;
						// Only the newest 20 are cached. With 35 messages, start is 15 and indices
						// 15 to 34 are saved.
						if (messagesArrayList.size() > 20) { start = messagesArrayList.size()-20; }
						for (int i = start; i < messagesArrayList.size(); i++) {
							HashMap<String, String> map = messagesArrayList.get(i);
							tmpArrayList.add(map);
						}
						// Serialises the slice into the format onResume parses.
						JSONArray jsArray = new JSONArray(listmap_to_json_string(tmpArrayList));
						//-------------------------------------------------------
						PrefUtils.saveToPrefs(mActivity,"chatFor"+ mActivity.st.loggedUserId +"With"+ userId,jsArray.toString());
						//------------------------------------------------------
						// A smaller batch hides the button only when it is the whole list (a first
						// load). A later poll says nothing of earlier messages and leaves it as is.
						if (messages.length() >= 20) {
							headerView.findViewById(R.id.button).setVisibility(View.VISIBLE);
						} else if (messages.length() == messagesArrayList.size()) {
							headerView.findViewById(R.id.button).setVisibility(View.GONE);
						}
						//------------------------------------------------------
						if (messages.length() > 0) {
							ArrayList<HashMap<String, String>> messagesArrayListTmp = new ArrayList<HashMap<String, String>>();
							messagesArrayListTmp.addAll(messagesArrayList);
							messagesChatAdapter.clear();
							messagesChatAdapter.addAll(messagesArrayListTmp);
							messagesChatAdapter.notifyDataSetChanged();
							//------------------------------------------
							scrollMyListViewToBottom();
						}
						//------------------------------------------------------
						if ((numOfEmptyResponse >= 12)&&(heartBeat < 30000)) {
							heartBeat = 30000;
							//--------------------------------------
							stopMessagesTimer();
							stopLastSeenTimer();
							//--------------------------------------
							startMessagesTimer();
							startLastSeenTimer();
						} else if ((numOfEmptyResponse < 12)&&(heartBeat > 3000)) {
							heartBeat = 3000;
							//--------------------------------------
							stopMessagesTimer();
							stopLastSeenTimer();
							//--------------------------------------
							startMessagesTimer();
							startLastSeenTimer();
						}
					} catch (final JSONException e) {
						e.printStackTrace();
					}
				}
				//--------------------------------------------------------------
				isFetching = false;
			}
		}
	}
    //==============================================================================
}
