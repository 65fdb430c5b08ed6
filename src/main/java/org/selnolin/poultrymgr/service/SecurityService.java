package org.selnolin.poultrymgr.service;

import android.content.Context;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Objects;

import org.selnolin.poultrymgr.PoultryManagerApplication;
import org.selnolin.poultrymgr.database.AppUser;

/**
 * SecurityService is a facade for all of the "business" security activities
 * related to an Android Activity.
 */
public class SecurityService extends SecurityManager{

    private static final String TAG = "SecurityService";


    /**
     * This method authenticates the user entered password by comparing
     * the encoded generated hash. Returns 1 if authentication succeeds; zero
     * otherwise.
     */
    public static int authenticate(Context ctx, String pin)  {

        int isAuthenticated = 0;
        AppUser appUser = ((PoultryManagerApplication)ctx).getAppUserDao().load(1L);

        if (SecurityService.hashMatches(appUser.getPin(), (pin + appUser.getSalt()))) {
            isAuthenticated = 1;
        }

        return isAuthenticated;
    }

    /**
     * This is a static method that exposes a business logic feature without needing to
     * instantiate the SecurityService object itself.
     * @param id - id of the user
     * @param pin - unique pin of user
     * @param securityQuestion - security question specified by user
     * @param securityAnswer - answer to security question
     * @return AppUser
     */
    public static AppUser hydrateAppUserObject(Long id, String pin, String securityQuestion, String securityAnswer) {

        String salt = SecurityService.getRandomToken();

        AppUser appUser = new AppUser();
        appUser.setId(id);
        appUser.setPin(SecurityService.encodeString(pin + salt));
        appUser.setSalt(salt);
        appUser.setSecurityQuestion(securityQuestion);
        appUser.setSecurityAnswer(securityAnswer);

        return appUser;

    }

    /**
     * Does the hash match computation to determine if the passed encoded password
     * matches: the hash of the given string is computed and compared with the stored hash.
     */
    private static boolean hashMatches(String hashedString, String stringToHash) {

        if (hashedString == null || stringToHash == null) {
            Log.e(TAG,"Hashed password or the password to hash cannot be null");
            return false;
        }

        String hashedStringToCompare = SecurityService.encodeString(stringToHash);

        return hashedString.equals(hashedStringToCompare);

    }

    /**
     * Encodes given string
     *
     * @param decodedString String to encode.
     * @return Encoded string
     */
    private static String encodeString(String decodedString) {
        try {

            MessageDigest digest = MessageDigest.getInstance("SHA1");
            return SecurityService.hexString(digest.digest(decodedString.getBytes()));

        } catch (NoSuchAlgorithmException ex) {
            String message = ex.getLocalizedMessage();
            Objects.requireNonNull(message);
            Log.e(TAG,message);
        }

        return null;
    }

    /**
     * Returns a hex string from the passed in bytes.
     */
    private static String hexString(byte[] bytes) {

        StringBuilder hexString = new StringBuilder();
        char[] hexDigits = "0123456789abcdef".toCharArray();

        for (byte b : bytes) {
            hexString.append(hexDigits[(b & 0xf0) >> 4]);
            hexString.append(hexDigits[b & 0x0f]);
        }

        return hexString.toString();
    }

    /*
     * The salt is the hash of the current time concatenated with a random number.
     */
    private static String getRandomToken() {

        SecureRandom r = new SecureRandom();
        Long randomLong = r.nextLong();
        String randomAsString = Long.toString(System.currentTimeMillis());
        randomAsString += Long.toString(randomLong);

        return SecurityService.encodeString(randomAsString);
    }
}
