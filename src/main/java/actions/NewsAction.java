/*
 * Pairs an account with an optional child role and turns the pair into the profile that requests
 * run as, through the repository. Both fields are mutable, so one instance can be pointed at
 * another account or role before getProfile is called.
 */
package actions;

import account.AccountRepository;

import account2.SchoolAccount;

import app.model2.ChildProfile;
import app.model2.Role;

/**
 * The account, and for a guardian account the child role, that a widget or a news page is for.
 * WidgetConfigDao stores it as the owner key of a widget row. The role stays null for an account
 * without children.
 */
public class NewsAction {
    private SchoolAccount account;
    private Role role;

    public NewsAction(SchoolAccount account) {
        // Passing null leaves the role unset, and getProfile hands that null to buildProfileWith
        // as it is.
        this(account, null);
    }

    public NewsAction(SchoolAccount account, Role role) {
        this.account = account;
        this.role = role;
    }

    public SchoolAccount getAccount() {
        return account;
    }

    public Role getRole() {
        return role;
    }

    public void setAccount(SchoolAccount account) {
        this.account = account;
    }

    public void setRole(Role role) {
        this.role = role;
    }

    /**
     * The profile the requests run as: the account's own profile, or the chosen child's when a
     * role is set and the account has stored roles.
     */
    public ChildProfile getProfile(AccountRepository repository) {
        return repository.buildProfileWith(account, role);
    }
}
