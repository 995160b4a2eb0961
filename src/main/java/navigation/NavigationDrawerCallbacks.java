/*
 * The drawer's host implements both and receives selections as positions, plus the chosen language
 * text.
 */
package navigation;

/** The host of NavigationDrawerFragment: its item and language choices. */
public interface NavigationDrawerCallbacks {
    void onNavigationDrawerItemSelected(int position);

    void onLanguageSelected(int groupPosition, int childPosition, String languageString);
}
