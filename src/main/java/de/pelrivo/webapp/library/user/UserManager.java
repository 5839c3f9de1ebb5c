package de.pelrivo.webapp.library.user;

/**
 * The signed-in user's profile. No sign-in is part of this app, so there is no profile.
 */
public class UserManager {

    private static final UserManager instance = new UserManager();

    public static UserManager getInstance() {
        return instance;
    }

    /**
     * Null while no user is signed in.
     */
    public UserProfile getUserProfile() {
        return null;
    }
}
