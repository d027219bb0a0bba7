/*
 * Checks a web server for newer firmware, for the plan type last saved in preferences, and keeps
 * what it finds for the rest of the app. checkFirmwaresVersion starts one worker thread that calls
 * getFirmwareByType for six firmware types in turn. Each call posts parameters, parses the JSON
 * reply, fetches download sizes and picks the nearest flight package. It also stores the remote
 * version in preferences and a JSON copy in a file, and publishes MD5s and versions into
 * GlobalVariable. A bean is added to mFirmwareMap and mUpdateList only when it is newer than the
 * installed version. At the end a Handler message hands the result to the listener.
 */
package com.evralix.api.upgrade;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.evralix.api.Util.ConnectUtil;
import com.evralix.config.WebUrlConfig;
import com.evralix.drone.BatteryType;
import com.evralix.drone.FirmwareType;
import com.evralix.drone.FirmwareUpdateBean;
import com.evralix.drone.PlanType;
import com.evralix.gduclient.helper.HttpHelper;
import com.evralix.gduclient.util.HttpUtil;
import com.evralix.gdusocketmodel.ConnType;
import com.evralix.gdusocketmodel.GlobalVariable;
import com.evralix.util.DataUtil;
import com.evralix.util.FileUtils;
import com.evralix.util.SPUtils;
import com.evralix.util.logs.RonLog;
import com.evralix.util.logs.YhLog;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FirmwareUpgrade implements IFirmwareUpgrade {

    /**
     * Created once by getInstance. Every later call returns this same object, whatever context it
     * passes.
     */
    private static FirmwareUpgrade mFirmwareUpgrade;

    /**
     * The context from the first getInstance call. It is used for every SPUtils read and write,
     * and checkFirmwaresVersion reports CONTEXT_ERROR when it is null.
     */
    private Context mContext;


    //模块类型,集合
    private List<FirmwareUpdateBean> mUpdateList;
    //模块类型，对象集合
    private Map<Integer, FirmwareUpdateBean> mFirmwareMap;
    /**
     * Keyed by plan type. Each value is the mFirmwareMap instance itself, not a copy, so an entry
     * shows whatever that map holds now and empties when the next check clears it.
     */
    private Map<Integer, Map<Integer, FirmwareUpdateBean>> mAllPlanTypeFirmwareMap;


    /**
     * Values for Message.what, sent from the worker thread to mHandler.
     */
    private final int FIRMWARE_GET_FINISHED = 1;
    private final int FIRMWARE_GET_FAILED = 2;
    private Handler mHandler;
    /**
     * Replaced by each checkFirmwaresVersion call, so the handler always reports to the most
     * recent caller.
     */
    private OnFirmwareUpgradeListener mOnFirmwareUpgradeListener;
    private HttpHelper mHttpHelper;
    private Gson mGson;
    /**
     * 上次获取版本信息时设置的机型信息
     */
    private int mLastPlaneType;

    /**
     * 当前机型
     */
    private int mCurrentPlaneType;

    /**
     * Private, so instances come only from getInstance.
     */
    private FirmwareUpgrade(Context context) {
        this.mContext = context;
        mGson = new Gson();
        mHttpHelper = new HttpHelper();
        // The worker rebuilds this list while the listener may still read it on the main thread.
        mUpdateList = new CopyOnWriteArrayList<>();
        // A ConcurrentHashMap rejects null keys and values, so only non-null beans can be put
        // here.
        mFirmwareMap = new ConcurrentHashMap<>();
        mAllPlanTypeFirmwareMap = new HashMap<>();
        initHandler();
    }

    private void initHandler() {
        // The no-argument Handler binds to the Looper of the thread that runs initHandler. That
        // makes getInstance a call for a thread with a Looper, such as the main thread, and it is
        // where both listener callbacks run.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case FIRMWARE_GET_FINISHED:
                        //是最终的获取信息的结果
                        mAllPlanTypeFirmwareMap.put(mLastPlaneType, mFirmwareMap);
                        mOnFirmwareUpgradeListener.onFirmwareGetSucceed(mUpdateList);
                        break;
                    case FIRMWARE_GET_FAILED:
                        // Only an IOException or a JSONException in the worker leads here. Any
                        // other exception ends the thread without sending a message, so the
                        // listener hears nothing.
                        mOnFirmwareUpgradeListener.onFirmwareGetFailed(NET_ERROR);
                        break;
                }
            }
        };
    }

    public static FirmwareUpgrade getInstance(Context context) {
        if (mFirmwareUpgrade == null) {
            mFirmwareUpgrade = new FirmwareUpgrade(context);
        }
        return mFirmwareUpgrade;
    }

    @Override
    public void checkFirmwaresVersion(OnFirmwareUpgradeListener onFirmwareUpgradeListener) {
        // The listener is stored before the checks below. A null context fails at once on the
        // calling thread. The O2Plan_Other plan type returns with no callback of either kind.
        mOnFirmwareUpgradeListener = onFirmwareUpgradeListener;
        if (mContext == null) {
            onFirmwareUpgradeListener.onFirmwareGetFailed(CONTEXT_ERROR);
            return;
        }
        final int planType = SPUtils.getInt(mContext, "user_last_plantype");
        if (planType == PlanType.O2Plan_Other.getKey()) {
            return;
        }
        checkFirmwareVersion(planType);
    }

    /**
     * 查询当前机型的工程
     * @param planType
     * @return
     */
    private int getProjectByPlanType(int planType) {
        // Turns a plan type into the project value sent to the server. Saga and ByrdT share one
        // value. Any plan type not listed keeps -1, and -1 is still sent as the project parameter.
        int project = -1;
        switch (PlanType.get(planType)) {
            case O2Plan_5_8G:
                project = 4;
                break;
            case O2Plan_Plus:
                project = 5;
                break;
            case O2Plan_Saga:
            case O2Plan_ByrdT:
                project = 6;
                break;
            case O2Plan_SagaPro:
                project = 13;
                break;

            case O2Plan_Normal:
                project = 3;
                break;
            default:
                break;
        }
        return project;
    }

    private void checkFirmwareVersion(final int planType) {

        // After these lines both fields equal planType. mLastPlaneType keys the cached remote
        // versions and mAllPlanTypeFirmwareMap, while mCurrentPlaneType is the plan
        // getNearestFirmware reads the installed version for.
        if (mLastPlaneType != planType) {
            mLastPlaneType = planType;
        }

        mCurrentPlaneType = planType;
        // Emptied on the calling thread before the worker starts, so any reader sees no results
        // until the lookups refill them.
        mUpdateList.clear();
        mFirmwareMap.clear();

        // The lookups run one after another on a single thread. The first IOException or
        // JSONException skips every later type and turns the message into FIRMWARE_GET_FAILED.
        // Entries already added stay in the map and the list.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = FIRMWARE_GET_FINISHED;
                try {
                    getFirmwareByType(planType, FirmwareType.FLY_FIRMWARE.getKey());
                    getFirmwareByType(planType, FirmwareType.BATTER_FIRMWARE.getKey());
                    getFirmwareByType(planType, FirmwareType.OTA_FIRMWARE.getKey());//OTA

                    // Returns null straight away unless the connection type is MGP03_RC_USB; see
                    // getFirmwareJudge.
                    getFirmwareByType(planType, FirmwareType.AP12_FIRMWARE.getKey());

                    getFirmwareByType(planType, FirmwareType.SAGA_RCA_FIRMWARE.getKey());
                    getFirmwareByType(planType, FirmwareType.COMPUTE_STICK_FIRMWARE.getKey());
                } catch (IOException e) {
                    message.what = FIRMWARE_GET_FAILED;
                } catch (JSONException e) {
                    message.what = FIRMWARE_GET_FAILED;
                }
                mHandler.sendMessage(message);
            }
        }).start();

    }

    @Override
    public void removeFirmware(int type) {
        // Drops the first list entry of this type and the map entry, so the type disappears from
        // both views of the results.
        removeFirmwareFromList(type);
        mFirmwareMap.remove(type);
    }

    private void removeFirmwareFromList(int type) {
        int removeIndex = -1;
        if (mUpdateList != null) {
            for (int i = 0; i < mUpdateList.size(); i++) {
                if (mUpdateList.get(i) != null && mUpdateList.get(i).getType() == type) {
                    removeIndex = i;
                    break;
                }
            }
            if (removeIndex != -1) {
                mUpdateList.remove(removeIndex);
            }
        }
    }


    /**
     * 获得单个固件信息
     * 1、每次点击item,就应该放回最新的
     * 2、每次在检查完成后应该返回当前的最新的
     *
     * @param planType
     * @param firmwareType
     * @return
     */
    @Override
    public FirmwareUpdateBean getFirmwareByType(int planType, int firmwareType) throws IOException, JSONException {
        // Rejected types return null before any preference read or network request.
        if (!getFirmwareJudge(firmwareType)) {
            return null;
        }
        int FWtype = firmwareType;
        // The installed version comes from the "fly_type" preference key for this plan, paired
        // with a display name. Types without a case in getVersionAndName get two empty strings.
        String[] strings = getVersionAndName(FWtype, planType);
        String curVersion = strings[0];
        String name = strings[1];


        // getParam returns null for battery firmware when no battery code is stored, and that null
        // is what goes to sendPost.
        final Map<String, String> arg = getParam(FWtype, planType, curVersion);
        RonLog.LogE("开始获取版本信息:" + curVersion);

        String result = null;
        // Over an MGP03_WIFI connection no request is made. result stays null, so the else branch
        // below clears the stored remote version and removes the type.
        if (ConnectUtil.getConnectType() != ConnType.MGP03_WIFI) {
            result = HttpUtil.sendPost(WebUrlConfig.BASEURL + "/api/other/file_update", arg);
            RonLog.LogE("开始获取版本信息:" + result);
        }

        FirmwareUpdateBean firmwareUpdateItem = null;
        if (!TextUtils.isEmpty(result)) {
            firmwareUpdateItem = parseFirmware(result, curVersion, FWtype, name, planType);
        }
        // A null item here means one of three things: no request was made, the reply was empty, or
        // the server's error field was not 0. Each case resets the "net_type" key to an empty
        // string.
        if (firmwareUpdateItem != null) {
            cacheFirmwareToMemory(firmwareUpdateItem);
            firmwareUpdateItem.setCurVersion(curVersion);//将当前固件的版本信息保存到实体，方便后面的更新固件此信息的使用
        } else {
            //表示到当前机型已经没有升级信息了
            String netVersionKey = UpgradeUtils.getVersionKey("net_type", planType, FirmwareType.get(FWtype).getEnValue());
            SPUtils.put(mContext, netVersionKey, "");
            removeFirmware(FWtype);
        }
        // The bean is returned to the caller even when it is not newer. It is listed for upgrade
        // only when the installed version is non-empty and comparisonVersionValue reports the
        // remote one as newer.
        if (firmwareUpdateItem != null && comparisonVersionValue(curVersion, firmwareUpdateItem.getVersion(), FWtype)) {

            String typeName = FirmwareType.get(FWtype).getValue();
            firmwareUpdateItem.setTypeName(typeName);
            mFirmwareMap.put(firmwareUpdateItem.getType(), firmwareUpdateItem);
            // The list is rebuilt from all map values after each addition, so its order follows
            // the map's iteration, not the order of the requests.
            mapToList(mFirmwareMap);
        }

        return firmwareUpdateItem;
    }

    private FirmwareUpdateBean parseFirmware(String result, String curVersion,int FWtype,String name,int planType) throws JSONException, IOException {
        FirmwareUpdateBean realFirmwareUpdateItem = null;
        JSONObject jsonObject = new JSONObject(result);
        // getInt throws a JSONException when "error" is missing, and the worker turns that into
        // FIRMWARE_GET_FAILED. A non-zero code returns null.
        int res_code = jsonObject.getInt("error");
        if (res_code == 0) {
            FirmwareUpdateBean firmwareUpdateItem = mGson.fromJson(jsonObject.getJSONObject("data").toString(), FirmwareUpdateBean.class);
            // These are network calls, and an IOException from them ends the whole check as
            // failed.
            getFirmwareSize(FWtype, firmwareUpdateItem);
            realFirmwareUpdateItem = getNearestFirmware(FWtype, firmwareUpdateItem);
            // The plan type is set on both beans. When no newer package is found, the two are the
            // same object.
            realFirmwareUpdateItem.setPlanType(planType);
            firmwareUpdateItem.setPlanType(planType);
            getFirmwareSucceed(realFirmwareUpdateItem, curVersion, FWtype, name);
        }
        return realFirmwareUpdateItem;
    }

    /**
     * 后台获取固件大小信息
     *
     * @param FWtype
     * @param firmwareUpdateItem
     * @throws IOException
     */
    private void getFirmwareSize(int FWtype, FirmwareUpdateBean firmwareUpdateItem) throws IOException {
        // For flight firmware, each package in update_array gets its own getFileSize call. The
        // top-level download file is measured for every type, so a flight bean with three packages
        // makes four calls.
        int size;
        if (FWtype == FirmwareType.FLY_FIRMWARE.getKey()) {
            List<FirmwareUpdateBean> beanList = firmwareUpdateItem.getUpdate_array();
            if (beanList != null && beanList.size() > 0) {
                for (FirmwareUpdateBean bean : beanList) {
                    size = mHttpHelper.getFileSize(bean.getDownload_file());
                    bean.setSize(size);
                }
            }
        }
        size = mHttpHelper.getFileSize(firmwareUpdateItem.getDownload_file());
        firmwareUpdateItem.setSize(size);
    }

    /**
     * 获取最近的固件
     */
    private FirmwareUpdateBean getNearestFirmware(int FWtype, FirmwareUpdateBean firmwareUpdateBean) {
        // For flight firmware with more than one package in update_array, the list is sorted
        // ascending by version code. The first package whose version is above the locally
        // stored flight version is returned. For example, stored 1.2 with packages 1.5, 1.3 and
        // 1.4 gives 1.3. With one or no package, or nothing newer, the bean itself comes back.
        // Other types pass through unchanged. The installed version is read for mCurrentPlaneType,
        // not for a plan passed in.
        if (FWtype != FirmwareType.FLY_FIRMWARE.getKey()) {
            return firmwareUpdateBean;
        }

        if (firmwareUpdateBean == null) {
            return null;
        }
        String[] strings = getVersionAndName(FWtype, mCurrentPlaneType);
        String curVersion = strings[0];

        List<FirmwareUpdateBean> beanList = firmwareUpdateBean.getUpdate_array();

        if (beanList != null && beanList.size() > 1) {
            // The sort works in place, so update_array on the bean keeps the ascending order
            // afterwards, including in the copy storeToFile writes.
            sortFirmwareList(beanList);
            for (FirmwareUpdateBean bean : beanList) {
                if (!TextUtils.isEmpty(bean.getVersion()) && !TextUtils.isEmpty(curVersion)) {
                    // Versions compare part by part as integers, so "1.10" is above "1.9".
                    if (DataUtil.formatVersionCode(bean.getVersion()) > DataUtil.formatVersionCode(curVersion)) {
                        return bean;
                    }
                }
            }
        } else {
            //单包或者已经是最新的了
            return firmwareUpdateBean;
        }
        // Reached when no package is newer than the installed version, or when either version
        // string is empty.
        return firmwareUpdateBean;
    }


    private void sortFirmwareList(List<FirmwareUpdateBean> beanList) {
        // Sorts ascending by DataUtil.formatVersionCode; a null entry compares equal to
        // everything.
        Collections.sort(beanList, new Comparator<FirmwareUpdateBean>() {
            @Override
            public int compare(FirmwareUpdateBean o1, FirmwareUpdateBean o2) {
                if (o1 == null || o2 == null) {
                    return 0;
                }
                // Only the sign of the difference is used. For example, versions formatting to 13
                // and 15 give -2, so the first bean sorts earlier.
                double dif = DataUtil.formatVersionCode(o1.getVersion()) - DataUtil.formatVersionCode(o2.getVersion());
                if (dif > 0) {
                    return 1;
                } else if (dif == 0) {
                    return 0;
                } else {
                    return -1;
                }
            }
        });
    }


    /**
     * 获得请求参数
     *
     * @param FWtype
     */
    private Map<String, String> getParam(int FWtype, int planType, String curVersion) {
        // Every request carries project and type. Only flight and battery firmware add anything
        // more.
        int project = getProjectByPlanType(planType);
        String param_version;

        HashMap<String, String> arg = new HashMap<>();
        arg.put("project", project + "");
        arg.put("type", FWtype + "");
        YhLog.LogE("project" + "=" + project);
        YhLog.LogE("firmwareType" + "=" + FWtype);


        // Flight requests also send the installed version and a fixed sub_type of "1".
        if (FWtype == FirmwareType.FLY_FIRMWARE.getKey()) {
            param_version = curVersion;
            arg.put("version", param_version);
            YhLog.LogE("fly " + "version" + "=" + param_version);
            arg.put("sub_type", "1");
        }

        if (FWtype == FirmwareType.BATTER_FIRMWARE.getKey()) {

            String batteryCodeKey = UpgradeUtils.getVersionKey("fly_type", planType, "battery_code");
            String batteryCode = SPUtils.getString(mContext, batteryCodeKey);
            // With no stored battery code, no parameter map is built and null is returned.
            if(TextUtils.isEmpty(batteryCode)){
                return null;
            }

            // Byte.parseByte throws a NumberFormatException for a code that is not a number. That
            // exception is not among those the worker catches.
            byte code_web = BatteryType.get(Byte.parseByte(batteryCode)).getType_InWebServer();
            RonLog.LogE("sub_type:" + code_web);
            arg.put("sub_type", code_web + "");
        }
        return arg;
    }

    /**
     * 获得当前机型固件版本信息和固件类型名称
     *
     * @param FWtype
     * @param planType
     * @return
     */
    private String[] getVersionAndName(int FWtype, int planType) {
        // Returns an array of the installed version and the display name. Types not listed here,
        // and types with no stored value, give empty or preference-default values.
        String version_key = "";
        String curVersion = "";
        String name = "";
        String[] strings = new String[2];
        switch (FirmwareType.get(FWtype)) {
            case FLY_FIRMWARE:
                version_key = UpgradeUtils.getVersionKey("fly_type", planType, FirmwareType.FLY_FIRMWARE.getEnValue());
                curVersion = SPUtils.getString(mContext, version_key);
                name = "固件版本";
                break;
            case GIMBAL_4K_FIRMWARE:
            case  GIMBAL_4KC_FIRMWARE:
            case GIMBAL_10X_FIRMWARE:
            case GIMBAL_30X_FIRMWARE:
            case GIMBAL_GTIR800_FIRMWARE:
                version_key = UpgradeUtils.getVersionKey("fly_type", planType, FirmwareType.get(FWtype).getEnValue());
                curVersion = SPUtils.getString(mContext, version_key);
                name = "云台版本";
                break;
            case BATTER_FIRMWARE:
                version_key = UpgradeUtils.getVersionKey("fly_type", planType, FirmwareType.BATTER_FIRMWARE.getEnValue());
                curVersion = SPUtils.getString(mContext, version_key);
                name = "智能电池版本";
                break;
            case SAGA_RCA_FIRMWARE:
                version_key = UpgradeUtils.getVersionKey("fly_type", planType, FirmwareType.SAGA_RCA_FIRMWARE.getEnValue());
                curVersion = SPUtils.getString(mContext, version_key);
                name = "GR111版本";
                break;
            case OTA_FIRMWARE:
                version_key = UpgradeUtils.getVersionKey("fly_type", planType, FirmwareType.OTA_FIRMWARE.getEnValue());
                curVersion = SPUtils.getString(mContext, version_key) + "";
                name = "系统版本";
                break;
            case AP12_FIRMWARE:
                version_key = UpgradeUtils.getVersionKey("fly_type", planType, FirmwareType.AP12_FIRMWARE.getEnValue());
                curVersion = SPUtils.getString(mContext, version_key);
                name = "图传中继版本";
                break;
            case COMPUTE_STICK_FIRMWARE:
                version_key = UpgradeUtils.getVersionKey("fly_type", planType, FirmwareType.COMPUTE_STICK_FIRMWARE.getEnValue());
                curVersion = SPUtils.getString(mContext, version_key);
                name = "计算棒版本";
                break;
			default:
                break;
        }
        strings[0] = curVersion;
        strings[1] = name;
        return strings;
    }

    /**
     * check所有结束后获得相应的固件
     *
     * @param firmwareType
     * @return
     */
    @Override
    public FirmwareUpdateBean getCurrentFirmwareByType(int firmwareType) {
        // Answers from the results of the last check. mFirmwareMap is assigned in the constructor,
        // so the null test never fails. A type that is not in the map gives null.
        if (mFirmwareMap != null) {
            if (firmwareType == FirmwareType.FLY_FIRMWARE.getKey()) {
                //每次调用此方法都应该重新遍历返回最新的固件
                return getNearestFirmware(firmwareType, mFirmwareMap.get(firmwareType));
            } else {
                return mFirmwareMap.get(firmwareType);
            }
        }
        return null;
    }

    /**
     * 获得所有的固件
     *
     * @return
     */
    @Override
    public  Map<Integer, FirmwareUpdateBean> getCurrentAllFirmware() {
        // This is the live map, not a copy. It is cleared when the next check starts and refilled
        // by its worker thread.
        return mFirmwareMap;
    }

    @Override
    public void clearSDCardFirmwareFiles() {
        UpgradeUtils.clearFirmwareInfo();
    }


    @Override
    public void clearNewVersionCache() {

        // Resets the remote-version key for every pair of firmware type and plan type, not just
        // the current plan.
        for (FirmwareType firmwareType : FirmwareType.values()) {
            for (PlanType planType : PlanType.values()) {
                String netVersionKey = UpgradeUtils.getVersionKey("net_type", planType.getKey(), firmwareType.getEnValue());
                SPUtils.put(mContext, netVersionKey, "");
            }
        }
    }


    /**
     * 获取固件成功
     *
     * @param firmwareUpdateItem @param curVersion
     * @param type               固件类型
     * @param name               名称
     */
    private void getFirmwareSucceed(FirmwareUpdateBean firmwareUpdateItem, String curVersion, int type, String name) {
        // For OTA firmware the version is a timestamp string, and it is copied into rawVersion
        // unchanged.
        if (type == FirmwareType.OTA_FIRMWARE.getKey()) {
            String timeStamp = firmwareUpdateItem.getVersion();
            firmwareUpdateItem.setRawVersion(timeStamp);
            firmwareUpdateItem.setVersion(timeStamp);
        }
        firmwareUpdateItem.setType(type);
        firmwareUpdateItem.setCurVersion(curVersion);
        // The remote version goes to preferences under mLastPlaneType, and the whole bean is
        // written as JSON to a file named after the type.
        cacheVersion(firmwareUpdateItem);
        storeToFile(firmwareUpdateItem);
    }

    private void mapToList(Map<Integer, FirmwareUpdateBean> beanMap) {
        // Clears the list, then refills it with every value in beanMap. A null map leaves the list
        // empty.
        mUpdateList.clear();
        if (beanMap != null) {
            for (FirmwareUpdateBean firmwareUpdateBean : beanMap.values()) {
                mUpdateList.add(firmwareUpdateBean);
            }
        }
    }

    /**
     * 将固件信息缓存到内存
     *
     * @param bean
     */
    private void cacheFirmwareToMemory(FirmwareUpdateBean bean) {
        if (bean == null) {
            return;
        }

        // The switch below uses the type of the bean getNearestFirmware picked, which for flight
        // firmware may be a package from update_array.
        bean = getNearestFirmware(bean.getType(), bean);
        int firmwareType = bean.getType();
        switch (FirmwareType.get(firmwareType)) {

            case FLY_FIRMWARE:
                // The first two dot-separated parts are parsed as ints and cast to byte. For
                // example, "2.15.3" gives 2 and 15, and a part of 200 would wrap to -56. A version
                // with fewer than two parts throws, and the worker does not catch that exception.
                String[] versionParts = bean.getVersion().split("\\.");
                GlobalVariable.bigVersion = (byte) Integer.parseInt(versionParts[0]);
                GlobalVariable.smallVersion = (byte) Integer.parseInt(versionParts[1]);
                GlobalVariable.planeVersion = "GDUUpdate_" + bean.getVersion();
                GlobalVariable.flyFirmwareMd5 = bean.getMd5();
                break;
            case GIMBAL_4K_FIRMWARE:
            case GIMBAL_4KC_FIRMWARE:
            case GIMBAL_10X_FIRMWARE:
            case GIMBAL_30X_FIRMWARE:
            case GIMBAL_GTIR800_FIRMWARE:
                GlobalVariable.gimbalFirmwareMd5 = bean.getMd5();
                break;
            case BATTER_FIRMWARE:
                GlobalVariable.batterFirmwareMd5 = bean.getMd5();
                break;
            case SAGA_RCA_FIRMWARE:
                GlobalVariable.RCaFirmwareMd5 = bean.getMd5();
                break;
            case OTA_FIRMWARE:
                GlobalVariable.OTAFirmwareMd5 = bean.getMd5();
                // The OTA version has to parse as a long. It is the timestamp kept by
                // getFirmwareSucceed.
                GlobalVariable.OTAVersion = Long.parseLong(bean.getVersion());
                break;
            case AP12_FIRMWARE:
                GlobalVariable.AP12FirmwareMd5 = bean.getMd5();
                break;
            case COMPUTE_STICK_FIRMWARE:
                GlobalVariable.ComputeStickFirmwareMd5 = bean.getMd5();
                GlobalVariable.ComputeStickVersion = bean.getVersion();
                break;
        }
    }


    /**
     * 将此次获取固件信息与当前的固件信息中的远程最新版本进行缓存
     *
     * @param bean
     */
    private void cacheVersion(FirmwareUpdateBean bean) {
        if (bean == null) {
            return;
        }
        String key = "";
        int firmwareType = bean.getType();
        FirmwareType firmware = FirmwareType.get(firmwareType);
        // The key uses mLastPlaneType, not the plan type set on the bean.
        key = UpgradeUtils.getVersionKey("net_type", mLastPlaneType, firmware.getEnValue());
        SPUtils.put(mContext, key, getVersion(bean));
    }

    /**
     * For flight firmware the cached version is the nearest newer package's version, not the
     * top-level one.
     */
    private String getVersion(FirmwareUpdateBean bean) {
        if (bean.getType() != FirmwareType.FLY_FIRMWARE.getKey()) {
            return bean.getVersion();
        } else {
            return getNearestFirmware(FirmwareType.FLY_FIRMWARE.getKey(), bean).getVersion();
        }
    }

    /**
     * 获取最新固件成功后写入到固件文件中，后面直接从此处获取信息
     *
     * @param updateBean
     */
    private void storeToFile(FirmwareUpdateBean updateBean) {
        if (updateBean == null) {
            return;
        }
        //-----存储相关固件列表信息到SD卡中----------------------
        String path = UpgradeUtils.setPlayTypeFilePath() + "/" + FirmwareType.get(updateBean.getType()).getEnValue() + ".firmware";
        String data = mGson.toJson(updateBean);
        FileUtils.setRawDataToFile(path, data);
    }

    /**
     * 从固件文件中获取相应类型的固件信息
     *
     * @param firmwareType
     * @return
     */
    private FirmwareUpdateBean getFirmwareFromFile(int firmwareType) {
        //-----从SD卡中读取相关固件列表信息----------------------
        String path = UpgradeUtils.setPlayTypeFilePath() + "/" + FirmwareType.get(firmwareType).getEnValue() + ".firmware";
        String rawFirmware = FileUtils.getFile(path);

        // Gson returns null for null input, which getNearestFirmware and cacheVersion both pass
        // through, so a missing file gives null.
        FirmwareUpdateBean rawBean = mGson.fromJson(rawFirmware, FirmwareUpdateBean.class);
        FirmwareUpdateBean nearestBean = getNearestFirmware(firmwareType, rawBean);
        cacheVersion(nearestBean);
        return nearestBean;
    }

    private boolean comparisonVersionValue(String curV, String newV, int type) {
        if (curV == null || newV == null || curV.length() == 0 || newV.length() == 0) {
            return false;
        }
        // The format is chosen by the new version's part count alone. With two or more parts, a
        // newer version is never reported while the installed code formats to 0. A plain number,
        // such as an OTA time stamp, needs compareDoubleStr to return exactly 1.
        if (newV.split("\\.").length > 1) {
            // For example, "1.2" against "1.3" reports true as long as "1.2" formats to a non-zero
            // code.
            int curVersion = DataUtil.formatVersionCode(curV);
            int newVersion = DataUtil.formatVersionCode(newV);
            Log.d("devuser", "curVersion--->" + curVersion + "newVersion-->" + newVersion);
            if (newVersion > curVersion && curVersion != 0) {
                return true;
            } else {
                return false;
            }
        } else {
            if (DataUtil.compareDoubleStr(newV, curV) == 1) {
                return true;
            } else {
                return false;
            }
        }
    }

    public boolean isForceUpgrade() {
        // Returns true when any non-null bean in the list from the last check has flag "1". An
        // empty list gives false.
        List<FirmwareUpdateBean> forceUpdateList = new ArrayList<>();
        if (mUpdateList == null || mUpdateList.size() == 0) {
            return false;
        }
        for (FirmwareUpdateBean bean : mUpdateList) {
            if (bean != null) {
                if (bean.getFlag().equals("1")) {
                    forceUpdateList.add(bean);
                }
            }
        }
        if (forceUpdateList.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    private boolean getFirmwareJudge(int firmwareType) {
        // AP12 firmware is looked up only over an MGP03_RC_USB connection. Every other type
        // passes.
        if (firmwareType == FirmwareType.AP12_FIRMWARE.getKey() && ConnectUtil.getConnectType() != ConnType.MGP03_RC_USB) {
            return false;
        } else {
            return true;
        }
    }

}
