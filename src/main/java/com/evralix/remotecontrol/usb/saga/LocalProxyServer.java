package com.evralix.remotecontrol.usb.saga;

import com.evralix.gdusocketmodel.GduSocketConfig;
import com.evralix.gdusocketmodel.GlobalVariable;
import com.evralix.remotecontrol.usb.BaseUsbReceiverDataDispose;
import com.evralix.util.logs.RonLog;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;

/**
 * 本类负责通过本地UDP收发数据并转发。
 */
public class LocalProxyServer{
    /**
     * Set by beginWork and stopWork on the caller's thread and read by the worker loop, hence
     * volatile.
     */
    private volatile boolean isBeginRead;
    private ByteBuffer readBuffer;

    /**
     * Port counter: createSocket increments it before each bind, so it ends at the bound port, and
     * being static, a later call goes on from there.
     */
    public static int REMOTE_UDP_PORT_KUXINWEI=3004;


    public LocalProxyServer() {
         readBuffer = ByteBuffer.allocate(4096);
        isBeginRead=true;
    }
    /**
     * Starts a worker only if none is alive; otherwise it just sets the flag again.
     */
    public void beginWork(){
        isBeginRead=true;
        if (thread==null||!thread.isAlive()){
            thread=new Thread(runnable);
            thread.start();
        }
    }
    /**
     * Dropping the reference at once lets a following beginWork start a fresh worker even while
     * the old one is still closing.
     */
    public void stopWork(){
        isBeginRead=false;
        if (thread!=null&&thread.isAlive()){
            thread.interrupt();
            thread=null;
        }
    }

    /**
     * Image data goes to UDP_SOCKET_IMG_PORT in sends of at most 4000 bytes, so 10000 bytes go as
     * 4000, 4000 and 2000. Other data goes as one datagram to UDP_SOCKET_PORT and is skipped while
     * that port is 0. Each address is built once and then cached.
     */
    public void sendUsbData2Socket(byte[] buffer, int length, boolean isImg) {
        if (mDatagramChannel==null){
            return;
        }
        try{

            if (isImg){
                int chunkLength=4000;//每次最多发送的数据量。
                for (int i=0;i<length;){
                    if ((i+chunkLength)>length){
                        chunkLength=length-i;
                    }
                    if (mImgSocketAddress==null){
                        mImgSocketAddress=new InetSocketAddress(InetAddress.getLocalHost(),GlobalVariable.UDP_SOCKET_IMG_PORT);
                    }
                    i+=mDatagramChannel.send(ByteBuffer.wrap(buffer,i, chunkLength),mImgSocketAddress);
                }
            }else{
                if (mDataSocketAddress==null&& GlobalVariable.UDP_SOCKET_PORT!=0){
                    mDataSocketAddress=new InetSocketAddress(InetAddress.getLocalHost(), GlobalVariable.UDP_SOCKET_PORT);
                }
                if (mDataSocketAddress!=null) {
                    mDatagramChannel.send(ByteBuffer.wrap(buffer,0, length), mDataSocketAddress);
                }
            }
        }catch (IOException e){
            e.printStackTrace();
        }
    }

