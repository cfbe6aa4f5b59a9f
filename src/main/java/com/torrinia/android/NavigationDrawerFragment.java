/*
 * Builds the drawer's list of section titles and turns a tap on a row into a checked row, a closed
 * drawer and a call to the hosting activity with the row's 0-based position. The activity is cast
 * to NavigationDrawerCallbacks when the fragment attaches. setUp must then be called with the
 * drawer container's id and the DrawerLayout; until it is, closing is skipped and isDrawerOpen
 * reports false. Each time the drawer opens or closes, the activity rebuilds its options menu.
 */
package com.torrinia.android;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.torrinia.app.R;

/**
 * Fragment managing the navigation drawer: a list of the app's sections.
 */
public class NavigationDrawerFragment extends Fragment {

	/**
	 * Callbacks interface that all activities using this fragment must
	 * implement.
	 */
	public interface NavigationDrawerCallbacks {
		void onNavigationDrawerItemSelected(int position);
	}

	/**
	 * The order here is the order of the rows, so a position passed to the callback indexes this
	 * array.
	 */
	private static final int[] SECTIONS = { R.string.title_section1,
			R.string.title_section2, R.string.title_section3,
			R.string.title_section4, R.string.title_section5,
			R.string.title_section6, R.string.title_section7,
			R.string.title_section8, R.string.title_section9,
			R.string.title_section10, R.string.title_section11 };

	private NavigationDrawerCallbacks mCallbacks;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerListView;
	private View mFragmentContainerView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout's root is the ListView itself and becomes the fragment's view; false leaves
		// attaching it to the container to the fragment manager.
		mDrawerListView = (ListView) inflater.inflate(
				R.layout.fragment_navigation_drawer, container, false);
		String[] titles = new String[SECTIONS.length];
		for (int i = 0; i < SECTIONS.length; i++) {
			titles[i] = getString(SECTIONS[i]);
		}
		mDrawerListView.setAdapter(new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_activated_1, titles));
		mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				selectItem(position);
			}
		});
		return mDrawerListView;
	}

	public boolean isDrawerOpen() {
		return mDrawerLayout != null
				&& mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}

	/**
	 * Users of this fragment must call this method to set up the navigation
	 * drawer interactions.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		// Needs the activity's views to exist already; the view found here is what closeDrawer and
		// isDrawerOpen act on.
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;
		mDrawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
			@Override
			public void onDrawerOpened(View drawerView) {
				// Lets the activity rebuild its options menu for the new drawer state, as on
				// closing below.
				getActivity().supportInvalidateOptionsMenu();
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				getActivity().supportInvalidateOptionsMenu();
			}
		});
	}

	private void selectItem(int position) {
		mDrawerListView.setItemChecked(position, true);
		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawer(mFragmentContainerView);
		}
		mCallbacks.onNavigationDrawerItemSelected(position);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// An activity that does not implement the callbacks fails here with ClassCastException.
		mCallbacks = (NavigationDrawerCallbacks) activity;
	}
}
