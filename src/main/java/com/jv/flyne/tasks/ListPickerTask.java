/*
 * Fetches the user's Twitter lists from the API and lets the user pick which ones to load.
 * getListsInfo sends an authorized Volley request and turns the response into id/name entries,
 * sorted by name, for the ListLoadedListener. showListPickerDialog takes names and ids as parallel
 * arrays, where index i of each describes one list. It pre-checks lists already saved in shared
 * preferences and tracks the current choice in two parallel lists. On OK it stores the choice as
 * separator-joined strings and starts LoadingService.
 */
package com.jv.flyne.tasks;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.jv.flyne.R;
import com.jv.flyne.application.FlyneApplication;
import com.jv.flyne.service.LoadingService;
import com.jv.flyne.util.Constants;
import com.jv.flyne.util.Security;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListPickerTask {

	private Context context;
	/**
	 * selectedListNames and selectedListIds are parallel: the name at index i belongs to the id at
	 * index i, and every add or remove touches both.
	 */
	private ArrayList<String> selectedListNames;
	private ArrayList<String> selectedListIds;
	private ListLoadedListener listener;
	
	public ListPickerTask(Context context, ListLoadedListener listener) {
		this.context = context;
		selectedListNames = new ArrayList<String>(); 
		selectedListIds = new ArrayList<String>();
		this.listener = listener;
	}
	
	/**
	 * Requests the user lists from the server
	 * 
	 * Passes the lists, sorted by name, to the listener on completion
	 */
	public void getListsInfo() {
		RequestQueue queue = FlyneApplication.volleyRequestQueue;
		String listsUrl = "https://flyne-api.example/twitter_lists";
		JsonArrayRequest jsArrayRequest = new JsonArrayRequest(listsUrl, createListJSONResponseListener(),
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// On failure only the stack trace is printed; the listener is not called.
						error.printStackTrace();
					}
				}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();
				String signature = Security.getSignature(context);
				headers.put("Authorization", signature);
				return headers;
			}
		};
		// Request is asynchron
		queue.add(jsArrayRequest);
	}
	
	private Response.Listener<JSONArray> createListJSONResponseListener() {

		return new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray response) {
				if (response != null) {
					JSONObject currentObject = null;
					try {
						Map<String,String> listsInfo = new HashMap<String, String>();

						for (int i = 0; i < response.length(); i++) {
							currentObject = response.getJSONObject(i);
							// Keyed by id, so a repeated id keeps the last name seen; a missing id
							// or name makes getString throw, and the catch below then skips the
							// listener.
							listsInfo.put(currentObject.getString("id"), currentObject.getString("name"));
						}

						ArrayList<Map.Entry<String, String>> entries = new ArrayList<Map.Entry<String, String>>(listsInfo.entrySet());

						// String.compareTo is case-sensitive, so "Zed" sorts before "apple".
						Collections.sort(entries, new Comparator<Map.Entry<String, String>>() {
							public int compare(Map.Entry<String, String> lhs, Map.Entry<String, String> rhs) {
								return lhs.getValue().compareTo(rhs.getValue());
							}
						});

						if (listener != null) {
							listener.onListLoaded(entries);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};
	}
	
	/**
	 * Shows a multi select {@link AlertDialog}
	 * 
	 * Saves the user selected lists to shared prefs on pressing OK
	 * 
	 * @param names
	 * @param ids
	 */
	public void showListPickerDialog(final String[] names, final String[] ids) {
		// checkedItems[i] becomes true when names[i] and ids[i] match a saved pair.
		final boolean[] checkedItems = new boolean[names.length];
		
		SharedPreferences prefs = context.getSharedPreferences("prefs",
				Context.MODE_PRIVATE);
		String sharedLists = prefs.getString(Constants.savedListsPref, "");
		String sharedIds = prefs.getString(Constants.savedListsIdsPref, "");
		
		// split takes a regular expression and drops trailing empty strings, so the trailing
		// separator written on OK adds no empty entry.
		final String[] listNamesSplit = sharedLists.split(Constants.SEPARATOR);
		final String[] listIdsSplit = sharedIds.split(Constants.SEPARATOR);
		
		for (int i = 0; i < names.length; i++) {
			for (int j = 0; j < listNamesSplit.length; j++) {
				// A saved entry matches only if name and id agree at the same saved index, so a
				// renamed list starts unchecked.
				if (names[i].equals(listNamesSplit[j]) && ids[i].equals(listIdsSplit[j])) {
					checkedItems[i] = true;
					selectedListNames.add(names[i]);
					selectedListIds.add(ids[i]);
				}
			}
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.pickList);
		builder.setIcon(R.drawable.ic_flyne);
		builder.setCancelable(false);
		
		builder.setMultiChoiceItems(names, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				String name = names[which];
				String id = ids[which];
				if (!isChecked) {
					// The name is dropped at its id's position, so names and ids stay aligned
					// when two lists share a name.
					int index = selectedListIds.indexOf(id);
					selectedListNames.remove(index);
					selectedListIds.remove(index);
				} else {
					// Checking appends at the end, so the saved order is the pre-checked entries
					// followed by later clicks.
					selectedListNames.add(name);
					selectedListIds.add(id);
				}
			}
		});

		// add OK and Cancel buttons
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Write to shared prefs
				if (selectedListNames.isEmpty()) {
					// With nothing selected, OK closes the dialog without changing the saved
					// preferences or starting a load.
					dialog.cancel();
				} else {
					// Save to shared preference
					SharedPreferences.Editor editor = prefs.edit();
					String userLists = "";
					String userListsIds = "";
					// one long string of user's selected lists
					for (String listName : selectedListNames) {
						// Each entry is followed by the separator, e.g. lists A and B give "A" +
						// SEPARATOR + "B" + SEPARATOR.
						userLists += listName + Constants.SEPARATOR;
					}
					for (String listId : selectedListIds) {
						userListsIds += listId + Constants.SEPARATOR;
					}
					editor.putString(Constants.savedListsPref, userLists);
					editor.putString(Constants.savedListsIdsPref, userListsIds);
					// commit writes synchronously, so the preferences are stored before
					// LoadingService starts.
					editor.commit();

					Intent startManual = new Intent(context, LoadingService.class);
					// No forceRefresh extra is set, so the service's Wi-Fi-only check still
					// applies, and articles are not prefetched.
					startManual.putExtra("com.jv.flyne.extra.LoadArticles", false);
					context.startService(startManual);
					dialog.cancel();
				}
			}
		});

		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				// Send broadcast to disable network loading and stop refresh
				// animation in the main activity refresh icon
				Intent broadcastIntent = new Intent("com.jv.flyne.updateUI");
				broadcastIntent.putExtra("com.jv.flyne.extra.NewTweetCount", -1);
				context.sendBroadcast(broadcastIntent);
				dialog.cancel();
			}
		});

		AlertDialog listPickerDialog = builder.create();
		listPickerDialog.show();
	}
	
	public interface ListLoadedListener {
		void onListLoaded(List<Map.Entry<String, String>> lists);
	}
	
}