    private Thread thread;
    private Runnable runnable=new Runnable() {
        @Override
        public void run() {
            try {
                createSocket();
            } catch (IOException e) {
                e.printStackTrace();
                RonLog.LogE("LocalProxyServer:"+e.toString());
                return;
            }
            // When the loop ends, this thread closes its own selector and channel so the port is
            // freed; a send from then on is dropped until beginWork opens a new channel.
            Selector ownSelector = selector;
            DatagramChannel channel = mDatagramChannel;
            runMethod(ownSelector);
            // Clears the field only if it still holds this thread's channel, so a channel opened
            // by a newer worker is left alone.
            if (mDatagramChannel == channel) {
                mDatagramChannel = null;
            }
            try {
                ownSelector.close();
                channel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };

    private void createSocket1() throws IOException {
        selector = Selector.open();
        mDatagramChannel=DatagramChannel.open();
        DatagramSocket datagramSocket=mDatagramChannel.socket();
        datagramSocket.bind(new InetSocketAddress(InetAddress.getLocalHost(), 3004));
        mDatagramChannel.configureBlocking(false);
        mDatagramChannel.register(selector, SelectionKey.OP_READ, 3004);

    }

    /**
     * Each attempt first increments the counter, so from its start value of 3004 the first bind
     * tries 3005. A failed bind is retried on the next port after a one-second pause, for up to 50
     * ports.
     */
    private void createSocket() throws IOException {
        selector = Selector.open();
        mDatagramChannel=DatagramChannel.open();
        DatagramSocket datagramSocket=mDatagramChannel.socket();
        //端口被占用时换下一个端口重试
        for (int i=0;i<50;i++){
            try {
                InetAddress inetAddress = InetAddress.getByName("127.0.0.1");
                REMOTE_UDP_PORT_KUXINWEI++;

                SocketAddress socketAddress=new InetSocketAddress(inetAddress,REMOTE_UDP_PORT_KUXINWEI);
                datagramSocket.bind(socketAddress);
                RonLog.LogE("bind的IP:"+ REMOTE_UDP_PORT_KUXINWEI);
                break;
            } catch (SocketException e) {
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        GduSocketConfig.TARGET_PORT= REMOTE_UDP_PORT_KUXINWEI;
        mDatagramChannel.configureBlocking(false);
        // The key is tagged 3004 whatever port was bound; readDataFromSocket routes by that tag.
        mDatagramChannel.register(selector, SelectionKey.OP_READ, 3004);

    }
    private void runMethod(Selector ownSelector) {
        // stopWork interrupts this thread, so it ends even when beginWork has set the flag again
        // for a new thread.
        while (isBeginRead && !Thread.currentThread().isInterrupted()) {
            try {
                // An interrupt from stopWork wakes this select, and the loop condition is then
                // checked again.
                int n = ownSelector.select();
                if (n == 0) {
                    continue;
                }
                if (ownSelector.isOpen()) {
                    Iterator<SelectionKey> it = ownSelector.selectedKeys().iterator();
                    while (it.hasNext() && isBeginRead) {
                        SelectionKey key = it.next();
                        if (key == null || key.attachment() == null) {
                            if (key != null) {
                                key.cancel();
                            }
                            it.remove();
                            continue;
                        }
                        int att = (int) key.attachment();
                        try {

                            if (key.isValid() && key.isReadable()) {
                                readDataFromSocket(key, att);
                            }

                            if (key.isValid() && key.isWritable()) {
                                key.interestOps(SelectionKey.OP_READ);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            key.cancel();
                        }
                        it.remove();
                    }
                } else {
                    return;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void readDataFromSocket(SelectionKey key, int att) {
        RonLog.LogE("readDataFromSocket=========收到数据了："+att);
        try {
            if (att== 3004){
                readDataFromProxyServer(key,att);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Receives one datagram into the reused 4096-byte buffer and passes its backing array with the
     * received byte count; the next receive overwrites that array.
     */
    private  void readDataFromProxyServer(SelectionKey key,int flag) throws IOException {
        readBuffer.clear();
        DatagramChannel mChannel = (DatagramChannel)key.channel();
        mChannel.receive(readBuffer);
        if (onGetNeed2UsbDataListener!=null){
            onGetNeed2UsbDataListener.onGetNeed2UsbData(readBuffer.array(),readBuffer.position());
        }
    }
    private OnGetNeed2UsbDataListener onGetNeed2UsbDataListener;

    public void setOnGetNeed2UsbDataListener(OnGetNeed2UsbDataListener onGetNeed2UsbDataListener) {
        this.onGetNeed2UsbDataListener = onGetNeed2UsbDataListener;
    }

    public interface OnGetNeed2UsbDataListener{
        public void onGetNeed2UsbData(byte[] buffer,int length);
    }

    /**
     * Command data is always sent as non-image data, to the data port.
     */
    public BaseUsbReceiverDataDispose.OnGetGDUCMDDataListener onGetGDUCMDDataListener=new BaseUsbReceiverDataDispose.OnGetGDUCMDDataListener() {
        @Override
        public void onGetGDUCMDData(byte[] receiverCMDData, int length) {
            sendUsbData2Socket(receiverCMDData,length,false);
        }
    };

    private Selector selector;
    private DatagramChannel mDatagramChannel;

    private SocketAddress mImgSocketAddress;
    private SocketAddress mDataSocketAddress;
}
