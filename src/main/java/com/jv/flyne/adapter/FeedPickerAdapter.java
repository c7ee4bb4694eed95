/*
 * Backs an expandable list where the user ticks which feeds to follow, in three groups in fixed
 * order: popular feeds, Twitter lists and Feedly categories. initData reads the saved selections
 * from the "prefs" SharedPreferences and builds each group's rows as key/value entries, with the
 * key as an id and the value as a display name. For connected services it also starts background
 * loads, which later replace their group's rows in place and call notifyDataSetChanged.
 * getChildView binds a checkbox to each row; its listener edits the in-memory selection lists and
 * sets a changed flag, and writePrefs must be called afterwards to save them. Rows whose ids start
 * with "-" are loading placeholders and cannot be ticked.
 */
package com.jv.flyne.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.jv.flyne.R;
import com.jv.flyne.common.ViewHolder;
import com.jv.flyne.data.FeedlyHelper;
import com.jv.flyne.data.TwitterHelper;
import com.jv.flyne.util.Constants;
import com.jv.flyne.util.NetworkUtils;
import com.jv.flyne.util.TypeFaces;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FeedPickerAdapter extends BaseExpandableListAdapter {

    /**
     * Group positions in mainList. initData adds the groups in the order popular (0), Twitter (1),
     * Feedly (2), and the async loaders replace groups at these indexes, so the add order and
     * these values must stay in step.
     */
    public final static int TWITTER_GROUP = 1;
    public final static int FEEDLY_GROUP = 2;
    private final static String POPULAR_FEEDS = "Popular Feeds";
    private final static String TWITTER_FEEDS = "Twitter";
    private final static String FEEDLY_FEEDS = "Feedly";

    /**
     * Set by any checkbox toggle and read by writePrefs. Nothing in this class clears it, so once
     * it is true every later writePrefs call rewrites all four prefs.
     */
    private boolean valuesChanged = false;


    private LayoutInflater inflater;
    private List<GroupHolder> mainList;
    private SharedPreferences prefs;
    /**
     * Popular and Twitter selections share this pair. Names and ids are parallel lists, with entry
     * i of one matching entry i of the other, and both the checkbox listener and writePrefs rely
     * on that alignment.
     */
    private ArrayList<String> selectedListNames;
    private ArrayList<String> selectedListIds;
    /**
     * Feedly selections, kept as the same kind of parallel name/id pair but saved under their own
     * pref keys.
     */
    private ArrayList<String> feedlySelectedListNames;
    private ArrayList<String> feedlySelectedListIds;
    private Context context;


    /**
     * initialPopularList may be null or empty. In that case popular feeds come from the copy saved
     * by an earlier call, or a single loading row if none was saved.
     */
    public FeedPickerAdapter(Context context, List<Map.Entry<String, String>> initialPopularList) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        initData(initialPopularList);
    }

    /**
     * Rebuilds all state from scratch. Selections are reloaded from prefs, so toggles not yet
     * saved by writePrefs are lost, and each connected service starts a fresh load.
     */
    public void initData(List<Map.Entry<String, String>> initialPopularList)
    {
        mainList = new ArrayList<GroupHolder>();

        selectedListNames = new ArrayList<String>();
        selectedListIds = new ArrayList<String>();
        feedlySelectedListNames = new ArrayList<String>();
        feedlySelectedListIds = new ArrayList<String>();
        // Prefs hold entries each followed by SEPARATOR, for example "A" + SEP + "B" + SEP. split
        // drops the trailing empty piece and gives two entries, but an empty pref gives one ""
        // entry, which is skipped. split also treats SEPARATOR as a regex.
        String[] currentListNames = prefs.getString(Constants.savedListsPref, "").split(Constants.SEPARATOR);
        String[] currentListIds = prefs.getString(Constants.savedListsIdsPref, "").split(Constants.SEPARATOR);

        String[] feedlyCurrentListNames = prefs
                .getString(Constants.feedly_savedListsPref, "").split(Constants.SEPARATOR);
        String[] feedlyCurrentListIds = prefs
                .getString(Constants.feedly_savedListsIdsPref, "").split(Constants.SEPARATOR);

        try {
            for (String id : currentListIds) {
                if (!id.isEmpty()) selectedListIds.add(id);
            }
            for (String name : currentListNames) {
                if (!name.isEmpty()) selectedListNames.add(name);
            }
            for(String id : feedlyCurrentListIds)
            {
                if (!id.isEmpty()) feedlySelectedListIds.add(id);
            }
            for(String name : feedlyCurrentListNames)
            {
                if (!name.isEmpty()) feedlySelectedListNames.add(name);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        ArrayList<Map.Entry<String, String>> twitterList;
        // Connected users get a Timeline row, a loading row and a background fetch. Others get one
        // login row, whose checkbox getChildView hides.
        if (TwitterHelper.isConnectedUser(prefs))
            twitterList = makeTwitterList(null);
        else
            twitterList = makeTwitterLoginList();

        ArrayList<Map.Entry<String, String>> feedlyList;
        if (FeedlyHelper.isConnectedUser(prefs)) {
            feedlyList = makeFeedlyList(null);
        }
        else
        {
            feedlyList = makeFeedlyLoginList();
        }

        ArrayList<Map.Entry<String, String>> popularList;
        if (initialPopularList != null && initialPopularList.size() > 0) {
            // The caller's list becomes the group's children, so it must be an ArrayList for this
            // cast to succeed. It is also saved in the trailing-separator format: entries
            // (7,"News") and (9,"Tech") store ids "7"+SEP+"9"+SEP, so a later call without a list
            // can rebuild it through makeServerList.
            popularList = (ArrayList<Map.Entry<String, String>>) initialPopularList;
            String popularListsIdsTEMP = "";
            String popularListsNamesTEMP = "";
            // Opens the same "prefs" file the constructor opened, so prefs still refers to the
            // same store.
            prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            for (Map.Entry<String, String> entry : initialPopularList) {
                popularListsIdsTEMP += (entry.getKey() + Constants.SEPARATOR);
                popularListsNamesTEMP += (entry.getValue() + Constants.SEPARATOR);
            }
            prefs.edit().putString(Constants.popularListIds, popularListsIdsTEMP).commit();
            prefs.edit().putString(Constants.popularListNames, popularListsNamesTEMP).commit();
        } else {
            popularList = makeServerList(null);
        }

        // This add order fixes group positions 0, 1 and 2, which the constants and getGroupView
        // depend on.
        mainList.add(new GroupHolder(POPULAR_FEEDS, popularList));
        mainList.add(new GroupHolder(TWITTER_FEEDS, twitterList));
        mainList.add(new GroupHolder(FEEDLY_FEEDS, feedlyList));
    }

    /**
     * Copies loadedData when it is given. With null it rebuilds from the saved popular prefs,
     * pairing ids and names by position and keeping an entry only when both pieces at that index
     * exist and are non-empty. For example, ids "a"+SEP+"b"+SEP with names "x"+SEP split to [a,b]
     * and [x], which gives only (a,x). If either pref is empty, the list holds a single loading
     * row.
     */
    private ArrayList<Map.Entry<String, String>> makeServerList(ArrayList<Map.Entry<String, String>> loadedData) {
        ArrayList<Map.Entry<String, String>> serverList = new ArrayList<Map.Entry<String, String>>();
        if (loadedData != null) {
            serverList.addAll(loadedData);
        } else {
            final String allListNamesTemp = prefs.getString(Constants.popularListNames, "");
            final String allListIdsTemp = prefs.getString(Constants.popularListIds, "");
            if (!TextUtils.isEmpty(allListIdsTemp) && !TextUtils.isEmpty(allListNamesTemp)) {
                final String[] allListNames = allListNamesTemp.split(Constants.SEPARATOR);
                final String[] allListIds = allListIdsTemp.split(Constants.SEPARATOR);
                for (int i = 0; i < allListIds.length; i++) {
                    // Copied into a final local so that each anonymous entry captures its own
                    // position rather than the changing loop variable.
                    final int index = i;
                    if (index < allListNames.length && !TextUtils.isEmpty(allListIds[index]) && !TextUtils.isEmpty(allListNames[index])) {
                        // Entries are read-only in effect: setValue ignores its argument and
                        // returns null.
                        Map.Entry<String, String> storedEntry = new Map.Entry<String, String>() {
                            @Override
                            public String getKey() {
                                return allListIds[index];
                            }
                            @Override
                            public String getValue() {
                                return allListNames[index];
                            }
                            @Override
                            public String setValue(String object) {
                                return null;
                            }
                        };
                        serverList.add(storedEntry);
                    }
                }
            }
            else
            {
                // Its key "-97" starts with "-", so getChildView shows this row without a
                // checkbox.
                Map.Entry<String, String> loadingEntry = new Map.Entry<String, String>() {
                    @Override
                    public String getKey() {
                        return String.valueOf(-97);
                    }
                    @Override
                    public String getValue() {
                        return "Loading feeds ...";
                    }
                    @Override
                    public String setValue(String object) {
                        return null;
                    }
                };
                serverList.add(loadingEntry);
            }
        }
        return serverList;
    }

    /**
     * With loadedData it just wraps the categories. With null it returns a single loading row and,
     * when online, asks FeedlyHelper for categories. The callback rebuilds the list through this
     * same method with non-null data, so that call starts no further load. Without a connection
     * the loading row stays until initData runs again.
     */
    private ArrayList<Map.Entry<String, String>> makeFeedlyList(ArrayList<Map.Entry<String, String>> loadedData) {
        ArrayList<Map.Entry<String, String>> feedlyList = new ArrayList<Map.Entry<String, String>>();
        if (loadedData != null) {
            feedlyList.addAll(loadedData);
        } else {
            Map.Entry<String, String> loadingEntry = new Map.Entry<String, String>() {
                @Override
                public String getKey() {
                    return String.valueOf(-98);
                }

                @Override
                public String getValue() {
                    return "Loading categories ...";
                }

                @Override
                public String setValue(String object) {
                    return null;
                }
            };
            feedlyList.add(loadingEntry);


            FeedlyHelper feedly = new FeedlyHelper(context, new FeedlyHelper.FeedlyLoaderListener() {
                @Override
                public void onCredentialsStored() {

                }

                @Override
                public void onStreamsLoaded(int code) {

                }

                @Override
                public void onCategoriesLoaded(ArrayList<Map.Entry<String, String>> loadedData) {
                    // remove(int) removes by position, so the Feedly group is replaced in place at
                    // index 2. This relies on mainList already holding all three groups when the
                    // categories arrive.
                    mainList.remove(FEEDLY_GROUP);
                    mainList.add(FEEDLY_GROUP, new GroupHolder(FEEDLY_FEEDS, makeFeedlyList(loadedData)));
                    notifyDataSetChanged();
                }
            });

            if (NetworkUtils.isConnectedToInternet(context))
                feedly.getFeedlyCategories();
        }
        return feedlyList;
    }

    /**
     * Always begins with a Timeline row keyed "123", which can be ticked and saved like any list.
     * With null data, a loading row keyed "-99" follows and a background fetch begins. The task
     * passes its result back here with data, which is appended after Timeline without starting
     * another fetch.
     */
    private ArrayList<Map.Entry<String, String>> makeTwitterList(ArrayList<Map.Entry<String, String>> loadedData) {
        ArrayList<Map.Entry<String, String>> feedsTwitter = new ArrayList<Map.Entry<String, String>>();
        Map.Entry<String, String> timelineEntry = new Map.Entry<String, String>() {
            @Override
            public String getKey() {
                return String.valueOf(123);
            }

            @Override
            public String getValue() {
                return "Timeline";
            }

            @Override
            public String setValue(String object) {
                return null;
            }
        };
        feedsTwitter.add(timelineEntry);
        if (loadedData != null) {
            feedsTwitter.addAll(loadedData);
        } else {
            Map.Entry<String, String> loadingEntry = new Map.Entry<String, String>() {
                @Override
                public String getKey() {
                    return String.valueOf(-99);
                }

                @Override
                public String getValue() {
                    return "Loading lists ...";
                }

                @Override
                public String setValue(String object) {
                    return null;
                }
            };
            feedsTwitter.add(loadingEntry);

            GetUserListsTask getUserListsTask = new GetUserListsTask();
            // executeOnExecutor with the thread pool lets this fetch run alongside other
            // AsyncTasks instead of queuing on the default serial executor.
            getUserListsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return feedsTwitter;
    }


    /**
     * The login row's key "0" does not start with "-"; its checkbox is hidden instead by the
     * connection check in getChildView.
     */
    private ArrayList<Map.Entry<String, String>> makeTwitterLoginList()
    {
        Map.Entry<String, String> dummyEntry  = new Map.Entry<String, String>() {
            @Override
            public String getKey() {
                return String.valueOf(0);
            }

            @Override
            public String getValue() {
                return "Log into Twitter (Premium)";
            }

            @Override
            public String setValue(String object) {
                return null;
            }
        };

        ArrayList<Map.Entry<String, String>> dummyList = new ArrayList<Map.Entry<String, String>>();
        dummyList.add(dummyEntry);
        return dummyList;
    }

    /**
     * Same as the Twitter login row but keyed "1". Its checkbox is hidden only because
     * getChildView checks FeedlyHelper.isConnectedUser.
     */
    private ArrayList<Map.Entry<String, String>> makeFeedlyLoginList()
    {
        Map.Entry<String, String> dummyEntry  = new Map.Entry<String, String>() {
            @Override
            public String getKey() {
                return String.valueOf(1);
            }

            @Override
            public String getValue() {
                return "Log into Feedly (Premium)";
            }

            @Override
            public String setValue(String object) {
                return null;
            }
        };

        ArrayList<Map.Entry<String, String>> dummyList = new ArrayList<Map.Entry<String, String>>();
        dummyList.add(dummyEntry);
        return dummyList;
    }

    /**
     * Joins each selection list into the format initData parses, with each entry followed by
     * SEPARATOR: names [A,B] become "A"+SEP+"B"+SEP, and an empty list becomes "". When nothing
     * was toggled it writes nothing and returns false.
     */
    public boolean writePrefs() {
        if (valuesChanged) {
            SharedPreferences.Editor edit = prefs.edit();
            String userLists = "";
            String userListsIds = "";
            for (String name : selectedListNames) {
                userLists += name + Constants.SEPARATOR;
            }
            for (String id : selectedListIds) {
                userListsIds += id + Constants.SEPARATOR;
            }
            edit.putString(Constants.savedListsPref, userLists);
            edit.putString(Constants.savedListsIdsPref, userListsIds);
            // commit writes synchronously. The same editor is reused for the Feedly keys and
            // committed a second time.
            edit.commit();

            String feedlyUserLists = "";
            String feedlyUserListsIds = "";

            for (String name : feedlySelectedListNames) {
                feedlyUserLists += name + Constants.SEPARATOR;
            }
            for (String id : feedlySelectedListIds) {
                feedlyUserListsIds += id + Constants.SEPARATOR;
            }

            edit.putString(Constants.feedly_savedListsPref, feedlyUserLists);
            edit.putString(Constants.feedly_savedListsIdsPref, feedlyUserListsIds);
            edit.commit();
        }
        return valuesChanged;
    }

    /**
     * Inflates the group layout only when the list supplies no convertView to reuse.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.expandable_list_group, parent, false);
        }

        TextView label = ViewHolder.get(convertView, R.id.label);

        TypeFaces.setBold(label, 3);

        String groupName = getGroup(groupPosition).name;
        label.setText(groupName);

        // Position 0 is the popular group, which has no constant of its own.
        switch (groupPosition) {
            case 0:
                label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_globe_red, 0, 0, 0);
                break;
            case TWITTER_GROUP:
                label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_twitter_red, 0, 0, 0);
                break;

            case FEEDLY_GROUP:
                label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_feed_red, 0, 0, 0);
                break;

            default:
                break;
        }
        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.expandable_list_child, parent, false);
        }

        final String listName = getChild(groupPosition, childPosition).getValue();
        final String listId = getChild(groupPosition, childPosition).getKey();

        TextView label = ViewHolder.get(convertView, R.id.label);
        final CheckBox checkBox = ViewHolder.get(convertView, R.id.checkBox);
        // The old listener must be cleared before setChecked below. Otherwise a reused row view
        // would fire the previous row's listener, which would add or remove that row's id from the
        // selection.
        checkBox.setOnCheckedChangeListener(null);

        // Rows of an unconnected service show no checkbox, so login rows can't be selected.
        if (groupPosition == TWITTER_GROUP && !TwitterHelper.isConnectedUser(prefs)) {
            checkBox.setVisibility(View.GONE);
            label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_twitter, 0, 0, 0);
        }
        else if (groupPosition == FEEDLY_GROUP && !FeedlyHelper.isConnectedUser(prefs)) {
            checkBox.setVisibility(View.GONE);
            label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_feed, 0, 0, 0);
        }
        // negative ids mark "loading" placeholder entries
        else if (listId.startsWith("-")) {
            checkBox.setVisibility(View.GONE);
            label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_list_2, 0, 0, 0);
        }
        else {
            checkBox.setVisibility(View.VISIBLE);
            if ("Timeline".equals(listName))
                label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_home, 0, 0, 0);
            else
                label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_list_2, 0, 0, 0);
        }

        // A row shows as checked if its id is in either selection list, whatever its group.
        if (selectedListIds.contains(listId) || feedlySelectedListIds.contains(listId))
            checkBox.setChecked(true);
        else
            checkBox.setChecked(false);


        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    // Only the Feedly group has its own lists. Popular and Twitter rows share
                    // selectedListNames and selectedListIds.
                    // The name is dropped at its id's position, so names and ids stay aligned when
                    // two lists share a name.
                    if(groupPosition == FEEDLY_GROUP)
                    {
                        int index = feedlySelectedListIds.indexOf(listId);
                        feedlySelectedListNames.remove(index);
                        feedlySelectedListIds.remove(index);
                    }
                    else {
                        int index = selectedListIds.indexOf(listId);
                        selectedListNames.remove(index);
                        selectedListIds.remove(index);
                    }
                } else {
                    if(groupPosition == FEEDLY_GROUP)
                    {
                        feedlySelectedListNames.add(listName);
                        feedlySelectedListIds.add(listId);
                    }
                    else {
                        selectedListNames.add(listName);
                        selectedListIds.add(listId);
                    }
                }
                // Any toggle marks the selection as changed, even one that is later undone, so the
                // next writePrefs call saves.
                valuesChanged = true;
            }
        });

        // Names go through Html.fromHtml, so markup or entities in a list name are rendered rather
        // than shown literally.
        label.setText(Html.fromHtml(listName));
        TypeFaces.setLight(label, 3);

        return convertView;
    }

    @Override
    public int getGroupCount() {
        return mainList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mainList.get(groupPosition).children.size();
    }

    @Override
    public GroupHolder getGroup(int groupPosition) {
        return mainList.get(groupPosition);
    }

    @Override
    public Map.Entry<String, String> getChild(int groupPosition, int childPosition) {
        return mainList.get(groupPosition).children.get(childPosition);
    }

    /**
     * Group ids are the hashCode of the group name and child ids the hashCode of the entry key.
     * With hasStableIds returning true, the list treats these ids as staying with the same item
     * when rows are replaced after a load.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return getGroup(groupPosition).name.hashCode();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return getChild(groupPosition, childPosition).getKey().hashCode();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
    }

    /**
     * After initData there are always three groups, so this returns false.
     */
    @Override
    public boolean isEmpty() {
        return getGroupCount() == 0;
    }

    /**
     * One group: its header name and its rows. The loaders replace a whole GroupHolder rather than
     * editing its children.
     */
    private class GroupHolder {
        public String name;
        public List<Map.Entry<String, String>> children;

        public GroupHolder(String name, List<Map.Entry<String, String>> children) {
            this.name = name;
            this.children = children;
        }
    }

    /**
     * Fetches the user's Twitter lists through TwitterHelper.getListsInfo on a background thread.
     * onPostExecute runs on the main thread and replaces the Twitter group at index 1. A null
     * result leaves the loading row in place.
     */
    private class GetUserListsTask extends AsyncTask<Void, Void, ArrayList<Map.Entry<String, String>>> {

        @Override
        protected ArrayList<Map.Entry<String, String>> doInBackground(Void... voids) {
            return TwitterHelper.getListsInfo(context);
        }

        @Override
        protected void onPostExecute(ArrayList<Map.Entry<String, String>> loadedData) {
            if (loadedData != null) {
                mainList.remove(TWITTER_GROUP);
                mainList.add(TWITTER_GROUP, new GroupHolder(TWITTER_FEEDS, makeTwitterList(loadedData)));
                notifyDataSetChanged();
            }
        }

    }
}
