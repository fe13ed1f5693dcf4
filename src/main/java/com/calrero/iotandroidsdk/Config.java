/*
 * Immutable set of product and heartbeat settings, created only through ConfigBuilder. Chained
 * setters collect the values, and build() copies them into final fields through the private
 * constructor. CalreroIotSDK.getQrContent reads the product fields when a Config has been passed
 * to init.
 */
package com.calrero.iotandroidsdk;

public class Config {

    /**
     * 普通频率（15分鐘）
     */
    public static final int NORMAL_FREQUENCY = 1000 * 60 * 15;

    /**
     * 低頻率（30分鐘）
     */
    public static final int LOW_FREQUENCY = 1000 * 60 * 30;

    /**
     * 普通模式
     */
    public static final String MODE_NORMAL = "0";

    /**
     * 低頻率模式
     */
    public static final String MODE_LOW = "1";


    /**
     * 心跳时间（毫秒）
     */
    private final int heartbeat;

    /**
     * 产品Id
     */
    private final String productInfoId;

    /**
     * 产品名称
     */
    private final String productInfoName;

    /**
     * 产品类型名称
     */
    private final String productTypeName;

    /**
     * 产品类型编码
     */
    private final String productTypeCode;

    /**
     * 设备型号编码
     */
    private final String deviceModel;

    /**
     * 拓展字段
     */
    private final String extra;

    /**
     * @return 心跳
     */
    public int getHeartbeat() {
        // Milliseconds between heartbeats: NORMAL_FREQUENCY, 1000*60*15 = 900000 (15 minutes),
        // unless the builder set another value.
        return heartbeat;
    }

    public String getProductInfoId() {
        return productInfoId;
    }

    public String getProductInfoName() {
        return productInfoName;
    }

    public String getProductTypeName() {
        return productTypeName;
    }

    public String getProductTypeCode() {
        return productTypeCode;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getExtra() {
        return extra;
    }

    @Override
    public String toString() {
        // Every value is quoted, heartbeat included, and null fields print as 'null'.
        return "Config{" +
                "heartbeat='" + heartbeat + '\'' +
                ",productInfoId='" + productInfoId + '\'' +
                ",productInfoName='" + productInfoName + '\'' +
                ",productTypeName='" + productTypeName + '\'' +
                ",productTypeCode='" + productTypeCode + '\'' +
                ",deviceModel='" + deviceModel + '\'' +
                ",extra='" + extra + '\'' +
                '}';
    }

    /**
     * Private, so build() is the only way to obtain a Config; fields are copied once, so later
     * builder changes never reach an instance already built.
     */
    private Config(ConfigBuilder configBuilder) {
        this.heartbeat = configBuilder.heartbeat;
        this.productInfoId = configBuilder.productInfoId;
        this.productInfoName = configBuilder.productInfoName;
        this.productTypeName = configBuilder.productTypeName;
        this.productTypeCode = configBuilder.productTypeCode;
        this.deviceModel = configBuilder.deviceModel;
        this.extra = configBuilder.extra;
    }

    public static class ConfigBuilder {
        /**
         * Defaults to 900000 ms; LOW_FREQUENCY is 1800000 ms (30 minutes). The other fields stay
         * null until they are set.
         */
        private int heartbeat = NORMAL_FREQUENCY;
        private String productInfoId;
        private String productInfoName;
        private String productTypeName;
        private String productTypeCode;
        private String deviceModel;
        private String extra;

        public ConfigBuilder() {

        }

        /**
         * No range check is made; zero or negative values are stored as given.
         */
        public ConfigBuilder setHeartbeat(int heartbeat) {
            this.heartbeat = heartbeat;
            return this;
        }

        public ConfigBuilder setProductInfoId(String productInfoId) {
            this.productInfoId = productInfoId;
            return this;
        }

        /**
         * Overload for numeric ids, stored as decimal text, e.g. 42 becomes "42".
         */
        public ConfigBuilder setProductInfoId(int productInfoId) {
            this.productInfoId = String.valueOf(productInfoId);
            return this;
        }

        public ConfigBuilder setProductInfoName(String productInfoName) {
            this.productInfoName = productInfoName;
            return this;
        }

        public ConfigBuilder setProductTypeName(String productTypeName) {
            this.productTypeName = productTypeName;
            return this;
        }

        public ConfigBuilder setProductTypeCode(String productTypeCode) {
            this.productTypeCode = productTypeCode;
            return this;
        }

        public ConfigBuilder setDeviceModel(String deviceModel) {
            this.deviceModel = deviceModel;
            return this;
        }

        public ConfigBuilder setExtra(String extra) {
            this.extra = extra;
            return this;
        }

        /**
         * Can be called more than once; each call returns a new Config holding the builder's
         * current values.
         */
        public Config build() {
            return new Config(this);
        }
    }
}
