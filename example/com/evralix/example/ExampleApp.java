package com.evralix.example;

import com.evralix.api.GduBarrierSystemManager;
import com.evralix.api.GduDroneApi;
import com.evralix.api.Util.ConnectUtil;
import com.evralix.config.GduConfig;
import com.evralix.gdusocket.GduCommunication;
import com.evralix.gdusocketmodel.GlobalVariable;
import com.evralix.stubs.FakeDrone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * What an app does with the SDK: start it, read the drone's telemetry, switch obstacle avoidance on and follow the
 * obstacle distance. It runs under Robolectric (the SDK's host here) against the drone stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    @Test
    public void run() throws Exception {
        // This is the one call needed before any manager is used; a second init would only replace
        // the context.
        GduDroneApi.getInstance().init(RuntimeEnvironment.getApplication());
        try (FakeDrone drone = new FakeDrone(GlobalVariable.UDP_SOCKET_PORT)) {
            GduConfig.DRONE_WIFI_IP = "127.0.0.1";
            GduConfig.DRONE_UDP_PORT = drone.getPort();

            // The drone reports its plan type (C frame) and its position, height and distance (D frame).
            byte[] c = new byte[11];
            c[5] = 9;
            drone.send(GduCommunication.CMD_DRONE_INFO_C, c);
            byte[] d = {(byte) 0xBF, (byte) 0xEE, (byte) 0xF0, 0x43, 0x6B, (byte) 0xF7, 0x2C, 0x0D, 1, 12, 0, 40, 0, 0, 0};
            drone.send(GduCommunication.CMD_DRONE_INFO_D, d);
            // Waits at most 100 × 20 ms = 2 s for the D frame to set a nonzero longitude. On
            // timeout the test still prints whatever values are present.
            for (int i = 0; i < 100 && GlobalVariable.GPS_Lon == 0; i++) {
                Thread.sleep(20);
            }
            System.out.println("link: " + ConnectUtil.getConnectType() + ", plan type " + GlobalVariable.planType
                    + ", position " + GlobalVariable.GPS_Lat + ", " + GlobalVariable.GPS_Lon
                    + ", height " + GlobalVariable.height_drone + ", distance " + GlobalVariable.flyDistance);

            GduBarrierSystemManager barrier = new GduBarrierSystemManager();
            barrier.setOnBarrierSystemListener(new GduBarrierSystemManager.OnBarrierSystemListener() {
                public void onDistanceChange(float fDistance) { System.out.println("obstacle at " + fDistance + " m"); }
                public void onLightWeak() { System.out.println("light is weak"); }
                public void onBarrierSystemOpen(boolean isSucceed) { System.out.println("obstacle avoidance on: " + isSucceed); }
                public void onBarrierSystemClose(boolean isSucceed) { System.out.println("obstacle avoidance off: " + isSucceed); }
            });
            barrier.toggleBarrierSystem(true);
            // The drone streams the nearest obstacle, in centimetres (bytes 9-10).
            drone.send((byte) 55, new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0x5E, 0x01});
            // Pumps the main looper 50 times over about 1 s, so anything posted to the main thread
            // gets to run under Robolectric.
            for (int i = 0; i < 50; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
            barrier.onDestroy();
        }
    }
}
