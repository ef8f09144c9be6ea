/*
 * Packs and unpacks a 32-bit frame id in the layout of the class comment, counting from bit 0 as
 * the lowest: crypt is bit 0, type bits 1 to 3, need-ACK bit 4, port bits 5 to 7, device bits 8 to
 * 12, address bits 13 to 23, priority bits 24 to 27, direction bit 28, tag bit 29 and head bits 30
 * to 31. generateId builds an id, each get method reads one field, and the is and set methods test
 * or rewrite single bits, mostly inside the type field.
 */
package com.brasavo.framework.communication;

import com.brasavo.framework.BytesTool;

/**
 * 
 * <pre>
 *     +------------+                  
 *     | ID         | 
 *     +------------+ 
 *     
 * </pre>
 * 
 * ID的组成：<br>
 * 4字节，高位到低位<br>
 * 帧头标识 | 标签  | 传输方向 | 优先级 | 设备地址 | 设备类型 | 设备接口 | 是否需要ACK | 报文类型 | 是否加密<br>
 * 2 bit    | 1 bit | 1 bit   | 4 bit | 11 bit  | 5 bit   | 3 bit   | 1 bit      | 3 bit   | 1 bit
 */
public class ParkingProtocol implements Protocol{
    private static final ParkingProtocol instance = new ParkingProtocol();
    /** 广播的单帧报文*/
    public static final byte TYPE_SINGLE_FRAME_BROADCAST_4 = 4;
    /** 广播的单帧报文*/
    public static final byte TYPE_SINGLE_FRAME_BROADCAST_5 = 5;
    /** 单帧ACK */
    public static final byte TYPE_SINGLE_FRAME_ACK_0 = 0;
    /** 点到点的单帧报文*/
    public static final byte TYPE_SINGLE_FRAME_POINTTOPOINT_1 = 1;
    /** 广播的非结束多帧报文*/
    public static final byte TYPE_NONEND_MULTI_FRAME_BROADCAST = 7;
    /** 广播的结束多帧报文*/
    public static final byte TYPE_END_MULTI_FRAME_BROADCAST = 6;
    /** 点到点的非结束多帧报文 */
    public static final byte TYPE_NONEND_MULTI_FRAME_POINTTOPOINT = 3;
    /** 点到点的结束多帧报文*/
    public static final byte TYPE_END_MULTI_FRAME_POINTTOPOINT = 2;
    
    public static final byte HEX_0X01 = 0x01;
    public static final byte HEX_0X00 = 0x00;
    
    public static ParkingProtocol getInstance(){
        return instance;
    }
    
    /**
     * Each value is shifted left to drop the bits above its field width, then unsigned-shifted
     * right into place, so oversized inputs are cut down rather than spilling into neighbouring
     * fields. For example, priority 17 (binary 10001) keeps only its low four bits and stores 1.
     */
    public int generateId(int head,int tag,int dir,int priority,int address,int device,int port,int needACK,int type,int crypt){
        int id = 0;
        id |= (head << 30);
        id |= (tag << 31 >>> 2);
        id |= (dir << 31 >>> 3);
        id |= (priority << 28 >>> 4);
        id |= (address << 21 >>> 8);
        id |= (device << 27 >>> 19);
        id |= (port << 29 >>> 24);
        id |= (needACK << 31 >>> 27);
        id |= (type << 29 >>> 28);
        id |= (crypt << 31 >>> 31);
        return id;
    }
    
    public int getHead(int id) {
        return (int) id >>> 30;
    }
    
    public int getTag(int id) {
        return id << 2 >>> 31;
    }
    
    public int getDir(int id) {
        return id << 3 >>> 31;
    }
    
    public int getPriority(int id) {
        return id << 4 >>> 28;
    }
    
    public int getAddress(int id) {
        return id << 8 >>> 21;
    }
    
    public int getDevice(int id) {
        return id << 19 >>> 27;
    }
    
    public int getPort(int id) {
        return id << 24 >>> 29;
    }
    
    public int getNeedACK(int id) {
        return id << 27 >>> 31;
    }
    
    public int getType(int id) {
        return id << 28 >>> 29;
    }
    
    public int getCrypt(int id) {
        return id << 31 >>> 31;
    }
    
    public boolean isComeFromPC(int id) {
        return isMasterToSlave(id);
    }
    
    /**
     * 是否为主机发往从机。
     * @param id
     * @return true：主机发往从机; false：从机发往主机。
     */
    public boolean isMasterToSlave(int id){
        int value = getDir(id);
        if( value == HEX_0X00){
            return true;
        }else{
            return false;
        }
    }
       
    
    /**
     * Clearing bits 0 to 2 and then restoring bits 0 and 1 clears only bit 2, the multi-frame bit,
     * and leaves the rest of the id unchanged.
     */
    public int setSingleFrameBit(int id){   
        return ((id >> 3) << 3)|(id << 30 >>> 30);
    }
    
