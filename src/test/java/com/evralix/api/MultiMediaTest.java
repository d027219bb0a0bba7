/*
 * Tests of MultiMediaUtil's capture flow against a FakeDrone. Each photo or video first sends
 * CMD_PRE_CAMERA and then the capture command. The drone's 0x24 photo and 0x26 video state frames
 * then decide success, tick or error. Silenced commands produce the refusal codes. The helper
 * command() waits for the next command of a kind while idling the main looper, and state() builds
 * state frames.
 */
package com.evralix.api;

import static com.evralix.gdusocket.GduCommunication.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.evralix.api.Util.ToolManager;
import com.evralix.api._enum.EvValue;
import com.evralix.api.gimbal.GimbalHP;
import com.evralix.api.gimbal.Loudspeaker;
import com.evralix.api.gimbal.Searchlight;
import com.evralix.api.listener.OnRecordListener;
import com.evralix.api.listener.OnTakePictureCmdListener;
import com.evralix.api.listener.OnTakePictureListener;
import com.evralix.drone.PlanType;
import com.evralix.gdusocket.GduCommunication;
import com.evralix.gdusocketmodel.GduFrame;
import com.evralix.gdusocketmodel.GlobalVariable;
import com.evralix.stubs.FakeDrone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Photo, video and gimbal commands against the drone stand-in. MultiMediaUtil is a singleton: each test leaves it
 * at rest (no capture, no recording) through the drone's own state frames.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiMediaTest {
    /**
     * A fixed timestamp in seconds. Photo names are expected from ToolManager.getTime(SECONDS *
     * 1000), video names from ToolManager.getTime(SECONDS), and both kinds of frame carry the same
     * SECONDS.
     */
    private static final long SECONDS = 1700000000L;
    private final List<String> events = new CopyOnWriteArrayList<>();
    private FakeDrone drone;
    private MultiMediaUtil media;

    @Before
    public void setUp() throws Exception {
        drone = DroneLinkTest.startDrone(RuntimeEnvironment.getApplication());
        // These globals are static and a test changes them (the no-card case clears insertSD), so
        // each test resets them.
        GlobalVariable.isOpenVideoStream = false;
        GlobalVariable.insertSD = true;
        GlobalVariable.gimbalType = null;
        GlobalVariable.planType = PlanType.O2Plan_Other;
        media = MultiMediaUtil.getInstance();
        // The singleton keeps its listeners, so the last test's listeners are removed here.
        media.removeAllListener();
    }

    @After
    public void tearDown() {
        drone.close();
    }

    private void awaitEvent(String event) throws InterruptedException {
        DroneLinkTest.await(() -> events.contains(event));
    }

    private void awaitEvents(String event, long count) throws InterruptedException {
        // Waits for an exact count: if the event shows up more often, the wait times out instead
        // of passing.
        DroneLinkTest.await(() -> events.stream().filter(event::equals).count() == count);
    }

    /** The next command with this byte the drone got, running the main looper while waiting. */
    private GduFrame command(byte cmd) throws InterruptedException {
        // 250 rounds of 20 ms give about 5 s. The looper is idled before each wait, so work the
        // SDK has posted runs before the command is looked for.
        for (int i = 0; i < 250; i++) {
            ShadowLooper.idleMainLooper();
            GduFrame frame = drone.awaitCommand(cmd, 20);
            if (frame != null) {
                return frame;
            }
        }
        // fail throws, so the return after it is never reached.
        fail("no command " + cmd);
        return null;
    }

    /** A photo (0x24) or video (0x26) state frame: state, recording time, timestamp (low byte first). */
    private void state(int cmd, int state, int time, long timestamp) throws Exception {
        // 11 bytes: state at 0, recording time at 1 (one byte), byte 2 zero, then the 8 timestamp
        // bytes at 3 to 10, low byte first.
        byte[] content = new byte[11];
        content[0] = (byte) state;
        content[1] = (byte) time;
        for (int i = 0; i < 8; i++) {
            content[3 + i] = (byte) (timestamp >> (8 * i));
        }
        drone.send((byte) cmd, content);
    }

    /**
     * Covers a single photo, bursts, a command listener, state error codes, unanswered photo
     * commands and a missing SD card. It also shows that every failure ends the capture, so the
     * next one goes out.
     */
    @Test
    public void photoSingleWithCommandListenerContinuousAndNoCard() throws Exception {
        media.setOnTakePictureListener(new OnTakePictureListener() {
            public void onTakePictureSucceed(String name) { events.add("ok " + name); }
            public void onTakePictureFailed(int code) { events.add("fail " + code); }
        });
        String ok = "ok GDU_" + ToolManager.getTime(SECONDS * 1000);
        media.takePicture();
        assertArrayEquals(new byte[]{0}, command(CMD_PRE_CAMERA).frame_content);
        assertArrayEquals(new byte[]{0, 0, 0}, command(CMD_TAKE_PHOTO).frame_content);
        state(0x24, 0, 0, SECONDS);
        awaitEvent(ok);

        // A burst goes on after its first shot: a new capture waits, and the burst can still be stopped.
        media.takePicture(3, 2);
        command(CMD_PRE_CAMERA);
        assertArrayEquals(new byte[]{1, 3, 2}, command(CMD_TAKE_PHOTO).frame_content);
        state(0x24, 0, 0, SECONDS);
        awaitEvents(ok, 2);
        // The assertion below shows this call sent nothing: the next photo command is the stop,
        // {0xFF, 0}.
        media.takePicture();
        media.stopTakePicture();
        assertArrayEquals(new byte[]{(byte) 0xFF, 0}, command(CMD_TAKE_PHOTO).frame_content);
        // A burst that runs to its last shot ends by itself.
        media.takePicture(2, 1);
        command(CMD_PRE_CAMERA);
        assertArrayEquals(new byte[]{1, 2, 1}, command(CMD_TAKE_PHOTO).frame_content);
        state(0x24, 0, 0, SECONDS);
        state(0x24, 0, 0, SECONDS);
        // Four successes: the single photo, the first shot of the three-shot burst, and both shots
        // of this burst.
        awaitEvents(ok, 4);

        media.takePicture(new OnTakePictureCmdListener() {
            public void onTakePictureCmdSucceed() { events.add("cmd ok"); }
            public void onTakePictureFailed(int code) { events.add("cmd fail " + code); }
        });
        command(CMD_PRE_CAMERA);
        command(CMD_TAKE_PHOTO);
        awaitEvent("cmd ok");
        // State 0x09 reports 519 to the picture listener, which stays set alongside the command
        // listener.
        state(0x24, 0x09, 0, 0);
        awaitEvent("fail 519");

        // A refused (here unanswered) command: 4096 to the stored command listener and to the picture listeners.
        drone.silence(CMD_TAKE_PHOTO);
        media.takePicture();
        command(CMD_PRE_CAMERA);
        command(CMD_TAKE_PHOTO);
        awaitEvent("cmd fail 4096");
        awaitEvent("fail 4096");
        media.takePicture(); // the refusal ended the capture, so a new one goes out
        command(CMD_PRE_CAMERA);
        command(CMD_TAKE_PHOTO);
        awaitEvents("fail 4096", 2);
        // State 0x02 reports 517.
        state(0x24, 0x02, 0, 0);
        awaitEvent("fail 517");

        // No SD card (holder frame, bit 7 of byte 6, on a ByrdT): 519 and no photo command.
        GlobalVariable.planType = PlanType.O2Plan_ByrdT;
        byte[] holder = new byte[10];
        holder[6] = (byte) 0x80;
        holder[7] = 0x06;
        drone.send(CMD_HOLDER, holder);
        DroneLinkTest.await(() -> !GlobalVariable.insertSD);
        events.clear();
        media.takePicture();
        command(CMD_PRE_CAMERA);
        awaitEvent("fail 519");
        assertNull(drone.awaitCommand(CMD_TAKE_PHOTO, 300));
        media.takePicture(); // the missing card ended the capture, so a new one goes out
        command(CMD_PRE_CAMERA);
        awaitEvents("fail 519", 2);
    }

    /**
     * Covers video start, ticks, end, a recording error that stops the recording, and refusals at
     * each step. A stop that goes unanswered reports 528.
     */
    @Test
    public void videoStartTicksEndErrorAndUnansweredStop() throws Exception {
        media.setOnRecordListener(new OnRecordListener() {
            public void onRecordStart(String name) { events.add("start " + name); }
            public void onRecording(short time) { events.add("tick " + time); }
            public void onRecordEnd(String name) { events.add("end " + name); }
            public void onRecordError(int code) { events.add("error " + code); }
        });
        String name = "GDU_" + ToolManager.getTime(SECONDS);
        media.takeVideo();
        command(CMD_PRE_CAMERA);
        assertArrayEquals(new byte[]{0, 0}, command(CMD_RECORD_VIDEO).frame_content);
        // Two state-3 frames bring a single start, named from the frame's timestamp. The tick uses
        // the frame's recording time, 5.
        state(0x26, 3, 5, SECONDS);
        state(0x26, 3, 5, SECONDS);
        awaitEvent("tick 5"); // the timer takes the drone's recording time
        assertEquals(1, events.stream().filter(e -> e.startsWith("start")).count());
        assertEquals("start " + name, events.get(0));
        state(0x26, 5, 6, SECONDS);
        awaitEvent("end " + name);

        // Recording error: 517, then a stop command, then the end.
        events.clear();
        media.takeVideo();
        command(CMD_PRE_CAMERA);
        command(CMD_RECORD_VIDEO);
        state(0x26, 3, 1, SECONDS);
        awaitEvent("start " + name);
        // State 2 reports 517, and the SDK then sends its own stop command {1, 0}, followed by the
        // end event.
        state(0x26, 2, 1, SECONDS);
        awaitEvent("error 517");
        assertArrayEquals(new byte[]{1, 0}, command(CMD_RECORD_VIDEO).frame_content);
        awaitEvent("end " + name);

        // State 0x0A, a refused start and a failed pre-camera step each end the recording, so the next one goes out.
        media.takeVideo();
        command(CMD_PRE_CAMERA);
        command(CMD_RECORD_VIDEO);
        // State 0x0A reports 520. A silenced CMD_RECORD_VIDEO reports 516, and a silenced
        // pre-camera step reports 515.
        state(0x26, 0x0A, 0, SECONDS);
        awaitEvent("error 520");
        drone.silence(CMD_RECORD_VIDEO);
        media.takeVideo();
        command(CMD_PRE_CAMERA);
        command(CMD_RECORD_VIDEO);
        awaitEvent("error 516");
        drone.silence(CMD_PRE_CAMERA);
        media.takeVideo();
        command(CMD_PRE_CAMERA);
        awaitEvent("error 515");
        // A second 515 shows that the failed pre-camera step reset the recording, so this call
        // tried again.
        media.takeVideo();
        command(CMD_PRE_CAMERA);
        awaitEvents("error 515", 2);

        // CMD_RECORD_VIDEO is still silenced from above, so the stop command goes out but gets no
        // answer, and the listener gets 528.
        media.stopVideo();
        assertArrayEquals(new byte[]{1, 0}, command(CMD_RECORD_VIDEO).frame_content);
        awaitEvent("error 528");
    }

    /**
     * Sends gimbal commands through GimbalHP, Searchlight and Loudspeaker and checks their bytes
     * and results. The setting listener reports onSetSucceed(0), five times in all. Silenced
     * commands report set failed and control failed, and the yaw command still goes out.
     */
    @Test
    public void gimbalCommandsReachTheDroneAndReport() throws Exception {
        GduSettingManager.OnSettingListener setting = new GduSettingManager.OnSettingListener() {
            public void onSetSucceed(int value) { events.add("set " + value); }
            public void onSetFailed() { events.add("set failed"); }
        };
        GduControlManager.OnControlListener control = new GduControlManager.OnControlListener() {
            public void onControlSucceed() { events.add("control ok"); }
            public void onControlFailed() { events.add("control failed"); }
        };
        GduCommunication link = GduDroneApi.getInstance().getGduCommunication();
        GimbalHP hp = new GimbalHP(link);
        hp.setTakePicturePeriodTime(2.5f, setting);
        // 2.5 s goes out as 25, after bytes 4 and 0.
        assertArrayEquals(new byte[]{4, 0, 25}, command(CMD_TAKE_PHOTO).frame_content);
        hp.takePicture((byte) 1, (byte) 5, (byte) 3, setting);
        assertArrayEquals(new byte[]{1, 5, 3}, command(CMD_TAKE_PHOTO).frame_content);
        hp.stopPicture(setting);
        assertArrayEquals(new byte[]{(byte) 0xFF, 0, 0}, command(CMD_TAKE_PHOTO).frame_content);
        hp.switchMode((short) 0x0102, setting);
        // Short 0x0102 is sent low byte first as {2, 1}.
        assertArrayEquals(new byte[]{2, 1}, command(CMD_HP_CAMERA_MODEL).frame_content);
        DroneLinkTest.await(() -> events.stream().filter("set 0"::equals).count() == 4);

        new Searchlight(link).setGimbalPitchAngle((byte) -30, control);
        assertArrayEquals(new byte[]{-30}, command(CMD_GIMBAL_PITCH).frame_content);
        awaitEvent("control ok");
        Loudspeaker speaker = new Loudspeaker(link);
        speaker.setEV(EvValue.EV_MINUS_1, setting);
        assertArrayEquals(new byte[]{-1}, command(CMD_EV).frame_content);
        speaker.adjustGimal((short) 100, (short) -200);
        // Shorts go low byte first: 100 is {100, 0}, and -200 is 0xFF38, sent as {0x38, 0xFF}.
        assertArrayEquals(new byte[]{100, 0, 0x38, (byte) 0xFF}, command(CMD_GIMBAL_ADJUST).frame_content);
        speaker.stopGimal();
        command(CMD_GIMBAL_STOP);
        // The fifth "set 0" is setEV's; the other four came from GimbalHP.
        DroneLinkTest.await(() -> events.stream().filter("set 0"::equals).count() == 5);

        drone.silence(CMD_HP_CAMERA_MODEL);
        drone.silence(CMD_GIMBAL_YAW);
        hp.switchMode((short) 1, setting);
        speaker.setGimbalYawAngle((short) 90, control);
        awaitEvent("set failed");
        awaitEvent("control failed");
        // The yaw command is still sent when unanswered: 90 low byte first is {90, 0}.
        assertArrayEquals(new byte[]{90, 0}, command(CMD_GIMBAL_YAW).frame_content);
    }
}
