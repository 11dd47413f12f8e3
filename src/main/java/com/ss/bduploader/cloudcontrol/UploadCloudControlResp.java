/*
 * Holds the parsed form of a settings response for the uploader as a tree of plain Gson-bound
 * beans. The root carries a message and a data object, which splits into custom and general
 * settings; the custom part fans out into log-type, basic, control (with a nested slice block),
 * network and HTTP-DNS groups. Gson fills the private fields by reflection, and each
 * @SerializedName maps a snake_case JSON key onto a camelCase field, so the getters return exactly
 * what the JSON held. Every leaf is a boxed number or a String, so a key missing from the JSON
 * leaves its field null rather than zero, and readers must check for null before unboxing. No bean
 * validates, defaults or links values; each toString nests its children's toString to give one
 * readable string for the whole tree.
 */
package com.ss.bduploader.cloudcontrol;

import com.google.gson.annotations.SerializedName;

/**
 * Root of the tree. It has only the implicit no-argument constructor, which Gson uses before it
 * sets fields, so both fields start null and stay null when the JSON lacks them.
 */
public class UploadCloudControlResp {
    private DataBean data;
    /**
     * Text from the msg key, kept as received with no check of its content.
     */
    private String msg;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    @Override
    public String toString() {
        // Concatenation turns a null field into the text null, and msg sits in single quotes, so a
        // missing message prints as msg='null'. The data part is rendered through
        // DataBean.toString, which in turn renders the whole nested tree.
        return "UploadCloudControlResp{" +
                "data=" + data +
                ", msg='" + msg + '\'' +
                '}';
    }

    /**
     * Static, so Gson can create it without an enclosing UploadCloudControlResp instance. It only
     * groups the two settings blocks and adds no logic of its own.
     */
    public static class DataBean {
        /**
         * Gson reads the key custom_settings into this field because the annotation name takes
         * precedence over the field name. Renaming the Java field keeps parsing intact, but
         * changing the annotation string changes which key is read.
         */
        @SerializedName("custom_settings")
        private CustomSettingsBean customSettings;
        /**
         * Filled from general_settings and parsed independently of customSettings, so either one
         * may be null while the other is set.
         */
        @SerializedName("general_settings")
        private GeneralSettingsBean generalSettings;

        @Override
        public String toString() {
            // A null part prints as customSettings=null or generalSettings=null instead of
            // throwing, because string concatenation handles null references.
            return "DataBean{" +
                    "customSettings=" + customSettings +
                    ", generalSettings=" + generalSettings +
                    '}';
        }

        public CustomSettingsBean getCustomSettings() {
            return customSettings;
        }

        public void setCustomSettings(CustomSettingsBean customSettings) {
            this.customSettings = customSettings;
        }

        public GeneralSettingsBean getGeneralSettings() {
            return generalSettings;
        }

        public void setGeneralSettings(GeneralSettingsBean generalSettings) {
            this.generalSettings = generalSettings;
        }

        /**
         * Groups five optional blocks, each read from its own upload_-prefixed key. A block
         * missing from the JSON is null here while the others still parse, so callers must check
         * each getter on its own.
         */
        public static class CustomSettingsBean {
            @SerializedName("upload_allow_log_type")
            private AllowLogTypeBean allowLogType;
            @SerializedName("upload_basic_settings")
            private UploadBasicSettingsBean uploadBasicSettings;
            @SerializedName("upload_control_settings")
            private UploadControlSettingsBean uploadControlSettings;
            @SerializedName("upload_network_settings")
            private UploadNetworkSettingsBean uploadNetworkSettings;
            @SerializedName("upload_httpdns_settings")
            private UploadHttpDnsSettingsBean uploadHttpDnsSettings;

            @Override
            public String toString() {
                return "CustomSettingsBean{" +
                        "allowLogType=" + allowLogType +
                        ", uploadBasicSettings=" + uploadBasicSettings +
                        ", uploadControlSettings=" + uploadControlSettings +
                        ", uploadNetworkSettings=" + uploadNetworkSettings +
                        ", uploadHttpDnsSettings=" + uploadHttpDnsSettings +
                        '}';
            }

            public AllowLogTypeBean getAllowLogType() {
                return allowLogType;
            }

            public void setAllowLogType(AllowLogTypeBean allowLogType) {
                this.allowLogType = allowLogType;
            }

            public UploadBasicSettingsBean getUploadBasicSettings() {
                return uploadBasicSettings;
            }

            public void setUploadBasicSettings(UploadBasicSettingsBean uploadBasicSettings) {
                this.uploadBasicSettings = uploadBasicSettings;
            }

            public UploadControlSettingsBean getUploadControlSettings() {
                return uploadControlSettings;
            }

