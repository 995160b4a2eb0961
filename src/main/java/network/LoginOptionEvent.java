/*
 * Carries one option's name, fixed at construction, so enabling several options takes several
 * events.
 */
package network;

/** EventBus event, one per option the app offers: a login option (BaseActivity.FACEBOOK, GUEST, GOOGLE, EMAIL) is enabled. */
public class LoginOptionEvent {
    private final String loginOption;

    public LoginOptionEvent(String loginOption) {
        this.loginOption = loginOption;
    }

    public String getLoginOption() {
        return loginOption;
    }
}
