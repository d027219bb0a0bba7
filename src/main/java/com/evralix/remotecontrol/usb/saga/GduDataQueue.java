package com.evralix.remotecontrol.usb.saga;

/**
 * 环形数据队列。
 *
 */
public class GduDataQueue {

    private int cacheDataSize;
    /**
     * headP is the index of the first stored byte and endP that of the last; endP -1 means empty.
     */
    private int headP;//头指针
    private int endP;//尾指针

    protected byte[] cacheData;//数据。


    public GduDataQueue(int size) {
        this.cacheDataSize = size;
        cacheData = new byte[cacheDataSize];
        endP = -1;
        headP = 0;
    }
    public int getHeadP() {
        return headP;
    }
    public int getEndP() {
        return endP;
    }

    public int getCacheDataSize() {
        return cacheDataSize;
    }

    /**
     *
     * @param index 下标
     * @return 数据
     */
    public byte getDataByIndex(int index){
        // The index wraps around the buffer; a negative result becomes 0.
        int i=index%cacheDataSize;
        if (i<0){
            i=0;
        }else if (i>cacheDataSize){
            i=cacheDataSize-1;
        }
        return cacheData[i];
    }

    /**
     * 本库中数据容量。
     *
     * @return
     */
    public int getSize() {
        int size;
        if (endP==-1){
            size=0;
        }else if (endP >= headP) {
            size = endP - headP + 1;
        } else {
            // Stored data wraps. Example: size 10, headP 7, endP 2 holds bytes 7..9 and 0..2, so
            // 2+10-7+1 = 6.
            size = endP + cacheDataSize - headP + 1;
        }
        return size;
    }
    /***
     * 提取长度为length的数据
     *
     * @param length
     * @return 当数据不够时返回null，否则返回数据。
     */
    public byte[] pull2(int length) {
        return pull(0, length);
    }

    /**
     * 取数据，
     *
     * @param headRemoveLength 先移除headRemoveLength长的字符串。
     * @param length           提取的长度
     * @return 返回取出的数据，当数据库不足时返回null。
     */
    public byte[] pull(int headRemoveLength, int length) {
        int size = getSize();
        if (size < (length + headRemoveLength)) {
            return null;
        }
        byte[] data = new byte[length];
        //计算头指针移动了多少。
        if (headRemoveLength > 0) {
            headP += headRemoveLength;
            headP %= cacheDataSize;
        }
        // If the data reaches exactly to the buffer end, the else branch copies 0 bytes from the
        // front and headP becomes 0. Example: size 10, headP 8, length 4 copies 8..9 and 0..1 and
        // leaves headP 2.
        if ((cacheDataSize - headP) > length) {
            //原始数据无折断
            System.arraycopy(cacheData, headP, data, 0, length);
            headP+=length;
        } else {
            //原始数据发生折断
            int len = (cacheDataSize - headP);
            System.arraycopy(cacheData, headP, data, 0, len);
            System.arraycopy(cacheData, 0, data, len, length - len);
            headP=length - len;
        }
        // Taking every stored byte returns the queue to the empty state.
        if (size == (length + headRemoveLength)) {
            headP = 0;
            endP = -1;
        }
        return data;
    }

    /***
     * 添加数据。
     *
     * @param data 数据
     * @param add  增加的数据长度。
     * @return 返回增加的数据长度。
     */
    public int putData(byte[] data, int add) {
        // If the new data does not fit, everything stored is discarded first.
        if (getSize() + add > cacheDataSize) {
            headP = 0;
            endP = -1;
        }
        if (endP + 1 + add < cacheDataSize) {
            System.arraycopy(data, 0, cacheData, endP + 1, add);
            endP = endP + add;
            return add;
        } else {
            int firstPartLength = cacheDataSize - endP - 1;
            System.arraycopy(data, 0, cacheData, endP + 1, firstPartLength);
            endP = endP + firstPartLength;
            int wrappedLength = add - firstPartLength;
            // A wrapped part that would run past headP is not written, and only the first part's
            // length is returned.
            if (wrappedLength > headP) {
                return firstPartLength;
            }
            System.arraycopy(data, firstPartLength, cacheData, (endP + 1) % cacheDataSize, wrappedLength);
            endP = (endP + wrappedLength) % cacheDataSize;
            return add;
        }
    }

    /**
     * 查找头部数据。
     *
     * @param headData 数据头部，用于寻找数据。
     * @return true则为找到，头指针已移动到头部，false则为未找到。
     */
    public boolean findHead(byte[] headData) {
        return findHead2(headData,null)==FINDHEAD_1?true:false;
    }
    public final byte FINDHEAD_1=1;
    public final byte FINDHEAD_2=2;
    public final byte  FINDHEAD_No=0;

    public byte findHead2(byte[] headData,byte[] headData2){
        // At each position headData is checked before headData2, only against stored bytes, so a
        // head at the end that is still incomplete counts as found. When neither is found, the
        // queue is emptied (headP 0, endP -1).
        if (endP > headP) {
            //从头部开始查找。
            for (int i = headP; i <= endP; i++) {
                if (headData!=null&&equalArray2(headData, i)) {
                    headP = i;
                    return FINDHEAD_1;
                }
                if (headData2!=null&&equalArray2(headData2, i)) {
                    headP = i;
                    return FINDHEAD_2;
                }
            }
            endP=-1;
            headP = 0;
            return FINDHEAD_No;
        }
        //数据发生折断时，按环形查找。
        for (int i = headP; i < headP + getSize(); i++) {
            if (headData!=null&&equalArray2(headData, i)) {
                headP = i % cacheDataSize;
                return FINDHEAD_1;
            }
            if (headData2!=null&&equalArray2(headData2, i)) {
                headP = i % cacheDataSize;
                return FINDHEAD_2;
            }
        }
        endP=-1;
        headP = 0;
        return FINDHEAD_No;
    }
    private boolean equalArray2(byte[] standardData, int srcOffset) {
        boolean result = true;
        for (int i = 0; i < standardData.length; i++) {
            // A head cut off by the end of the stored data matches on the bytes it has; the rest
            // is checked once more data arrives.
            if (srcOffset - headP + i >= getSize()) {
                break;
            }
            if (standardData[i] != cacheData[(srcOffset + i) % cacheDataSize]) {
                result = false;
                break;
            }
        }
        return result;
    }
}
