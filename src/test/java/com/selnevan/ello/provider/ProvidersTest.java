/*
 * Exercises the app's content providers through the helpers the app itself uses. Groups are
 * created, updated and deleted through the database service, then read back with ProviderUtil and
 * by a raw query of the group-members table. The remembered Wi-Fi list is rebuilt from
 * WifiManager's configured networks and read both through ProviderUtil and from the Rememberlist
 * provider. The smart-chat provider's manifest entry and its answer to an unknown path are also
 * checked.
 */
package com.selnevan.ello.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.sellalor.wificall.provider.KinetoAppProvider;
import com.selnevan.ello.Engine;
import com.selnevan.ello.ngn.model.NgnGroupInfo;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ui.util.Rememberlist;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's providers (smart-chat and the Rememberlist) as the app's own storage code uses them. */
@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void groupMembersAreStoredReadAndRemoved() {
        NgnGroupInfo group = new NgnGroupInfo();
        group.groupName = "Team";
        group.memberInfoMap.put(new NgnPhoneNumber("+15555550111"), 1);
        // Two distinct numbers, so the stored group must read back with two members.
        group.memberInfoMap.put(new NgnPhoneNumber("+15555550122"), 1);
        int groupId = Engine.getInstance().getDatabaseService().createGroup(group);

        NgnGroupInfo stored = ProviderUtil.getGroupInfoFromDB(app, groupId);
        assertEquals("Team", stored.groupName);
        assertEquals(2, stored.memberInfoMap.size());

        // The group object was built without an id, so updateGroup is given the one createGroup
        // returned.
        group.groupId = groupId;
        // A new NgnPhoneNumber with the same number serves as the key, and the read-back below
        // expects one member left.
        group.memberInfoMap.remove(new NgnPhoneNumber("+15555550122"));
        Engine.getInstance().getDatabaseService().updateGroup(group, false);
        assertEquals(1, ProviderUtil.getGroupInfoFromDB(app, groupId).memberInfoMap.size());

        Engine.getInstance().getDatabaseService().deleteGroup(groupId);
        // With this test's only group deleted, a query of the whole members table, with no
        // selection, must return no rows.
        Cursor c = app.getContentResolver().query(ProviderConstants.GroupMembers.CONTENT_URI, null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void rememberedNetworksFollowTheConfiguredOnesInBothProviders() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.addNetwork(network("Home"));
        int office = wifi.addNetwork(network("Office"));
        // Copies both configured networks into the provider; Home is then set to state 1, which
        // getStateOfSSID reads back as true.
        ProviderUtil.updateRemberedAPListInDb(app);
        ProviderUtil.updateAPState(app, "Home", 1);
        assertTrue(ProviderUtil.getStateOfSSID(app, "Home"));
        // Rows print as SSID=state, and Office keeps the state it was inserted with, which reads
        // as false.
        assertEquals("[Home=true, Office=false]", rememberlist().toString());

        // Removing Office from WifiManager and rebuilding drops its row, while Home keeps its
        // state through the rebuild.
        wifi.removeNetwork(office);
        ProviderUtil.updateRemberedAPListInDb(app);
        assertEquals(1, ProviderUtil.getAPListFromDB(app).size());
        assertEquals("[Home=true]", rememberlist().toString());
    }

    @Test
    public void smartChatIsGuardedByItsPermissionsAndRefusesUnknownUris() {
        // Looks the provider up by its authority in the package data, so the class name,
        // permissions and exported flag checked are the declared ones.
        ProviderInfo info = app.getPackageManager().resolveContentProvider(ProviderConstants.AUTHORITY, 0);
        assertEquals(KinetoAppProvider.class.getName(), info.name);
        assertEquals("com.selnevan.ello.READ_SMART_CHAT", info.readPermission);
        assertEquals("com.selnevan.ello.WRITE_SMART_CHAT", info.writePermission);
        assertTrue("apps holding the permissions can reach it", info.exported);
        try {
            // A path the provider doesn't handle; the test passes only if the query throws
            // UnsupportedOperationException.
            app.getContentResolver().query(Uri.parse("content://smart-chat/no-such-table"), null, null, null, null);
            fail("an unknown URI was answered");
        } catch (UnsupportedOperationException expected) {
        }
    }

    private static WifiConfiguration network(String ssid) {
        WifiConfiguration config = new WifiConfiguration();
        // WifiManager holds SSIDs in double quotes, so the plain name is wrapped; the lists read
        // back show it unquoted.
        config.SSID = "\"" + ssid + "\"";
        return config;
    }

    private List<String> rememberlist() {
        List<String> rows = new ArrayList<String>();
        Cursor c = app.getContentResolver().query(Uri.parse("content://" + Rememberlist.AUTHORITY + "/Rememberlist"),
                null, null, null, null);
        // Each row becomes SSID=state from the two named columns, in the cursor's order, which the
        // assertions take to be Home before Office.
        while (c.moveToNext()) {
            rows.add(c.getString(c.getColumnIndex(Rememberlist.COLUMN_NAME_SSID)) + "="
                    + c.getString(c.getColumnIndex(Rememberlist.COLUMN_NAME_WFC_STATE)));
        }
        c.close();
        return rows;
    }
}
