package com.garrevan.garrevan.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Message;

import com.garrevan.base.core.MessageDispatcher;
import com.garrevan.base.domain.Device2;
import com.garrevan.base.util.GlobalData;
import com.garrevan.garrevan.logic.ModelChecker;
import com.garrevan.garrevan.service.DeviceService;
import com.garrevan.view.util.ShareChecker;
import com.ixritec.ralvitra.CloudServer;
import com.ixritec.ralvitra.bean.export.DeviceModelMapInfo;
import com.wellevan.wellevan.CloudTestSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProductAdapterHelperTest {
    private final List<Message> got = new ArrayList<>();
    private final MessageDispatcher dispatcher = new MessageDispatcher(msg -> got.add(Message.obtain(msg)));
    private final DeviceService service = DeviceService.getInstance();

    @Before
    public void setUp() {
        dispatcher.addSelf(dispatcher);
        CloudTestSupport.resetCloud();
        CloudServer.putDevice("d1", "Lamp", "ac01", true, "alice", null);
        CloudServer.putDevice("d2", null, "ac01", false, null, null);
        service.connect();
    }

    @After
    public void tearDown() {
        dispatcher.removeSelf(dispatcher);
    }

    private Message await(int what) {
        return CloudTestSupport.await(got, what);
    }

    private void signIn(String account) {
        ProductAdapterHelper.login(account, "pw");
        assertFalse(((String) await(2011).obj).isEmpty());
        await(2003);
        await(2021);
    }

    private void add(String id, String model) {
        ProductAdapterHelper.addDevice(id, model, "key", "1", null, GlobalData.latitude, GlobalData.longitude);
    }

    @Test
    public void signInLoadsBoundDevicesAndAddReachesScreen() {
        signIn("alice");
        assertEquals(1, service.getDevices().size());
        assertTrue(service.getDevice("d1").isOwner());

        add("d2", "ac01");
        assertEquals("d2", await(2005).obj);
        await(2003);
        assertNotNull(service.getDevice("d2"));
        assertEquals(2, service.getDevices().size());
    }

    @Test
    public void addFailuresAndResetBindsPastLimit() throws Exception {
        CloudServer.putDevice("d3", null, "ac01", true, "bob", null);
        signIn("alice");

        add("d3", "ac01");
        JSONObject limit = (JSONObject) await(3015).obj;
        assertEquals(20069, limit.getInt("code"));
        assertEquals("1", limit.getString("bindLimit"));
        add("d2", "wlc100");
        assertTrue(await(3015).obj instanceof String);

        ProductAdapterHelper.resetDevice("d3", "key", "1");
        JSONObject event = new JSONObject((String) await(9017).obj);
        assertEquals("d3", event.getString("deviceId"));
        assertEquals("reset", event.getString("officialId"));
        await(2003);
        assertTrue(service.getDevice("d3").isOwner());

        CloudServer.setConnected(false);
        add("d2", "ac01");
        await(3018);
    }

    @Test
    public void sharedKeyAddsDeviceToSecondAccount() throws Exception {
        signIn("alice");
        assertTrue(ShareChecker.isSharable(service.getDevice("d1")));
        ProductAdapterHelper.requestShareKey("d1");
        String sk = ((JSONObject) await(2015).obj).getString("sk");
        ProductAdapterHelper.requestShareKey("nope");
        assertTrue(await(2016).obj instanceof String);

        signIn("bob");
        assertFalse(ShareChecker.isSharable(service.getDevice("d1")));
        ProductAdapterHelper.acceptShareKey("bad");
        assertTrue(await(3015).obj instanceof String);
        ProductAdapterHelper.acceptShareKey(sk);
        assertEquals("d1", await(2005).obj);
        await(2003);
        Device2 shared = service.getDevice("d1");
        assertTrue(shared.isShared());
        assertFalse(ShareChecker.isSharable(shared));
    }

    @Test
    public void modelInfoAndMissingCatalog() {
        CloudServer.putModelMap("m1", "ac01", "1234");
        ProductAdapterHelper.reportModelInfo("m1");
        assertEquals("1234", ((DeviceModelMapInfo) await(2095).obj).getModelPin());
        ProductAdapterHelper.reportModelInfo("m2");
        assertTrue(await(2096).obj instanceof String);

        got.clear();
        ProductAdapterHelper.handleMissingCatalog(AdapterConstants.MISSING_CATALOG);
        await(2099);
        assertTrue(ModelChecker.isSupported("ac01"));
        assertFalse(ModelChecker.isSupported("zz99"));
        assertFalse(ModelChecker.isSupported(null));
    }
}
