/*
 * Shows a list of screen titles and starts the screen whose row is tapped. The titles and the
 * activity class names are read from the same activity_000_classes array, so a row's position is
 * also the index of the class it starts.
 */
package com.mivorio.dev396765.app392115;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start screen: lists the station screens of activity_000_classes and starts the one tapped.
 */
public class Activity000 extends ListActivity {

    /**
     * Full class names from activity_000_classes. A list position is used directly as an index
     * here.
     */
    private String[] classNames;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        classNames = getResources().getStringArray(R.array.activity_000_classes);
        String[] titles = new String[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            // Uses the string resource "<SimpleName>_activity_title" if there is one, and
            // otherwise the app's name.
            titles[i] = AppUtils.getAppName(this, i);
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // setClassName with this context resolves the name within this app's package, so the array
        // must hold full names of activities the app declares.
        startActivity(new Intent().setClassName(this, classNames[position]));
    }
}
