/*
 * Turns photo, burst-photo and video-record requests into camera commands on a GduCommunication
 * link and reports the results to registered listeners. A request sets mCurrentTakeType, which
 * blocks further requests. When the video stream is off, startPreCamera runs first, and its reply,
 * posted to mHandler, triggers takeVideoOrPicture. Command replies only report send failures. The
 * actual start, end and errors come from two status callbacks registered for frames 0x26 (video)
 * and 0x24 (photo), which also clear mCurrentTakeType. Listener lists are CopyOnWriteArrayLists,
 * so callbacks can iterate them while listeners are added or removed.
 */
package com.evralix.api;

import android.os.Handler;
import android.os.Message;

import com.evralix.CameraStatus;
import com.evralix.api.Util.ToolManager;
import com.evralix.api.listener.OnRecordListener;
import com.evralix.api.listener.OnTakePictureCmdListener;
import com.evralix.api.listener.OnTakePictureListener;
import com.evralix.drone.GimbalType;
import com.evralix.gdusocket.GduCommunication;
import com.evralix.gdusocket.SocketCallBack;
import com.evralix.gdusocketmodel.GduFrame;
import com.evralix.gdusocketmodel.GlobalVariable;
import com.evralix.util.ByteUtilsLowBefore;
import com.evralix.util.DataUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 *  类描述：拍照和录制视频回调
 */
public class MultiMediaUtil {
    /**
     * Values 0x01 to 0x08 are what codes for mHandler messages; 0x10 to 0x14 are values of
     * mCurrentTakeType.
     */
    private static final int PRE_CAMERA_SUCCEED = 0x01;                 // 预处理视频成功
    private static final int PRE_CAMERA_FAILED = 0x02;                  // 预处理视频失败
    private static final int RECORD_OPEN_SUCCEED = 0x03;                // 录制视频开启成功
    private static final int RECORD_OPEN_FAILED = 0x04;                 // 录制视频开启失败
    private static final int RECORD_STOP_FAILED = 0x05;                 // 录制视频停止失败
    private static final int RECORD_STOP_SUCCEED = 0x06;                // 录制视频停止成功
    private static final int TAKE_PICTURE_SUCCEED = 0x07;               // 拍摄单张照片开启成功
    private static final int TAKE_PICTURE_FAILED = 0x08;                // 拍摄单张照片开启失败
    private static final int TAKE_PICTURE = 0x10;                        // 拍摄照片或视频状态
    private static final int TAKE_VIDEO = 0x11;                 // 拍摄照片或视频状态
    private static final int TAKE_NONE = 0x12;                          // 拍摄照片或视频状态
    private static final int TAKE_CONTINUE_PICTURE = 0x13;              // 连拍状态
    private static final int TAKE_DELAY_PICTURE = 0x14;                 // 延时拍摄


    private Handler mHandler;
    private GduCommunication mGduCommunication;
    /**
     * takePicture, the burst takePicture and takeVideo return early unless this is TAKE_NONE. It
     * is written by the request methods, the handler and both status callbacks.
     */
    private int mCurrentTakeType;
    private List<OnRecordListener> mOnRecordListenerList;
    private List<OnTakePictureListener> mOnTakePictureListenerList;
    /**
     * Set by takePicture(listener) and never cleared in this class, so later plain takePicture
     * calls still notify it.
     */
    private OnTakePictureCmdListener mTakePicCmdListener;
    /**
     * Written by sPhotoCallback before it posts TAKE_PICTURE_SUCCEED and read when the handler
     * runs. On the 4K zoom gimbal, a success frame that is not 19 bytes leaves the previous name
     * in place.
     */
    private String mPictureName;
    private int mPictureNum;                    // 连拍张数, counted down by each shot's success frame
    private int mPicturePeriod;                 // 连拍间隔

    private static MultiMediaUtil sMultiMediaUtil;
    /**
     * Rebuilt from every video status frame, whatever its state.
     */
    private String videoName;
    private Thread videoTimeThread;
    /**
     * Volatile because recordTimeRun reads it on its own thread to decide when its loop ends.
     */
    private volatile boolean isRecording;
    /**
     * Elapsed time read from bytes 1-2 of 0x03 and 0x06 status frames; recordTimeRun seeds and
     * checks its own counter against it.
     */
    private short cb_RecordingTime;