            public void setUploadControlSettings(UploadControlSettingsBean uploadControlSettings) {
                this.uploadControlSettings = uploadControlSettings;
            }

            public UploadNetworkSettingsBean getUploadNetworkSettings() {
                return uploadNetworkSettings;
            }

            public void setUploadNetworkSettings(UploadNetworkSettingsBean uploadNetworkSettings) {
                this.uploadNetworkSettings = uploadNetworkSettings;
            }

            public UploadHttpDnsSettingsBean getUploadHttpDnsSettings() {
                return uploadHttpDnsSettings;
            }

            public void setUploadHttpDnsSettings(UploadHttpDnsSettingsBean uploadHttpDnsSettings) {
                this.uploadHttpDnsSettings = uploadHttpDnsSettings;
            }

            public static class AllowLogTypeBean {
                /**
                 * Typed Double, unlike the Integer fields elsewhere, so a fractional JSON number
                 * such as 0.5 is kept instead of failing to parse; an absent key leaves null.
                 */
                @SerializedName("imagex_upload_monitor")
                private Double imagexUploadMonitor;

                public Double getImagexUploadMonitor() {
                    return imagexUploadMonitor;
                }

                public void setImagexUploadMonitor(Double imagexUploadMonitor) {
                    this.imagexUploadMonitor = imagexUploadMonitor;
                }

                @Override
                public String toString() {
                    // A null value prints as imagexUploadMonitor=null, and a JSON value of 1
                    // prints as imagexUploadMonitor=1.0, because Double renders with a decimal
                    // point.
                    return "AllowLogTypeBean{" +
                            "imagexUploadMonitor=" + imagexUploadMonitor +
                            '}';
                }
            }

            /**
             * Two free-form strings for the region and host names. Neither is checked for
             * emptiness or format, so an empty string from the JSON reaches callers unchanged.
             */
            public static class UploadBasicSettingsBean {
                @SerializedName("upload_region_name")
                private String uploadRegionName;
                @SerializedName("upload_host_name")
                private String uploadHostName;

                public String getUploadRegionName() {
                    return uploadRegionName;
                }

                public void setUploadRegionName(String uploadRegionName) {
                    this.uploadRegionName = uploadRegionName;
                }

                public String getUploadHostName() {
                    return uploadHostName;
                }

                public void setUploadHostName(String uploadHostName) {
                    this.uploadHostName = uploadHostName;
                }

                @Override
                public String toString() {
                    // Both names are wrapped in single quotes, so a null host prints as
                    // uploadHostName='null', and the printed form cannot tell a null field from
                    // the four-letter string null.
                    return "UploadBasicSettingsBean{" +
                            "uploadRegionName='" + uploadRegionName + '\'' +
                            ", uploadHostName='" + uploadHostName + '\'' +
                            '}';
                }
            }

            /**
             * Pairs the nested slice block with a file-level retry count. The two are parsed
             * separately, so a missing upload_slice_settings leaves uploadSliceSettings null while
             * fileRetryCount can still be set.
             */
            public static class UploadControlSettingsBean {
                @SerializedName("upload_slice_settings")
                private UploadSliceSettingsBean uploadSliceSettings;
                /**
                 * Integer rather than int: when the key is absent, getFileRetryCount() returns
                 * null, and assigning that to an int variable throws NullPointerException on
                 * unboxing.
                 */
                @SerializedName("file_retry_count")
                private Integer fileRetryCount;

                @Override
                public String toString() {
                    return "UploadControlSettingsBean{" +
                            "uploadSliceSettings=" + uploadSliceSettings +
                            ", fileRetryCount=" + fileRetryCount +
                            '}';
                }

                public UploadSliceSettingsBean getUploadSliceSettings() {
                    return uploadSliceSettings;
                }

                public void setUploadSliceSettings(UploadSliceSettingsBean uploadSliceSettings) {
                    this.uploadSliceSettings = uploadSliceSettings;
                }

                public Integer getFileRetryCount() {
                    return fileRetryCount;
                }

                public void setFileRetryCount(Integer fileRetryCount) {
                    this.fileRetryCount = fileRetryCount;
                }

                /**
                 * Four integer values read from upload_slice_settings. No relation among them,
                 * such as between slice_thresh and slice_size, is enforced here.
                 */
                public static class UploadSliceSettingsBean {
                    /**
                     * Gson's Integer binding accepts only whole values within int range. A JSON
                     * value such as 1.5, or one beyond 2147483647, makes the whole fromJson call
                     * fail, not just this field.
                     */
                    @SerializedName("slice_thresh")
                    private Integer sliceThresh;
                    @SerializedName("slice_size")
                    private Integer sliceSize;
                    @SerializedName("socket_num")
                    private Integer socketNum;
                    @SerializedName("slice_retry_count")
                    private Integer sliceRetryCount;

