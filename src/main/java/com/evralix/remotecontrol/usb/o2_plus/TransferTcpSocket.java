/*
 * Bridges local sockets and a USB accessory link on one reader thread that the constructor starts.
 * A selector watches a TCP listener on local port 7068 and UDP channels on ports 3008 and 9000,
 * and each key carries its port number as a routing tag. Bytes read from an accepted TCP
 * connection are wrapped in an 8-byte-header frame named by the client's port and queued with
 * linked_ID_HTTP. UDP datagrams are queued unframed on the link that matches their port. In the
 * other direction, parseHttpData reassembles accessory frames to write to or close the matching
 * TCP connection, and sendUsbData2UDP sends payloads to a local UDP port.
 */
package com.evralix.remotecontrol.usb.o2_plus;

import com.evralix.remotecontrol.util.ByteUtilsLowBefore;
import com.evralix.util.logs.RonLog;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.AbstractSelectableChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 转换tcp为UDP
 *         本类负责本地TCP/UDP socket与USB附件之间的数据转发。
 */
public class TransferTcpSocket {
    private ServerSocketChannel serverChannel;
    private AccessoryEngine accessoryEngine;
    /**
     * Open channels keyed by port: accepted TCP channels under their client's port, plus the UDP
     * channels. parseHttpData looks up frame targets here.
     */
    private Map<Integer, AbstractSelectableChannel> mSocketMap;
    /**
     * One 4096-byte receive buffer shared by both UDP channels and reused for every datagram; only
     * the reader thread touches it.
     */
    private ByteBuffer writeBuffer;
    private Selector selector;
    private DatagramChannel mDatagramChannel;
    /**
     * Loop flag for the reader thread; volatile because onDestory clears it from another thread.
     */
    private volatile boolean isBeginRead;
    /**
     * The reader thread starts at once and opens every channel itself, so sendUsbData2UDP drops
     * data until the channels exist.
     */
    public TransferTcpSocket(AccessoryEngine accessoryEngine) throws UnknownHostException {
        this.accessoryEngine=accessoryEngine;
        mSocketMap=new HashMap<>();
        writeBuffer = ByteBuffer.allocate(4096);
        isBeginRead=true;
        threadRead=new Thread(readRun);
        threadRead.start();
    }