    public int setNonendMultiFrameBit(int id){
        // Keeps bit 0, then OR 6 sets bits 1 and 2: a multi-frame id with bit 1 set, which
        // isEndFrame reads as not the end.
        return (((id >> 3) << 3)|(id << 31 >>> 31)) | 6;
    }
    public int setEndMultiFrameBit(int id){
        // Works like the method above, but OR 4 sets only bit 2 and leaves bit 1 clear, which
        // isEndFrame reads as the end frame.
        return (((id >> 3) << 3)|(id << 31 >>> 31)) | 4;
    }
    /**
     * 是否ALL广播类型数据
     * 
     * @param id
     */
    public boolean isBroadcast(int id){
        // Bit 3, the top bit of the type field, is set for broadcast types 4 to 7 and clear for
        // types 0 to 3.
        byte value = (byte) (id << 28 >>> 31);
        if( value == HEX_0X01 ){
            return true;
        }else{
            return false;
        }
    }
    
    public boolean isMutiFrame(int id){
        // Bit 2 is set for types 2, 3, 6 and 7, the multi-frame constants above.
        byte value = (byte) (id << 29 >>> 31);
        if( value == HEX_0X01 ){
            return true;
        }else{
            return false;
        }
    }
    
    public boolean isEndFrame(int id){
        // A clear bit 1 means end frame; types 2 and 6 clear it, and types 3 and 7 set it.
        byte value = (byte) (id << 30 >>> 31);
        if( value == HEX_0X00 ){
            return true;
        }else{
            return false;
        }
    }
    
    public boolean isCrypt(int id){
        byte value = (byte) (id << 31 >>> 31);
        if( value == HEX_0X01 ){
            return true;
        }else{
            return false;
        }
    }
    /**
     * 是否为ACK响应报文
     * 
     * @param id
     * @return true：是；false：不是
     */
    public boolean isACK(int id){
        byte type = (byte) getType(id);
        if( type == TYPE_SINGLE_FRAME_ACK_0 ){
            return true;
        }else{
            return false;
        }
    }
    
    public boolean isNeedACK(int id){
        byte bits = (byte) getNeedACK(id);
        if( bits == HEX_0X01 ){
            return true;
        }else{
            return false;
        }
    }
    
    /**
     * 设置广播位
     * 
     * @param id
     * @return 修改后的id
     */
    public int setBroadcast(int id){
        return setIntBitValue(id, 4, 1);
    }
    /**
     * 设置点到点报文
     * 
     * @param id
     * @return 修改后的id
     */
    public int setPointToPoint(int id){
        return setIntBitValue(id, 4, 0);
    }
    
    /**
     * 设置为多帧报文
     * 
     * @param id
     * @return 修改后的id
     */
    public int setMutiFrame(int id){
        return setIntBitValue(id, 3, 1);
    }
    /**
     * 设置为单帧报文
     * 
     * @param id
     * @return 修改后的id
     */
    public int setSingleFrame(int id){
        return setIntBitValue(id, 3, 0);
    }
    
    public int setEndFrame(int id){
        return setIntBitValue(id, 2, 0);
    }
    public int setNotEndFrame(int id){
        return setIntBitValue(id, 2, 1);
    }
    
    /**
     * 将第n位（从1开始，低位起）设置为bitValue
     */
    public int setIntBitValue(int intValue,int n,int bitValue){
        // Splices bitValue in at zero-based bit n-1. The bits above come from intValue shifted
        // down and back up, and the bits below come from the left-then-right shift that keeps the
        // low n-1 bits. For intValue 15 (1111), n 3 and bitValue 0: 15>>3 is 1, shifting and ORing
        // gives 2, moving up by 2 gives 8, the low part is 3, and the result is 11 (1011).
        // bitValue must be 0 or 1.
        int xn = 33 - n;
        return ((((intValue >> n)<<1)|bitValue)<<(n-1))|(intValue << xn >>> xn);
    }
    
    public static void main(String[] args) {
        // Builds an id from four bytes and prints its direction test, its ACK test and its device
        // field.
        int h = BytesTool.makeInt((byte)16, (byte)0, (byte)48, (byte)34);
        ParkingProtocol p = ParkingProtocol.getInstance();
        System.out.println(p.isMasterToSlave(h));
        System.out.println(p.isACK(h));
        System.out.println(p.getDevice(h));
    }
    
}