                    @Override
                    public String toString() {
                        // Traced: with slice_thresh 5 and the other keys absent, this prints
                        // UploadSliceSettingsBean{sliceThresh=5, sliceSize=null, socketNum=null,
                        // sliceRetryCount=null}.
                        return "UploadSliceSettingsBean{" +
                                "sliceThresh=" + sliceThresh +
                                ", sliceSize=" + sliceSize +
                                ", socketNum=" + socketNum +
                                ", sliceRetryCount=" + sliceRetryCount +
                                '}';
                    }

                    public Integer getSliceThresh() {
                        return sliceThresh;
                    }

                    public void setSliceThresh(Integer sliceThresh) {
                        this.sliceThresh = sliceThresh;
                    }

                    public Integer getSliceSize() {
                        return sliceSize;
                    }

                    public void setSliceSize(Integer sliceSize) {
                        this.sliceSize = sliceSize;
                    }

                    public Integer getSocketNum() {
                        return socketNum;
                    }

                    public void setSocketNum(Integer socketNum) {
                        this.socketNum = socketNum;
                    }

                    public Integer getSliceRetryCount() {
                        return sliceRetryCount;
                    }

                    public void setSliceRetryCount(Integer sliceRetryCount) {
                        this.sliceRetryCount = sliceRetryCount;
                    }
                }
            }

            /**
             * Seven integer values from upload_network_settings. No unit is attached to the
             * timeouts here, so any conversion is up to the code that reads these values.
             */
            public static class UploadNetworkSettingsBean {
                @SerializedName("socket_tran_timeout")
                private Integer socketTranTimeout;
                @SerializedName("socket_rw_timeout")
                private Integer socketRwTimeout;
                @SerializedName("tcp_open_timeout")
                private Integer tcpOpenTimeout;
                @SerializedName("max_fail_time")
                private Integer maxFailTime;
                @SerializedName("alive_max_fail_time")
                private Integer aliveMaxFailTime;
                /**
                 * A number, not a boolean. Gson binds JSON numbers here, but a JSON true or false
                 * cannot bind to Integer and fails the parse; what a nonzero value means is left
                 * to callers.
                 */
                @SerializedName("https_enabled")
                private Integer httpsEnabled;
                @SerializedName("upload_speed_thresh")
                private Integer uploadSpeedThresh;

                @Override
                public String toString() {
                    // Flat output with no nested beans; each missing setting shows as null, for
                    // example tcpOpenTimeout=null.
                    return "UploadNetworkSettingsBean{" +
                            "socketTranTimeout=" + socketTranTimeout +
                            ", socketRwTimeout=" + socketRwTimeout +
                            ", tcpOpenTimeout=" + tcpOpenTimeout +
                            ", maxFailTime=" + maxFailTime +
                            ", aliveMaxFailTime=" + aliveMaxFailTime +
                            ", httpsEnabled=" + httpsEnabled +
                            ", uploadSpeedThresh=" + uploadSpeedThresh +
                            '}';
                }

                public Integer getSocketTranTimeout() {
                    return socketTranTimeout;
                }

                public void setSocketTranTimeout(Integer socketTranTimeout) {
                    this.socketTranTimeout = socketTranTimeout;
                }

                public Integer getSocketRwTimeout() {
                    return socketRwTimeout;
                }

                public void setSocketRwTimeout(Integer socketRwTimeout) {
                    this.socketRwTimeout = socketRwTimeout;
                }

                public Integer getTcpOpenTimeout() {
                    return tcpOpenTimeout;
                }

                public void setTcpOpenTimeout(Integer tcpOpenTimeout) {
                    this.tcpOpenTimeout = tcpOpenTimeout;
                }

                public Integer getMaxFailTime() {
                    return maxFailTime;
                }

                public void setMaxFailTime(Integer maxFailTime) {
                    this.maxFailTime = maxFailTime;
                }

                public Integer getAliveMaxFailTime() {
                    return aliveMaxFailTime;
                }

                public void setAliveMaxFailTime(Integer aliveMaxFailTime) {
                    this.aliveMaxFailTime = aliveMaxFailTime;
                }

                public Integer getHttpsEnabled() {
                    return httpsEnabled;
                }

                public void setHttpsEnabled(Integer httpsEnabled) {
                    this.httpsEnabled = httpsEnabled;
                }

                public Integer getUploadSpeedThresh() {
                    return uploadSpeedThresh;
                }

                public void setUploadSpeedThresh(Integer uploadSpeedThresh) {
                    this.uploadSpeedThresh = uploadSpeedThresh;
                }
            }