    /**
     * Lazily creates the one instance with the link from GduDroneApi. The first call must run on a
     * thread with a Looper, because init creates a Handler there.
     */
    public static MultiMediaUtil getInstance(){
        if(sMultiMediaUtil == null){
            sMultiMediaUtil = new MultiMediaUtil();
        }
        return sMultiMediaUtil;
    }

    private MultiMediaUtil(GduCommunication gduCommunication){
        init(gduCommunication);
    }

    private MultiMediaUtil(){
        init(GduDroneApi.getInstance().getGduCommunication());
    }

    /**
     * The lists must exist before initCallback registers callbacks that iterate them. The callback
     * fields are instance initializers, so they are already set when initCallback passes them on.
     */
    private void init(GduCommunication gduCommunication){
        mGduCommunication = gduCommunication;
        mCurrentTakeType = TAKE_NONE;
        mOnRecordListenerList = new CopyOnWriteArrayList<>();
        mOnTakePictureListenerList = new CopyOnWriteArrayList<>();
        initCallback();
        initHandler();
    }

    private void initCallback(){
        // Frames with command 0x26 go to sVideoStateCallback and 0x24 to sPhotoCallback; nothing
        // in this class unregisters them.
        mGduCommunication.addCycleACKCB((byte)0x26, sVideoStateCallback);
        mGduCommunication.addCycleACKCB((byte)0x24, sPhotoCallback);
    }

