/*
 * Builds a five-tab TabHost and swaps each tab's content fragment into that tab's placeholder
 * view. Tab names are read from string resources into static fields of CalnonixTabs before
 * setupTabs uses them. The first resume loads the tab chosen by the host activity, or the home
 * tab, through loadTab, and later resumes after a pause skip this. A tap on a tab also goes to
 * loadTab, which builds the home fragment itself through updateTab and asks
 * CalnonixTabs.loadFragment for the other tabs.
 */
package com.calnonix.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.calnonix.R;
import com.calnonix.constants.AppConstants;
import com.calnonix.util.Utils;

import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;

public class CalnonixTabsFragment extends Fragment implements TabHost.OnTabChangeListener {

	private static final String TAG = "FragmentTabs";
	private View mRoot;
	private TabHost mTabHost;
	private Boolean boolReloadingFragment = false;
	/**
	 * Set by onPause and onActivityResult and cleared at the end of onResume; while it is true,
	 * onResume does not reload a tab.
	 */
	private Boolean onResult = false;
	private Callable<Object> onResultCallback = null;
	/**
	 * Resource id of the tab last loaded, not an index; -1 means none yet, so the first loadTab
	 * call goes ahead.
	 */
	private int previousTab = -1;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		mRoot = inflater.inflate(R.layout.calnonix_tabs_fragment, null);		
		
		mTabHost = (TabHost)mRoot.findViewById(android.R.id.tabhost);
	    
	    // These are set before setupTabs because newTab uses them as each tab's tag and label
	    // text.
	    CalnonixTabs.TAB_INICIO = getString(R.string.tab_inicio);
	    CalnonixTabs.TAB_TIMELINE = getString(R.string.tab_timeline);
	    CalnonixTabs.TAB_FAVORITOS = getString(R.string.tab_favoritos);
	    CalnonixTabs.TAB_EMPRESAS = getString(R.string.tab_empresas);
	    CalnonixTabs.TAB_CONFIG = getString(R.string.tab_config);
		
	    setupTabs();
	    
