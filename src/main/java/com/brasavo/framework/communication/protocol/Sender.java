/*
 * Builds an outgoing message: headers with one or many values, a payload given as array, offset
 * and length, a charset, and a flag that requests encryption before sending.
 */
package com.brasavo.framework.communication.protocol;

public interface Sender {

    void addHeader(String name, String value);
    
    void setHeader(String name, String value);
    
    void resetHeader();
    
    void setSendData(byte[] data);
    
    void setSendData(byte[] data, int offset, int length);
    
    byte[] getData();
    
    int getDataOffset();
    
    int getDataLength();
    
    void setCharset(String charset);
    
    String getCharset();
    
    void setNeedEncrypt(boolean needEncrypt);
    
    boolean isNeedEncrypt();
}