    private void initHandler() {
        // The no-argument Handler binds to the Looper of the constructing thread. Every listener
        // call posted through it, and takeVideoOrPicture after pre-camera, therefore runs on that
        // thread.
        mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case PRE_CAMERA_SUCCEED:
                        // Resumes the action stored in mCurrentTakeType once pre-camera has
                        // succeeded.
                        takeVideoOrPicture();
                        break;
                    // A pre-camera failure is reported only when the pending action is a video. A
                    // pending picture gets no callback here. Either way the pending action is dropped.
                    case PRE_CAMERA_FAILED:
                        if(mCurrentTakeType == TAKE_VIDEO && mOnRecordListenerList != null){
                            for(OnRecordListener onRecordListener:mOnRecordListenerList){
                                onRecordListener.onRecordError(515);
                            }
                        }
                        mCurrentTakeType = TAKE_NONE;
                        break;
                    case RECORD_OPEN_FAILED:
                        // Cleared before listeners run, so a listener can retry from
                        // onRecordError.
                        mCurrentTakeType = TAKE_NONE;
                        if(mOnRecordListenerList != null){
                            for(OnRecordListener onRecordListener:mOnRecordListenerList){
                                onRecordListener.onRecordError(516);
                            }
                        }
                        break;
                    case RECORD_STOP_FAILED:
                        // arg1 carries the code chosen by the sender, which is 528 from stopVideo.
                        int stopErrorCode = msg.arg1;
                        if(mOnRecordListenerList != null){
                            for(OnRecordListener onRecordListener:mOnRecordListenerList){
                                onRecordListener.onRecordError(stopErrorCode);
                            }
                        }
                        break;
                    case TAKE_PICTURE_SUCCEED:
                        if(mOnTakePictureListenerList != null){
                            for(OnTakePictureListener onTakePictureListener:mOnTakePictureListenerList){
                                onTakePictureListener.onTakePictureSucceed(mPictureName);
                            }
                        }
                        break;
                    case TAKE_PICTURE_FAILED:
                        int errorCode = msg.arg1;
                        if(mOnTakePictureListenerList != null){
                            for(OnTakePictureListener onTakePictureListener:mOnTakePictureListenerList){
                                onTakePictureListener.onTakePictureFailed(errorCode);
                            }
                        }
                        break;
                }
            }
        };
    }

    /**
     *  函数功能:拍摄一张照片
     */
    public void takePicture(){
        // Any capture or recording in progress blocks a new one. The state goes back to TAKE_NONE
        // only through the device status callbacks, a reported failure or stopTakePicture.
        if(mCurrentTakeType != TAKE_NONE){
            return;
        }
        // Set before any asynchronous step, so a second call during the pre-camera round trip is
        // refused.
        mCurrentTakeType = TAKE_PICTURE;
        // With the stream open, the photo command goes out at once; otherwise pre-camera must
        // succeed first.
        if(GlobalVariable.isOpenVideoStream){
            takeVideoOrPicture();
        }else{
            startPreCamera();
        }
    }

    /**
     *  函数功能:拍摄一张照片并设置拍照指令回调
     */
    public void takePicture(OnTakePictureCmdListener onTakePictureCmdListener){
        mTakePicCmdListener = onTakePictureCmdListener;
        takePicture();
    }

    /**
     *  函数功能:以固定的时间间隔和连拍张数定时拍摄数张照片
     */
    public void takePicture(int num,int period){
        if(mCurrentTakeType != TAKE_NONE){
            return;
        }
        // Stored for takePictures, which may run later after pre-camera. mPictureNum also counts
        // down in sPhotoCallback.
        mPictureNum = num;
        mPicturePeriod = period;
        mCurrentTakeType = TAKE_CONTINUE_PICTURE;

		// The EnWei zoom gimbal skips pre-camera whatever the stream flag says.
		if (GlobalVariable.gimbalType == GimbalType.ByrdT_EnWei_Zoom) {
			takeVideoOrPicture();
		} else {
			if (GlobalVariable.isOpenVideoStream) {
				takeVideoOrPicture();
			} else {
				startPreCamera();
			}
		}
    }

    /**
     *  函数功能:延时拍摄，当前未实现
     */
    public void takePicture(int delayTime){

    }

    /**
     *  函数功能:拍摄照片
     */
    private void takePictures(){
        // Checked here rather than in the public methods, because this runs after the pre-camera
        // round trip. The EnWei zoom gimbal skips the SD check. 519 is the same no-SD code that
        // video uses.
        if(!GlobalVariable.insertSD&&GlobalVariable.gimbalType != GimbalType.ByrdT_EnWei_Zoom
                && mOnTakePictureListenerList != null){
            for (OnTakePictureListener onTakePictureListener : mOnTakePictureListenerList) {
                onTakePictureListener.onTakePictureFailed(519);
            }
            mCurrentTakeType = TAKE_NONE;
            return;
        }
        // A single shot sends model 0 with zero count and period; a burst sends model 1 with both
        // values.
        byte modelType = 0;
        byte num = 0;
        byte period = 0;
        if(mCurrentTakeType == TAKE_CONTINUE_PICTURE){
            modelType = 1;
            // Narrowing keeps the low eight bits: 300 shots become 44, and 200 become -56.
            num = (byte)mPictureNum;
            period = (byte)mPicturePeriod;
        }
        GlobalVariable.sCameraStatus = CameraStatus.IS_TAKING_PICTURES;
        mGduCommunication.takePhoto(modelType,num,period, new SocketCallBack() {
            @Override
            public void callBack(byte action_result, GduFrame bean) {
                // A zero result only means the command was accepted; the photo outcome arrives
                // later through sPhotoCallback.
                if(action_result == 0x00){
                    //拍照指令发送成功
                    if(mTakePicCmdListener != null){
                        mTakePicCmdListener.onTakePictureCmdSucceed();
                    }
                }else{
                    // On failure the state is cleared, and both the command listener and every
                    // picture listener get 4096.
                    mCurrentTakeType = TAKE_NONE;
                    if(mTakePicCmdListener != null){
                        mTakePicCmdListener.onTakePictureFailed(4096);
                    }
                    if(mOnTakePictureListenerList != null) {
                        for (OnTakePictureListener onTakePictureListener : mOnTakePictureListenerList) {
                            onTakePictureListener.onTakePictureFailed(4096);
                        }
                    }
                }
            }
        });
    }

    /**
     *  函数功能:停止连拍
     */
    public void stopTakePicture(){
        // Only a burst can be stopped. The state is cleared before sending, so a new capture is
        // allowed even if the stop command fails.
        if(mCurrentTakeType == TAKE_CONTINUE_PICTURE){
            mCurrentTakeType = TAKE_NONE;
            // Model 0xFF with zero count, sent through the two-argument takePhoto overload.
            mGduCommunication.takePhoto((byte)0xFF,(byte)0X00, new SocketCallBack() {
                @Override
                public void callBack(byte action_result, GduFrame bean) {
                    // A nonzero result or a missing frame counts as failure; success is silent.
                    if(mOnTakePictureListenerList != null && (action_result != 0x00 || bean == null)) {
                        for (OnTakePictureListener onTakePictureListener : mOnTakePictureListenerList) {
                            onTakePictureListener.onTakePictureFailed(4096);
                        }
                    }
                }
            });
        }
    }

    /**
     *   函数功能:开始录制视频
     **/
    public void takeVideo(){
        if(mCurrentTakeType != TAKE_NONE){
            return;
        }
        if(mCurrentTakeType == TAKE_PICTURE){
            if(mOnRecordListenerList != null){
                for(OnRecordListener onRecordListener:mOnRecordListenerList){
                    onRecordListener.onRecordError(513);
                }
            }
            return;
        }
        // The SD check runs before the state is set, so a refusal leaves mCurrentTakeType at
        // TAKE_NONE. recordVideo checks again after pre-camera.
        if(!GlobalVariable.insertSD&&mOnRecordListenerList != null){
                for(OnRecordListener onRecordListener:mOnRecordListenerList){
                    onRecordListener.onRecordError(519);
                }
            return;
        }
        mCurrentTakeType = TAKE_VIDEO;

        if(GlobalVariable.isOpenVideoStream){
            takeVideoOrPicture();
        }else{
            startPreCamera();
        }
    }

   /**
    *    函数功能:结束录制视频
    **/
    public void stopVideo(){
        // Sent whatever mCurrentTakeType is. Success is not reported here; the end comes from a
        // 0x00 or 0x05 video status frame. A failure goes through mHandler, so listeners get 528
        // on its thread.
        mGduCommunication.recordVideo((byte)1, (byte) 0, new SocketCallBack() {
            @Override
            public void callBack(byte action_result, GduFrame bean) {
                if(action_result != 0x00 || bean == null){
                    Message message = new Message();
                    message.what = RECORD_STOP_FAILED;
                    message.arg1 = 528;
                    mHandler.sendMessage(message);
                }
            }
        });
    }

    /**
     *  函数功能:拍摄照片或者录制视频
     */
    private void takeVideoOrPicture(){
        // Any state other than TAKE_VIDEO, including a burst, goes to takePictures, which reads
        // the state again to choose single or burst.
        if(mCurrentTakeType == TAKE_VIDEO){
            recordVideo();
        }else{
            takePictures();
        }
    }

    /**
     *  函数功能:开启相机预处理
     */
    private void startPreCamera(){
        // The reply is always posted to mHandler, so the next step runs on the handler thread and
        // not inside this callback.
        mGduCommunication.beginOrPausePreCamera(false, new SocketCallBack() {
            @Override
            public void callBack(byte action_result, GduFrame bean) {
                Message message = new Message();
                message.what = PRE_CAMERA_FAILED;
                // Success needs both a zero result and a reply frame.
                if(action_result == 0x00 && bean != null){
                    message.what = PRE_CAMERA_SUCCEED;
                }
                mHandler.sendMessage(message);
            }
        });
    }

    /**
     *  函数功能:开启视频录制
     */
    private void recordVideo(){
        if(GlobalVariable.insertSD == false && mOnRecordListenerList != null){
            for(OnRecordListener onRecordListener:mOnRecordListenerList){
                onRecordListener.onRecordError(519);
            }
            mCurrentTakeType = TAKE_NONE;
            return;
        }

        // Only failure is handled in the reply, and it reaches listeners as 516 through mHandler.
        // onRecordStart comes from the first 0x03 or 0x06 status frame.
        GlobalVariable.sCameraStatus = CameraStatus.IS_VIDEOING;
        mGduCommunication.recordVideo((byte)0, (byte) 0, new SocketCallBack() {
            @Override
            public void callBack(byte action_result, GduFrame bean) {
                if(action_result != 0x00 || bean == null){
                    Message message = new Message();
                    message.what = RECORD_OPEN_FAILED;
                    message.arg1 = 4096;
                    mHandler.sendMessage(message);
                }
            }
        });
    }

    /**
     *  函数功能:飞机正常录像状态的回调方法
     */
    public SocketCallBack sVideoStateCallback = new SocketCallBack() {
        @Override
        public void callBack(byte code, GduFrame bean) {
            // Byte 0 is the record state, bytes 1-2 the elapsed time (read in the recording case),
            // and the bytes from index 3 a time value used for the name.
            byte recordState = bean.frame_content[0];
            videoName = "GDU_" + ToolManager.getTime(DataUtil.byteToLong(bean.frame_content, 3));
            switch (recordState) {
                case 0x00://结束录像
                    mCurrentTakeType = TAKE_NONE;
                    isRecording = false;
                    if(mOnRecordListenerList != null){
                        for(OnRecordListener onRecordListener:mOnRecordListenerList){
                            onRecordListener.onRecordEnd(videoName);
                        }
                    }
                    // The interrupt only shortens the one-second sleep; the loop ends because
                    // isRecording is already false.
                    if(videoTimeThread != null && videoTimeThread.isAlive()){
                        videoTimeThread.interrupt();
                    }
                    break;
                case 0x02://录像出错，发送停止录像指令
                    isRecording = false;
                    mCurrentTakeType = TAKE_NONE;
                    if(mOnRecordListenerList != null){
                        for(OnRecordListener onRecordListener:mOnRecordListenerList){
                            onRecordListener.onRecordError(517);
                        }
                    }
                    if(mGduCommunication != null){
                        // Sends the stop command, then reports onRecordEnd whatever the reply
                        // says, after the 517 error has already gone out.
                        mGduCommunication.recordVideo((byte)1, (byte) 0, new SocketCallBack() {
                            @Override
                            public void callBack(byte action_result, GduFrame frame) {
                                if(mOnRecordListenerList != null){
                                    for(OnRecordListener onRecordListener:mOnRecordListenerList){
                                        onRecordListener.onRecordEnd(videoName);
                                    }
                                }
                            }
                        });
                    }
                    break;
                case 0x03:
                case 0x06://正在录像
                    // These frames repeat while recording, so isRecording limits onRecordStart and
                    // the timer start to once per recording. A thread still alive from earlier is
                    // reused.
                    if(!isRecording){
                        isRecording = true;
                        if(mOnRecordListenerList != null){
                            for(OnRecordListener onRecordListener:mOnRecordListenerList){
                                onRecordListener.onRecordStart(videoName);
                            }
                        }
                        if(videoTimeThread == null || !videoTimeThread.isAlive()){
                            videoTimeThread = new Thread(recordTimeRun);
                            videoTimeThread.start();
                        }
                    }
                    // Updated on every such frame, including the first, so recordTimeRun can seed
                    // from it.
                    cb_RecordingTime = ByteUtilsLowBefore.byte2short(bean.frame_content, 1);
                    break;
                case 0x05://录制视频结束
                    // The end is reported only if recording had started, so repeated 0x05 frames
                    // report once. State 0x00 reports unconditionally. The state is cleared first,
                    // so a listener can start the next recording at once.
                    mCurrentTakeType = TAKE_NONE;
                    if(mOnRecordListenerList != null && isRecording){
                        for(OnRecordListener onRecordListener:mOnRecordListenerList){
                            onRecordListener.onRecordEnd(videoName);
                        }
                    }
                    // Here the interrupt comes before isRecording is cleared, so the timer loop
                    // may finish one more sleep before it reads false.
                    if(videoTimeThread != null && videoTimeThread.isAlive()){
                        videoTimeThread.interrupt();
                    }
                    isRecording = false;
                    break;
                case 0x09://SD卡拔出
                    // States 0x09 and 0x0A end the recording as errors 519 and 520 without sending
                    // a stop command.
                    isRecording = false;
                    mCurrentTakeType = TAKE_NONE;
                    if(mOnRecordListenerList != null){
                        for(OnRecordListener onRecordListener:mOnRecordListenerList){
                            onRecordListener.onRecordError(519);
                        }
                    }
                    if(videoTimeThread != null && videoTimeThread.isAlive()){
                        videoTimeThread.interrupt();
                    }
                    break;
                case 0x0A:
                    isRecording = false;
                    mCurrentTakeType = TAKE_NONE;
                    if(mOnRecordListenerList != null){
                        for(OnRecordListener onRecordListener:mOnRecordListenerList){
                            onRecordListener.onRecordError(520);
                        }
                    }
                    if(videoTimeThread != null && videoTimeThread.isAlive()){
                        videoTimeThread.interrupt();
                    }
                    break;
                default:
                    // Any other state byte, including 0x01, 0x04 and 0x07, ends the recording with
                    // error 4097.
                    mCurrentTakeType = TAKE_NONE;
                    isRecording = false;
                    if(mOnRecordListenerList != null){
                        for(OnRecordListener onRecordListener:mOnRecordListenerList){
                            onRecordListener.onRecordError(4097);
                        }
                    }
                    if(videoTimeThread != null && videoTimeThread.isAlive()){
                        videoTimeThread.interrupt();
                    }
                    break;
            }
        }
    };

    /**
     * Used only by recordTimeRun and reset to 0 when its loop exits, so the next recording seeds
     * again.
     */
    private short time = 0;
    private Runnable recordTimeRun = new Runnable() {
        @Override
        public void run() {
            // Reports time before updating it, once a second while isRecording is true. Example:
            // cb_RecordingTime is 10. The first pass reports 0 and seeds 10; the next reports 10
            // and moves to 11. If frames stop with the value at 10, then from time 17 (17 - 10 >
            // 6) onRecordEnd is also sent on every pass until isRecording turns false.
            while (isRecording){
                if(mOnRecordListenerList != null){
                    for(OnRecordListener onRecordListener:mOnRecordListenerList){
                        onRecordListener.onRecording(time);
                    }
                }
                if(time == 0 && cb_RecordingTime > 0){
                    time = cb_RecordingTime;
                }else if(time > 0){
                    time++;
                    if(time - cb_RecordingTime > 2 * 3){
                        if(mOnRecordListenerList != null){
                            for(OnRecordListener onRecordListener:mOnRecordListenerList){
                                onRecordListener.onRecordEnd(videoName);
                            }
                        }
                    }
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            time = 0;
        }
    };

    /**
     *  函数功能:设置录制视频回调监听
     */
    public void setOnRecordListener(OnRecordListener onRecordListener) {
        // Duplicates are not filtered, so a listener added twice is called twice, and one remove
        // drops only one copy.
        if(mOnRecordListenerList != null){
            mOnRecordListenerList.add(onRecordListener);
        }
    }

    /**
     *  函数功能:设置拍摄照片回调监听
     */
    public void setOnTakePictureListener(OnTakePictureListener onTakePicListener) {
        if(mOnTakePictureListenerList != null){
            mOnTakePictureListenerList.add(onTakePicListener);
        }
    }

    /**
     *  函数功能:飞机拍照状态的回调方法
     */
    public SocketCallBack sPhotoCallback = new SocketCallBack() {
        @Override
        public void callBack(byte code, GduFrame bean) {
            // Every photo frame clears the state, including failure frames, so a new capture can
            // follow. A burst stays on until the success frame of its last shot, so stopTakePicture
            // can still end it.
            byte photoState = bean.frame_content[0];
            // Example: in a burst of 3, TAKE_CONTINUE_PICTURE stays set as the count drops to 2
            // and then 1, and is cleared at the third success. The decrement runs only for a
            // success frame during a burst, because || stops at the first true test.
            if(mCurrentTakeType != TAKE_CONTINUE_PICTURE || photoState != 0x00 || --mPictureNum <= 0){
                mCurrentTakeType = TAKE_NONE;
            }
            switch (photoState) {
                case 0x00:
                    Message message = new Message();
                    message.what = TAKE_PICTURE_SUCCEED;
                    // On the 4K zoom gimbal the name comes from the frame: bytes 3-10 are the file
                    // part and bytes 11-18 the folder, cut at the first zero byte. Other gimbals
                    // build the name from a time value.
                    if(GlobalVariable.gimbalType == GimbalType.ByrdT_4K_C_Zoom){
                        if(bean.frame_content.length == 19){
                            byte[] data = new byte[8];
                            System.arraycopy(bean.frame_content, 3, data, 0, 8);
                            // Uses the platform charset and keeps all 8 bytes, zeros included,
                            // unlike the folder.
                            String name = new String(data);

                            byte[] folderData = new byte[8];
                            System.arraycopy(bean.frame_content, 11, folderData, 0, 8);
                            String folder = getFolderName(folderData);
                            mPictureName = "GDU_"+folder+"_"+name;
                        }
                    }else{
                        long timestamp = DataUtil.byteToLong(bean.frame_content,3);
                        // Scaled by 1000 before formatting; the video name is formatted without
                        // this step.
                        timestamp = timestamp * 1000;
                        mPictureName = "GDU_" + ToolManager.getTime(timestamp);
                    }
                    mHandler.sendMessage(message);
                    break;
                case 0x02://拍摄照片和状态自相矛盾
                    Message failedMessage = new Message();
                    failedMessage.what = TAKE_PICTURE_FAILED;
                    failedMessage.arg1 = 517;
                    mHandler.sendMessage(failedMessage);
                    break;
                case 0x09://SD卡不存在
                    Message messageSd = new Message();
                    messageSd.what = TAKE_PICTURE_FAILED;
                    messageSd.arg1 = 519;
                    mHandler.sendMessage(messageSd);
                    break;
                default:
                    Message errorMessage = new Message();
                    errorMessage.what = TAKE_PICTURE_FAILED;
                    // The raw state byte becomes the error code. Bytes from 0x80 up are negative
                    // after widening, so 0x81 gives -127.
                    errorMessage.arg1 = photoState;
                    mHandler.sendMessage(errorMessage);
                    break;
            }
        }
    };

    /**
     *  函数功能:移除所有监听
     */
    public void removeAllListener(){
        // Clears both lists but keeps mTakePicCmdListener.
        if(mOnTakePictureListenerList != null){
            mOnTakePictureListenerList.clear();
        }
        if(mOnRecordListenerList != null){
            mOnRecordListenerList.clear();
        }
    }

    /**
     * Decodes UTF-8 up to the first zero byte, or the whole array if there is none. Any exception
     * yields an empty string.
     */
    private String getFolderName(byte[] folder_name){
        try {
            int end = folder_name.length;
            for(int j=0;j<folder_name.length;j++){
                if(folder_name[j]==0){
                    end = j; // 找到原字符串中的0值结束点
                    break;
                }
            }
            return new String(folder_name,0,end,"UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     *  函数功能:移除拍摄照片的监听
     */
    public void removeTakePictureListener(OnTakePictureListener onTakePictureListener){
        if(mOnTakePictureListenerList != null){
            // Matches by identity and removes only the first match. The copy-on-write list lets
            // removal happen inside the loop, which iterates a snapshot.
            for(OnTakePictureListener takePictureListener:mOnTakePictureListenerList){
                if(onTakePictureListener == takePictureListener){
                    mOnTakePictureListenerList.remove(takePictureListener);
                    return;
                }
            }
        }
    }

    /**
     *  函数功能:移除录制视频监听
     */
    public void removeRecordListener(OnRecordListener onRecordListener){
        if(mOnRecordListenerList != null){
            // Same identity match and single removal as removeTakePictureListener.
            for(OnRecordListener recordListener:mOnRecordListenerList){
                if(onRecordListener == recordListener){
                    mOnRecordListenerList.remove(recordListener);
                    return;
                }
            }
        }
    }
}
