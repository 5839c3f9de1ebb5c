package de.pelrivo.webapp.library.user;

/**
 * Profile data of a signed-in user, added to tracking payloads.
 */
public class UserProfile {
    public String gender;
    public Integer age;
    public Integer yearOfBirth;
    public String city;
    public String country;
}
