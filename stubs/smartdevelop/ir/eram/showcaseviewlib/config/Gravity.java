// Stand-in for the GuideView tour library (mreram ShowCaseView, package smartdevelop.ir.eram.showcaseviewlib),
// which no registry reachable here serves. A small replacement written for the members the app calls.
package smartdevelop.ir.eram.showcaseviewlib.config;

/** Where the message box goes: beside the target (auto) or centred across the window (center). */
public enum Gravity {
    auto, center
}