    private Thread threadRead;
    private Runnable readRun=new Runnable() {
        @Override
        public void run() {
            try {
                selector = Selector.open();
                /*TCP */
                serverChannel = ServerSocketChannel.open();
                ServerSocket serverSocket = serverChannel.socket();
                serverSocket.setReuseAddress(true);
                serverSocket.bind(new InetSocketAddress(InetAddress.getLocalHost(), 7068));
                serverChannel.configureBlocking(false);
                // Tag 7068 marks this key and, through registerChannel, every connection it
                // accepts, so their reads take the TCP path.
                serverChannel.register(selector, SelectionKey.OP_ACCEPT, 7068);

                mDatagramChannel=DatagramChannel.open();
                DatagramSocket datagramSocket=mDatagramChannel.socket();
                datagramSocket.bind(new InetSocketAddress(InetAddress.getLocalHost(), 3008));
                mDatagramChannel.configureBlocking(false);
                // Tags 3008 and 9000 send reads to readDataFromUdp, which picks the accessory link
                // by this tag.
                mDatagramChannel.register(selector, SelectionKey.OP_READ, 3008);
                mSocketMap.put(7088,mDatagramChannel);

                dataListenerChanner_udate=DatagramChannel.open();
                DatagramSocket datagramSocket_update=dataListenerChanner_udate.socket();
                datagramSocket_update.bind(new InetSocketAddress(InetAddress.getLocalHost(), 9000));
                dataListenerChanner_udate.configureBlocking(false);
                dataListenerChanner_udate.register(selector, SelectionKey.OP_READ, 9000);
                mSocketMap.put(9000,dataListenerChanner_udate);
            } catch (IOException e) {
                e.printStackTrace();
                // When a port cannot be bound, the sockets set up before it stay in use; without
                // a selector there is nothing to wait on, so the thread ends.
                if (selector==null){
                    return;
                }
            }
            // Runs until onDestory clears the flag or the selector closes. After a partial setup
            // failure it still serves whichever channels were registered.
            runMethod(selector);
            // The loop has ended: every channel and the selector are closed so the ports are freed.
            try {
                for (SelectionKey key : selector.keys()){
                    key.channel().close();
                }
                selector.close();
                if (serverChannel!=null) serverChannel.close();
                if (mDatagramChannel!=null) mDatagramChannel.close();
                if (dataListenerChanner_udate!=null) dataListenerChanner_udate.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };

    private byte[] cacheBuffer,transferBuffer;
    private int cachePosition,mark,startPosition;
    private DatagramChannel dataListenerChanner_udate;
    /**
     * Blocks in select and handles each ready key in turn. An exception from one key's handler
     * cancels only that key, and the loop goes on with the rest.
     */
    private void runMethod(Selector selector) {
        while (isBeginRead) {
            try {
                int n = selector.select();
                RonLog.LogW("eeeeeeeeeeeeeeeee:"+n);

                // select returns 0 when it is woken with no ready keys, as after an interrupt, so
                // the flag is checked again.
                if (n == 0) {
                    continue;
                }
                if (selector.isOpen()) {
                    Iterator<SelectionKey> it = selector.selectedKeys().iterator();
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

                            if (key.isValid() && key.isAcceptable()) {
                                registerChannel(selector, key, att);
                            }

                            if (key.isValid() && key.isReadable()) {
                                readDataFromSocket(key, att);
                            }

                            // Every registration here asks only for accept or read; a key that
                            // reports write readiness is set back to read only.
                            if (key.isValid() && key.isWritable()) {
                                key.interestOps(SelectionKey.OP_READ);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            key.cancel();
                        }
                        // Selected keys stay in the set until removed, so this runs for each key,
                        // whether it was handled or not.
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
    /**
     * 3008 and 9000 are datagram channels; any other tag, such as 7068 on accepted connections, is
     * read as TCP.
     */
    private void readDataFromSocket(SelectionKey key, int att) {

        try {
            if (att==3008){
                readDataFromUdp(key,att);
            }else if (att==9000){
                readDataFromUdp(key,att);
            } else {
                readDataFromHttpSocket(key,att);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * flag is the destination port on the local host. 9000 goes out through the 9000 channel, and
     * any other value through the 3008 channel; a missing channel means the data is dropped.
     */
    public void sendUsbData2UDP(byte[] buffer, int position, int length, int flag) {
        try{
            if (flag==9000){
                if (dataListenerChanner_udate!=null){
                    dataListenerChanner_udate.send(ByteBuffer.wrap(buffer,position, length), new InetSocketAddress(InetAddress.getLocalHost(),flag));
                }
            }else {
                if (mDatagramChannel!=null){
                    mDatagramChannel.send(ByteBuffer.wrap(buffer,position, length), new InetSocketAddress(InetAddress.getLocalHost(),flag));
                }
            }
        }catch (IOException e){
            e.printStackTrace();
        }
    }
    /**
     * On a non-blocking listener, accept returns null when no connection is pending, and then
     * nothing happens.
     */
    private void registerChannel(Selector selector, SelectionKey key, int netType) throws IOException {
        ServerSocketChannel server = (ServerSocketChannel)key.channel();
        SocketChannel channel;
        channel = server.accept();
        if (channel != null) {
            channel.configureBlocking(false);
            channel.register(selector, SelectionKey.OP_READ, netType);
            sendConnecting(netType,channel);
            // The key is the client's own port, the number carried in the open frame and later
            // read from accessory frames; if that port is already mapped, the older entry is kept.
            if (!mSocketMap.containsKey(channel.socket().getPort())){
                mSocketMap.put(channel.socket().getPort(),channel);
            }
        }
    }
    /**
     * Only tag 7068 produces a frame: type 0 announces the connection, with the client's port as
     * local port and 80 as remote port.
     */
    private void sendConnecting(int netType,SocketChannel socketChannel){
        byte[] sendData=null;
        if (netType==7068){
            sendData=addZeroHead((byte) 0, socketChannel.socket().getPort(), 80, null, 0);
        }
        if (sendData!=null){
            accessoryEngine.addDataWithNoHeader(sendData, sendData.length, AccessoryEngine.linked_ID_HTTP);
        }
    }
    /**
     * A type-2 frame tells the accessory that the client on socketPort has closed; other tags send
     * nothing.
     */
    private void closeConnecting(int netType,int socketPort){
        if (netType==7068){
            byte[] sendData = addZeroHead((byte) 2, socketPort, 80, null, 0);
            accessoryEngine.addDataWithNoHeader(sendData, sendData.length, AccessoryEngine.linked_ID_HTTP);
        }
    }

    /**
     * The datagram fills writeBuffer from index 0, and the position after receive is the byte
     * count passed on. A datagram over 4096 bytes is cut to 4096, and the count is 0 if none was
     * waiting. The array is overwritten by the next receive.
     */
    private  void readDataFromUdp(SelectionKey key,int flag) throws IOException{
        writeBuffer.clear();
        DatagramChannel mChannel = (DatagramChannel)key.channel();
        mChannel.receive(writeBuffer);
        if (flag==9000){
            accessoryEngine.addDataWithNoHeader(writeBuffer.array(), writeBuffer.position(), AccessoryEngine.link_ID_UPADTE);
        }else {
            accessoryEngine.addDataWithNoHeader(writeBuffer.array(), writeBuffer.position(), AccessoryEngine.linked_ID);
        }
    }

    /**
     * Each read takes at most 1024 bytes, so the payload always fits the space addZeroHead
     * reserves. Example: 300 bytes from client port 50000 become a type-3 frame with length bytes
     * 44 and 1.
     */
    private  void readDataFromHttpSocket(SelectionKey selectionKey,int att) throws IOException {
        byte[] array;
        ByteBuffer readBuffer = ByteBuffer.allocate(1024);
        SocketChannel socketChannel = (SocketChannel)selectionKey.channel();
        Socket socket = socketChannel.socket();
        int port = socket.getPort();
        int readLen;
        try {
            readLen = socketChannel.read(readBuffer);
        } catch (IOException e) {
            e.printStackTrace();
            readLen = -1;
        }
        // A read of 0 or -1, or a failed read such as a reset, ends the connection: the accessory
        // gets a type-2 frame and the channel is closed.
        if (readLen > 0) {
            array = addZeroHead((byte) 3,
                    socket.getPort(), 80, readBuffer.array(), readLen);
            if (array!=null){
                accessoryEngine.addDataWithNoHeader(array, array.length, AccessoryEngine.linked_ID_HTTP);
            }
        }else{
            closeConnecting(7068, port);
             closeChannel(selectionKey,port);
        }
    }
    /**
     * Closes the mapped channel for port and then the key's own channel, which are normally the
     * same one.
     */
    private void closeChannel(SelectionKey key,int port) throws IOException {
        if (mSocketMap.containsKey(port)){
            mSocketMap.get(port).close();
            mSocketMap.remove(port);
        }
        key.cancel();
        if (key.channel() != null){
            key.channel().close();
        }
    }

    /**
     * Appends accessory bytes to a 20 KB cache and cuts out up to 10 frames per call, each ending
     * in the six bytes 17, 34, 51, 68, 85, 102. Relative to the frame start, byte 1 is the type,
     * bytes 4-5 the port, bytes 6-7 the payload length, and the payload starts at byte 8. Type 3
     * writes the payload to the mapped TCP channel; type 2 closes the channel and unmaps it.
     */
    public void parseHttpData(byte[] headTransferByte,int position,int length,int f) throws IOException {
        if (cacheBuffer==null){
            cacheBuffer=new byte[1024*20];
            transferBuffer=new byte[1024*20];
            cachePosition=0;
            mark=0;
            startPosition=0;
        }
        // If the chunk would overflow the cache, the write position goes back to 0 and this chunk
        // is not stored.
        if (cachePosition+length>cacheBuffer.length){
            cachePosition=0;
            return;
        }
        System.arraycopy(headTransferByte,position,cacheBuffer,cachePosition,length);
        cachePosition+=length;
        for (int j=0;j<10;j++){
            //查找包尾标记
            for(int i=startPosition+5;i<cachePosition;i++ ){
                // i is the last trailer byte; starting at startPosition+5 keeps i-5 inside the
                // current frame. mark stays 0 while no complete trailer is buffered.
                if ((   cacheBuffer[i-0]==102
                        && (cacheBuffer[i-1]&0xff)==85
                        && (cacheBuffer[i-2]==68)
                        && (cacheBuffer[i-3]==51)
                        && (cacheBuffer[i-4]==34)
                        && ((cacheBuffer[i-5]&0xff)==17)
                )){
                    mark =i;
                    break;
                }
            }
            if (mark==0){
                break;//已经读完了。
            }
            int p=startPosition+0;
            int port=ByteUtilsLowBefore.byte2short(cacheBuffer, p+4)&0xffff;
            int leth=ByteUtilsLowBefore.byte2short(cacheBuffer, p+6);
            SocketChannel socketChannel=null;
            switch (cacheBuffer[p+1]){
                case 3:
                    socketChannel= (SocketChannel) mSocketMap.get(port);
                    if (socketChannel!=null) {
                        if (socketChannel.isOpen()) {
                        }
                    }
                    // The payload is written only if it ends before the trailer. With p 0 and mark
                    // 40, leth may be at most 27, since 8 + 27 = 35 = mark - 5.
                    if (socketChannel!=null && leth>=0 && p+8+leth<=mark-5){
                        // A non-blocking write may take only part of the payload; write the rest.
                        ByteBuffer payload=ByteBuffer.wrap(cacheBuffer,p+8,leth);
                        while (payload.hasRemaining()){
                            int lenW=socketChannel.write(payload);
                            lenRe+=lenW;
                        }
                    }
                    break;
                case 2:
                    socketChannel= (SocketChannel) mSocketMap.get(port);
                    if (socketChannel!=null) {
                        if (socketChannel.isOpen()) {
                            socketChannel.socket().close();
                            socketChannel.close();
                            socketChannel=null;
                        }
                    }
                    mSocketMap.remove(port);
                    break;
                default:
                    break;
            }
            // The next frame starts right after this trailer; resetting mark lets the next search
            // report that no trailer was found.
            startPosition=mark+1;
            mark=0;
        }
        // Moves the unparsed bytes to the front through transferBuffer. Example: cachePosition 100
        // and startPosition 60 leave 40 bytes at 0..39 and cachePosition 40.
        if (startPosition>0){
            int lenth=cachePosition-startPosition;
            System.arraycopy(cacheBuffer,startPosition,transferBuffer,0,lenth);
            System.arraycopy(transferBuffer,0,cacheBuffer,0,lenth);
            startPosition=0;
            cachePosition=lenth;
        }
    }
    private int lenRe,i;

    /**
     * Always returns 1032 bytes, so callers send 1032 whatever len is. Byte 0 is 0 and byte 1 is
     * the type; local port, remote port and len follow as two bytes each, low byte first, then len
     * bytes from by. A len above 1024 makes the copy throw.
     */
    private byte[] addZeroHead(byte type,int localPort,int remotePort,byte[] by,int len){
        byte[]outPrint=new byte[1024+8];
        //type:类型。
        //localPort：本地端口。
        //remotePort：远端端口
        //by: 具体数据
        outPrint[0]=0;
        outPrint[1]=type;
        outPrint[2]=(byte) (localPort&0xff);
        outPrint[3]=(byte) ((localPort>>>8)&0xff);
        outPrint[4]=(byte) (remotePort&0xff);
        outPrint[5]=(byte) ((remotePort>>>8)&0xff);
        outPrint[6]=(byte) (len&0xff);
        outPrint[7]=(byte) ((len>>>8)&0xff);
        if (by!=null){
            System.arraycopy(by,0,outPrint,8,len);
        }
        return outPrint;
    }
    public void onDestory(){
        // Clearing the flag ends the loop; interrupting a thread blocked in select wakes the
        // selector so the flag is seen. The reader thread then closes the selector and channels.
        isBeginRead=false;
        if (threadRead!=null){
            threadRead.interrupt();
        }
    }
}
