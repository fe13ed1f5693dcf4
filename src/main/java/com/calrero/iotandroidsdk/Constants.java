package com.calrero.iotandroidsdk;

public interface Constants {
    /**
     * base url; the system property calrero.base.url, when set, takes the place of the address
     */
    String BASE_URL = System.getProperty("calrero.base.url", "http://203.0.113.10:18091/");

    /**
     * 获取驿站信息
     * POST
     * devices/ordering/stationInfo/{deviceSn}
     */
    String GET_DEVICE_INFO = BASE_URL + "devices/ordering/stationInfo/";


    /**
     * 在线离线提交
     * POST
     * devices/ordering/online/{deviceSn}/{status}
     */
    String ON_OFF_LINE = BASE_URL + "devices/ordering/online/";

    /**
     * 数据上传
     * POST
     * devices/ordering/receive/
     */
    String COMMIT_DATA = BASE_URL + "devices/ordering/receive/";

    /**
     * 设备心跳
     * POST
     * devices/ordering/heartbeat/{deviceSn}/{mode}
     */
    String HEARTBEAT = BASE_URL + "devices/ordering/heartbeat/";

    /**
     * 设备唯一标识
     */
    String SSID = "deviceSn";

    /**
     * extra
     */
    String EXTRAS = "extra";

    /**
     * 别名
     */
    String ALIAS = "alias";

    /**
     * 产品Id
     */
    String PRODUCT_INFO_ID = "productInfoId";

    /**
     * 产品名称
     */
    String PRODUCT_INFO_NAME = "productInfoName";

    /**
     * 产品类型编码
     */
    String PRODUCT_TYPE_CODE = "devicesProductTypeCode";

    /**
     * 产品类型名称
     */
    String PRODUCT_TYPE_NAME = "devicesProductTypeName";

    /**
     * 设备型号
     */
    String DEVICE_MODEL = "devicesModel";

    /**
     * IMEI
     */
    String IMEI = "deviceImei";
}
