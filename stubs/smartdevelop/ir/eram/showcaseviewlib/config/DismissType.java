// Stand-in for the GuideView tour library (mreram ShowCaseView, package smartdevelop.ir.eram.showcaseviewlib),
// which no registry reachable here serves. A small replacement written for the members the app calls.
package smartdevelop.ir.eram.showcaseviewlib.config;

/** Which touch dismisses the guide: outside the message box, anywhere, or on the target view. */
public enum DismissType {
    outside, anywhere, targetView
}
