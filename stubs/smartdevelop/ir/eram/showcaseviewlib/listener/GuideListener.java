// Stand-in for the GuideView tour library (mreram ShowCaseView, package smartdevelop.ir.eram.showcaseviewlib),
// which no registry reachable here serves. A small replacement written for the members the app calls.
package smartdevelop.ir.eram.showcaseviewlib.listener;

import android.view.View;

public interface GuideListener {
    /** Called when a touch has dismissed the guide, with its target view. */
    void onDismiss(View view);
}
