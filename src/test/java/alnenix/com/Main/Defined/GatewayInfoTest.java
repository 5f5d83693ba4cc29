/*
 * Saves a list of gateway logins and reads it back in order with every field. It then checks that
 * setCurrentGatewayInfo followed by updateGatewayInfos overwrites the saved entry with the same
 * UID, or appends a new one when that UID is not saved yet.
 */
package alnenix.com.Main.Defined;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Saved gateway logins, as the login screen keeps them. */
@RunWith(RobolectricTestRunner.class)
public class GatewayInfoTest {

    /**
     * The constructor takes only the UID, so the other three fields are set afterwards.
     */
    private static GatewayInfo login(String uid, String name, String user, String password) {
        GatewayInfo info = new GatewayInfo(uid);
        info.gatewayName = name;
        info.userName = user;
        info.password = password;
        return info;
    }

    @Test
    public void savedLoginsReadBackAndTheCurrentOneReplacesItsEntry() {
        Context ctx = RuntimeEnvironment.getApplication();
        // The first password holds a double quote, so saving must escape it for the readback below
        // to match.
        GatewayInfo.getwayInfosToJsonAndSave(ctx, new ArrayList<>(Arrays.asList(
                login("UID1", "Home", "admin", "p\"1"), login("UID2", "Office", "bob", "p2"))));
        ArrayList<GatewayInfo> saved = GatewayInfo.getGatewayInfos(ctx);
        assertEquals(2, saved.size());
        assertEquals("UID1|Home|admin|p\"1", saved.get(0).uid + "|" + saved.get(0).gatewayName + "|"
                + saved.get(0).userName + "|" + saved.get(0).password);
        assertEquals("Office", saved.get(1).gatewayName);

        // Same UID as the first entry with a new password: the first entry reads "new" and the
        // second keeps p2, so the entry is replaced in place and nothing is added.
        GatewayInfo.setCurrentGatewayInfo(ctx, "UID1", "Home", "admin", "new");
        GatewayInfo.updateGatewayInfos(ctx);
        saved = GatewayInfo.getGatewayInfos(ctx);
        assertEquals("UID1:new UID2:p2", saved.get(0).uid + ":" + saved.get(0).password + " "
                + saved.get(1).uid + ":" + saved.get(1).password);

        // UID3 is not saved yet, so it goes to the end as the third entry, index 2.
        GatewayInfo.setCurrentGatewayInfo(ctx, "UID3", "Shop", "eve", "p3");
        GatewayInfo.updateGatewayInfos(ctx);
        assertEquals("UID3", GatewayInfo.getGatewayInfos(ctx).get(2).uid);
    }
}