            /**
             * Mixes two Integer switches with four strings from upload_httpdns_settings. The
             * strings are stored exactly as received; httpdns_ip is not parsed as an address and
             * httpdns_backup_domain is not checked as a host name.
             */
            public static class UploadHttpDnsSettingsBean {
                /**
                 * Like httpsEnabled, a number rather than a boolean, and independent of
                 * httpdnsEnabled; no combination of the two is checked here.
                 */
                @SerializedName("extern_dns_enabled")
                private Integer externDnsEnabled;
                @SerializedName("httpdns_enabled")
                private Integer httpdnsEnabled;
                @SerializedName("httpdns_account")
                private String httpdnsAccount;
                @SerializedName("httpdns_key")
                private String httpdnsKey;
                @SerializedName("httpdns_ip")
                private String httpdnsIp;
                @SerializedName("httpdns_backup_domain")
                private String httpdnsBackupDomain;

                @Override
                public String toString() {
                    // Prints all six fields, with the four strings in single quotes, including
                    // httpdnsAccount and httpdnsKey in full.
                    return "UploadHttpDnsSettingsBean{" +
                            "externDnsEnabled=" + externDnsEnabled +
                            ", httpdnsEnabled=" + httpdnsEnabled +
                            ", httpdnsAccount='" + httpdnsAccount + '\'' +
                            ", httpdnsKey='" + httpdnsKey + '\'' +
                            ", httpdnsIp='" + httpdnsIp + '\'' +
                            ", httpdnsBackupDomain='" + httpdnsBackupDomain + '\'' +
                            '}';
                }

                public Integer getExternDnsEnabled() {
                    return externDnsEnabled;
                }

                public void setExternDnsEnabled(Integer externDnsEnabled) {
                    this.externDnsEnabled = externDnsEnabled;
                }

                public Integer getHttpdnsEnabled() {
                    return httpdnsEnabled;
                }

                public void setHttpdnsEnabled(Integer httpdnsEnabled) {
                    this.httpdnsEnabled = httpdnsEnabled;
                }

                public String getHttpdnsAccount() {
                    return httpdnsAccount;
                }

                public void setHttpdnsAccount(String httpdnsAccount) {
                    this.httpdnsAccount = httpdnsAccount;
                }

                public String getHttpdnsKey() {
                    return httpdnsKey;
                }

                public void setHttpdnsKey(String httpdnsKey) {
                    this.httpdnsKey = httpdnsKey;
                }

                public String getHttpdnsIp() {
                    return httpdnsIp;
                }

                public void setHttpdnsIp(String httpdnsIp) {
                    this.httpdnsIp = httpdnsIp;
                }

                public String getHttpdnsBackupDomain() {
                    return httpdnsBackupDomain;
                }

                public void setHttpdnsBackupDomain(String httpdnsBackupDomain) {
                    this.httpdnsBackupDomain = httpdnsBackupDomain;
                }
            }
        }

        /**
         * Metadata that sits beside the custom settings rather than inside them. Its three fields
         * are parsed even when custom_settings is missing.
         */
        public static class GeneralSettingsBean {
            /**
             * The JSON key begins with two underscores. The annotation is what lets a field named
             * logId receive it, since Gson would otherwise look for the key logId.
             */
            @SerializedName("__logid")
            private String logId;
            /**
             * An Integer like the other counters, so Gson's whole-number and int-range rules apply
             * here too; an absent key leaves null, not zero.
             */
            @SerializedName("fetch_settings_interval")
            private Integer fetchSettingsInterval;
            /**
             * Also bound as Integer, so any JSON value outside int range makes the parse fail
             * rather than being truncated.
             */
            @SerializedName("settings_time")
            private Integer settingsTime;

            @Override
            public String toString() {
                // Ordered as logId, fetchSettingsInterval, settingsTime, with only logId quoted,
                // so a missing log id prints as logId='null'.
                return "GeneralSettingsBean{" +
                        "logId='" + logId + '\'' +
                        ", fetchSettingsInterval=" + fetchSettingsInterval +
                        ", settingsTime=" + settingsTime +
                        '}';
            }

            public String getLogId() {
                return logId;
            }

            public void setLogId(String logId) {
                this.logId = logId;
            }

            public Integer getFetchSettingsInterval() {
                return fetchSettingsInterval;
            }

            public void setFetchSettingsInterval(Integer fetchSettingsInterval) {
                this.fetchSettingsInterval = fetchSettingsInterval;
            }

            public Integer getSettingsTime() {
                return settingsTime;
            }

            public void setSettingsTime(Integer settingsTime) {
                this.settingsTime = settingsTime;
            }
        }
    }
}
