package com.dalverex.nebesht.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

public class BaseFragment extends Fragment {

    /**
     * Holds the name of this fragment. This value is used while saving fragment states.
     */
    private String fragmentTag;

    /**
     * Gets the fragmentTag of this fragment.
     * If it's not set, returns an empty string.
     */
    private String getFragmentTag()
    {
        return (fragmentTag == null) ? "" : fragmentTag;
    }

    /**
     * Saves fragment states to default SharedPreferences.
     * @param key key name.
     * @param value key value.
     */
    @SuppressLint("ApplySharedPref")
    private void saveToPrefs(String key, String value)
    {
        // commit() is synchronous so the last recorded fragment step survives a crash that
        // follows.
        PreferenceManager.getDefaultSharedPreferences(requireContext())
                .edit()
                .putString(key, value)
                .commit();
    }

    @Override
    public void onStart() {
        saveToPrefs("lastFragmentStart", getFragmentTag());
        super.onStart();
    }

    @Override
    public void onStop() {
        saveToPrefs("lastFragmentStop", getFragmentTag());
        super.onStop();
    }

    @Override
    public void onAttach(Context context) {
        // Recorded before super.onAttach, when there may be no context yet.
        saveToPrefs("lastFragmentAttach", getFragmentTag());
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        saveToPrefs("lastFragmentCreate", getFragmentTag());
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        saveToPrefs("lastFragmentDestroy", getFragmentTag());
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        saveToPrefs("lastFragmentDetach", getFragmentTag());
        super.onDetach();
    }

    @Override
    public void onPause() {
        saveToPrefs("lastFragmentPause", getFragmentTag());
        super.onPause();
    }

    /**
     * Is this fragment ready to be used?
     * @return <code>true</code> if this fragment is ready, <code>false</code> otherwise.
     */
    public boolean isFragmentReady()
    {
        // Ready means it has a host activity, a context and is both added and visible; async
        // callbacks must check this before touching views.
        return getActivity() != null && getContext() != null
                && isAdded() && isVisible();
    }

    protected void setFragmentTag(String tag)
    {
        this.fragmentTag = tag;
    }

    @Override
    public void onResume() {
        saveToPrefs("lastFragmentResume", getFragmentTag());
        super.onResume();
    }

}
