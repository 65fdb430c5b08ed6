/*
 * Builds AppUser objects in memory and checks which mix of purchase state, acknowledgement and end
 * date makes hasPurchased and isValidUser true. The paid() user passes both checks, and each case
 * changes one or a few of its fields to show which field breaks the rule.
 */
package org.selnolin.poultrymgr;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.selnolin.poultrymgr.database.AppUser;

import java.util.Date;

/** The subscription rule behind every paid-feature check. */
public class AppUserRuleTest {

    /**
     * Milliseconds in one day, used to put the purchase time and end dates one day before or after
     * now.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Every case starts from this user, which the first assertions show is valid, and then changes
     * only the fields the case is about.
     */
    private static AppUser paid() {
        AppUser user = new AppUser();
        user.setPurchaseToken("token");
        user.setPurchaseState(Purchase.PurchaseState.PURCHASED);
        user.setPurchaseTime(System.currentTimeMillis() - DAY);
        user.setAcknowledged(true);
        user.setLastUpdate(new Date());
        return user;
    }

    @Test
    public void onlyAnAcknowledgedConfirmedPurchaseThatHasNotEndedIsValid() {
        assertFalse(new AppUser().hasPurchased());
        assertFalse(new AppUser().isValidUser());
        assertTrue(paid().isValidUser());

        // An end date in the past makes the user invalid, and moving it one day ahead makes the
        // same user valid again, so the end date only counts once it has passed.
        AppUser ended = paid();
        ended.setEndsAt(new Date(System.currentTimeMillis() - DAY));
        assertFalse(ended.isValidUser());
        ended.setEndsAt(new Date(System.currentTimeMillis() + DAY));
        assertTrue(ended.isValidUser());

        AppUser pending = paid();
        pending.setPurchaseState(Purchase.PurchaseState.PENDING);
        assertFalse(pending.hasPurchased());
        assertFalse(pending.isValidUser());

        // hasPurchased stays true without acknowledgement while isValidUser turns false, so only
        // isValidUser requires the acknowledgement.
        AppUser unacknowledged = paid();
        unacknowledged.setAcknowledged(false);
        assertTrue(unacknowledged.hasPurchased());
        assertFalse(unacknowledged.isValidUser());

        // as HomeFragment.vacateUserPurchase leaves it
        AppUser vacated = paid();
        vacated.setPurchaseState(-9);
        vacated.setPurchaseTime(0L);
        vacated.setAcknowledged(false);
        vacated.setLastUpdate(null);
        assertFalse(vacated.isValidUser());
    }
}