		return mRoot;
	}
	
	public TabHost getTabHost() {
	    return mTabHost;
	}
	
	@Override
    public void onPause() {
        super.onPause();
        // Marks a return from a pause, so the next onResume keeps the current tab instead of
        // reloading it.
        this.onResult = true;
    }
	
	@Override
	public void onResume() {
		
		super.onResume();
		
		// A client id other than -1 left in CalnonixTabs opens ClienteInfo for that client, and
		// the notification type is passed only when it is not blank.
		if (CalnonixTabs.id_client != -1) {
			Intent i = new Intent(getActivity(), ClienteInfo.class);
			i.putExtra(AppConstants.CLIENT_BUNDLE_CLIENT_ID, CalnonixTabs.id_client);
			if (StringUtils.isNotBlank(CalnonixTabs.notification_type)) {
				Log.i(CalnonixTabsFragment.class.getSimpleName(), "Tenemos notification type " + CalnonixTabs.notification_type);
				i.putExtra(AppConstants.CLIENT_BUNDLE_NOTIFICATION_TYPE, CalnonixTabs.notification_type);
			}
			getActivity().startActivity(i);
			// Reset so that the same client screen opens once, not on every later resume.
			CalnonixTabs.id_client = -1;
			CalnonixTabs.notification_type = null;
		}
		
		// Only a resume that does not follow a pause or an activity result picks the start tab.
		if (!boolReloadingFragment && !onResult) {
			CalnonixTabs calnonixTabs = (CalnonixTabs) getActivity();
			// CalnonixTabs.tab holds a resource id, not an index. Zero or less falls back to the
			// home tab.
			if (calnonixTabs != null && calnonixTabs.tab > 0) {
				// Selects the matching TabHost index; an id outside the five leaves the index
				// unchanged but still goes to loadTab, which loads nothing for it.
				switch (calnonixTabs.tab) {
				case R.id.tab_inicio: mTabHost.setCurrentTab(0); break;
				case R.id.tab_timeline: mTabHost.setCurrentTab(1); break;
				case R.id.tab_favoritos: mTabHost.setCurrentTab(2); break;
				case R.id.tab_empresas: mTabHost.setCurrentTab(3); break;
				case R.id.tab_config: mTabHost.setCurrentTab(4); break;
				default: break;
				}				
				loadTab(calnonixTabs.tab);
			}
			else {
				loadTab(R.id.tab_inicio);
			}
		}
		else if (onResult){
			if (onResultCallback != null) {
				try {
					 onResultCallback.call();				
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		// Cleared on every resume, so only a new pause or result sets the flag again.
		onResult = false;
		onResultCallback = null;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		// The result itself is not read; it only makes the next onResume skip reloading the tab.
		onResult = true;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Keeps this instance and fields such as previousTab across configuration changes.
		this.setRetainInstance(true);
		mTabHost.setOnTabChangedListener(this);
		final int numberOfTabs = mTabHost.getTabWidget().getChildCount();
		for (int t = 0; t < numberOfTabs; t++) {
			final int iTabActual = t;
			// On finger up, each tab widget maps its fixed position 0 to 4 to that tab's resource
			// id. Returning false lets the TabHost still handle the touch and switch tabs.
			mTabHost.getTabWidget().getChildAt(iTabActual).setOnTouchListener(new View.OnTouchListener() {
                
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if( event.getAction() == MotionEvent.ACTION_UP ) {
                        Utils.hideSoftKeyboard(getActivity());
                        final String tabId = getTabHost().getCurrentTabTag();
                        Log.d(TAG, "onTabChanged(): tabId=" + tabId);
                        switch (iTabActual) {
            			case 0: loadTab(R.id.tab_inicio); break;
            			case 1: loadTab(R.id.tab_timeline); break;
            			case 2: loadTab(R.id.tab_favoritos); break;
            			case 3: loadTab(R.id.tab_empresas); break;
            			case 4: loadTab(R.id.tab_config); break;
            			default: break;
            			}
                    }
                    return false;
                }
            });
		}
	}

	/**
	 * Left empty because content loads from the touch listeners and onResume, not from tab change
	 * events.
	 */
	@Override
	public void onTabChanged(String tabId) {}
	
	public void loadTab(int tab) {
		// A tap on the tab already loaded does nothing. For example, once the timeline tab is
		// loaded previousTab holds R.id.tab_timeline, so a second tap returns at once.
		if (previousTab != tab) {
			switch (tab) {
			case R.id.tab_inicio: updateTab(CalnonixTabs.TAB_INICIO, R.id.tab_inicio, new Home()); break;
			// The host activity must be CalnonixTabs, or this cast throws.
			case R.id.tab_timeline: ((CalnonixTabs)getActivity()).loadFragment(CalnonixTabs.TAB_TIMELINE, R.id.tab_timeline, Timeline.class, null); break;
			case R.id.tab_favoritos: ((CalnonixTabs)getActivity()).loadFragment(CalnonixTabs.TAB_FAVORITOS, R.id.tab_favoritos, Favoritos.class, null); break;
			case R.id.tab_empresas: ((CalnonixTabs)getActivity()).loadFragment(CalnonixTabs.TAB_EMPRESAS, R.id.tab_empresas, Empresas.class, null); break;
			case R.id.tab_config: ((CalnonixTabs)getActivity()).loadFragment(CalnonixTabs.TAB_CONFIG, R.id.tab_config, Configuracion.class, null); break;
			default: break;
			}
			// Recorded even for an unknown id, which then blocks a repeat call with that same id.
			previousTab = tab;
		}
	}
	
	private void setupTabs() {
	    // setup must run before addTab because this TabHost is found by id rather than hosted by a
	    // TabActivity.
	    mTabHost.setup();
	    mTabHost.addTab(newTab(CalnonixTabs.TAB_INICIO, R.drawable.selector_tab_inicio, R.string.tab_inicio, R.id.tab_inicio));
	    mTabHost.addTab(newTab(CalnonixTabs.TAB_TIMELINE, R.drawable.selector_tab_timeline, R.string.tab_timeline, R.id.tab_timeline));
	    mTabHost.addTab(newTab(CalnonixTabs.TAB_FAVORITOS, R.drawable.selector_tab_favoritos, R.string.tab_favoritos, R.id.tab_favoritos));
	    mTabHost.addTab(newTab(CalnonixTabs.TAB_EMPRESAS, R.drawable.selector_tab_empresas, R.string.tab_empresas, R.id.tab_empresas));
	    mTabHost.addTab(newTab(CalnonixTabs.TAB_CONFIG, R.drawable.selector_tab_config, R.string.tab_config, R.id.tab_config));
	}
	
	/**
	 * Inflates tabs_bg as a custom indicator holding the given icon, with the tag string as its
	 * label.
	 */
	private TabHost.TabSpec newTab(String tag, int drawableIcon, int labelId, int tabContentId) {
	    Log.d(TAG, "buildTab(): tag=" + tag);
	         
	    View indicator = LayoutInflater.from(mTabHost.getContext())
	            .inflate(R.layout.tabs_bg, null);
	         
	    ImageView img = (ImageView) indicator.findViewById(R.id.tabsImage);
	    img.setImageResource(drawableIcon);
	         
	    TextView tv = (TextView) indicator.findViewById(R.id.tabsText);
	    tv.setText(tag);
	         
	    TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tag);
	    tabSpec.setIndicator(indicator);
	    // Tab content is the view with this id inside the TabHost; updateTab later uses that view
	    // as the fragment placeholder.
	    tabSpec.setContent(tabContentId);
	    return tabSpec;
	}
	
	public void updateTab(String tabId, int placeholder, Fragment fragment) {
		// The tab shown now, also when back (CalnonixTabs.loadFragment) shows it, so a tap on the
		// tab just left loads it again.
		previousTab = placeholder;
		((CalnonixApplication)getActivity().getApplicationContext()).pantallaToLoad = new CalnonixPantalla(getActivity().getClass(), tabId, placeholder, fragment, fragment.getArguments());
		switch (placeholder) {
		case R.id.tab_inicio: mTabHost.setCurrentTab(0); break;
		case R.id.tab_timeline: mTabHost.setCurrentTab(1); break;
		case R.id.tab_favoritos: mTabHost.setCurrentTab(2); break;
		case R.id.tab_empresas: mTabHost.setCurrentTab(3); break;
		case R.id.tab_config: mTabHost.setCurrentTab(4); break;
		default: break;
		}
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // The active fragment, if any, is removed first and then the placeholder's content is
        // replaced; the back stack entry lets back undo this swap.
        if (CalnonixApplication.getActiveFragment() != null) {
            transaction.remove(CalnonixApplication.getActiveFragment());
        }
        transaction.addToBackStack(null);
        transaction.replace(placeholder, fragment);
        // Allows the commit even after the activity state is saved, at the cost of losing this
        // change if that saved state is restored.
        transaction.commitAllowingStateLoss();
	}

}
