/*
 * Checks RtcmDataCheck.crc24q and RTCMPackager against frames built by rtcm(), which lays out the
 * header, the payload and the CRC-24Q byte for byte. The packager tests register a listener that
 * adds each emitted array to a blocking queue, feed bytes with addRawDatas, and poll with a
 * five-second timeout, so a frame that never comes fails the test instead of hanging it. isPack
 * switches between splitting at D3 00 headers and cutting fixed 256-byte pieces.
 */
package com.evralix.api.rtk;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RTCMPackagerTest {

    /** An RTCM frame D3 00 len payload with its CRC-24Q, computed bit by bit. */
    static byte[] rtcm(int... payload) {
        // Six bytes beyond the payload: three of header (D3, length high, length low) and three of
        // CRC. f[1] stays 0 and f[2] is a byte cast, so only payloads up to 255 bytes are encoded
        // correctly; the 255-byte test sits exactly at that limit.
        byte[] f = new byte[payload.length + 6];
        f[0] = (byte) 0xD3;
        f[2] = (byte) payload.length;
        for (int i = 0; i < payload.length; i++) f[3 + i] = (byte) payload[i];
        int crc = 0;
        // The CRC covers header and payload, everything but the last three bytes: each byte is
        // XORed into bits 16-23 and shifted out MSB first over eight steps, and when bit 24 turns
        // on the 25-bit polynomial is XORed in, which also clears that bit and keeps crc within 24
        // bits.
        for (int i = 0; i < f.length - 3; i++) {
            crc ^= (f[i] & 0xFF) << 16;
            for (int k = 0; k < 8; k++) {
                crc <<= 1;
                if ((crc & 0x1000000) != 0) crc ^= 0x1864CFB;
            }
        }
        // Stores the CRC big-endian: i=0 takes bits 16-23, i=1 bits 8-15, i=2 bits 0-7, and the
        // byte cast drops anything higher.
        for (int i = 0; i < 3; i++) f[f.length - 3 + i] = (byte) (crc >> (16 - 8 * i));
        return f;
    }

    @Test
    public void crc24qChecksTheLastThreeBytes() {
        // Eight payload bytes give a 14-byte frame whose CRC covers bytes 0..10 and sits in bytes
        // 11..13.
        byte[] f = rtcm(0x3E, 0xD0, 0x00, 0x03, 0x8A, 0x0E, 0xDE, 0xEF);
        assertTrue(RtcmDataCheck.crc24q(f, f.length - 3));
        // Flipping bit 4 of payload byte 2 (frame byte 5) leaves the stored CRC as it was, so the
        // same check must now fail.
        f[5] ^= 0x10;
        assertFalse(RtcmDataCheck.crc24q(f, f.length - 3));
    }

    @Test
    public void packagerSplitsAtD300WithPackOnAnd256BytesWithPackOff() throws Exception {
        RTCMPackager packager = new RTCMPackager();
        LinkedBlockingQueue<byte[]> got = new LinkedBlockingQueue<>();
        packager.setOnRTCMPackListener(got::add);
        packager.isPack(true);
        // f1's payload holds D3 followed by 05 rather than 00, so the packager must not cut f1
        // there.
        byte[] f1 = rtcm(0x01, 0xD3, 0x05, 0x02), f2 = rtcm(0x44, 0x45, 0x46);
        byte[] stream = new byte[f1.length + f2.length + 2];
        System.arraycopy(f1, 0, stream, 0, f1.length);
        System.arraycopy(f2, 0, stream, f1.length, f2.length);
        stream[stream.length - 2] = (byte) 0xD3; // the next frame's header closes f2
        // The header that closes f1 is split across two addRawDatas calls, so it has to be
        // recognised across calls.
        packager.addRawDatas(Arrays.copyOf(stream, f1.length + 1)); // chunk ends between D3 and 00
        packager.addRawDatas(Arrays.copyOfRange(stream, f1.length + 1, stream.length));
        for (byte[] f : new byte[][]{f1, f2}) {
            byte[] p = got.poll(5, TimeUnit.SECONDS);
            assertArrayEquals(f, p);
            assertTrue(RtcmDataCheck.crc24q(p, p.length - 3));
        }
        packager.isPack(false);
        // Only the first two full 256-byte pieces of the 600 bytes are asserted; the last 88 bytes
        // are not checked.
        byte[] raw = new byte[600];
        for (int i = 0; i < raw.length; i++) raw[i] = (byte) (i * 7);
        packager.addRawDatas(raw);
        assertArrayEquals(Arrays.copyOfRange(raw, 0, 256), got.poll(5, TimeUnit.SECONDS));
        assertArrayEquals(Arrays.copyOfRange(raw, 256, 512), got.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void packOnKeepsBodiesLongerThan255Bytes() throws Exception {
        RTCMPackager packager = new RTCMPackager();
        LinkedBlockingQueue<byte[]> got = new LinkedBlockingQueue<>();
        packager.setOnRTCMPackListener(got::add);
        packager.isPack(true);
        // Values 1..254 include 0xD3 at index 210, but 0xD4 follows it, so it forms no D3 00
        // header.
        int[] payload = new int[255];
        for (int i = 0; i < payload.length; i++) payload[i] = i + 1;
        payload[254] = 0xD3; // body byte 256 is a D3 followed by a CRC byte
        // f1 is 261 bytes long, so the packager has to deliver a frame longer than 256 bytes whole
        // rather than cutting it.
        byte[] f1 = rtcm(payload), f2 = rtcm(0x44, 0x45, 0x46);
        packager.addRawDatas(f1);
        packager.addRawDatas(f2);
        // A trailing D3 00 closes f2, as the next frame's header did in the previous test.
        packager.addRawDatas(new byte[]{(byte) 0xD3, 0});
        assertArrayEquals(f1, got.poll(5, TimeUnit.SECONDS));
        assertArrayEquals(f2, got.poll(5, TimeUnit.SECONDS));
    }
}
