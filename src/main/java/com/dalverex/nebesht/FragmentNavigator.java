/*
 * Lets a fragment ask its host to switch screens by action name, passing itself and an argument
 * bundle.
 */
package com.dalverex.nebesht;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

interface FragmentNavigator {
    void navigateTo(String action, Fragment sender, Bundle args);
}
