package com.garrevan.garrevan.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import com.garrevan.base.core.MessageDispatcher;
import com.garrevan.base.domain.Device2;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.ProductAdapterHelper;
import com.ixritec.ralvitra.CloudServer;
import com.ixritec.ralvitra.RalvitraSDK;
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
public class DeviceServiceTest {
    private final List<Message> got = new ArrayList<>();
    private final MessageDispatcher dispatcher = new MessageDispatcher(msg -> got.add(Message.obtain(msg)));
    private final DeviceService service = DeviceService.getInstance();

    @Before
    public void setUp() throws Exception {
        dispatcher.addSelf(dispatcher);
        CloudTestSupport.resetCloud();
        CloudServer.putDevice("d1", "Lamp", "ac01", true, "alice", new JSONObject("{\"power\":\"0\",\"mode\":\"cool\"}"));
        service.connect();
        ProductAdapterHelper.login("alice", "pw");
        await(2011);
        await(2021);
    }

    @After
    public void tearDown() {
        dispatcher.removeSelf(dispatcher);
    }

    private Message await(int what) {
        return CloudTestSupport.await(got, what);
    }

    @Test
    public void operateAndQueryUpdateDeviceStatus() throws Exception {
        Device2 device = service.getDevice("d1");
        RalvitraSDK.getMessageManager().operateDevice("d1", "power", "1");
        JSONObject result = new JSONObject((String) await(R.id.receive_opt_result).obj);
        assertEquals("d1", result.getString("from"));
        assertEquals("1", result.getJSONObject("as").getString("power"));
        JSONObject as = device.getStatus().getJSONObject("as");
        assertEquals("1", as.getString("power"));
        assertEquals("cool", as.getString("mode"));

        RalvitraSDK.getMessageManager().operateDevice("nope", "power", "1");
        assertTrue(await(R.id.receive_opt_result_err).obj instanceof String);

        CloudServer.putDevice("d1", "Lamp", "ac01", true, "alice", new JSONObject("{\"power\":\"2\"}"));
        RalvitraSDK.getMessageManager().queryDeviceStatus("d1");
        assertEquals("d1", await(R.id.dev_status_recive).obj);
        assertEquals("2", device.getStatus().getJSONObject("as").getString("power"));
        assertFalse(device.getStatus().getJSONObject("as").has("mode"));
    }

    @Test
    public void refreshCountsUnreadAndSignOutClears() {
        CloudServer.addMessage("typeOfficial", "a");
        CloudServer.addMessage("typeOfficial", "b");
        service.refresh();
        await(2003);
        await(2021);
        assertEquals(2, CommonUtils.getInt("typeOfficial"));

        ProductAdapterHelper.logout();
        await(2013);
        await(2003);
        assertTrue(service.getDevices().isEmpty());
        service.refresh();
        assertTrue(await(2022).obj instanceof String);
    }
}
