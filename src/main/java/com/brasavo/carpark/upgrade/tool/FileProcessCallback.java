package com.brasavo.carpark.upgrade.tool;

/**
 * Progress hooks; the name passed to process depends on the caller.
 */
public interface FileProcessCallback {

    /**
     * 开始
     */
    void start();

    /**
     * 处理完成一个文件
     * @param absoluteName
     */
    void process(String absoluteName);

    /**
     * 处理完成
     */
    void finish();

}
