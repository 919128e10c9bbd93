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
        PreferenceManager.getDefaultSharedPreferences(e1())
                .edit()
                .putString(key, value)
                .commit();
    }

    @Override
    public void B0() {
        saveToPrefs("lastFragmentStart", getFragmentTag());
        super.B0();
    }

    @Override
    public void C0() {
        saveToPrefs("lastFragmentStop", getFragmentTag());
        super.C0();
    }

    @Override
    public void onAttach(Context context) {
        // Recorded before super.onAttach, when there may be no context yet.
        saveToPrefs("lastFragmentAttach", getFragmentTag());
        super.onAttach(context);
    }

    @Override
    public void e0(Bundle savedInstanceState) {
        saveToPrefs("lastFragmentCreate", getFragmentTag());
        super.e0(savedInstanceState);
    }

    @Override
    public void j0() {
        saveToPrefs("lastFragmentDestroy", getFragmentTag());
        super.j0();
    }

    @Override
    public void m0() {
        saveToPrefs("lastFragmentDetach", getFragmentTag());
        super.m0();
    }

    @Override
    public void u0() {
        saveToPrefs("lastFragmentPause", getFragmentTag());
        super.u0();
    }

    /**
     * Is this fragment ready to be used?
     * @return <code>true</code> if this fragment is ready, <code>false</code> otherwise.
     */
    public boolean isFragmentReady()
    {
        // Ready means it has a host activity, a context and is both added and visible; async
        // callbacks must check this before touching views.
        return h() != null && p() != null
                && O() && W();
    }

    protected void setFragmentTag(String tag)
    {
        this.fragmentTag = tag;
    }

    @Override
    public void z0() {
        saveToPrefs("lastFragmentResume", getFragmentTag());
        super.z0();
    }

}
