/*
 * EventBus keeps only the latest sticky event of a type, so a late subscriber receives just the
 * last option posted.
 */
package network;

/** Sticky EventBus event: shows the login button of one option (BaseActivity.FACEBOOK, GUEST, GOOGLE, EMAIL). */
public class LoginOptionVisibilityEvent {
    private final String loginOption;

    public LoginOptionVisibilityEvent(String loginOption) {
        this.loginOption = loginOption;
    }

    public String getLoginOption() {
        return loginOption;
    }
}
