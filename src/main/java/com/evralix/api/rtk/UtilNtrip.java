/*
 * Builds one NMEA GGA sentence from the shared position and satellite fields, for upload to an
 * NTRIP server.
 */
package com.evralix.api.rtk;

import com.evralix.gdusocketmodel.GlobalVariable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * NTRIP 用的工具
 */
public class UtilNtrip {

    /**
     * 由当前位置（GlobalVariable.GPS_Lat/GPS_Lon）与卫星数生成一句 NMEA GGA，带校验和，以 \r\n 结束。
     * 如 "$GPGGA,092750.00,2232.58600,N,11359.17940,E,1,12,1.0,0.0,M,0.0,M,,*hh"
     */
    public static String getGGA() {
        // Time is written in UTC as hhmmss with fixed hundredths of .00, so all sentences within
        // one second carry the same time.
        SimpleDateFormat format = new SimpleDateFormat("HHmmss'.00'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Each coordinate becomes whole degrees plus decimal minutes, and its sign goes into N/S
        // or E/W instead. For example, latitude 31.25 gives 31 and 0.25 × 60 = 15, printed as
        // "3115.00000". Longitude uses three degree digits, so 8.5 prints as "00830.00000".
        double lat = Math.abs(GlobalVariable.GPS_Lat);
        double lon = Math.abs(GlobalVariable.GPS_Lon);
        String body = String.format(Locale.US, "GPGGA,%s,%02d%08.5f,%s,%03d%08.5f,%s,1,%02d,1.0,0.0,M,0.0,M,,",
                format.format(new Date()),
                (int) lat, (lat - (int) lat) * 60, GlobalVariable.GPS_Lat < 0 ? "S" : "N",
                (int) lon, (lon - (int) lon) * 60, GlobalVariable.GPS_Lon < 0 ? "W" : "E",
                GlobalVariable.satellite_drone);
        // The checksum is the XOR of every character between $ and *, printed as two upper-case
        // hex digits.
        int check = 0;
        for (int i = 0; i < body.length(); i++) {
            check ^= body.charAt(i);
        }
        return String.format(Locale.US, "$%s*%02X\r\n", body, check);
    }
}
